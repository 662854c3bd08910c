/* Stand-in for the host API: the outcome of a login attempt, told to the host's login handling. */
package com.atlassian.seraph.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public enum LoginReason {
    OK,
    AUTHENTICATED_FAILED;

    /** Keeps the outcome in a request attribute (named after this class) and a response header. */
    public void stampRequestResponse(HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute(LoginReason.class.getName(), this);
        response.setHeader("X-Seraph-LoginReason", name());
    }
}
