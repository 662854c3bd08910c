/*
 * Authenticates incoming REST requests by API token and also acts as the configuration service
 * behind the app's settings screens. Credentials come from a Bearer header, from a Basic header
 * whose password may be a token, or from the JSON body of a POST to the session endpoint. On
 * Confluence, an unknown Bearer token can be checked at a remote validation URL.
 * injectAuthentication walks the request through license, configuration, endpoint, node, IP,
 * session, scope and token-restriction checks, then injects the user through
 * AuthenticationService. Every non-throwing outcome leaves through getProcessedHttpServletRequest,
 * which picks the request object handed downstream and may write a session or test-endpoint JSON
 * body. Failure reasons travel to generateTestEndpointResponse in the
 * "API-Token-Auth-Failure-Reason" request attribute, and the gate field is the only mutable state
 * shared across requests.
 */
package de.priritor.apitokenauth.platform.auth.other;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.auth.LoginReason;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.config.PluginSettingsHandler;
import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HeaderValueAccessRule;
import de.priritor.apitokenauth.config.objects.HostProduct;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;
import de.priritor.apitokenauth.config.validation.ConfigurationDataValidator;
import de.priritor.apitokenauth.exceptions.AuthenticationFailedException;
import de.priritor.apitokenauth.model.AuthenticationEvent;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.permissions.service.TokenVerificationStatus;
import de.priritor.apitokenauth.platform.PlatformLoginInfo;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.apitokenauth.platform.auth.ApiTokenRateLimiter;
import de.priritor.apitokenauth.platform.auth.AuthType;
import de.priritor.apitokenauth.platform.update.Gate;
import de.priritor.apitokenauth.rest.UserApiTokenManager;
import de.priritor.apitokenauth.utils.AuthSuccess;
import de.priritor.apitokenauth.utils.BearerTokenUtils;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;
import de.priritor.apitokenauth.utils.RemoveAuthorizationHeaderRequestWrapper;
import de.priritor.apitokenauth.utils.ReusableContentServletRequestWrapper;
import de.priritor.apitokenauth.utils.SessionInfo;
import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.api.AuthenticationResult;
import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a component on both Jira and Confluence and exported as a service under its own
 * class. Two roles meet in it: the ConfigurationService callbacks (validate, update,
 * getFrontendDTO, getConfiguration, getSupportInformation, getRequiredPrivilege) and the
 * package-private request authentication entry point injectAuthentication, with their helpers.
 */
@SuppressWarnings({ "ClassFanOutComplexity", "ClassDataAbstractionCoupling" })
@JiraComponent
@ConfluenceComponent
@ExportAsService (value = { ApiTokenAuthenticationService.class })
public class ApiTokenAuthenticationService implements ConfigurationService<ApiTokenAuthenticationConfiguration> {

    // Common prefix for every debug message of the remote access token check, so those lines can
    // be found together in the log.
    private static final String ACCESS_TOKEN_AUTH_FAILED = "Access token auth failed";
    // Instance mapper used to parse the validation fragments sent by the frontend and to
    // pretty-print the test endpoint JSON; session endpoint bodies go through GlobalObjectMapper
    // instead.
    private final ObjectMapper objectMapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(ApiTokenAuthenticationService.class);
    // Separate named logger so the remote access token validation can get its own log level apart
    // from the class logger.
    private static final Logger accessTokenValidationLogger = LoggerFactory.getLogger(
            "de.priritor.apitokenauth.accessTokenValidation");
    // This key and the ones below are prefixed with the fully qualified class name, so they cannot
    // clash with attribute or session names set by other code in the same request or session.
    public static final String TOKEN_SCOPE_SESSION_KEY = ApiTokenAuthenticationService.class.getName() + "_token_scope";
    // Request attribute set to "yes" whenever this class has already written a response body,
    // either the test endpoint JSON or the session endpoint JSON.
    static final String SENT_RESPONSE = ApiTokenAuthenticationService.class.getName()
            + "_sent_new_session_response";
    public static final String TOKEN_ID = ApiTokenAuthenticationService.class.getName() + "_token_id";
    public static final String TOKEN_BUCKET_LIFETIME = ApiTokenAuthenticationService.class.getName()
            + "_token_bucket_lifetime";
    public static final String TOKEN_BUCKET_SIZE = ApiTokenAuthenticationService.class.getName() + "_token_bucket_size";
    // Request attribute set to "true" when the configuration asks for the session to be
    // invalidated after the request has been authenticated.
    public static final String IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION = ApiTokenAuthenticationService.class.getName()
            + "_is_invalidate_session_after_authentication";
    public static final String USER_SUCCESSFULLY_AUTHENTICATED_WITH_API_TOKEN = ApiTokenAuthenticationService.class.getName()
            + "_is_successful_api_token_authentication";
    private final PluginSettingsHandler pluginSettingsHandler;
    private final LicenseChecker licenseChecker;
    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;
    private final UserApiTokenManager userApiTokenManager;
    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;
    private final UserManager userManager;
    private final AuthenticationService authenticationService;
    private final PlatformSpecifics platformSpecifics;
    private final ConfigurationDataValidator configurationDataValidator;
    private final ApiTokenRateLimiter apiTokenRateLimiter;
    private final ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService;
    // One client instance shared by all remote access token validation calls.
    private final OkHttpClient okHttpClient = new OkHttpClient();
    // Throttles last-usage updates per token record ID; it is not final because it is replaced
    // whenever the configured interval changes, and it is created under the instance lock in
    // injectAuthentication.
    private Gate<Integer> gate;

    // Spring wires every collaborator through this constructor; after it the injected fields never
    // change, so the service keeps no per-request state in fields except the gate.
    @Autowired
    public ApiTokenAuthenticationService(LicenseChecker licenseChecker, ApiTokenAuthSharedBase apiTokenAuthSharedBase,
                                         UserApiTokenManager userApiTokenManager, ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface,
                                         UserManager userManager, AuthenticationService authenticationService,
                                         PlatformSpecifics platformSpecifics, ConfigurationDataValidator configurationDataValidator,
                                         ApiTokenRateLimiter apiTokenRateLimiter, PluginSettingsHandler pluginSettingsHandler,
                                         ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService) {
        this.licenseChecker = licenseChecker;
        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
        this.userApiTokenManager = userApiTokenManager;
        this.userManager = userManager;
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
        this.authenticationService = authenticationService;
        this.platformSpecifics = platformSpecifics;
        this.configurationDataValidator = configurationDataValidator;
        this.apiTokenRateLimiter = apiTokenRateLimiter;
        this.pluginSettingsHandler = pluginSettingsHandler;
        this.apiTokenAuthenticationConfigurationService = apiTokenAuthenticationConfigurationService;
    }

    @Override
    public ValidationResult validate(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration, String uiPath) {
        // uiPath is ignored; the whole configuration is checked by the shared validator, whatever
        // screen asked for it.
        return configurationDataValidator.validate(apiTokenAuthenticationConfiguration);
    }

