// Stand-in for the ad SDK's initialization status
// (com.google.android.gms.ads.initialization.InitializationStatus, obfuscated M0.b_2).
package M0;

public class b_2 {
}
