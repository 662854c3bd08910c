package de.priritor.atlasauth.impl;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a user in: the principal provider finds the user, then the hook tells the host. Each host
 * product brings its own hook and providers through a subclass.
 */
public class AuthenticationServiceImpl implements AuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationServiceImpl.class);
    private static final String LOGIN_FAILED = "The user could not be logged in.";

    protected final AuthenticatorHook authenticatorHook;
    protected final ApplicationSpecificDataProvider applicationSpecificDataProvider;
    protected final PrincipalProvider principalProvider;
    protected final ApplicationProperties applicationProperties;

    public AuthenticationServiceImpl(AuthenticatorHook authenticatorHook,
                                     ApplicationSpecificDataProvider applicationSpecificDataProvider,
                                     PrincipalProvider principalProvider,
                                     ApplicationProperties applicationProperties) {
        this.authenticatorHook = authenticatorHook;
        this.applicationSpecificDataProvider = applicationSpecificDataProvider;
        this.principalProvider = principalProvider;
        this.applicationProperties = applicationProperties;
    }

    /**
     * A user the provider does not find gives {@link AuthenticationResult.Outcome#FAILED}. The
     * login does not outlive the session, and it counts as secure when the host's base URL is an
     * HTTPS one.
     */
    @Override
    public AuthenticationResult injectAuthentication(AuthenticationInformation authenticationInformation,
                                                     AuthenticationConfiguration authenticationConfiguration,
                                                     HttpServletRequest request, HttpServletResponse response) {
        final PrincipalAndModified principalAndModified;
        try {
            principalAndModified = principalProvider.providePrincipal(authenticationInformation, authenticationConfiguration);
        } catch (UserAuthException e) {
            logger.debug("No principal for user {}: {}", authenticationInformation.username(), e.getMessage());
            return failed(e.getMessage());
        }
        if (principalAndModified == null || principalAndModified.principal() == null) {
            logger.debug("No principal for user {}", authenticationInformation.username());
            return failed(LOGIN_FAILED);
        }
        final boolean secure = StringUtils.startsWithIgnoreCase(applicationProperties.getBaseUrl(UrlMode.CANONICAL), "https:");
        return authenticatorHook.authoriseUserAndEstablishSession(request, response, principalAndModified.principal(), false, secure);
    }

    private static AuthenticationResult failed(String message) {
        return AuthenticationResult.builder().outcome(AuthenticationResult.Outcome.FAILED).message(message).build();
    }

    /**
     * Whether the request is the host's logout URL. No such URL is known here, so this is false;
     * a host product that has one overrides it.
     */
    public boolean isLogoutUrl(HttpServletRequest request) {
        return false;
    }

    /**
     * Whether the request is the service desk's logout URL. False here, as for
     * {@link #isLogoutUrl(HttpServletRequest)}.
     */
    public boolean isSdLogoutUrl(HttpServletRequest request) {
        return false;
    }
}
