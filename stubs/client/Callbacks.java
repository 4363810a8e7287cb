// Stand-in for the Play-services connection callbacks
// (com.google.android.gms.common.api.internal.ConnectionCallbacks and
// OnConnectionFailedListener), only as far as app/connect/ClientFactory needs them.
package client;

public interface Callbacks {

    /** Stands in for ConnectionCallbacks. */
    interface ConnectionCallbacks {
    }

    /** Stands in for OnConnectionFailedListener. */
    interface ConnectionFailedListener {
    }
}
