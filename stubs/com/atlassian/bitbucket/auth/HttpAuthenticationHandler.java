/* Stand-in for the host API: a plug-in's authentication of HTTP requests. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface HttpAuthenticationHandler {

    /** The user the request authenticates, or null to leave it to the other handlers. */
    ApplicationUser authenticate(HttpAuthenticationContext context);

    /**
     * Called by the host for a request that is not yet authenticated.
     * @return the result, or null to leave the request to the other handlers
     * @throws AuthenticationException when the request must be rejected
     */
    AuthenticationResult performAuthentication(HttpAuthenticationContext context);

    /**
     * Called by the host for a request of an already authenticated session.
     * @throws AuthenticationException when the authentication is no longer valid
     */
    void validateAuthentication(HttpAuthenticationContext context);
}
