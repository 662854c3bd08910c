package de.priritor.apitokenauth.exceptions;

/**
 * Ends a request whose URL is refused, with the HTTP status code and message to send.
 */
public class InvalidRestRequestUrlException extends Exception {

    private final int statusCode;

    /**
     * Always holds the same text as the exception message passed to the constructor.
     */
    private final String statusMessage;

    public InvalidRestRequestUrlException(int statusCode, String statusMessage) {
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
