/* Stand-in host: see the class comment. */
package com.atlassian.standin.confluence;

/** Stand-in host: Confluence's access mode. The stand-in host is never in read-only mode. */
public class StandInAccessModeService {

    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }
}
