package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationResult;
import com.atlassian.bitbucket.auth.ExpiredAuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpLogoutHandler;
import com.atlassian.bitbucket.auth.NoAccessAuthenticationException;
import com.atlassian.bitbucket.i18n.KeyedMessage;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.model.AuthenticationEvent;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.permissions.service.TokenVerificationStatus;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.apitokenauth.platform.auth.ApiTokenRateLimiter;
import de.priritor.apitokenauth.platform.auth.AuthType;
import de.priritor.apitokenauth.platform.auth.other.ApiTokenAuthenticationService;
import de.priritor.apitokenauth.platform.update.Gate;
import de.priritor.apitokenauth.rest.UserApiTokenManager;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Authentication entry point for Bitbucket. This class authenticates the requesting user if an API token
 * authentication header has been supplied, and keeps the token properties in the session.
 */
@BitbucketComponent("BitbucketAuthenticationHandler")
public class BitbucketAuthenticationHandler implements HttpAuthenticationHandler, HttpLogoutHandler {


    private static final Logger logger = LoggerFactory.getLogger(BitbucketAuthenticationHandler.class);
    static final String API_TOKEN_AUTHENTICATED = "apiTokenAuthenticated";

    /**
     * The same key is used both as a request attribute and as a session attribute holding the
     * authenticated user name.
     */
    private static final String KEY_CONTAINER_AUTH_NAME = "auth.container.remote-user";

    public static final String IS_TEST_ENDPOINT_REQUEST = "API-Token-Test-Endpoint";

    // Request attribute holding the rate limit response
    public static final String RL_BITBUCKET_RESPONSE = "RL_BITBUCKET_RESPONSE";
    /**
     * Status codes are kept as strings because they serve as KeyedMessage keys.
     */
    private static final String FORBIDDEN_STATUS_CODE = "403";
    public static final String UNAUTHORIZED_STATUS_CODE = "401";
    private static final String BAD_REQUEST_STATUS_CODE = "400";
    private static final String TOO_MANY_REQUESTS_STATUS_CODE = "429";

    private static final String BITBUCKET_INVALID_API_TOKEN_MESSAGE =
            "No valid API token was provided and Basic Auth with password or personal access token is " +
                    "disabled.";

    private final UserService userService;

    private final LicenseChecker licenseChecker;

    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;

    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;

    private final UserApiTokenManager userApiTokenManager;

    private final ApiTokenRateLimiter apiTokenRateLimiter;

    private final PlatformSpecifics platformSpecifics;
    /**
     * Created lazily on the first token update that uses an interval; null until then.
     */
    private Gate<Integer> gate;

    @Autowired
    public BitbucketAuthenticationHandler(LicenseChecker licenseChecker,
                                          ApiTokenAuthSharedBase apiTokenAuthSharedBase,
                                          ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface,
                                          UserApiTokenManager userApiTokenManager,
                                          @BitbucketImport UserService userService,
                                          ApiTokenRateLimiter apiTokenRateLimiter, PlatformSpecifics platformSpecifics) {
        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
        this.userApiTokenManager = userApiTokenManager;
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
        this.userService = userService;
        this.licenseChecker = licenseChecker;
        this.apiTokenRateLimiter = apiTokenRateLimiter;
        this.platformSpecifics = platformSpecifics;
    }

