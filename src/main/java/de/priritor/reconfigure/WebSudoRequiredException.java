/*
 * Checked exception with a fixed message, mapped to a 401 response.
 */
package de.priritor.reconfigure;

public class WebSudoRequiredException extends Exception {

    public WebSudoRequiredException() {
        super("This resource requires WebSudo.");
    }
}
