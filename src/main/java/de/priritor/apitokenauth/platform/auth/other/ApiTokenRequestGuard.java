/*
 * Servlet filter that checks each request once, using a request attribute as a marker, before
 * handing it down the chain. It rejects paths with semicolons or dot-dot sequences, and password
 * basic auth on endpoints that do not accept API tokens, but only when the running configuration
 * turns these checks on. It then reads token properties from the session and drops the session if
 * that token no longer counts as existing and unexpired. Scope value 1 additionally triggers a
 * permission check. Configuration is fetched again at each point that needs it, and a missing
 * configuration lets the request through.
 */
package de.priritor.apitokenauth.platform.auth.other;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.exceptions.AuthenticationFailedException;
import de.priritor.apitokenauth.exceptions.InvalidRestRequestUrlException;
import de.priritor.apitokenauth.model.AuthenticationEvent;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.permissions.service.TokenVerificationStatus;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Has no state of its own beyond the three injected collaborators, so one instance serves all
 * requests concurrently.
 */
@Component
@UnrestrictedAccess
public class ApiTokenRequestGuard implements Filter {

    /**
     * Package-private so code in the same package can read or set the marker; any non-null value
     * under this name makes the filter pass the request straight on.
     */
    static final String ALREADY_FILTERED_BY_REQUEST_GUARD =
            ApiTokenRequestGuard.class.getName() + "_already_filtered";

    private static final Logger logger = LoggerFactory.getLogger(ApiTokenRequestGuard.class);

    /**
     * Compared against the lowercased path as a prefix, so sub-paths of this endpoint match too.
     */
    private static final String CONFLUENCE_RPC_ENDPOINT_URL = "/rpc/json-rpc/confluenceservice-v2";

    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;
    private final ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService;
    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;

    @Inject
    public ApiTokenRequestGuard(
            ApiTokenAuthenticationService apiTokenAuthenticationService,
            ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface,
            ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService,
            ApiTokenAuthSharedBase apiTokenAuthSharedBase) {
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
        this.apiTokenAuthenticationConfigurationService = apiTokenAuthenticationConfigurationService;
        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
    }

