package de.priritor.atlasauth.impl;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;

/**
 * Finds the host user that the authentication information names.
 */
public interface PrincipalProvider {

    /**
     * The user's principal, or null when this provider supplies none.
     */
    PrincipalAndModified providePrincipal(AuthenticationInformation authenticationInformation,
                                          AuthenticationConfiguration authenticationConfiguration) throws UserAuthException;
}
