/* Stand-in for the host API: the request an HTTP authentication handler is asked about. */
package com.atlassian.bitbucket.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface HttpAuthenticationContext {

    /** "basic" or "bearer" after the Authorization header, "form" for a login form; null without credentials. */
    String getMethod();

    /** The password or token; null without credentials. */
    Object getCredentials();

    /** The user name of Basic credentials, else null. */
    String getUsername();

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
