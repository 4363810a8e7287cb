/*
 * Extends Readable with an object acceptance check, an account name and a token.
 */
package app.api;

public interface Credentials extends Readable {
    boolean accepts(Object obj);

    String getAccountName();

    String getToken();
}
