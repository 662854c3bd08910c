/* Stand-in host: see the class comment. */
package com.atlassian.standin.host;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.security.Principal;
import java.util.Optional;

/**
 * Stand-in host: the request being served on this thread and the user the host sees as logged in
 * for it. The host's login keeps the user's {@link Principal} in the HTTP session under
 * {@link #SESSION_USER}, as the hosts' authenticators do; a plug-in that logs a user in puts it there too.
 */
public final class StandInRequestContext {

    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<String> USER = new ThreadLocal<>();

    private StandInRequestContext() {
    }

    public static void begin(HttpServletRequest request) {
        REQUEST.set(request);
        USER.remove();
    }

    public static void end() {
        REQUEST.remove();
        USER.remove();
    }

    /** Makes the named user the current one for this thread (host login, or code run as a user). */
    public static void setCurrentUsername(String username) {
        if (username == null) {
            USER.remove();
        } else {
            USER.set(username);
        }
    }

    /** The logged-in user: set on this thread, else the one held in the request's HTTP session. */
    public static Optional<StandInUsers.User> currentUser() {
        String username = USER.get();
        if (username == null) {
            HttpServletRequest request = REQUEST.get();
            HttpSession session = request == null ? null : request.getSession(false);
            Object principal = session == null ? null : session.getAttribute(SESSION_USER);
            if (principal instanceof Principal p) {
                username = p.getName();
            }
        }
        return StandInUsers.byName(username);
    }
}
