package de.priritor.atlasauth.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.atlasauth.api.AuthenticationResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.security.Principal;

/**
 * Logs users into Jira and Confluence the way their own login does: the user's principal is kept
 * in the HTTP session under {@link #SESSION_USER}. No remember-me cookie is set, so persistent and
 * secure are not used.
 */
@JiraComponent
@ConfluenceComponent
public class SessionAuthenticatorHook implements AuthenticatorHook {

    /**
     * The session attribute that holds the logged-in user's principal.
     */
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    @Override
    public AuthenticationResult authoriseUserAndEstablishSession(
            HttpServletRequest request, HttpServletResponse response, Principal principal, boolean persistent, boolean secure) {
        HttpSession session = request.getSession(false);
        final Object sessionUser = session == null ? null : session.getAttribute(SESSION_USER);
        if (sessionUser instanceof Principal sessionPrincipal && sessionPrincipal.getName().equals(principal.getName())) {
            return AuthenticationResult.builder().outcome(AuthenticationResult.Outcome.ALREADY_AUTHORIZED).build();
        }
        // Another user's session is not taken over with what it holds: it ends, and a new one
        // starts.
        if (sessionUser != null) {
            session.invalidate();
        }
        request.getSession(true).setAttribute(SESSION_USER, principal);
        return AuthenticationResult.builder().outcome(AuthenticationResult.Outcome.SUCCESS).build();
    }

    /**
     * Ends the session, if there is one.
     */
    @Override
    public boolean logout(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        session.invalidate();
        return true;
    }
}
