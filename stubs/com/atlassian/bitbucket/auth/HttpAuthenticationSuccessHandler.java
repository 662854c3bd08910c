/* Stand-in for the host API: called after a request's user has been authenticated. */
package com.atlassian.bitbucket.auth;

import java.io.IOException;

public interface HttpAuthenticationSuccessHandler {

    /** @return true when this handler has written the response, so the request goes no further */
    boolean onAuthenticationSuccess(HttpAuthenticationSuccessContext context) throws IOException;
}
