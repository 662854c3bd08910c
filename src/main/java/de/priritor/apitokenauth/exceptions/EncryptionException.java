/*
 * Checked exception that stores its message a second time as a status message, returned by
 * getStatusMessage.
 */
package de.priritor.apitokenauth.exceptions;

public class EncryptionException extends Exception {

    private final String statusMessage;

    public EncryptionException(String message) {
        super(message);
        this.statusMessage = message;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
