/*
 * Subclass of ConfigurationLoadException with message and message-plus-cause constructors, so
 * handlers catching ConfigurationLoadException also receive it.
 */
package de.priritor.apitokenauth.exceptions;

public class NoUserWithEmailFoundException extends ConfigurationLoadException {

    public NoUserWithEmailFoundException(String message) {
        super(message);
    }

    public NoUserWithEmailFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
