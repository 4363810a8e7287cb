// Stand-in for a Play-services status code constant (of com.google.android.gms.common.api
// CommonStatusCodes), only as far as app/connect/ClientFactory needs it; the value is never read.
package status;

public final class ErrorCodes {

    public static final int DEFAULT_CODE = 0;

    private ErrorCodes() {
    }
}
