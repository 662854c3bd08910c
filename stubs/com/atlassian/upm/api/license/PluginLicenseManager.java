// Stand-in for the host's app-licence service API: only what this plug-in calls.
package com.atlassian.upm.api.license;

import java.util.Optional;

/**
 * The host's app-licence service.
 */
public interface PluginLicenseManager {

    /**
     * @return The licence of the calling app, or empty if it has none.
     */
    Optional<PluginLicense> getLicense();
}
