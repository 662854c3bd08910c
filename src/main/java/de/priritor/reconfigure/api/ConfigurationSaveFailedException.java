package de.priritor.reconfigure.api;

/**
 * An exception that may be thrown if persisting a configuration fails.
 */
public class ConfigurationSaveFailedException extends ConfigurationFailedException {

    /**
     * Offers the same three constructor shapes as the parent, so a cause can be kept or omitted.
     */
    public ConfigurationSaveFailedException(String message) {
        super(message);
    }

    public ConfigurationSaveFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationSaveFailedException(Throwable cause) {
        super(cause);
    }

}
