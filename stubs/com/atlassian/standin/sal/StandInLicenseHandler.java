/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.license.LicenseHandler;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in host: the host's own licence. The server id is the system property {@code host.serverId}, else
 * one made up at start in the form XXXX-XXXX-XXXX-XXXX.
 */
public class StandInLicenseHandler implements LicenseHandler {

    private final String serverId;

    public StandInLicenseHandler() {
        String hex = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        serverId = System.getProperty("host.serverId",
                String.join("-", hex.substring(0, 4), hex.substring(4, 8), hex.substring(8, 12), hex.substring(12, 16)));
    }

    @Override
    public String getServerId() {
        return serverId;
    }
}
