// Stand-in for the Play-services connection callbacks
// (com.google.android.gms.common.api.internal.ConnectionCallbacks), only as far as
// app/connect/ClientFactory needs them.
package com.google.android.gms.common.api.internal;

/**
 * No methods here; the SDK's declares onConnected and onConnectionSuspended.
 */
public interface ConnectionCallbacks {
}