    @Override
    public ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) {
        // Traces the raw fragment, so IP tags and header rules typed in the UI appear in the log
        // at trace level.
        logger.trace("Validating jsonString={} \n uiPath={}, and  frontendStatePath={}", jsonString, uiPath, frontendStatePath);
        // Dispatches on the frontend state path: the plain and the token manager variant of each
        // new-token dialog share one validator, two paths for IP restrictions and two for
        // header/value rules.
        switch (frontendStatePath) {
            case "newApiTokenIpAddressRestrictions":
            case "newApiTokenTokenManagerIpAddressRestrictions":
                return validateTokenRestriction(jsonString);
            case "newApiTokenHeaderValueAccessRules":
            case "newApiTokenTokenManagerHeaderValueAccessRules":
                return validateHeaderValueAccessRules(jsonString);
        }
        // Any other frontend state path gets null, so only the four listed fragments are validated
        // here.
        return null;
    }

    // Parses the fragment as a JSON array of IP entries with tags and checks them together with
    // the running configuration; a parse failure is logged and answered with null instead of a
    // result.
    private ValidationResult validateTokenRestriction(String jsonString) {
        try {
            List<IpAddressWithTag> ipAddressWithTagList = objectMapper.readValue(jsonString, new TypeReference<List<IpAddressWithTag>>() {
            });
            // An empty array "[]" is accepted with an empty result without calling the validator.
            if (ipAddressWithTagList.isEmpty()) {
                return ValidationResult.create();
            } else {
                // The running configuration is passed along because entries are checked in the
                // context of the current settings, not only by their own syntax.
                return configurationDataValidator.validateIpAddressesOrRangesWithTags(ipAddressWithTagList,
                        apiTokenAuthenticationConfigurationService.getRunningConfiguration());
            }
        } catch (JsonProcessingException e) {
            logger.error("Could not map JSON to list of IpAddressWithTag", e);
            return null;
        }
    }

    // Same pattern as validateTokenRestriction, for a JSON array of header/value access rules;
    // these are checked on their own, without the running configuration.
    private ValidationResult validateHeaderValueAccessRules(String jsonString) {
        try {
            List<HeaderValueAccessRule> headerValueAccessRules = objectMapper.readValue(jsonString, new TypeReference<List<HeaderValueAccessRule>>() {
            });
            // An empty rule list "[]" is valid and skips the validator.
            if (headerValueAccessRules.isEmpty()) {
                return ValidationResult.create();
            }
            return configurationDataValidator.validateHeaderValueAccessRules(headerValueAccessRules);
        } catch (JsonProcessingException e) {
            logger.error("Could not map JSON to list of HeaderValueAccessRule", e);
            return null;
        }
    }

    // Persists and applies a submitted configuration; a configuration not flagged as admin mode is
    // handed back unchanged and nothing is saved, audited or applied.
    @Override
    public ApiTokenAuthenticationConfiguration update(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfig,
                                                      ValidationResult validationResult, String uiPath, UserProfile userProfile) throws ConfigurationSaveFailedException {
        if (!apiTokenAuthenticationConfig.isAdminMode()) {
            return apiTokenAuthenticationConfig;
        }
        // The running configuration must be read before saving, otherwise the audit diff would
        // compare the new configuration with itself.
        final ApiTokenAuthenticationConfiguration beforeConfiguration = apiTokenAuthenticationConfigurationService.getRunningConfiguration();
        pluginSettingsHandler.saveConfiguration(apiTokenAuthenticationConfig);
        // The diff between old and new configuration is audit logged with the username of the
        // profile performing the update.
        apiTokenAuthSharedBase.createAndAuditLogConfigurationDiff(beforeConfiguration, apiTokenAuthenticationConfig, userProfile.getUsername());
        // Applied only after saving, so the running configuration and the stored settings agree
        // when this returns.
        apiTokenAuthenticationConfigurationService.applyConfiguration(apiTokenAuthenticationConfig, true);
        return apiTokenAuthenticationConfig;
    }

    // Main request entry point; the returned request is what the caller hands down the filter
    // chain. A rejected request ends in AuthenticationFailedException carrying the HTTP status,
    // except on the test endpoint, where the reason goes into the test JSON instead. IOException
    // comes from reading the session body or from the remote token check.
    @SuppressWarnings({"SameReturnValue", "squid:S3776"})
    HttpServletRequest injectAuthentication(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws AuthenticationFailedException, IOException {
        // Without a valid enforced license the request passes untouched: no attributes are set and
        // no test response is written.
        if (!hasValidLicense()) {
            return servletRequest;
        }
        final ApiTokenAuthenticationConfiguration config = apiTokenAuthSharedBase.getApiTokenAuthenticationConfiguration();
        // onCouldNotLoadConfig is passed all false flags, so it returns the original request with
        // only a failure reason attribute.
        if (config == null) {
            return onCouldNotLoadConfig(servletRequest, servletResponse, null, false, null, false);
        }
        // The path is matched without the context path, e.g. URI "/ctx/rest/api/2/issue" with
        // context "/ctx" gives "/rest/api/2/issue"; the checks below all use this form.
        String path = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length());
        logger.debug("Processing {}", path);
        // Endpoints not open to token authentication get the original request back unchanged, with
        // no failure reason and no test response.
        if (!apiTokenAuthSharedBase.isEndpointAcceptingApiTokenAuthentication(config, path)) {
            return getProcessedHttpServletRequest(false, false, false, false,
                    false, false, false, servletRequest, null, servletResponse, null);
        }
        // The header name is supplied by the shared base rather than fixed here; authType
        // classifies its value as BEARER, BASIC or NONE.
        String authHeaderValue = servletRequest.getHeader(apiTokenAuthSharedBase.getAuthHeaderValue());
        AuthType authType = apiTokenAuthSharedBase.getAuthType(authHeaderValue);
        // These locals are filled by whichever credential source applies: the session body, the
        // Bearer lookup, the remote access token check or the Basic header.
        AoUserApiTokenRecord aoUserApiTokenRecord = null;
        String authUsername = null;
        String authPasswordOrApiToken = null;
        UserKey userKey = null;
        boolean isAccessTokenValidation = false;
        boolean isGetSessionEndPoint = false;
        ReusableContentServletRequestWrapper wrappedHttpServletRequest = null;
        // check if this happens to be a /session endpoint request; its credentials come in the JSON body
        if (isJiraSessionEndpoint(path, servletRequest)) {
            try {
                isGetSessionEndPoint = true;
                // The wrapper buffers the body so it can be read here and read again by the
                // session endpoint itself further down the chain.
                wrappedHttpServletRequest = new ReusableContentServletRequestWrapper(servletRequest);
                // The body is joined back into one string from its lines before being parsed as
                // JSON.
                String body = wrappedHttpServletRequest.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                logger.trace("Got wrapped request body via /rest/auth/1/session");
                // An unreadable or non-matching body becomes an IOException, which the catch below
                // wraps with the endpoint path.
                final ApiTokenAuthSharedBase.UsernameAndPassword usernameAndPasswordFromRestBody = GlobalObjectMapper
                        .deserializeFromJson(body, ApiTokenAuthSharedBase.UsernameAndPassword.class).orElseThrow(
                                () -> new IOException("Could not read username and password from JSON body"));
                authUsername = usernameAndPasswordFromRestBody.getUsername();
                authPasswordOrApiToken = usernameAndPasswordFromRestBody.getPassword();
                // The user key is looked up before the credential check; an unknown username
                // leaves it null, which the missing-user check further down catches.
                userKey = apiTokenAuthSharedBase.getUserKey(authUsername);
                // A null or empty username or password ends processing with the body wrapper and
                // no response written, leaving the session endpoint to answer the request itself.
                if (isInvalidTokenOrCredentialsMissing(authUsername, authPasswordOrApiToken)) {
                    return getProcessedHttpServletRequest(true, false, true,
                            false, false, config.getIsInvalidateSessionAfterAuthentication(), false,
                            servletRequest, wrappedHttpServletRequest, servletResponse, null);
                }
            } catch (IOException e) {
                // Both read errors and the missing-credentials IOException above end up here, so a
                // malformed session POST fails instead of being passed on.
                throw new IOException("Tried to process POST payload for /rest/auth/1/session but it didn't work", e);
            }
        }
        boolean isTestEndpointRequest = apiTokenAuthSharedBase.isTestEndpointRequest(path);
        // Starts as the generic token failure text and is cleared to "" once a Bearer token
        // resolves; the missing-user check uses an empty value to pick its own message.
        String basicOrBearerAuthFailureReason = "Token is invalid, has been revoked or expired";
        // Set only when a Bearer header was present but neither a stored token nor the remote
        // check accepted it; step 3 then decides between rejecting and passing on.
        boolean isFailedBearerAuthentication = false;
        // Step 1: Let's check if the Authorization header contains a valid and already generated API Token. It could still be expired or revoked.
        // On Confluence, an unknown bearer token may also be checked as an access token at the configured validation service.
        if (isValidBearerAuthenticationHeader(authType, authHeaderValue)) {
            // Bearer tokens are looked up by value alone; the matching record supplies the user
            // key, so no username is needed in the header.
            aoUserApiTokenRecord = userApiTokenManager.checkBearerToken(apiTokenAuthSharedBase.getBearerToken(authHeaderValue));
            if (aoUserApiTokenRecord != null) {
                userKey = new UserKey(aoUserApiTokenRecord.getUserKey());
                authUsername = apiTokenAuthSharedBase.getUserName(userKey);
                basicOrBearerAuthFailureReason = "";
            } else if (platformSpecifics.getHostProduct().equals(HostProduct.CONFLUENCE)
                    && BearerTokenUtils.shouldTriggerAccessTokenValidation(authHeaderValue)
                    && config != null && config.isAccessTokenValidation()) {
                // Reached only on Confluence, with access token validation enabled and a header
                // that BearerTokenUtils considers an access token; this makes a blocking HTTP call
                // to the configured validation URL.
                final Optional<String> usernameOptional = tryAccessTokenValidation(config, authHeaderValue);
                if (usernameOptional.isPresent()) {
                    authUsername = usernameOptional.get();
                    userKey = apiTokenAuthSharedBase.getUserKey(authUsername);
                    basicOrBearerAuthFailureReason = "";
                    isAccessTokenValidation = true;
                }
            }
            // Example: a Bearer header with an unknown token and validation disabled leaves both
            // the record and the access token flag unset, so the request is marked as a failed
            // Bearer authentication.
            if (aoUserApiTokenRecord == null && !isAccessTokenValidation) {
                isFailedBearerAuthentication = true;
            }
        }
        // Step 2: Otherwise, check for Basic Auth and try to extract username and token or password
        if (!isGetSessionEndPoint
                && StringUtils.isNotEmpty(authHeaderValue)
                && authType.equals(AuthType.BASIC)) {
            // The session endpoint is excluded because its credentials already came from the JSON
            // body; the extracted password may turn out to be either an API token or a regular
            // password.
            final ApiTokenAuthSharedBase.UsernameAndPassword usernameAndPassword = apiTokenAuthSharedBase
                    .getUsernameAndPassword(authHeaderValue, path);
            // An undecodable Basic header is not rejected: the original request goes on with a
            // reason attribute, and on the test endpoint the test JSON is written.
            if (usernameAndPassword == null) {
                basicOrBearerAuthFailureReason = "Could not extract username and token from Basic Auth header";
                logger.trace(basicOrBearerAuthFailureReason);
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason", basicOrBearerAuthFailureReason);
                return getProcessedHttpServletRequest(false, isTestEndpointRequest, false, false,
                        false, false, false, servletRequest,
                        null, servletResponse, null);
            }
            authUsername = usernameAndPassword.getUsername();
            authPasswordOrApiToken = usernameAndPassword.getPassword();
            userKey = apiTokenAuthSharedBase.getUserKey(authUsername);
        }
        // On the test endpoint a missing or unrecognised Authorization header is answered at once
        // with the failure reason in the test JSON.
        if (hasInvalidAuthenticationHeaderOnTestEndpoint(authType, isTestEndpointRequest)) {
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", "No valid Bearer or Basic Auth header present");
            return getProcessedHttpServletRequest(false, true, false,
                    false, false, false, false, servletRequest,
                    wrappedHttpServletRequest, servletResponse, null);
        }
        // A failed Bearer attempt has no user by design and is excluded here, so step 3 can still
        // reject it when Bearer auth with other credentials is disabled.
        if (isMissingUsernameOrKey(authUsername, userKey) && !isFailedBearerAuthentication) {
            logger.trace("Can't perform API Token authentication because of incomplete user details. Username: {}, Userkey: {}. REST endpoint: {}",
                    authUsername, userKey, path);
            // A reason left from earlier is kept; an empty one means a Bearer token resolved but
            // its user could not be found, e.g. for a deleted user, and the message then names the
            // auth type.
            basicOrBearerAuthFailureReason = !basicOrBearerAuthFailureReason.isEmpty() ? basicOrBearerAuthFailureReason :
                    "Could not resolve username and/ or key during authentication of type " + authType;
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", basicOrBearerAuthFailureReason);
            return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, false,
                    false, false, false, false,
                    servletRequest, wrappedHttpServletRequest, servletResponse, null);
        }
        // On a node not selected for token authentication the credentials flag is set, so a
        // session endpoint request gets its wrapper back without a session response, and other
        // authenticators see the unchanged request.
        if (apiTokenAuthSharedBase.nodeIsNotSelectedForApiTokenAuthentication(platformSpecifics.getNodeId(), config)) {
            logger.trace("This node was not selected to authenticate requests with API tokens");
            return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, true,
                    false, false, false, false, servletRequest,
                    wrappedHttpServletRequest, servletResponse, authUsername);
        }
        // The client address is resolved with the configuration, and it is used both for the range
        // checks and in every audit log entry below.
        String realIpAddress = apiTokenAuthSharedBase.getClientIpAddress(servletRequest, config);
        // Step 3: Validate the token
        if (isFailedBearerAuthentication) {
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", "Token is invalid, has been revoked or expired");
            // The test endpoint only reports the failure and does not write the unsuccessful
            // Bearer audit entry.
            if (isTestEndpointRequest) {
                return getProcessedHttpServletRequest(false, true, false,
                        false, false, true, false, servletRequest,
                        wrappedHttpServletRequest, servletResponse, authUsername);
            }
            // Logged with "n/a" for user details because a failed Bearer token identifies no user.
            apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNSUCCESSFUL_BEARER_AUTHENTICATION,
                    config, "n/a", "n/a", "n/a", path, realIpAddress, null);
            // With Bearer auth by other means disabled, the failure is final: the login reason is
            // stamped and a 401 with an XML status body is thrown. Otherwise the request goes on
            // unchanged for the platform's own authenticators.
            if (config.getIsBearerAuthDisabled()) {
                LoginReason.AUTHENTICATED_FAILED.stampRequestResponse(servletRequest, servletResponse);
                throw new AuthenticationFailedException(HttpServletResponse.SC_UNAUTHORIZED, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                        + "<status>\n"
                        + "    <status-code>401</status-code>\n"
                        + "    <message>Client must be authenticated to access this resource.</message>\n"
                        + "</status>");
            } else {
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason", basicOrBearerAuthFailureReason);
                return getProcessedHttpServletRequest(isGetSessionEndPoint, false, false,
                        false, false, false, false, servletRequest,
                        wrappedHttpServletRequest, servletResponse, null);
            }
        }

        // The request address must lie in the globally allowed ranges before any token is checked;
        // userKey is non-null here because the missing-user check already returned.
        if (!apiTokenAuthSharedBase.isInRange(realIpAddress, config.getAllowedIpRanges())) {
            logger.debug("Remote address {} is not in range", realIpAddress);
            String authFailureReason = "IP address " + realIpAddress + " not permitted";
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", authFailureReason);
            // When Basic Auth with password is disabled nothing else may authenticate the request,
            // so it is refused with 401, or reported in the test JSON.
            if (config.getIsBasicAuthDisabled()) {
                apiTokenAuthSharedBase.logWrapper(
                        AuthenticationEvent.UNAUTHORIZED, config, "IP address " + realIpAddress
                                + " of request is not allowed to access the REST API "
                                + "and Basic Auth with password is disabled.",
                        authUsername, userKey.getStringValue(), path, realIpAddress);
                if (isTestEndpointRequest) {
                    return getProcessedHttpServletRequest(false, true, false,
                            false, false, true, false, servletRequest,
                            wrappedHttpServletRequest, servletResponse, authUsername);
                } else {
                    LoginReason.AUTHENTICATED_FAILED.stampRequestResponse(servletRequest, servletResponse);
                    throw new AuthenticationFailedException(HttpServletResponse.SC_UNAUTHORIZED, "Basic Authentication Failure - Reason : AUTHENTICATED_FAILED");
                }
            } else {
                // With password Basic Auth still enabled, the credentials might be a normal
                // password, so the request is passed on with an audit note instead of being
                // refused.
                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNAUTHORIZED, config, "IP address " + realIpAddress
                                + " of request is not allowed to access the REST API with an API token. "
                                + "It might be a regular password though.",
                        authUsername, userKey.getStringValue(), path, realIpAddress);
                return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, true,
                        false, false, false, false, servletRequest,
                        wrappedHttpServletRequest, servletResponse, authUsername);
            }
        }
        // Zero stands for no scope and no token in session; a session created by a password login
        // therefore leaves tokenId at 0.
        int tokenScope = 0;
        int tokenId = 0;
        // read the token properties stored in an existing session
        final Optional<ApiTokenAuthSharedBase.TokenSessionProperties> tokenPropertiesFromSession = apiTokenAuthSharedBase
                .getTokenPropertiesFromSession(servletRequest, wrappedHttpServletRequest);
        // Properties are only present when an earlier token login in this session stored them
        // through addTokenPreferencesToSession.
        if (tokenPropertiesFromSession.isPresent()) {
            tokenScope = tokenPropertiesFromSession.get().getTokenScope();
            tokenId = tokenPropertiesFromSession.get().getTokenId();
        }
        // the authenticating user is the user already in session and may use tokens
        if (Objects.equals(authUsername, apiTokenAuthSharedBase.getCurrentUserName(servletRequest))
                && apiTokenPermissionServiceInterface.isAllowedToUseTokens(
                userKey, config, servletRequest.getMethod(), path, tokenScope, true)
                .isAllowedToUseTokens()) {
            // A session created by a token is only reused while that token still exists and is not
            // expired; otherwise the session is invalidated and the request refused with 401, or
            // reported in the test JSON.
            if (!apiTokenAuthSharedBase.isExistingAndNotYetExpiredToken(tokenId)) {
                apiTokenAuthSharedBase.invalidateSession(servletRequest);
                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.UNAUTHORIZED, config,
                        "Token has been revoked or expired while in session", authUsername,
                        userKey.getStringValue(), path, realIpAddress);
                if (isTestEndpointRequest) {
                    servletRequest.setAttribute("API-Token-Auth-Failure-Reason", "Token has been revoked or expired while in session");
                    return getProcessedHttpServletRequest(false, true, false,
                            false, false, true, false, servletRequest,
                            wrappedHttpServletRequest, servletResponse, authUsername);
                }
                throw new AuthenticationFailedException(HttpServletResponse.SC_UNAUTHORIZED, "Token has been revoked or expired while in session");
            }
            // User is currently logged in and it's the same user - does everything else still match the session?
            logger.debug("User {} is already in session, token id is {}, scope is {}",
                    authUsername, tokenId, tokenScope);
            // Checked again with the last argument false; only a REQUEST_NOT_IN_SCOPE status
            // refuses the request here, and every other outcome reuses the session.
            TokenVerificationResult tokenVerificationResult = apiTokenPermissionServiceInterface.isAllowedToUseTokens(
                    userKey, config, servletRequest.getMethod(), path, tokenScope, false);
            if (!tokenVerificationResult.isAllowedToUseTokens()
                    && tokenVerificationResult.getTokenVerificationStatus().equals(TokenVerificationStatus.REQUEST_NOT_IN_SCOPE)) {
                return processRequestNotInScope(config, tokenVerificationResult, authUsername,
                        userKey, path, realIpAddress, isTestEndpointRequest, servletRequest,
                        wrappedHttpServletRequest, servletResponse);
            } else {
                // return wrapped request without Authorization header in order to use the already present session
                boolean removeAuthorizationHeader = tokenId != 0;
                // With tokenId 0 the header stays in place and the original request is returned;
                // isInSession true makes getProcessedHttpServletRequest skip rate limiting and the
                // Jira WebSudo stamp.
                return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, false,
                        removeAuthorizationHeader, true,
                        config.getIsInvalidateSessionAfterAuthentication(), config.getIsRateLimitingEnabled(),
                        servletRequest, wrappedHttpServletRequest, servletResponse, authUsername);
            }
        }
        // A remotely validated access token has no local record, so scope, token IP and header
        // rule checks, the last-usage update and rate limiting are all skipped for it.
        if (isAccessTokenValidation) {
            return authenticateUserForAccessTokenValidation(servletRequest, servletResponse, aoUserApiTokenRecord, path,
                    authUsername, userKey, isGetSessionEndPoint, wrappedHttpServletRequest, isTestEndpointRequest, config, realIpAddress);
        }

        // For Basic and session endpoint credentials the password is checked as a token of that
        // user; a Bearer request already has its record from step 1.
        if (authType.equals(AuthType.BASIC) || isGetSessionEndPoint) {
            aoUserApiTokenRecord = userApiTokenManager.checkToken(userKey.getStringValue(), authPasswordOrApiToken);
        }
        // No matching token: either refuse the request because password Basic Auth is disabled, or
        // pass it on untouched so a regular password login can still succeed.
        if (aoUserApiTokenRecord == null) {
            if (config.getIsBasicAuthDisabled()) {
                apiTokenAuthSharedBase.logWrapper(
                        AuthenticationEvent.UNAUTHORIZED, config, "No valid API token was provided and "
                                + "Basic Auth with password is disabled.",
                        authUsername, userKey.getStringValue(), path, realIpAddress);
                if (isTestEndpointRequest) {
                    servletRequest.setAttribute("API-Token-Auth-Failure-Reason", "Token is invalid, has been revoked or expired");
                    return getProcessedHttpServletRequest(isGetSessionEndPoint, true, false,
                            false, false, true, false, servletRequest,
                            wrappedHttpServletRequest, servletResponse, authUsername);
                } else {
                    LoginReason.AUTHENTICATED_FAILED.stampRequestResponse(servletRequest, servletResponse);
                    throw new AuthenticationFailedException(HttpServletResponse.SC_UNAUTHORIZED, "Basic Authentication Failure - Reason : AUTHENTICATED_FAILED");
                }
            } else {
                // An empty message is logged; the event itself records that the request was handed
                // on to the platform's authenticator.
                apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.PASSING_TO_ATLASSIAN_AUTHENTICATOR,
                        config, "", authUsername, userKey.getStringValue(), path, realIpAddress);
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason", "Token is invalid, has been revoked or expired");
                // leave the request to the other authenticators
                return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, true,
                        false, false, false, false,
                        servletRequest, wrappedHttpServletRequest, servletResponse, authUsername);
            }
        }
        // a valid token record was found, use its scope
        tokenScope = aoUserApiTokenRecord.getTokenScope();
        // The scope now comes from the token record rather than from the session, and the
        // permission check uses the request method and path.
        TokenVerificationResult tokenVerificationResult = apiTokenPermissionServiceInterface.isAllowedToUseTokens(
                userKey, config, servletRequest.getMethod(), path, tokenScope, false);
        // A user lacking the permission to use tokens is not refused outright: the session is
        // invalidated and the request passed on, so a regular login can still apply.
        if (!tokenVerificationResult.isAllowedToUseTokens() &&
                tokenVerificationResult.getTokenVerificationStatus().equals(TokenVerificationStatus.IS_LACKING_USE_PERMISSION)) {
            apiTokenAuthSharedBase.invalidateSession(servletRequest);
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", "You are not permitted to use API tokens");
            return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, true,
                    false, false, false, false,
                    servletRequest, wrappedHttpServletRequest, servletResponse, authUsername);
        } else if (!tokenVerificationResult.isAllowedToUseTokens() &&
                tokenVerificationResult.getTokenVerificationStatus().equals(TokenVerificationStatus.REQUEST_NOT_IN_SCOPE)) {
            return processRequestNotInScope(config, tokenVerificationResult, authUsername, userKey, path,
                    realIpAddress, isTestEndpointRequest, servletRequest, wrappedHttpServletRequest, servletResponse);
        } else {
            // Per-token IP restrictions are checked after the global range check, so a request
            // must pass both.
            if (!apiTokenAuthSharedBase.isInTokenIpRestrictedRange(aoUserApiTokenRecord, realIpAddress)) {
                return processRequestDeniedByTokenRestriction(config, authUsername, userKey, path, realIpAddress,
                        TokenRestrictionType.IP_RESTRICTION, isTestEndpointRequest, servletRequest, wrappedHttpServletRequest, servletResponse);
            }
            // Three outcomes: true denies, false allows, and an empty Optional means the rules
            // could not be evaluated, which is answered with a 500 instead of allowing the
            // request.
            final Optional<Boolean> isDeniedByHeaderValueAccessRules = apiTokenAuthSharedBase.isDeniedByHeaderValueAccessRules(
                    servletRequest, wrappedHttpServletRequest, aoUserApiTokenRecord);
            if (isDeniedByHeaderValueAccessRules.isPresent() && Boolean.TRUE.equals(isDeniedByHeaderValueAccessRules.get())) {
                return processRequestDeniedByTokenRestriction(config, authUsername, userKey, path,
                        realIpAddress, TokenRestrictionType.HEADER_VALUE_ACCESS_RULE,
                        isTestEndpointRequest, servletRequest, wrappedHttpServletRequest, servletResponse);
            } else if (!isDeniedByHeaderValueAccessRules.isPresent()) {
                // verification of the header/ value access rules failed - answer with a generic server error
                logger.debug("Authentication denied because header/ value access rule verification failed");
                throw new AuthenticationFailedException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Authentication failed. Please contact your administrator for more details.");
            }
            // Effectively final copy needed by the lambda below, because aoUserApiTokenRecord is
            // reassigned earlier in the method.
            final AoUserApiTokenRecord finalAoUserApiTokenRecord = aoUserApiTokenRecord;
            // update this token's last usage
            if (config.getGateTimeBetweenUpdateCallsSeconds() > 0) {
                // Synchronized, so concurrent requests build one gate and see it.
                synchronized (this) {
                    // The gate is rebuilt when the configured interval differs from the current
                    // one, compared in milliseconds, e.g. 30 s is rebuilt unless the gate holds
                    // 30000 ms.
                    if (gate == null || gate.getMinTimeBetweenCallsMillis() != config.getGateTimeBetweenUpdateCallsSeconds() * 1000L) {
                        // gate is either null or the intervals of calls has changed which would make a new gate necessary
                        gate = new Gate<>(config.getGateTimeBetweenUpdateCallsSeconds(), TimeUnit.SECONDS);
                    }
                }
                // Called outside the lock; the gate runs the update at most once per interval for
                // each record ID, so bursts of requests with one token do not write the record
                // every time.
                gate.callIfNotRecentlyRun(finalAoUserApiTokenRecord.getID(),
                        () -> userApiTokenManager.updateUserApiTokenRecord(finalAoUserApiTokenRecord.getID()));
            } else {
                // An interval of zero or less disables throttling and writes the last usage on
                // every request.
                userApiTokenManager.updateUserApiTokenRecord(finalAoUserApiTokenRecord.getID());
            }

            // The user becomes the authenticated principal of the request and session; remote
            // directory fetch and directory updates are switched off for this login.
            AuthenticationResult authenticationResult = buildAndInjectAuthentication(servletRequest, servletResponse, authUsername);

            // An outcome other than SUCCESS or ALREADY_AUTHORIZED is reported in the test JSON, or
            // throws 403 from inside the helper.
            if (hasFailedAuthenticationResult(servletRequest, path, authUsername, userKey,
                    isTestEndpointRequest, config, realIpAddress, authenticationResult)) {
                return getProcessedHttpServletRequest(false, true, false,
                        false, false, true, false, servletRequest, wrappedHttpServletRequest,
                        servletResponse, authUsername);
            }
            if (config.getIsRateLimitingEnabled()) {
                // Only tokens with both a positive bucket lifetime and a positive bucket size get
                // a rate-limit bucket; e.g. size 100 with lifetime 0 stays unlimited.
                if (aoUserApiTokenRecord.getRateLimitBucketLifetime() > 0 && aoUserApiTokenRecord.getRateLimitBucketSize() > 0) {
                    apiTokenRateLimiter.addNewTokenToBucket(aoUserApiTokenRecord);
                }
            }
            // Stores the token's ID, bucket size and lifetime in the session; the session reuse
            // branch above and the rate limiter in getProcessedHttpServletRequest read them back.
            apiTokenAuthSharedBase.addTokenPreferencesToSession(servletRequest, wrappedHttpServletRequest, aoUserApiTokenRecord);
            // Scope 0 is not stored, so a session without a scope entry reads back as scope 0.
            if (tokenScope > 0) {
                apiTokenAuthSharedBase.addScopeToSession(servletRequest, wrappedHttpServletRequest, tokenScope);
            }
            apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.SUCCESSFUL, config, "",
                    authUsername, userKey.getStringValue(), path, realIpAddress, aoUserApiTokenRecord);
            // we need to activate WebSudo for this session
            platformSpecifics.startWebSudoSession(servletRequest, servletResponse, path, userManager, userKey);
            // Marks the request as successfully token authenticated before it is handed on.
            apiTokenAuthSharedBase.addSuccessfulAuthenticationToRequest(servletRequest, wrappedHttpServletRequest);
            // isInSession is false here, so getProcessedHttpServletRequest can apply rate limiting
            // with the session properties stored just above.
            return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, false,
                    true, false, config.getIsInvalidateSessionAfterAuthentication(),
                    config.getIsRateLimitingEnabled(), servletRequest, wrappedHttpServletRequest,
                    servletResponse, authUsername);
        }
    }

    // Returns false for SUCCESS or ALREADY_AUTHORIZED. Any other outcome is audit logged as
    // PERMISSION_DENIED and then either returns true with the reason set for the test endpoint or
    // throws 403 carrying the service's message.
    private boolean hasFailedAuthenticationResult(HttpServletRequest servletRequest, String path, String authUsername, UserKey userKey,
                                                  boolean isTestEndpointRequest, ApiTokenAuthenticationConfiguration config,
                                                  String realIpAddress, AuthenticationResult authenticationResult) throws AuthenticationFailedException {
        if (authenticationResult.getOutcome() != AuthenticationResult.Outcome.SUCCESS
                && authenticationResult.getOutcome() != AuthenticationResult.Outcome.ALREADY_AUTHORIZED) {
            final String authFailureReason = "AuthenticationResult.Outcome is not SUCCESS but " + authenticationResult.getOutcome();
            apiTokenAuthSharedBase.logWrapper(
                    AuthenticationEvent.PERMISSION_DENIED, config, authFailureReason,
                    authUsername, userKey.getStringValue(), path, realIpAddress);
            if (isTestEndpointRequest) {
                servletRequest.setAttribute("API-Token-Auth-Failure-Reason", authFailureReason);
                return true;
            } else {
                throw new AuthenticationFailedException(HttpServletResponse.SC_FORBIDDEN, authenticationResult.getMessage());
            }
        }
        return false;
    }

    // Posts the token as a form with a fixed "access_token" type hint to the configured URL,
    // authenticated with client ID and secret as Basic credentials, and reads the JSON reply. Any
    // failed step logs a reason and returns empty; network errors propagate as IOException.
    @Nonnull
    private Optional<String> tryAccessTokenValidation(@Nonnull final ApiTokenAuthenticationConfiguration config,
                                                      @Nonnull String authHeaderValue) throws IOException {
        final Optional<String> accessTokenOptional = BearerTokenUtils.extractAccessToken(authHeaderValue);
        // A header from which no token can be extracted is treated as invalid without any remote
        // call.
        if (!accessTokenOptional.isPresent()) {
            accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED + " - Could not extract bearer token from authHeaderValue");
            return Optional.empty();
        }

        final String accessToken = accessTokenOptional.get();

        // The configured validation URL must be parseable by HttpUrl, since the builder is called
        // directly on the parsed result.
        final HttpUrl url = HttpUrl.parse(config.getAccessTokenValidationUrl()).newBuilder().build();
        final RequestBody body = new FormBody.Builder()
                .add("token", accessToken.trim())
                .add("token_type_hint", "access_token")
                .build();

        final Request request = new Request.Builder()
                .addHeader("Authorization", Credentials.basic(config.getAccessTokenClientId(), config.getAccessTokenClientSecret()))
                .url(url)
                .post(body)
                .build();

        // Try-with-resources closes the response on every return path, including the early empty
        // results.
        try (Response resp = okHttpClient.newCall(request).execute()) {
            // Any non-2xx status counts as an invalid token; the body is not inspected.
            if (!resp.isSuccessful()) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED + " - Did not get a successful response from validation");
                return Optional.empty();
            }
            if (resp.body() == null) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED + " - Did not get a body from validation REST call");
                return Optional.empty();
            }
            // An empty map is treated as a failed deserialization, so an empty JSON object also
            // ends the check.
            final Map<String, Object> responseMap = JSONUtil.deserializeMap(resp.body().string(), String.class, Object.class);
            if (responseMap.isEmpty()) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED + " - could not deserialize response");
                return Optional.empty();
            }
            // Both attribute names are taken from the configuration, so the check works with
            // whatever field names the validation service uses.
            if (!responseMap.containsKey(config.getAccessTokenValidationAttribute())) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED
                        + " - response does not contain the access token validation attribute");
                return Optional.empty();
            }
            if (!responseMap.containsKey(config.getAccessTokenUsernameAttribute())) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED
                        + " - response does not contain the username attribute");
                return Optional.empty();
            }
            // The value is turned into text first, so a JSON true and the string "TRUE" both count
            // as valid, while 1, "yes" or null all count as invalid.
            boolean isValidAccessToken = Boolean.parseBoolean(String.valueOf(responseMap.get(config.getAccessTokenValidationAttribute())));
            // The username attribute value is read as a string; a JSON null yields null and is
            // handled below.
            String userName = (String) responseMap.get(config.getAccessTokenUsernameAttribute());
            if (!isValidAccessToken) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED + " - the access token is not valid");
                return Optional.empty();
            }
            if (userName == null) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED + " - "
                                + "response has no attribute called '{}' or value is null",
                        config.getAccessTokenUsernameAttribute());
                return Optional.empty();
            }
            if (userName.isEmpty()) {
                accessTokenValidationLogger.debug(ACCESS_TOKEN_AUTH_FAILED + " - value for username is empty");
                return Optional.empty();
            }
            // Example: with attributes "valid" and "user" configured, a reply {"valid": true,
            // "user": "user1"} returns "user1", which is then resolved to a user key by the
            // caller.
            accessTokenValidationLogger.debug("Access token auth was success");
            return Optional.of(userName);
        }
    }

    // Sets the application error reason and delegates; with the flags used by its one caller the
    // original request is returned unchanged apart from that attribute.
    private HttpServletRequest onCouldNotLoadConfig(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                                    String authUsername, boolean isGetSessionEndPoint,
                                                    ReusableContentServletRequestWrapper wrappedHttpServletRequest, boolean isTestEndpointRequest) throws IOException {
        logger.warn("Loading configuration failed. If this message appears during app installation it is usually not a problem.");
        final String authFailureReason = "Application error, could not load configuration";
        servletRequest.setAttribute("API-Token-Auth-Failure-Reason", authFailureReason);
        return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, false,
                false, false, false, false, servletRequest,
                wrappedHttpServletRequest, servletResponse, authUsername);
    }

    // Completes a remotely validated access token login: it injects the user and logs success with
    // no token record, and stores no token properties in the session. Rate limiting therefore only
    // applies if the session already holds token properties.
    private HttpServletRequest authenticateUserForAccessTokenValidation(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                                                        AoUserApiTokenRecord aoUserApiTokenRecord, String path,
                                                                        String authUsername, UserKey userKey, boolean isGetSessionEndPoint,
                                                                        ReusableContentServletRequestWrapper wrappedHttpServletRequest,
                                                                        boolean isTestEndpointRequest, ApiTokenAuthenticationConfiguration config,
                                                                        String realIpAddress)
            throws IOException, AuthenticationFailedException {
        final AuthenticationResult authenticationResult = buildAndInjectAuthentication(servletRequest, servletResponse, authUsername);
        if (hasFailedAuthenticationResult(servletRequest, path, authUsername, userKey,
                isTestEndpointRequest, config, realIpAddress, authenticationResult)) {
            return getProcessedHttpServletRequest(false, true, false,
                    false, false, true, false, servletRequest,
                    wrappedHttpServletRequest, servletResponse, authUsername);
        }
        apiTokenAuthSharedBase.logWrapper(AuthenticationEvent.SUCCESSFUL, config, "",
                authUsername, userKey.getStringValue(), path, realIpAddress, aoUserApiTokenRecord);
        apiTokenAuthSharedBase.addSuccessfulAuthenticationToRequest(servletRequest, wrappedHttpServletRequest);
        return getProcessedHttpServletRequest(isGetSessionEndPoint, isTestEndpointRequest, false,
                true, false, config.getIsInvalidateSessionAfterAuthentication(),
                config.getIsRateLimitingEnabled(), servletRequest,
                wrappedHttpServletRequest, servletResponse, authUsername);
    }

    // Builds a username-only authentication request with remote directory fetching and directory
    // updates disabled and lets AuthenticationService establish the login on the request and
    // response.
    @Nonnull
    private AuthenticationResult buildAndInjectAuthentication(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String authUsername) {
        AuthenticationConfiguration authenticationConfiguration = AuthenticationConfiguration.builder()
                .fetchFromRemoteDirectory(false).triggerUpdateOnCrowdDirectories(false).build();
        AuthenticationInformation authenticationInformation = AuthenticationInformation.builder().username(authUsername).build();
        return authenticationService.injectAuthentication(authenticationInformation, authenticationConfiguration,
                servletRequest, servletResponse);
    }

    // Both values are needed: the username for logging and session handling, and the key for
    // permission checks and audit entries.
    private boolean isMissingUsernameOrKey(String authUsername, UserKey userKey) {
        return authUsername == null || userKey == null;
    }

    // A missing license only blocks token authentication when enforcement is on; e.g. an
    // unlicensed but unenforced status still returns true.
    private boolean hasValidLicense() {
        final LicenseStatus licenseCheck = licenseChecker.checkLicense();
        if (!licenseCheck.isLicensed() && licenseCheck.isEnforced()) {
            logger.debug("Not checking API token, license is not valid: {}", licenseCheck.getMessage());
            return false;
        }
        return true;
    }

    // The header must both be classified as Bearer and yield an extractable token, so a bare
    // "Bearer" prefix with no token does not count.
    private boolean isValidBearerAuthenticationHeader(AuthType authType, String authHeaderValue) {
        return authType.equals(AuthType.BEARER) && apiTokenAuthSharedBase.getBearerToken(authHeaderValue) != null;
    }

    // True only on the test endpoint with no recognised Authorization header; on other endpoints
    // such requests are simply passed on.
    private boolean hasInvalidAuthenticationHeaderOnTestEndpoint(AuthType authType, boolean isTestEndpointRequest) {
        return authType.equals(AuthType.NONE) && isTestEndpointRequest;
    }

    // Scope failures are refused with 403 and the message from the verification result, or
    // reported in the test JSON.
    private HttpServletRequest processRequestNotInScope(ApiTokenAuthenticationConfiguration config,
                                                        TokenVerificationResult tokenVerificationResult, String authUsername,
                                                        UserKey userKey, String path, String realIpAddress, boolean isTestEndpointRequest,
                                                        HttpServletRequest servletRequest, HttpServletRequest wrappedHttpServletRequest,
                                                        HttpServletResponse servletResponse) throws IOException, AuthenticationFailedException {
        return processRequest(config, AuthenticationEvent.PERMISSION_DENIED, HttpServletResponse.SC_FORBIDDEN,
                tokenVerificationResult.getErrorMessage(),
                authUsername, userKey, path, realIpAddress, isTestEndpointRequest, servletRequest,
                wrappedHttpServletRequest, servletResponse);
    }

    // Token restriction failures are refused with 401; the restriction type only chooses the
    // logged reason text.
    private HttpServletRequest processRequestDeniedByTokenRestriction(ApiTokenAuthenticationConfiguration config,
                                                                      String authUsername, UserKey userKey, String path, String realIpAddress,
                                                                      TokenRestrictionType tokenRestrictionType, boolean isTestEndpointRequest,
                                                                      HttpServletRequest servletRequest, HttpServletRequest wrappedHttpServletRequest,
                                                                      HttpServletResponse servletResponse) throws IOException, AuthenticationFailedException {
        String authFailureReason = "IP address " + realIpAddress + " not permitted because of token IP restrictions.";
        if (tokenRestrictionType.equals(TokenRestrictionType.HEADER_VALUE_ACCESS_RULE)) {
            authFailureReason = "Authentication denied because of token header/ value access rules";
        }
        return processRequest(config, AuthenticationEvent.UNAUTHORIZED, HttpServletResponse.SC_UNAUTHORIZED,
                authFailureReason, authUsername, userKey, path, realIpAddress,
                isTestEndpointRequest, servletRequest, wrappedHttpServletRequest, servletResponse);
    }

    // Common end for refused requests: audit log first, then either the reason in the test JSON or
    // an exception carrying the status code and a generic message that hides the reason from the
    // client.
    private HttpServletRequest processRequest(ApiTokenAuthenticationConfiguration config,
                                              AuthenticationEvent authenticationEvent, int httpResultCode,
                                              String authFailureReason, String authUsername,
                                              UserKey userKey, String path, String realIpAddress,
                                              boolean isTestEndpointRequest, HttpServletRequest servletRequest,
                                              HttpServletRequest wrappedHttpServletRequest,
                                              HttpServletResponse servletResponse) throws IOException, AuthenticationFailedException {
        apiTokenAuthSharedBase.logWrapper(authenticationEvent, config, authFailureReason,
                authUsername, userKey.getStringValue(), path, realIpAddress);
        if (isTestEndpointRequest) {
            servletRequest.setAttribute("API-Token-Auth-Failure-Reason", authFailureReason);
            return getProcessedHttpServletRequest(false, true, false,
                    false, false, true, false, servletRequest, wrappedHttpServletRequest,
                    servletResponse, authUsername);
        } else {
            throw new AuthenticationFailedException(httpResultCode,
                    "Authentication failed. Please contact your administrator for more details.");
        }
    }

    // Empty strings count as missing, so {"username": "", "password": "x"} is handled like a body
    // without a username.
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isInvalidTokenOrCredentialsMissing(String authUsername, String authPasswordOrApiToken) {
        return authUsername == null
                || authUsername.equals("")
                || authPasswordOrApiToken == null
                || authPasswordOrApiToken.equals("");
    }

    // Matches both the versioned and the "latest" session path, case-insensitively, and only for
    // POST; other methods on that path go through the header-based flow.
    private boolean isJiraSessionEndpoint(String path, HttpServletRequest servletRequest) {
        return ("/rest/auth/1/session".equalsIgnoreCase(path) || "/rest/auth/latest/session".equalsIgnoreCase(path))
                && "POST".equalsIgnoreCase(servletRequest.getMethod());
    }

    // Writes the test endpoint's JSON verdict to the response. A reason attribute left by
    // injectAuthentication means failure; a missing configuration or a disabled endpoint replaces
    // the verdict with an unavailability message. The request is marked as answered so later
    // processing knows a body was written.
    public HttpServletRequest generateTestEndpointResponse(HttpServletRequest originalHttpServletRequest,
                                                           HttpServletResponse httpServletResponse,
                                                           boolean isInvalidateSessionAfterAuthentication) throws IOException {
        ObjectNode authTestResult = objectMapper.createObjectNode();
        boolean isConfigErrorOrDisabled = false;
        // Read without a user profile, so a non-admin copy of the configuration is used on the
        // test endpoint path.
        final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = getConfiguration(originalHttpServletRequest, null, "");
        if (apiTokenAuthenticationConfiguration == null) {
            isConfigErrorOrDisabled = true;
            authTestResult.put("testEndpointUnavailable", "Error loading test endpoint configuration");
            // Only a missing configuration changes the status code; a disabled endpoint is still
            // answered with the default status.
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        if (apiTokenAuthenticationConfiguration != null
                && !apiTokenAuthenticationConfiguration.getIsAuthTestEndpointEnabled()) {
            isConfigErrorOrDisabled = true;
            authTestResult.put("testEndpointUnavailable", "The test endpoint has been disabled by an administrator");
        }
        final Object authFailure = originalHttpServletRequest.getAttribute("API-Token-Auth-Failure-Reason");
        if (!isConfigErrorOrDisabled) {
            if (authFailure != null && !authFailure.toString().isEmpty()) {
                authTestResult.put("isSuccessfulAuthentication", false);
                authTestResult.put("authenticationFailureDetails", authFailure.toString());
            } else if (apiTokenAuthenticationConfiguration.getIsAuthTestEndpointEnabled()) {
                authTestResult.put("isSuccessfulAuthentication", true);
            }
        }
        httpServletResponse.setContentType("application/json");
        httpServletResponse.setCharacterEncoding("UTF-8");
        String authTestResponse = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(authTestResult);
        httpServletResponse.getWriter().write(authTestResponse);
        // Every call from getProcessedHttpServletRequest passes true, so a test request always
        // asks for its session to be invalidated afterwards.
        if (isInvalidateSessionAfterAuthentication) {
            originalHttpServletRequest.setAttribute(IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION, "true");
        }
        originalHttpServletRequest.setAttribute(SENT_RESPONSE, "yes");
        return originalHttpServletRequest;
    }

    // Single exit point of injectAuthentication, with three outcomes. With
    // removeAuthorizationHeader set and not on the session endpoint, it returns a wrapper without
    // the Authorization header, so the session authenticated here or already present is used
    // downstream. With neither flag, it returns the original request unchanged. On the session
    // endpoint it returns the body-carrying wrapper. Before that it writes a 200 JSON session
    // response, unless credentials were flagged missing, the rate limit was hit or login info is
    // unavailable. authUsername may be null; the rate-limit user key and the login info are
    // looked up from it.
    private HttpServletRequest getProcessedHttpServletRequest(boolean isGetSessionEndpoint, boolean isTestEndpointRequest,
                                                              boolean isInvalidTokenOrCredentialsMissing,
                                                              boolean removeAuthorizationHeader, boolean isInSession,
                                                              boolean isInvalidateSessionAfterAuthentication,
                                                              boolean isRateLimitingEnabled,
                                                              HttpServletRequest originalHttpServletRequest,
                                                              HttpServletRequest wrappedHttpServletRequest,
                                                              HttpServletResponse httpServletResponse,
                                                              String authUsername) throws IOException {
        // Rate limiting is checked only for fresh token logins that keep the session: not in
        // session, header removal requested and the feature enabled.
        boolean isHitRateLimit = false;
        if (!isInSession && removeAuthorizationHeader && isRateLimitingEnabled) {
            // Read from the original request with no wrapper, which works because the token
            // properties were stored in the session just before this call.
            Optional<ApiTokenAuthSharedBase.TokenSessionProperties> tokenPropertiesFromSession = apiTokenAuthSharedBase
                    .getTokenPropertiesFromSession(originalHttpServletRequest, null);
            if (tokenPropertiesFromSession.isPresent()) {
                int tokenId = tokenPropertiesFromSession.get().getTokenId();
                int tokenBucketSize = tokenPropertiesFromSession.get().getTokenBucketSize();
                int tokenBucketLifeTime = tokenPropertiesFromSession.get().getTokenBucketLifeTime();
                UserKey userKey = apiTokenAuthSharedBase.getUserKey(authUsername);
                // A missing user key or a non-positive bucket size or lifetime skips the rate
                // limiter for this request.
                if (userKey != null && tokenBucketSize > 0 && tokenBucketLifeTime > 0) {
                    Optional<ApiTokenRateLimiter.ApiTokenRateLimitResponse> apiTokenRateLimitResponse =
                            apiTokenRateLimiter.processRateLimitedRequest(
                                    originalHttpServletRequest, httpServletResponse, userKey, authUsername,
                                    tokenId, tokenBucketSize, tokenBucketLifeTime);
                    // A remaining bucket size of 0 counts as hitting the limit, which suppresses
                    // both the test JSON and the session endpoint response.
                    if (apiTokenRateLimitResponse.isPresent() && apiTokenRateLimitResponse.get().getCurrentRequestBucketSize() == 0) {
                        isHitRateLimit = true;
                    }
                }
            }
        }
        // The test JSON is written after the rate-limit check so that a limited request does not
        // also receive a test verdict.
        if (isTestEndpointRequest && !isHitRateLimit) {
            generateTestEndpointResponse(originalHttpServletRequest, httpServletResponse, true);
        }
        if (removeAuthorizationHeader && !isGetSessionEndpoint) {
            // on Jira, stamp an existing session with the current time as WebSudo timestamp
            if (!isInSession && platformSpecifics.getHostProduct().equals(HostProduct.JIRA)) {
                // getSession(false) never creates a session, so only an existing session receives
                // the WebSudo timestamp.
                HttpSession session = originalHttpServletRequest.getSession(false);
                if (session != null) {
                    try {
                        session.setAttribute("jira.websudo.timestamp", System.currentTimeMillis());
                        logger.trace("Added jira.websudo.timestamp to session.");
                    } catch (Exception e) {
                        logger.trace("Exception while trying to add jira.websudo.timestamp to session:", e);
                    }
                }
            }
            // The flag is set on the original request, which the header-removing wrapper below
            // passes on.
            if (isInvalidateSessionAfterAuthentication) {
                originalHttpServletRequest.setAttribute(IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION, "true");
            }
            // Marks the request as already filtered, so ApiTokenRequestGuard does not process it a
            // second time.
            originalHttpServletRequest.setAttribute(ApiTokenRequestGuard.ALREADY_FILTERED_BY_REQUEST_GUARD, "yes");
            // return wrapped request without authentication header in order to use the already present session
            return new RemoveAuthorizationHeaderRequestWrapper(originalHttpServletRequest, true);
        } else if (!removeAuthorizationHeader && !isGetSessionEndpoint) {
            // Neither header removal nor session endpoint: downstream sees exactly the request
            // that came in, including its Authorization header.
            return originalHttpServletRequest;
        } else {
            // request to the /session endpoint
            if (isInvalidTokenOrCredentialsMissing) {
                // Missing or rejected credentials leave the response unwritten, so the session
                // endpoint itself answers the POST.
                return wrappedHttpServletRequest;
            }
            // getSession() creates a session if there is none; its ID is reported as the
            // JSESSIONID in the response.
            SessionInfo sessionInfo = new SessionInfo("JSESSIONID", wrappedHttpServletRequest.getSession().getId());
            PlatformLoginInfo loginInfo = null;
            try {
                // Any exception while loading login info is logged at debug and treated like
                // missing info, so the endpoint answers the request itself.
                loginInfo = platformSpecifics.getPlatformLoginInfo(authUsername);
            } catch (Exception e) {
                logger.debug("Could not get PlatformLoginInfo for user {}", authUsername);
            }
            // A failed login count of -1 is treated like missing login info, and no session
            // response is written.
            if (isHitRateLimit || loginInfo == null || loginInfo.getFailedLoginCount() == -1) {
                return wrappedHttpServletRequest;
            }
            // sending 200 OK with a JSON response holding session and login info
            httpServletResponse.setStatus(HttpServletResponse.SC_OK);
            httpServletResponse.setContentType("application/json");
            httpServletResponse.setCharacterEncoding("UTF-8");
            final AuthSuccess authSuccess = new AuthSuccess(sessionInfo, loginInfo);
            String sessionResponse = GlobalObjectMapper.serializeToJson(authSuccess).orElseThrow(() -> new IOException("Could not create response for new session."));
            // The serialized field name is rewritten by plain text replacement, which changes
            // every occurrence of "platformLoginInfo" in the JSON, not only the key.
            httpServletResponse.getWriter().write(sessionResponse.replace("platformLoginInfo", "loginInfo"));
            if (isInvalidateSessionAfterAuthentication) {
                wrappedHttpServletRequest.setAttribute(IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION, "true");
            }
            wrappedHttpServletRequest.setAttribute(SENT_RESPONSE, "yes");
            // Stamping OK marks the login as successful for the platform's own login tracking on
            // this request and response.
            LoginReason.OK.stampRequestResponse(wrappedHttpServletRequest, httpServletResponse);
            return wrappedHttpServletRequest;
        }
    }

    // Read access always requires only a logged-in user; for write access, "user" needs a user,
    // while "admin" and any other UI path need a system administrator; the path comparison ignores
    // case.
    @SuppressWarnings("Duplicates")
    @Override
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory,
                                                       PrivilegeChecker.AccessMode accessMode, String uiPath) {
        if (accessMode == PrivilegeChecker.AccessMode.READ) {
            return privilegeFactory.isUser();
        }
        logger.debug("----------- getRequiredPrivilege / {} ----------- ", uiPath);
        if ("user".equalsIgnoreCase(uiPath)) {
            return privilegeFactory.isUser();
        } else if ("admin".equalsIgnoreCase(uiPath)) {
            return privilegeFactory.isSysadmin();
        } else {
            return privilegeFactory.isSysadmin(); // better be safe
        }
    }

    // Builds the settings screen data: defaults, selection lists, the cluster node picklist and a
    // validation result, and hands them to the DTO with permission and license information.
    // Non-admins get a copy of the configuration marked as not in admin mode.
    @SuppressWarnings("squid:S1874")
    @Override
    public FrontendDTO<ApiTokenAuthenticationConfiguration> getFrontendDTO(HttpServletRequest servletRequest, UserProfile userProfile, String uiPath)
            throws ConfigurationLoadFailedException {
        final ApiTokenAuthenticationConfiguration config = apiTokenAuthenticationConfigurationService.getRunningConfiguration();
        Map<String, Object> defaults = new HashMap<>();
        // The configured validity in months becomes the preselected expiry for new tokens in the
        // UI.
        defaults.put("expiryForNewTokens", config.getTokenValidityInMonth());
        Map<String, Object> selectionLists = new HashMap<>();
        selectionLists.put("expiryForNewTokens", getExpiryForNewTokens(config));
        selectionLists.put("tokenScopes", apiTokenAuthSharedBase.getTokenScopes(config));
        selectionLists.put("rateLimitBucketLifetime", apiTokenAuthSharedBase.getRateLimitBucketLifetimeSystemWideSettings(config));
        selectionLists.put("rateLimitBucketLifetimeTokenManagerFilter", apiTokenAuthSharedBase.getRateLimitBucketLifetimeTokenManagerFilter(config));
        List<String> authenticateOnTheseClusterNodesOnly = config.getAuthenticateOnTheseClusterNodesOnly();
        List<LabelValue<String>> clusterNodesPicklist = new ArrayList<>();
        List<String> currentlyAvailableClusterNodes = new ArrayList<>();
        // Each live node is offered with the same text as label and value.
        for (String clusterNode : platformSpecifics.getClusterNodes()) {
            clusterNodesPicklist.add(new LabelValue<>(clusterNode, clusterNode));
            currentlyAvailableClusterNodes.add(clusterNode);
        }
        // Configured cluster nodes that are no longer in the cluster are kept in the list with a label marking them as such.
        for (String selectedNodeFromConfig : authenticateOnTheseClusterNodesOnly) {
            // Example: with live nodes A and B and configured nodes B and C, the picklist is A, B
            // and "C (not in cluster anymore)" with value C.
            if (!currentlyAvailableClusterNodes.contains(selectedNodeFromConfig)) {
                clusterNodesPicklist.add(new LabelValue<>(selectedNodeFromConfig + " (not in cluster anymore)", selectedNodeFromConfig));
            }
        }
        selectionLists.put("clusterNodes", clusterNodesPicklist);
        final ValidationResult validationResult;
        final ApiTokenAuthenticationConfiguration configForFrontendDto;
        // Only users who are neither admins nor system admins get the copy; admins receive the
        // running configuration object itself with admin mode switched on.
        if (!userManager.isAdmin(userProfile.getUserKey()) && !userManager.isSystemAdmin(userProfile.getUserKey())) {
            // Admin mode is switched off before the copy is taken, so the copy carries the false
            // flag that update later checks.
            config.setAdminMode(false);
            configForFrontendDto = new ApiTokenAuthenticationConfiguration(config);
            validationResult = validate(configForFrontendDto, uiPath);
        } else {
            configForFrontendDto = config;
            configForFrontendDto.setAdminMode(true);
            validationResult = validate(config, uiPath);
        }
        // The system admin flag is passed separately from the admin check above, so the DTO can
        // tell the two levels apart.
        return new ApiTokenAuthenticationFrontendDto(configForFrontendDto, apiTokenPermissionServiceInterface,
                apiTokenAuthSharedBase, platformSpecifics, userProfile.getUserKey(),
                licenseChecker.checkLicense(), validationResult, userManager.isSystemAdmin(userProfile.getUserKey()),
                platformSpecifics.isReadOnlyMode(), selectionLists, defaults);
    }

    @SuppressWarnings("Duplicates")
    @Override
    public ApiTokenAuthenticationConfiguration getConfiguration(HttpServletRequest servletRequest, UserProfile userProfile, String uiPath) {
        final ApiTokenAuthenticationConfiguration config = apiTokenAuthenticationConfigurationService.getRunningConfiguration();
        if (config == null) {
            return null;
        }
        String path = servletRequest.getRequestURI().substring(servletRequest.getContextPath().length());
        // The test endpoint is reachable without a logged-in user, so that case must be decided
        // before the user profile is touched.
        if (apiTokenAuthSharedBase.isTestEndpointRequest(path) && userProfile == null) {
            config.setAdminMode(false);
            return new ApiTokenAuthenticationConfiguration(config);
        }
        if (!userManager.isAdmin(userProfile.getUserKey()) && !userManager.isSystemAdmin(userProfile.getUserKey())) {
            config.setAdminMode(false);
            return new ApiTokenAuthenticationConfiguration(config);
        }
        return config;
    }

    @SuppressWarnings("Duplicates")
    public List<ApiTokenAuthSharedBase.LabelValue<Integer>> getExpiryForNewTokens(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration) {
        int currentSetting = apiTokenAuthenticationConfiguration.getTokenValidityInMonth();
        // only show options up to the setting
        Stream<ApiTokenAuthSharedBase.LabelValue<Integer>> filteredValues = ApiTokenAuthenticationConfiguration.getExpirationSelectListOptions()
                .filter(lv -> currentSetting == 0 || lv.getValue() <= currentSetting);
        // With 0 the list becomes "Never" first, followed by all standard options.
        if (currentSetting == 0) {
            // 0 means "never", add that to the beginning
            filteredValues = Stream.concat(Stream.of(new ApiTokenAuthSharedBase.LabelValue<>("Never", 0)), filteredValues);
        }
        return filteredValues.collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> getSupportInformation(HttpServletRequest request, UserProfile userProfile, String uiPath,
                                                    Map<String, Object> supportInformation, List<String> trackerIds) throws ConfigurationLoadFailedException {
        if (supportInformation == null) {
            supportInformation = new HashMap<>();
        }
        ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = getConfiguration(request, userProfile, "");
        if (apiTokenAuthenticationConfiguration != null) {
            supportInformation.put("apiTokenConfiguration", apiTokenAuthenticationConfiguration);
        } else {
            supportInformation.put("apiTokenConfiguration", "Could not be retrieved, this hints to a bigger problem");
        }
        return supportInformation;
    }

    @Override
    public String getPluginFamily() {
        // Fixed family name identifying this configuration service.
        return "apiTokenAuthentication";
    }

    // Chooses the reason text used when a request is refused by a per-token restriction; both
    // values lead to a 401.
    public enum TokenRestrictionType {
        IP_RESTRICTION,
        HEADER_VALUE_ACCESS_RULE
    }
}
