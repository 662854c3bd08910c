/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.bc.security.login;

/** Stand-in for the host API: Jira's login service. */
public interface LoginService {
    /** The login statistics of the named user, null for an unknown user. */
    LoginInfo getLoginInfo(String username);
}