    /**
     * Performs the actual authentication and session creation, if a valid authentication header is supplied.
     * @param httpAuthenticationContext The HttpAuthenticationContext that contains objects like the username, request
     *                                  and response.
     * @return An authenticated user or null.
     */
    @Override
    @Nullable
    public ApplicationUser authenticate(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {
        logger.trace("Authentication method is {}", httpAuthenticationContext.getMethod());
        // Form logins return null at once, before the license check and before any request
        // attribute is set.
        if ("form".equals(httpAuthenticationContext.getMethod())) {
            // Form logins are not handled here
            return null;
        }

        // Shortcut #1: If license is not present/ valid, then simply return null.
        LicenseStatus licenseCheck = this.licenseChecker.checkLicense();
        // Only an unlicensed state that is also enforced stops token checks; an unlicensed but
        // unenforced state still authenticates.
        if (!licenseCheck.isLicensed() && licenseCheck.isEnforced()) {
            logger.debug("Not checking API token, license is not valid: {}", licenseCheck.getMessage());
            return null;
        }

        HttpServletRequest servletRequest = httpAuthenticationContext.getRequest();

        HttpServletResponse servletResponse = httpAuthenticationContext.getResponse();

        // The context path is stripped so scope and test endpoint checks see the application path,
        // e.g. URI "/bitbucket/rest/api/1.0/projects" with context "/bitbucket" gives
        // "/rest/api/1.0/projects".
        String path = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length());

        final String authHeaderValue =
                servletRequest.getHeader(apiTokenAuthSharedBase.getAuthHeaderValue());
        AuthType authType = apiTokenAuthSharedBase.getAuthType(authHeaderValue);
        AoUserApiTokenRecord aoUserApiTokenRecord = null;
        String authUsername = null;
        UserKey userKey = null;
        Object credentials = httpAuthenticationContext.getCredentials();
        String basicAuthPasswordOrApiToken = null;

        logger.trace("API Token Authentication started. Method: {}, Path: {}", servletRequest.getMethod(), path);

        // If the request is of Test Endpoint
        boolean isTestEndpointRequest = apiTokenAuthSharedBase.isTestEndpointRequest(path);
        // Set before any early exit below, so every later handler sees whether this is a test
        // endpoint request.
        httpAuthenticationContext.getRequest().setAttribute(IS_TEST_ENDPOINT_REQUEST, isTestEndpointRequest);

        // Shortcut #2: Only continue, if there is a valid auth header present.
        boolean isFailedBearerAuthentication = false;
        // A Bearer token that matches no record does not return yet; the flag lets the request
        // pass the username check below and reach the failed-Bearer handling, so an unknown Bearer
        // token never falls through to password checks.
        if (authType.equals(AuthType.BEARER) && credentials != null) {

            // bearer auth
            aoUserApiTokenRecord = userApiTokenManager.checkBearerToken(credentials.toString());
            if (aoUserApiTokenRecord != null) {
                userKey = new UserKey(aoUserApiTokenRecord.getUserKey());
                authUsername = apiTokenAuthSharedBase.getUserName(userKey);
            } else {
                // Set a flag that bearer authentication failed
                isFailedBearerAuthentication = true;
            }
        }
        if (authType.equals(AuthType.BASIC) && credentials != null) {

            // basic auth
            authUsername = httpAuthenticationContext.getUsername();
            userKey = apiTokenAuthSharedBase.getUserKey(authUsername);
            basicAuthPasswordOrApiToken = credentials.toString();
        }

        // A test endpoint request without a token header, so report the reason and do nothing
        if (authType.equals(AuthType.NONE) && isTestEndpointRequest) {
            // Test endpoint requests without an auth header stop here, before node selection is
            // checked.
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", "No valid Bearer or Basic Auth header present");
            return null;
        }

        // Shortcut #3: Read all we need to verify the request and exit if this node is not selected.
        ApiTokenAuthenticationConfiguration config =
                apiTokenAuthSharedBase.getApiTokenAuthenticationConfiguration();
        // On a node not selected for API token authentication, this handler steps aside and leaves
        // the request to other handlers.
        if (apiTokenAuthSharedBase.nodeIsNotSelectedForApiTokenAuthentication(platformSpecifics.getNodeId(), config)) {
            logger.trace("This node was not selected to authenticate requests with API tokens");
            return null;
        }

        HttpSession httpSession = servletRequest.getSession(false);
        // A reused session overrides the username taken from the header, but only when sessions
        // are kept after authentication and the session already holds the container user name.
        if (httpSession != null && !config.getIsInvalidateSessionAfterAuthentication() &&
                httpSession.getAttribute(KEY_CONTAINER_AUTH_NAME) != null) {

            // User is already in session, get the user details from the session directly.
            authUsername = (String) httpSession.getAttribute(KEY_CONTAINER_AUTH_NAME);
            userKey = apiTokenAuthSharedBase.getUserKey(authUsername);
            logger.trace("Found existing session for user {} in request.", authUsername);
        }

        // Shortcut #4: Return if the username or key not present, AND it is not a failed Bearer authentication.
        // This way, Bearer authentication fails hard, as it is always an API token and never a regular password.
        if ((authUsername == null || userKey == null) && !isFailedBearerAuthentication) {

            logger.trace("Can't perform API Token authentication because of incomplete user details. " +
                            "Username: {}, Userkey: {}. REST endpoint: {}",
                    authUsername, userKey, path);
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason",
                    "Could not resolve username and/ or key during authentication of type " + authType);
            return null;
        }

        // Verify that no malicious payload is present in the request path (if selected to block such requests)
        if ((path.contains(";") || path.contains("..") || path.toLowerCase().contains("%3b") ||
                path.toLowerCase().contains("%2e%2e")) && config.getIsBlockMaliciousRequestPaths() &&
                config.getIsBasicAuthDisabled()) {

            // Blocking only happens when both path blocking and Basic Auth disabling are on. Both
            // raw and percent-encoded forms are checked, lowercased so that "%3B" and "%2E%2E"
            // match as well.
            String message = "Blocking this request as it is very likely malicious. Path is: " + path;
            logger.trace(message);
            throw new NoAccessAuthenticationException(new KeyedMessage(BAD_REQUEST_STATUS_CODE, message, message));
        }

