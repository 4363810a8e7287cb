// Stand-in for the consent SDK's form error (com.google.android.ump.FormError, obfuscated Y1.e_2).
package Y1;

public class e_2 {

    private final String message;

    public e_2(String message) {
        this.message = message;
    }

    /** getMessage() */
    public String a() {
        return message;
    }
}
