// Stand-in for the Play-services connection failure listener
// (com.google.android.gms.common.api.internal.OnConnectionFailedListener), only as far as
// app/connect/ClientFactory needs it.
package com.google.android.gms.common.api.internal;

/**
 * No methods here; the SDK's declares onConnectionFailed.
 */
public interface OnConnectionFailedListener {
}
