// Stand-in for the ad SDK's init-complete listener
// (com.google.android.gms.ads.initialization.OnInitializationCompleteListener).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
