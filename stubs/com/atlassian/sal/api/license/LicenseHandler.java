/* Stand-in for the host API: the host product's own licence. */
package com.atlassian.sal.api.license;

public interface LicenseHandler {

    /** The id of this server. */
    String getServerId();
}
