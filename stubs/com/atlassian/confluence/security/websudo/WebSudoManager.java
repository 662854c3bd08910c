/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.security.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/** Stand-in for the host API: Confluence's secure administrator sessions (WebSudo). */
public interface WebSudoManager {
    /** Whether the HTTP session (may be null) holds a WebSudo session that has not expired. */
    boolean hasValidSession(HttpSession session);

    void startSession(HttpServletRequest request, HttpServletResponse response);

    /** Marks the request as one made in a WebSudo session. */
    void markWebSudoRequest(HttpServletRequest request);
}
