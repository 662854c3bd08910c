// Stand-in host: the app-licence service, which knows of no licence for this app.
package com.atlassian.standin.license;

import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Optional;

/**
 * Always answers that the app has no licence, so the plug-in sees itself as unlicensed.
 */
public class StandInPluginLicenseManager implements PluginLicenseManager {

    @Override
    public Optional<PluginLicense> getLicense() {
        return Optional.empty();
    }
}
