package de.priritor.reconfigure.api;

/**
 * Information about the plugin. Does not need to provide all methods as not all of them are relevant for every plugin.
 */
public interface PluginInformation {

    /**
     * The plugin's key
     */
    String getPluginKey();

    /**
     * The plugin's version
     */
    String getPluginVersion();

    /**
     * The hosting product (e.g. Jira, Bitbucket, Confluence...)
     */
    String getHostApplication();

    /**
     * The hosting product version
     */
    String getHostApplicationVersion();

    /**
     * Applicable when the plugin is hosted by Atlassian only. The product's license type (Commercial, Community...)
     */
    String getLicenseType();

    /**
     * Applicable when the plugin is hosted by Atlassian only. The product's license size (User tier, number of users)
     */
    String getLicenseSize();

    /**
     * Applicable when the plugin is hosted by Atlassian only. License expire date of supported plugins or null, if no such
     * value is returned by the application (e.g. Jira). Date may be null as this value may not be returned by all products.
     */
    String getMaintenanceExpires();

    /**
     * The plugins support entitlement number if available, otherwise null.
     * @return The plugins support entitlement number.
     */
    String getSupportEntitlementNumber();

    /**
     * Product base URL (e.g. https://www.example.com).
     */
    String getBaseUrl();

    /**
     * Request URL to the current page (e.g. https://www.example.com/secure/MyJiraHome.jspa).
     */
    String getRequestUrl();

    /**
     * Whether the installed copy of the plugin is running in evaluation mode
     *
     * @return The string "true" if the plugin is running in evaluation mode, otherwise "false"
     */
    String getEvaluationLicense();
}
