// Stand-in for the host's app-licence service API: only what this plug-in calls.
package com.atlassian.upm.api.license;

import java.time.Instant;
import java.util.Optional;

/**
 * One app licence as the host's app-licence service reports it.
 */
public interface PluginLicense {

    /**
     * @return true if the host accepts the licence for this app and instance.
     */
    boolean isValid();

    /**
     * @return Why the licence is not valid, if it is not.
     */
    default Optional<String> getError() {
        return Optional.empty();
    }

    /**
     * @return When the licence expires, if it does.
     */
    default Optional<Instant> getExpiryDate() {
        return Optional.empty();
    }
}
