/* Stand-in for the host API: a user directory. */
package com.atlassian.crowd.embedded.api;

public interface Directory {
}
