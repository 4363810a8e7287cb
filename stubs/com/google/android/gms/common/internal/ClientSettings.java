// Stand-in for the Play-services client settings (com.google.android.gms.common.internal.ClientSettings),
// only as far as app/connect/ClientFactory needs it.
package com.google.android.gms.common.internal;

public class ClientSettings {
}
