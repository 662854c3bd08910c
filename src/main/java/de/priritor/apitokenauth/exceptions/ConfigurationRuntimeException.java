package de.priritor.apitokenauth.exceptions;

/**
 * Unchecked failure while loading, migrating or saving the app configuration, e.g. when the
 * plug-in is enabled.
 */
public class ConfigurationRuntimeException extends RuntimeException {

    public ConfigurationRuntimeException(String message) {
        super(message);
    }

    public ConfigurationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