        // Get the actual IP address of the requesting user
        String realIpAddress = apiTokenAuthSharedBase.getClientIpAddress(servletRequest, config);
        logger.trace("realIpAddress: {}", realIpAddress);

        // Everything after this block has a non-null username and user key, because the only way
        // past the incomplete-details check with missing values is a failed Bearer login, which
        // always leaves here.
        if (isFailedBearerAuthentication) {
            // Return invalid authentication response
            apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNSUCCESSFUL_BEARER_AUTHENTICATION, config,
                    "n/a", "n/a", "n/a",
                    path, realIpAddress, null);

            // If we are testing the endpoint, just return null so the test can print the failure information
            if (isTestEndpointRequest) {
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason",
                        "Token is invalid, has been revoked or expired");
                return null;
            }

            // Throw exception if bearer auth is disabled
            if (config.getIsBearerAuthDisabled()) {
                String message = "{\n" +
                        "    \"errors\": [\n" +
                        "        {\n" +
                        "            \"context\": null,\n" +
                        "            \"message\": \"You are not permitted to access this resource\",\n" +
                        "            \"exceptionName\": \"com.atlassian.bitbucket.AuthorisationException\"\n" +
                        "        }\n" +
                        "    ]\n" +
                        "}";
                // With Bearer auth disabled, an unknown Bearer token is rejected with 401 instead
                // of letting other handlers try it.
                throw new NoAccessAuthenticationException(new KeyedMessage(UNAUTHORIZED_STATUS_CODE, message, message));
            } else {

                //Otherwise, return null so the operation is performed through basic authentication if possible.
                return null;
            }
        }

        // Verify that request IP's address is permitted to access the API
        if (!apiTokenAuthSharedBase.isInRange(realIpAddress, config.getAllowedIpRanges())) {
            // Outside the allowed ranges, the outcome depends on whether Basic Auth is disabled:
            // throw 401, or return null so a regular password can still be tried.
            logger.info("Remote address {} is not in range", realIpAddress);

            String authFailureReason = "IP address " + realIpAddress + " not permitted";
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", authFailureReason);

            // Check if basic auth is also disabled
            if (config.getIsBasicAuthDisabled()) {
                // userKey cannot be null here, see the failed-Bearer block above.
                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNAUTHORIZED, config,
                        "IP address " + realIpAddress + " of request is not allowed to access the REST API " +
                                "and Basic Auth with password or personal access token is disabled.",
                        authUsername, userKey.getStringValue(), path, realIpAddress);

                String message =
                        "Unauthorized authentication: IP address " + realIpAddress + " of request is not allowed " +
                                "to access the REST API and Basic Auth with password or personal access token is disabled.";

                // If we are testing the endpoint, just return null so the test can print the failure information
                if (isTestEndpointRequest) {
                    // The failure reason was already set above, so the test can report it.
                    return null;
                }

                throw new NoAccessAuthenticationException(new KeyedMessage(UNAUTHORIZED_STATUS_CODE, message, message));
            } else {
                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNAUTHORIZED, config,
                        "IP address " + realIpAddress + " of request is not allowed to access the REST API " +
                                "with an API token. It might be a regular password though.",
                        authUsername, userKey.getStringValue(), path, realIpAddress);

                //Otherwise, return null so the operation is performed through basic authentication if possible.
                return null;
            }
        }

        // Zero is the "no session data" value: the rate limit check only runs when ID, bucket size
        // and lifetime are all above zero, so with these defaults it does nothing.
        int tokenScope = 0;
        int tokenId = 0;
        int tokenBucketSize = 0;
        int tokenBucketLifeTime = 0;
        // Check the token scope
        Optional<ApiTokenAuthSharedBase.TokenSessionProperties> tokenPropertiesFromSession = apiTokenAuthSharedBase.getTokenPropertiesFromSession(
                servletRequest, null);
        if (tokenPropertiesFromSession.isPresent()) {
            tokenScope = tokenPropertiesFromSession.get().getTokenScope();
            tokenId = tokenPropertiesFromSession.get().getTokenId();
            tokenBucketSize = tokenPropertiesFromSession.get().getTokenBucketSize();
            tokenBucketLifeTime = tokenPropertiesFromSession.get().getTokenBucketLifeTime();
        }

        // If we have an existing session, then performing additional checks as user might already be in session
        if (httpSession != null && !config.getIsInvalidateSessionAfterAuthentication() &&
                apiTokenPermissionServiceInterface.isAllowedToUseTokens(userKey, config,
                        servletRequest.getMethod(), path, tokenScope, true).isAllowedToUseTokens()) {

            // In the session branch, the token ID comes from the session, so a token revoked or
            // expired after login ends the session here instead of being accepted until logout.
            if (!apiTokenAuthSharedBase.isExistingAndNotYetExpiredToken(tokenId)) {

                apiTokenAuthSharedBase.invalidateSession(servletRequest);

                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNAUTHORIZED, config,
                        "Token has been revoked or expired while in session",
                        authUsername, userKey.getStringValue(), path, realIpAddress);

                // If we are testing the endpoint, just return null so the test can print the failure information
                if (isTestEndpointRequest) {
                    servletRequest.setAttribute("API-Token-Auth-Failure-Reason",
                            "Token has been revoked or expired while in session");
                    return null;
                }

                throw new NoAccessAuthenticationException(new KeyedMessage(UNAUTHORIZED_STATUS_CODE,
                        "Token has been revoked or expired while in session",
                        "Token has been revoked or expired while in session"));
            }

            logger.debug("User {} is already in session, token id is {}, scope is {}", authUsername,
                    tokenId, tokenScope);

            // Check if the request is denied, i.e. it is not in scope. Adding the log entry is done within that
            // method, just like permissions checks.
            final TokenVerificationResult tokenVerificationResult =
                    apiTokenPermissionServiceInterface.isAllowedToUseTokens(userKey, config,
                            servletRequest.getMethod(), path, tokenScope, false);
            final Optional<Boolean> isNotInScope =
                    processRequestNotInScope(tokenVerificationResult, config, authUsername, userKey, path,
                            realIpAddress, isTestEndpointRequest, servletRequest);
            // True only for test endpoint requests; for others processRequestNotInScope has
            // already thrown.
            if (isNotInScope.orElse(false)) {
                return null;
            }

            // Check for rate limiting. If request is rejected, we won't get here
            performBitbucketRateLimitCheck(config, tokenId, tokenBucketSize, tokenBucketLifeTime, servletRequest,
                    servletResponse, userKey, authUsername);

            // Get the user, and if not found, then re-check via token
            ApplicationUser applicationUser = userService.getUserByName(authUsername);
            // If the session user cannot be resolved, control falls through to the credential
            // check below, which re-verifies the token from the current request.
            if (applicationUser != null) {

                // set test is successful request attribute, if it is a test endpoint request authenticated on session
                if (isTestEndpointRequest) {
                    servletRequest.setAttribute("API-Token-Auth-Test-Is-Successful", true);
                }

                return applicationUser;
            }
        }

        // Ok, check the user credentials first
        if (authType.equals(AuthType.BASIC) && basicAuthPasswordOrApiToken != null) {

            // Basic Auth credentials are checked as an API token of the resolved user; a mismatch
            // yields null, which may still be a valid regular password.
            aoUserApiTokenRecord = userApiTokenManager.checkToken(userKey.getStringValue(),
                    basicAuthPasswordOrApiToken);
        }

        // No matching token: test endpoint requests only record the reason, all others go to the
        // delegation decision, which returns null or throws.
        if (aoUserApiTokenRecord == null) {
            // Return null, so delegation to Bitbucket's internal authentication handlers can take place if allowed
            // If we are testing the endpoint, just return null so the test can print the failure information
            if (isTestEndpointRequest) {
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason",
                        "Token is invalid, has been revoked or expired");
                return null;
            } else {
                return shouldDelegateToBitbucketAuthenticator(httpAuthenticationContext, config, authUsername,
                        userKey.getStringValue(), path, realIpAddress);
            }
        } else {

            // Set the scope of the token for verification below
            tokenScope = aoUserApiTokenRecord.getTokenScope();

            // In any case, check whether the user is allowed to use API tokens before checking the scope.
            // Throw an insufficient privilege error if the user is not allowed to use API tokens.
            // Scope: Verify access to this REST endpoint if we have an API token scope set
            TokenVerificationResult tokenVerificationResult =
                    apiTokenPermissionServiceInterface.isAllowedToUseTokens(userKey, config,
                            servletRequest.getMethod(), path, tokenScope, false);
            // Lacking the permission to use tokens is a hard 403; the session is dropped first so
            // no earlier token state remains. Test endpoint requests return before the session is
            // dropped.
            if (!tokenVerificationResult.isAllowedToUseTokens() &&
                    (tokenVerificationResult.getTokenVerificationStatus().
                            equals(TokenVerificationStatus.IS_LACKING_USE_PERMISSION))) {

                logger.debug("REST API access with tokens not allowed for user {}, invalidating session.",
                        authUsername);

                // If we are testing the endpoint, just return null so the test can print the failure information
                if (isTestEndpointRequest) {
                    servletRequest.setAttribute("API-Token-Auth-Failure-Reason",
                            "You are not permitted to use API tokens");
                    return null;
                }

                apiTokenAuthSharedBase.invalidateSession(servletRequest);

                throw new NoAccessAuthenticationException(new KeyedMessage(FORBIDDEN_STATUS_CODE,
                        tokenVerificationResult.getErrorMessage(), tokenVerificationResult.getErrorMessage()));
            }

            // Check if the request is denied, i.e. it is not in scope. Adding the log entry is done within that method.
            final Optional<Boolean> isNotInScope =
                    processRequestNotInScope(tokenVerificationResult, config, authUsername, userKey, path, realIpAddress,
                            isTestEndpointRequest, servletRequest);
            if (isNotInScope.orElse(false)) {
                return null;
            }

            // Check for token restrictions and process them accordingly. This includes creation of logs.
            Optional<Boolean> isViolatingTokenRestrictions = Optional.empty();
            // The token's own IP restriction is checked after the global allowed ranges above;
            // violating it throws 401, or marks a test request as handled.
            if (!apiTokenAuthSharedBase.isInTokenIpRestrictedRange(aoUserApiTokenRecord, realIpAddress)) {
                String authFailureReason = "IP address " + realIpAddress + " not permitted";
                isViolatingTokenRestrictions =
                        processRequestViolatingTokenRestrictions(AuthenticationEvent.UNAUTHORIZED, HttpServletResponse.SC_UNAUTHORIZED,
                                authFailureReason, config,
                                authUsername, userKey, path, realIpAddress, isTestEndpointRequest, servletRequest);
            }
            // Only a test endpoint request gets here with true; others have already thrown.
            if (isViolatingTokenRestrictions.orElse(false)) {
                return null;
            }

            // Check whether the HTTP header/ value requirements are met
            Optional<Boolean> isDeniedByHeaderValueAccessRules =
                    apiTokenAuthSharedBase.isDeniedByHeaderValueAccessRules(servletRequest, null,
                            aoUserApiTokenRecord);
            // A denied request throws inside processRequestViolatingTokenRestrictions unless it is
            // a test endpoint request, so the empty-Optional check below is only reached when the
            // rules allowed, failed to evaluate, or denied a test request.
            if (isDeniedByHeaderValueAccessRules.isPresent() &&
                    Boolean.TRUE.equals(isDeniedByHeaderValueAccessRules.get())) {

                // Create the log entry accordingly
                String authFailureReason = "Request denied because of HTTP header/ value access rules";
                isViolatingTokenRestrictions =
                        processRequestViolatingTokenRestrictions(AuthenticationEvent.UNAUTHORIZED, HttpServletResponse.SC_UNAUTHORIZED,
                                authFailureReason, config, authUsername,
                                userKey, path, realIpAddress, isTestEndpointRequest, servletRequest);
            }

            // An empty Optional means the header/ value access rule verification failed
            if (!isDeniedByHeaderValueAccessRules.isPresent()) {

                // Empty, i.e. failed verification. Throw an internal server error then
                logger.debug("Authentication denied because header/ value access rule verification failed");
                // An empty Optional means the rules could not be evaluated; this is reported as
                // 500 rather than treated as allowed or denied.
                throw new NoAccessAuthenticationException(new KeyedMessage("500",
                        "Authentication failed. Please contact your administrator for more details.",
                        "Authentication failed. Please contact your administrator for more details."));
            }

            // Stop if a token restriction was violated on a test endpoint request
            if (isViolatingTokenRestrictions.orElse(false)) {
                // Set only for test endpoint requests; for others the violation has already
                // thrown.
                return null;
            }

            // The lambda below needs an effectively final reference, and aoUserApiTokenRecord is
            // reassigned earlier in this method.
            AoUserApiTokenRecord finalAoUserApiTokenRecord = aoUserApiTokenRecord;
            // A positive interval limits the costly token record update to at most one per token
            // ID per interval; zero or less updates it on every authenticated request.
            if (config.getGateTimeBetweenUpdateCallsSeconds() > 0) {

                // The gate is rebuilt only when the configured interval changes, comparing
                // milliseconds with seconds times 1000: a 30-second setting matches a gate whose
                // minimum gap is 30000 ms, so the gate and its per-token call history survive
                // until the setting is edited.
                // Synchronized, so concurrent requests build one gate and see it.
                synchronized (this) {
                    if (gate == null || gate.getMinTimeBetweenCallsMillis() != config.getGateTimeBetweenUpdateCallsSeconds() * 1000L) {
                        gate = new Gate<>(config.getGateTimeBetweenUpdateCallsSeconds(), TimeUnit.SECONDS);
                    }
                }

                // Only update the token record once per configured interval, as it is a costly call that occurs often
                gate.callIfNotRecentlyRun(finalAoUserApiTokenRecord.getID(), () -> userApiTokenManager.updateUserApiTokenRecord(finalAoUserApiTokenRecord.getID()));
            } else {
                // We did not activate update calls, just update the record
                userApiTokenManager.updateUserApiTokenRecord(finalAoUserApiTokenRecord.getID());
            }

            // Get the user by name
            ApplicationUser applicationUser = userService.getUserByName(authUsername);
            if (applicationUser != null) {

                logger.debug("User {} found, returning user for authentication.", applicationUser.getName());

                // Mark the request and session as authenticated with an API token
                servletRequest.setAttribute(KEY_CONTAINER_AUTH_NAME, authUsername);
                // getSession(true) creates a session if none exists, so the marker is stored even
                // on the first token request.
                servletRequest.getSession(true).setAttribute(API_TOKEN_AUTHENTICATED, "true");

                // This attribute tells the platform-neutral service to end the session after this
                // request; the session reuse branch above is skipped in that mode.
                if (config.getIsInvalidateSessionAfterAuthentication()) {

                    // If we have not been requested to keep the session, set the attribute accordingly
                    servletRequest.setAttribute(ApiTokenAuthenticationService.IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION, "true");
                }

                // If rate limiting is activated, add the token ID to the bucket
                if (config.getIsRateLimitingEnabled() && aoUserApiTokenRecord.getRateLimitBucketLifetime() > 0 &&
                        aoUserApiTokenRecord.getRateLimitBucketSize() > 0) {

                    // Rate limit buckets are only created for tokens with a positive lifetime and
                    // size, matching the guard in performBitbucketRateLimitCheck.
                    apiTokenRateLimiter.addNewTokenToBucket(aoUserApiTokenRecord);
                }

                // Store the token scope and preferences in the session, so they are evaluated on later requests
                apiTokenAuthSharedBase.addScopeToSession(servletRequest, null,
                        aoUserApiTokenRecord.getTokenScope());
                apiTokenAuthSharedBase.addTokenPreferencesToSession(servletRequest,
                        null, aoUserApiTokenRecord);

                // The locals are refreshed from the token record just verified, so the rate limit
                // check below uses this token's ID and bucket values rather than the zero defaults
                // or older session values.
                tokenId = aoUserApiTokenRecord.getID();
                tokenBucketSize = aoUserApiTokenRecord.getRateLimitBucketSize();
                tokenBucketLifeTime = aoUserApiTokenRecord.getRateLimitBucketLifetime();

                // Check for rate limiting. If request is rejected, we won't get here
                performBitbucketRateLimitCheck(config, tokenId, tokenBucketSize, tokenBucketLifeTime,
                        servletRequest, servletResponse, userKey, authUsername);

                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.SUCCESSFUL, config,
                        "", authUsername, userKey.getStringValue(), path, realIpAddress,
                        aoUserApiTokenRecord);

                if (isTestEndpointRequest) {
                    servletRequest.setAttribute("API-Token-Auth-Test-Is-Successful", true);
                }

                return applicationUser;
            }

            // The token was valid, but its owner no longer exists, so authentication cannot
            // succeed.
            logger.error("The user {} was not found in any user directory.", authUsername);

            if (isTestEndpointRequest) {
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason",
                        "The user who owns the token was not found in any user directory.");
                return null;
            }
        }

        // Reached only when a valid token's owner is not found in any user directory and the
        // request is not a test endpoint request.
        throw new NoAccessAuthenticationException(new KeyedMessage(UNAUTHORIZED_STATUS_CODE,
                "Authentication failed. Please contact your administrator for more details.",
                "Authentication failed. Please contact your administrator for more details."));
    }

    /**
     * Handles the processing of requests that violate the restrictions of an API token. Handles the creation of log
     * entries for such violations.
     * @param authenticationEvent The type of authentication event that will be added as log entry
     * @param httpResultCode HTTP result code
     * @param authFailureReason Logging message to be shown
     * @param config The API token authentication configuration
     * @param loggedUsername The username to be used for the log
     * @param userKey The user key of the user
     * @param path The request path
     * @param realIpAddress The real IP address of the requesting user
     * @param isTestEndpointRequest If it is a test endpoint request or not
     * @param servletRequest The servlet request
     * @return An Optional containing true, if the request is a test endpoint request; otherwise an exception is thrown.
     */
    private Optional<Boolean> processRequestViolatingTokenRestrictions(AuthenticationEvent authenticationEvent,
                                                                       int httpResultCode,
                                                                       String authFailureReason,
                                                                       ApiTokenAuthenticationConfiguration config,
                                                                       String loggedUsername, UserKey userKey,
                                                                       String path, String realIpAddress,
                                                                       boolean isTestEndpointRequest,
                                                                       HttpServletRequest servletRequest) {

        apiTokenAuthSharedBase.logWrapper(authenticationEvent, config, authFailureReason,
                loggedUsername, userKey.getStringValue(), path, realIpAddress);

        // If we are testing the endpoint, report the reason so the test can print the failure information
        if (isTestEndpointRequest) {
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", authFailureReason);
            // Test endpoint requests never throw here; true tells the caller to return null.
            return Optional.of(true);
        }

        // The HTTP status is passed as the message key as a string, e.g. 401 becomes "401".
        throw new NoAccessAuthenticationException(new KeyedMessage(String.valueOf(httpResultCode),
                "Authentication failed. Please contact your administrator for more details.",
                "Authentication failed. Please contact your administrator for more details."));
    }

    /**
     * Processes requests that are violating the token scope
     * @param tokenVerificationResult The verification result
     * @param config The ApiTokenAuthenticationConfiguration object
     * @param loggedUsername The name of the user making the request
     * @param userKey The user key of the user making the request
     * @param path The resource path
     * @param realIpAddress The real IP address of the requesting user
     * @param isTestEndpointRequest Flag if this request is to test the endpoint
     * @param servletRequest The request
     * @return Empty Optional, if there is no need to handle the request, else an Optional containing true, if it has
     * been handled
     */
    private Optional<Boolean> processRequestNotInScope(final TokenVerificationResult tokenVerificationResult,
                                                       final ApiTokenAuthenticationConfiguration config,
                                                       final String loggedUsername, final UserKey userKey,
                                                       final String path, final String realIpAddress,
                                                       final boolean isTestEndpointRequest,
                                                       HttpServletRequest servletRequest) {

        // Only REQUEST_NOT_IN_SCOPE is handled here; other denial statuses, such as lacking use
        // permission, return empty and are left to the caller.
        if (!tokenVerificationResult.isAllowedToUseTokens() &&
                (tokenVerificationResult.getTokenVerificationStatus().
                        equals(TokenVerificationStatus.REQUEST_NOT_IN_SCOPE))) {

            // The Bitbucket authentication handler cannot lead to a successful authentication result at this point
            apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.PERMISSION_DENIED,
                    config, tokenVerificationResult.getErrorMessage(), loggedUsername,
                    userKey.getStringValue(), path, realIpAddress);

            // If we are testing the endpoint, report the reason so the test can print the failure information
            if (isTestEndpointRequest) {
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason",
                        tokenVerificationResult.getErrorMessage());
                return Optional.of(true);
            }

            throw new NoAccessAuthenticationException(new KeyedMessage(FORBIDDEN_STATUS_CODE,
                    tokenVerificationResult.getErrorMessage(), tokenVerificationResult.getErrorMessage()));
        }

        // Empty means "not handled", which callers read with orElse(false) and continue.
        return Optional.empty();
    }

    /**
     * Determines if the authentication should be delegated to Bitbucket's internal authenticator. This will happen if
     * the Basic Auth is not disabled.
     * @param httpAuthenticationContext The Bitbucket HttpAuthenticationContext
     * @param config The API token authentication configuration object
     * @param loggedUsername The username to be used for the log
     * @param loggedUserKey  The user key of the user to be used for the log
     * @param path The request path
     * @param realIpAddress The real IP address of the requesting user
     * @return null, if delegated to the authenticator, or throws an exception (Basic Auth is disabled).
     */
    @Nullable
    private ApplicationUser shouldDelegateToBitbucketAuthenticator(
            @Nonnull HttpAuthenticationContext httpAuthenticationContext,
            ApiTokenAuthenticationConfiguration config, String loggedUsername, String loggedUserKey,
            String path, String realIpAddress) {

        // Only Basic Auth requests can be delegated; any other method returns null with no log
        // entry.
        if ("basic".equals(httpAuthenticationContext.getMethod())) {

            // Test if basic auth is still allowed
            if (apiTokenAuthSharedBase.getApiTokenAuthenticationConfiguration().getIsBasicAuthDisabled()) {
                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNAUTHORIZED, config,
                        BITBUCKET_INVALID_API_TOKEN_MESSAGE, loggedUsername,
                        loggedUserKey, path, realIpAddress);

                String message = "{\n" +
                        "    \"errors\": [\n" +
                        "        {\n" +
                        "            \"context\": null,\n" +
                        "            \"message\": \"Authentication failed. Please check your credentials and " +
                        "try again.\",\n" +
                        "            \"exceptionName\": \"com.atlassian.bitbucket.auth." +
                        "IncorrectPasswordAuthenticationException\"\n" +
                        "         }\n" +
                        "    ]\n" +
                        "}";

                // The body mimics the platform's own incorrect password error, so a disabled
                // password login looks like a failed login to clients.
                throw new NoAccessAuthenticationException(new KeyedMessage(UNAUTHORIZED_STATUS_CODE, message, message));
            }

            // Log, that authentication is passed to the Atlassian authenticator
            apiTokenAuthSharedBase.logWrapper(
                    AuthenticationEvent.PASSING_TO_ATLASSIAN_AUTHENTICATOR, config,
                    "", loggedUsername, loggedUserKey, path, realIpAddress);

            return null;
        }

        return null;
    }

    /**
     * Authenticates the request and wraps the authenticated user in an authentication result.
     * @param httpAuthenticationContext The context
     * @return The result, or null, if not successful
     */
    @Nullable
    @Override
    public AuthenticationResult performAuthentication(@Nonnull HttpAuthenticationContext httpAuthenticationContext) {

        ApplicationUser applicationUser = authenticate(httpAuthenticationContext);
        // Null lets the platform try its other authentication handlers.
        if (applicationUser == null) {
            return null;
        }
        return new AuthenticationResult.Builder(applicationUser).build();
    }

    /**
     * Validates the authentication and rejects it if the user stored in the session differs from the remote user.
     * @param httpAuthenticationContext The context
     * @throws ExpiredAuthenticationException if the user's session has expired.
     */
    @Override
    public void validateAuthentication(HttpAuthenticationContext httpAuthenticationContext) {

        HttpSession session = httpAuthenticationContext.getRequest().getSession(false);

        // Without a session there is nothing to compare, so the request stays valid.
        if (session == null) {
            return;
        }

        String sessionUser = (String) session.getAttribute(KEY_CONTAINER_AUTH_NAME);
        String remoteUser = httpAuthenticationContext.getRequest().getRemoteUser();
        // The comparison ignores case. A null remote user with a stored session user counts as a
        // mismatch and expires the authentication.
        if (sessionUser != null && !sessionUser.equalsIgnoreCase(remoteUser)) {
            String message = "Your session has expired.";
            throw new ExpiredAuthenticationException(new KeyedMessage(UNAUTHORIZED_STATUS_CODE, message, message));
        }
    }

    /**
     * Called on user logout
     * @param applicationUser  The logged in user properties
     * @param httpServletRequest  The request
     * @param httpServletResponse  The response
     */
    @Override
    public void logout(ApplicationUser applicationUser, HttpServletRequest httpServletRequest , HttpServletResponse httpServletResponse) {
        // Logout leaves the session and the token state untouched.
        logger.trace("logout() was called. This is a Noop currently.");
    }

    /**
     * Calls the rate limiter and rejects the request with HTTP 429, if the rate limit has been exceeded. The check is
     * only performed if rate limiting is enabled and the token has a valid ID, bucket size and bucket lifetime.
     * @param config  The plugin configuration
     * @param apiTokenId  The ID of the API token
     * @param apiTokenBucketSize  The bucket size of the API token
     * @param apiTokenBucketLifetime  The bucket lifetime of the API token
     * @param servletRequest  The request object
     * @param servletResponse  The response object
     * @param userKey  The user key of the requesting user
     * @param username  The name of the requesting user
     */
    private void performBitbucketRateLimitCheck(ApiTokenAuthenticationConfiguration config,
                                                int apiTokenId, int apiTokenBucketSize,
                                                int apiTokenBucketLifetime,
                                                HttpServletRequest servletRequest,
                                                HttpServletResponse servletResponse,
                                                UserKey userKey, String username) {

        // All three token values must be above zero; the zero defaults from a missing session
        // therefore skip the check entirely.
        if (config.getIsRateLimitingEnabled() &&
                apiTokenId > 0 &&
                apiTokenBucketSize > 0 &&
                apiTokenBucketLifetime > 0) {

            // Process the request including rate limiting
            try {
                // Null is passed for the request; only the response and token values are given to
                // the rate limiter.
                Optional<ApiTokenRateLimiter.ApiTokenRateLimitResponse> apiTokenRateLimitResponse =
                        this.apiTokenRateLimiter
                                .processRateLimitedRequest(null, servletResponse, userKey,
                                        username, apiTokenId, apiTokenBucketSize, apiTokenBucketLifetime);

                // A rate limit message means the request was rejected
                if (apiTokenRateLimitResponse.isPresent() && apiTokenRateLimitResponse.get().getRateLimitMessage() != null) {

                    // Add the result to the request attribute, so the calling method can check it.
                    servletRequest.setAttribute(RL_BITBUCKET_RESPONSE, apiTokenRateLimitResponse.get());

                    // Create a message for the exception
                    String rateLimitMessage = apiTokenRateLimitResponse.get().getRateLimitMessage();

                    // Throw an exception with the rate limit message
                    throw new NoAccessAuthenticationException(new KeyedMessage(
                            TOO_MANY_REQUESTS_STATUS_CODE, rateLimitMessage, rateLimitMessage));
                }
            } catch (IOException e) {
                // An IOException from the rate limiter is logged and the method returns normally,
                // so the request is not rejected for rate limiting.
                logger.warn("Could not perform rate limit check", e);
            }
        }
    }
}
