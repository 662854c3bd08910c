package de.priritor.atlasauth.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Logs a user into the host for the current request.
 */
public interface AuthenticationService {

    /**
     * Logs in the user that the information names, without checking a secret; the caller has
     * checked it already. The result's outcome tells whether the user is logged in now.
     */
    AuthenticationResult injectAuthentication(AuthenticationInformation authenticationInformation,
                                              AuthenticationConfiguration authenticationConfiguration,
                                              HttpServletRequest request, HttpServletResponse response);
}
