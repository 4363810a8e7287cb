// Stand-in for the ad SDK's request configuration
// (com.google.android.gms.ads.RequestConfiguration, obfuscated G0.t_2) and its builder
// (RequestConfiguration.Builder, G0.t_2.a_2).
package G0;

import java.util.List;

public class t_2 {

    /** Stands in for RequestConfiguration.Builder. */
    public static class a_2 {

        public a_2() {
        }

        /** setTestDeviceIds(List) */
        public a_2 b(List<String> testDeviceIds) {
            return this;
        }

        /** build() */
        public t_2 a() {
            return new t_2();
        }
    }
}
