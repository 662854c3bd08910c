package de.priritor.apitokenauth.exceptions;

/**
 * Ends a request whose authentication failed, with the HTTP status code and message to send.
 */
public class AuthenticationFailedException extends Exception {

    private final int statusCode;

    /**
     * Always holds the same text as the exception message passed to the constructor.
     */
    private final String statusMessage;

    public AuthenticationFailedException(int statusCode, String statusMessage) {
        super(statusMessage);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
