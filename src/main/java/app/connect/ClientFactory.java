
package app.connect;

import android.content.Context;
import android.os.Looper;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class ClientFactory extends Api.AbstractClientBuilder {
    /**
     * Every call ends in a NullPointerException from throw null; looper, settings, options and
     * callbacks go unread.
     */
    @Override // Api.AbstractClientBuilder
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // No client is ever built here; this always fails.
        throw null;
    }
}
