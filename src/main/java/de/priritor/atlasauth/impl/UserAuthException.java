package de.priritor.atlasauth.impl;

/**
 * Thrown when no principal can be provided for the user to be logged in. The message tells why.
 */
public class UserAuthException extends Exception {

    public UserAuthException(String message) {
        super(message);
    }
}
