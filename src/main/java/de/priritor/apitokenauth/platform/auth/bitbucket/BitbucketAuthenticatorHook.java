/*
 * Bitbucket AuthenticatorHook that establishes nothing itself. Authorising returns an
 * AuthenticationResult built with no fields set, ignoring the request, response, principal and
 * flags, and logout does nothing and returns false.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.impl.AuthenticatorHook;
import de.priritor.atlasauth.impl.AuthenticatorHookException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;

@BitbucketComponent
public class BitbucketAuthenticatorHook implements AuthenticatorHook {
    @Override
    public AuthenticationResult authoriseUserAndEstablishSession(
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Principal principal, boolean persistent, boolean secure) {

        return AuthenticationResult.builder().build();

    }

    /**
     * Never throws the declared AuthenticatorHookException; callers get false for every request.
     */
    @Override
    public boolean logout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws AuthenticatorHookException {
        return false;
    }
}
