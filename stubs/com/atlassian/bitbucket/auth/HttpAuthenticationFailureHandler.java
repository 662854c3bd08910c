/* Stand-in for the host API: called when a request's authentication failed. */
package com.atlassian.bitbucket.auth;

import java.io.IOException;

public interface HttpAuthenticationFailureHandler {

    /** @return true when this handler has written the response; otherwise the host answers 401 */
    boolean onAuthenticationFailure(HttpAuthenticationFailureContext context) throws IOException;
}
