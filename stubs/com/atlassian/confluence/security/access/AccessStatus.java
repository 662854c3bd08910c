/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.security.access;

/** Stand-in for the host API: whether a user may use Confluence. */
public enum AccessStatus {
    LICENSED_ACCESS, NO_ACCESS;

    public boolean hasLicensedAccess() {
        return this == LICENSED_ACCESS;
    }
}
