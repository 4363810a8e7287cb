// Stand-in for the ad SDK's init-complete listener
// (com.google.android.gms.ads.initialization.OnInitializationCompleteListener, obfuscated M0.c_2).
package M0;

public interface c_2 {

    /** onInitializationComplete(InitializationStatus) */
    void a(b_2 initializationStatus);
}