    /**
     * Blocks malicious-looking request paths and disabled basic auth with password, invalidates
     * sessions whose token has been revoked or expired and enforces the scope of a token found in the session.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Requests that come through the filter again, for example on a forward or include that
        // keeps the same request, skip every check after the first pass.
        if (req.getAttribute(ALREADY_FILTERED_BY_REQUEST_GUARD) != null) {
            chain.doFilter(req, res);
            return;
        }
        req.setAttribute(ALREADY_FILTERED_BY_REQUEST_GUARD, "yes");

        final HttpServletRequest servletRequest = (HttpServletRequest) req;
        final HttpServletResponse servletResponse = (HttpServletResponse) res;

        // Path relative to the context, e.g. URI "/wiki/rest/api/x" with context "/wiki" gives
        // "/rest/api/x"; it is not URL-decoded, which is why encoded forms are also tested below.
        String path = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length());
        // The header name comes from the shared base, not a constant here; a missing header yields
        // null and skips the password check.
        String authHeaderValue = servletRequest.getHeader(apiTokenAuthSharedBase.getAuthHeaderValue());

        logger.debug("Processing {}", path);

        // Lowercasing makes "%3B" and "%2E%2E" match as well, e.g. "/rest/a/..%3b/b" is caught by
        // both the ".." and the "%3b" test.
        if (path.contains(";") || path.contains("..") ||
                path.toLowerCase().contains("%3b") || path.toLowerCase().contains("%2e%2e")) {
            ApiTokenAuthenticationConfiguration config = apiTokenAuthenticationConfigurationService.getRunningConfiguration();
            // Without a configuration the request is not blocked but continues down the chain.
            if (config == null) {
                this.logger.warn("Loading configuration failed");
                chain.doFilter(req, res);
                return;
            }

            // Both flags must be on; with either off, a suspicious path falls through to the later
            // checks.
            if (config.getIsBlockMaliciousRequestPaths() && config.getIsBasicAuthDisabled()) {
                try {
                    throw new InvalidRestRequestUrlException(HttpServletResponse.SC_BAD_REQUEST,
                            "Blocking this request as it is very likely malicious. Path is: " + path);
                } catch (InvalidRestRequestUrlException e) {
                    servletResponse.sendError(e.getStatusCode(), e.getStatusMessage());
                    return;
                }
            }
        }

        if (StringUtils.isNotEmpty(authHeaderValue) &&
                // skip this check for rest endpoints
                !path.toLowerCase().startsWith("/rest") &&
                // skip this check for plugin servlets
                !path.toLowerCase().startsWith("/plugins/servlet/") &&
                // skip this check for attachment download endpoints
                !apiTokenAuthSharedBase.isAttachmentDownloadEndpoint(path)) {

            // Stays empty unless the header splits on single spaces into exactly two parts, e.g.
            // "Basic abc" gives "basic", while "Basic  abc" with two spaces gives three parts and
            // no type.
            String headerType = "";
            String[] authTypeAndToken = authHeaderValue.split(" ");
            if (authTypeAndToken.length == 2) {
                headerType = authTypeAndToken[0].toLowerCase();
            }

            logger.trace("servletRequest.isRequestedSessionIdValid() = {}",
                    servletRequest.isRequestedSessionIdValid());
            // A request carrying a valid session id is not re-checked here, so only fresh
            // basic-auth logins are rejected.
            if (headerType.equalsIgnoreCase("basic") && !servletRequest.isRequestedSessionIdValid()) {
                ApiTokenAuthenticationConfiguration config = apiTokenAuthenticationConfigurationService.getRunningConfiguration();
                if (config == null) {
                    this.logger.warn("Loading configuration failed");
                    chain.doFilter(req, res);
                    return;
                }

                if (config.getIsBasicAuthDisabled() &&
                        // neither all endpoints nor the current endpoint accept api token authentication
                        !config.getIsAllowApiTokenAuthenticationOnAllEndpoints() &&
                        !apiTokenAuthSharedBase.isEndpointAcceptingApiTokenAuthentication(config, path)) {
                    // the Confluence RPC may be configured to still allow basic auth with password
                    if (!path.toLowerCase().startsWith(CONFLUENCE_RPC_ENDPOINT_URL) ||
                            !config.getIsAllowBasicAuthWithPasswordOnConfluenceRpc()) {
                        // The session is invalidated before the 403 is sent, and the chain is
                        // never called.
                        try {
                            throw new AuthenticationFailedException(HttpServletResponse.SC_FORBIDDEN,
                                    "Basic Auth with password is disabled by the API Token Authentication app");
                        } catch (AuthenticationFailedException e) {
                            apiTokenAuthSharedBase.invalidateSession(servletRequest);
                            servletResponse.sendError(e.getStatusCode(), e.getStatusMessage());
                            return;
                        }
                    }
                }
            }
        }

        // checking token scope
        String currentUserName = apiTokenAuthSharedBase.getCurrentUserName(servletRequest);
        // Both stay 0 when the session holds no token properties.
        int tokenId = 0;
        int tokenScope = 0;
        Optional<ApiTokenAuthSharedBase.TokenSessionProperties> tokenPropertiesFromSession =
                apiTokenAuthSharedBase.getTokenPropertiesFromSession(servletRequest, null);
        if (tokenPropertiesFromSession.isPresent()) {
            tokenId = tokenPropertiesFromSession.get().getTokenId();
            tokenScope = tokenPropertiesFromSession.get().getTokenScope();
        }

        // A session without a token keeps tokenId 0, which counts as an existing token. The request
        // is not stopped here: after the session is dropped and the event is logged, it still goes
        // through the scope check and down the chain, where the host's login finds no session.
        if (!apiTokenAuthSharedBase.isExistingAndNotYetExpiredToken(tokenId)) {
            // Used in the log entry when no user key can be resolved for the current name.
            String currentUserKey = "n/a";
            UserKey userKey = apiTokenAuthSharedBase.getUserKey(currentUserName);
            if (userKey != null) {
                currentUserKey = userKey.getStringValue();
            }

            // After invalidation the request is not returned; it continues to the scope check and
            // the chain.
            apiTokenAuthSharedBase.invalidateSession(servletRequest);
            apiTokenAuthSharedBase.logWrapper(
                    AuthenticationEvent.UNAUTHORIZED,
                    "Token has been revoked or expired while in session",
                    currentUserName,
                    currentUserKey,
                    path);
        }

        // Only this scope value triggers a check; 0 and any other value skip straight to the
        // chain.
        if (tokenScope == 1) {
            TokenVerificationResult tokenVerificationResult = null;

            logger.trace("Found token scope reference {} in request from user {}. REST endpoint: {}",
                    tokenScope, currentUserName, path);

            try {
                tokenVerificationResult = apiTokenPermissionServiceInterface.
                        isTokenInScope(servletRequest.getMethod(), path, tokenScope);
            } catch (ConfigurationLoadFailedException e) {
                logger.error("Couldn't verify token scope found in session " +
                        "because config could not be loaded");
            }

            // Only REQUEST_NOT_IN_SCOPE blocks; any other status lets the request continue.
            if (tokenVerificationResult != null &&
                    tokenVerificationResult.getTokenVerificationStatus().
                            equals(TokenVerificationStatus.REQUEST_NOT_IN_SCOPE)) {

                String currentUserKey = "n/a";
                UserKey userKey = apiTokenAuthSharedBase.getUserKey(currentUserName);
                if (userKey != null) {
                    currentUserKey = userKey.getStringValue();
                }

                // The denial is logged with the same message that is then returned in the 403
                // response.
                apiTokenAuthSharedBase.logWrapper(
                        AuthenticationEvent.PERMISSION_DENIED,
                        tokenVerificationResult.getErrorMessage(),
                        currentUserName,
                        currentUserKey,
                        path);
                try {
                    throw new AuthenticationFailedException(HttpServletResponse.SC_FORBIDDEN,
                            tokenVerificationResult.getErrorMessage());
                } catch (AuthenticationFailedException e) {
                    servletResponse.sendError(e.getStatusCode(), e.getStatusMessage());
                    return;
                }
            }
        }

        // Reached by every request not already answered with an error above.
        chain.doFilter(req, res);
    }

    /**
     * Needs no setup or teardown, since all dependencies arrive through the constructor.
     */
    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }
}
