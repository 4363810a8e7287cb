// Stand-in for the consent SDK's form error (com.google.android.ump.FormError).
package com.google.android.ump;

/**
 * No error code here, unlike the SDK's FormError.
 */
public class FormError {

    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
