package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;

/**
 * The host's part of a login: it tells the host which user is logged in for the session.
 */
public interface AuthenticatorHook {

    /**
     * Logs the principal's user in. With persistent set, the login outlives the session; secure
     * tells whether the host is served over HTTPS only.
     */
    AuthenticationResult authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response,
                                                          Principal principal, boolean persistent, boolean secure);

    /**
     * Logs the session's user out. Returns whether there was a login to end.
     */
    boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorHookException;
}
