// Stand-in for the Play-services client API shape (com.google.android.gms.common.api.Api, with
// Api.AbstractClientBuilder and Api.Client), only as far as app/connect/ClientFactory needs it.
package client;

import android.content.Context;
import android.os.Looper;

public class Api {

    /** Stands in for Api.AbstractClientBuilder. */
    public static abstract class ClientBuilder {

        public ClientBuilder() {
        }

        public abstract Client buildClient(Context context, Looper looper,
                settings.ClientSettings clientSettings, Object apiOptions,
                Callbacks.ConnectionCallbacks connectionCallbacks,
                Callbacks.ConnectionFailedListener connectionFailedListener);
    }

    /** Stands in for Api.Client. */
    public interface Client {
    }
}
