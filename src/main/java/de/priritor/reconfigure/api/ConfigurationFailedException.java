package de.priritor.reconfigure.api;

/**
 * Base of the exceptions thrown when loading or saving a configuration fails.
 */
public class ConfigurationFailedException extends Exception {

    public ConfigurationFailedException(String message) {
        super(message);
    }

    public ConfigurationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationFailedException(Throwable cause) {
        super(cause);
    }
}
