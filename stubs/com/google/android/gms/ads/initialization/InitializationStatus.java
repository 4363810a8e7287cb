// Stand-in for the ad SDK's initialization status
// (com.google.android.gms.ads.initialization.InitializationStatus).
package com.google.android.gms.ads.initialization;

/**
 * Empty class here; in the SDK, an interface reporting adapter states.
 */
public class InitializationStatus {
}
