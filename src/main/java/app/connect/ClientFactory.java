package app.connect;

import android.content.Context;
import android.os.Looper;
import status.ErrorCodes;

final class ClientFactory extends client.Api.ClientBuilder {
    /**
     * Every call ends in a NullPointerException from throw null, after obj is passed on; looper,
     * settings and callbacks go unread.
     */
    @Override // client.Api.ClientBuilder
    public final client.Api.Client buildClient(Context context, Looper looper, settings.ClientSettings clientSettings, Object obj, client.Callbacks.ConnectionCallbacks connectionCallbacks, client.Callbacks.ConnectionFailedListener connectionFailedListener) {
        android.support.v4.media.session.b_2.a(obj);
        int code = ErrorCodes.DEFAULT_CODE;
        // No client is ever built here; this always fails.
        throw null;
    }
}
