package de.priritor.reconfigure.api;

/**
 * An exception that may be thrown if loading a configuration fails.
 */
public class ConfigurationLoadFailedException extends ConfigurationFailedException {

    public ConfigurationLoadFailedException(String message) {
        super(message);
    }

    public ConfigurationLoadFailedException(Throwable cause) {
        super(cause);
    }
}
