/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.bc.security.login;

/** Stand-in for the host API: a user's login statistics; times are epoch milliseconds, null when none was recorded. */
public interface LoginInfo {
    Long getLoginCount();

    Long getTotalFailedLoginCount();

    Long getLastFailedLoginTime();

    Long getPreviousLoginTime();
}
