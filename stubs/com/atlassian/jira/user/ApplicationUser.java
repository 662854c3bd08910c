/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.user;

/** Stand-in for the host API: a Jira user. */
public interface ApplicationUser {
    String getKey();
}
