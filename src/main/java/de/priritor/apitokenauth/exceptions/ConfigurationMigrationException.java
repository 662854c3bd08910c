/*
 * Subclass of ConfigurationLoadException with message and message-plus-cause constructors, so
 * handlers catching ConfigurationLoadException also receive it.
 */
package de.priritor.apitokenauth.exceptions;

public class ConfigurationMigrationException extends ConfigurationLoadException {
    public ConfigurationMigrationException(String message) {
        super(message);
    }

    public ConfigurationMigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
