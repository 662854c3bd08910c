/* Stand-in for the host API: a request whose authentication failed. */
package com.atlassian.bitbucket.auth;

public interface HttpAuthenticationFailureContext extends HttpAuthenticationContext {

    AuthenticationException getAuthenticationException();
}
