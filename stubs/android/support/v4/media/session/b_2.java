// Stand-in for an R8-generated helper class (android.support.v4.media.session.b, renamed b_2) that
// BaseApplication and app/connect/ClientFactory call right before `throw null`. It does nothing.
package android.support.v4.media.session;

public final class b_2 {

    private b_2() {
    }

    public static void a(Object obj) {
    }
}
