package de.priritor.commons.validate.api;

/**
 * An object that can check itself, e.g. a frontend state fragment read from JSON.
 */
public interface Validatable {

    /**
     * @return The validation result, or null if there is nothing to report.
     */
    ValidationResult validate();
}
