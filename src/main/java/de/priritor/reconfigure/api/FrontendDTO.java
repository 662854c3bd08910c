package de.priritor.reconfigure.api;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;

/**
 * This interface must be implemented by the plugins and returned by getFrontendDTO.
 * The ConfigurationService methods should be called in the right order, so there should be no NPEs if chained.
 *
 * @param <C> The backend configuration class implemented by the plugin.
 */
public interface FrontendDTO<C extends Configuration> {
    /**
     * The backend configuration that has been loaded. The version may be lower than requested, if a version number was
     * passed in the request but store does not support provides different version. Might be null if validation results
     * are to be returned only.
     *
     * @return The backend configuration that has been loaded or null.
     */
    public C getConfig();

    /**
     * Get the license state. If a license status is returned, a banner is shown in the frontend. The available cases
     * are documented in the {@link LicenseStatus} class documentation.
     *
     * @return The license status.
     */
    public LicenseStatus getLicenseState();

    /**
     * @return The default frontend state for this configuration, e.g. an empty list of a UI block can be a default.
     */
    public default Object getDefaults() {
        // All optional accessors in this interface return null by default. Consumers must read
        // null as absent, not as an empty value. A plugin that needs defaults, selection lists or
        // states overrides the matching method.
        return null;
    }

    /**
     * @return A list or map with the select options for fields that allow a select from predefined lists (optional).
     */
    public default Object getSelectionLists() {
        return null;
    }

    /**
     * @return The saved frontend state (optional).
     */
    public default Object getFrontendState() {
        // Null here means no frontend state was saved for this configuration.
        return null;
    }

    /**
     * @return Backend state, e.g. information that is visible but can not be changed in the frontend (optional).
     */
    public default Object getBackendState() {
        // Null here means there is no read-only backend information to show.
        return null;
    }

    /**
     * @return The validation result as returned by validating the backend configuration.
     */
    public ValidationResult getValidationResult();

}
