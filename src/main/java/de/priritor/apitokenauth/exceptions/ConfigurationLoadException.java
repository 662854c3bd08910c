package de.priritor.apitokenauth.exceptions;

/**
 * Thrown when the app configuration can not be loaded, read or created.
 */
public class ConfigurationLoadException extends Exception {

    public ConfigurationLoadException(String message) {
        super(message);
    }

    public ConfigurationLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
