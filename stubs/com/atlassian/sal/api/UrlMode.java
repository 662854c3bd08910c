/* Stand-in for the host API: the form of the URLs that ApplicationProperties hands out. */
package com.atlassian.sal.api;

public enum UrlMode {
    /** The absolute base URL set in the host's settings. */
    CANONICAL,
    /** The context path alone. */
    RELATIVE
}
