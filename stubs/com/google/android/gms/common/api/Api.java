// Stand-in for the Play-services client API shape (com.google.android.gms.common.api.Api, with
// Api.AbstractClientBuilder and Api.Client), only as far as app/connect/ClientFactory needs it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

public class Api {

    public static abstract class AbstractClientBuilder {

        public AbstractClientBuilder() {
        }

        /**
         * Options and result are untyped here; the SDK's builder is generic in both.
         */
        public abstract Client buildClient(Context context, Looper looper,
                ClientSettings clientSettings, Object apiOptions,
                ConnectionCallbacks connectionCallbacks,
                OnConnectionFailedListener connectionFailedListener);
    }

    public interface Client {
    }
}
