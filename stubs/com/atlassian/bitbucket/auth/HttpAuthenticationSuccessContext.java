/* Stand-in for the host API: a request whose user has just been authenticated. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface HttpAuthenticationSuccessContext extends HttpAuthenticationContext {

    ApplicationUser getUser();
}
