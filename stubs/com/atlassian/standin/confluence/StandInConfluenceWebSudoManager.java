/* Stand-in host: see the class comment. */
package com.atlassian.standin.confluence;

import com.atlassian.confluence.security.websudo.WebSudoManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.time.Duration;

/** Stand-in host: Confluence's WebSudo sessions, kept in the HTTP session for {@link #TIMEOUT}. */
public class StandInConfluenceWebSudoManager implements WebSudoManager {

    /** Session attribute holding the start of the WebSudo session (epoch milliseconds). */
    public static final String SESSION_STARTED = "standin.websudo.started";
    /** Request attribute set on requests made in a WebSudo session. */
    public static final String REQUEST_MARK = "standin.websudo.request";
    public static final Duration TIMEOUT = Duration.ofMinutes(10);

    @Override
    public boolean hasValidSession(HttpSession session) {
        Object started = session == null ? null : session.getAttribute(SESSION_STARTED);
        return started instanceof Long t && System.currentTimeMillis() - t < TIMEOUT.toMillis();
    }

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true).setAttribute(SESSION_STARTED, System.currentTimeMillis());
    }

    @Override
    public void markWebSudoRequest(HttpServletRequest request) {
        request.setAttribute(REQUEST_MARK, Boolean.TRUE);
    }
}
