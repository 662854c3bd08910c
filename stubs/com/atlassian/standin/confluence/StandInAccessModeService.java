/* Stand-in host: see the class comment. */
package com.atlassian.standin.confluence;

/** Stand-in host: Confluence's access mode, read-write unless set otherwise. */
public class StandInAccessModeService {

    private volatile boolean readOnly;

    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }

    public void setReadOnlyAccessModeEnabled(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
