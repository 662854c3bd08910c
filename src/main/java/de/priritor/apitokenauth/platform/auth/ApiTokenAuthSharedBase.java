/*
 * Collects the shared logic for API token authentication on every supported host product. It reads
 * the running configuration, parses Authorization headers, and works out the client IP address,
 * optionally from a reverse proxy header. It also checks system-wide and per-token IP ranges and
 * per-token header/value rules. Most checks take the configuration as an argument, and the session
 * helpers write token ID, scope and rate-limit data that getTokenPropertiesFromSession reads back
 * later. Outcomes go through logWrapper, which always writes a plugin log line and, depending on
 * configuration flags, an audit record. It also builds dropdown option lists, the JSON answer of
 * the auth test endpoint and audited configuration diffs.
 */
package de.priritor.apitokenauth.platform.auth;

import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.fge.jsonpatch.diff.JsonDiff;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.auditlog.AuditLogService;
import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HeaderValueAccessRule;
import de.priritor.apitokenauth.config.objects.HostProduct;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;
import de.priritor.apitokenauth.model.AuthenticationEvent;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.platform.auth.other.ApiTokenAuthenticationService;
import de.priritor.apitokenauth.rest.UserApiTokenManager;
import de.priritor.apitokenauth.utils.ReusableContentServletRequestWrapper;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressSeqRange;
import inet.ipaddr.IPAddressString;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotated as a component for each of the three host products and exported as a service under its
 * own class, so other modules look it up by this type. Instance state therefore lives as long as
 * the component and is reached by every caller.
 */
@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@ExportAsService(ApiTokenAuthSharedBase.class)
public class ApiTokenAuthSharedBase {
    /**
     * One Jackson mapper shared by all instances and never reconfigured after creation. It parses
     * token rule JSON and IP restriction JSON, builds the test endpoint answer and turns
     * configurations into trees for diffing, all read-only uses that Jackson supports from
     * concurrent threads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(ApiTokenAuthSharedBase.class);
    /**
     * Time limit handed to BoundedRegex for each header value rule. A pattern that runs longer
     * ends in TimeoutExceededException, which checkAgainstHeaderValueAccessRule turns into an
     * evaluation error instead of a match or non-match.
     */
    private static final long REGEX_TIMEOUT_IN_SECONDS = 2;
    /**
     * Placeholder that replaces the Authorization header value only in the trace output of request
     * headers. The header map returned to the rule checks keeps the real value.
     */
    private static final String SENSITIVE_DATA_REMOVED_MESSAGE = "<<SENSITIVE DATA REMOVED>>";
    /**
     * Source of the running configuration. Every method here that receives no configuration
     * argument loads it through this service at call time, so a change to the running
     * configuration is seen on the next call.
     */
    private final ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService;
    private final UserManager userManager;
    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;
    private final PlatformSpecifics platformSpecifics;
    private final UserApiTokenManager userApiTokenManager;
    private final AuditLogService auditLogService;

    public static final String TOKEN_INVALID_DELETED_OR_EXPIRED = "Token is invalid, has been revoked or expired";
    public static final String TOKEN_DELETED_OR_EXPIRED_WHILE_IN_SESSION = "Token has been revoked or expired while in session";
    /**
     * Despite the constant's name, it is used as a request attribute name by
     * getBitBucketTestEndPointResponseString, not as a header name. The attribute only counts as a
     * success report when it holds Boolean true.
     */
    public static final String BB_AUTH_TEST_SUCCESSFUL_HEADER_NAME = "API-Token-Auth-Test-Is-Successful";
    public static final String TEST_ENDPOINT_CONFIG_ERROR_MESSAGE = "Error loading test endpoint configuration";
    public static final String TEST_ENDPOINT_DISABLED_MESSAGE = "The test endpoint has been disabled by an administrator";
    public static final String TEST_ENDPOINT_ERROR_KEY = "testEndpointUnavailable";
    public static final String TEST_AUTH_RESULT = "isSuccessfulAuthentication";
    public static final String TEST_AUTH_FAILURE_DETAILS_KEY = "authenticationFailureDetails";
    /**
     * Also read as a request attribute name when building the test endpoint answer. A non-empty
     * value becomes the failure details, provided the configuration is loaded and the endpoint is
     * enabled.
     */
    public static final String AUTH_FAILURE_REASON_HEADER_NAME = "API-Token-Auth-Failure-Reason";
    public static final String TEST_AUTH_FAILURE_AUTH_HEADER_ERROR = "No valid Bearer or Basic Auth header present";
    public static final String TEST_AUTH_FAILURE_NO_USER_OR_KEY = "Could not resolve username and/ or key during authentication of type ";
    public static final String TEST_AUTH_NO_USE_PERMISSION = "You are not permitted to use API tokens";
    /**
     * SLF4J pattern with a single placeholder. validateSingleIpOrCidr fills it with the configured
     * address or range text that could not be parsed.
     */
    public static final String IP_ADDRESS_OR_RANGE_CHECK_FAILED_LOG_TEXT = "Could not determine whether {} is single address or range and thus need to behave as if verification has failed.";

    /**
     * Fixed response bodies, one per host product and authentication type. They are kept verbatim,
     * line breaks and indentation included, so any code that compares or sends them depends on the
     * exact text.
     */
    public static final String JIRA_AND_CONFLUENCE_BASIC_AUTH_FAILURE_MESSAGE_AS_ATLASSIAN_SENDS_IT = "Basic Authentication Failure - Reason : AUTHENTICATED_FAILED";
    public static final String JIRA_AND_CONFLUENCE_BEARER_AUTH_FAILURE_MSG_AS_ATLASSIAN_SENDS_IT = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
            "<status>\n" +
            "    <status-code>401</status-code>\n" +
            "    <message>Client must be authenticated to access this resource.</message>\n" +
            "</status>";
    public static final String BITBUCKET_BASIC_AUTH_FAILURE_MSG_AS_ATLASSIAN_SENDS_IT = "{\n" +
            "    \"errors\": [\n" +
            "        {\n" +
            "            \"context\": null,\n" +
            "            \"message\": \"Authentication failed. Please check your credentials and try again.\",\n" +
            "            \"exceptionName\": \"com.atlassian.bitbucket.auth.IncorrectPasswordAuthenticationException\"\n " +
            "        }\n" +
            "    ]\n" +
            "}";
    public static final String BITBUCKET_BEARER_AUTH_FAILURE_MSG_AS_ATLASSIAN_SENDS_IT = "{\n" +
            "    \"errors\": [\n" +
            "        {\n" +
            "            \"context\": null,\n" +
            "            \"message\": \"You are not permitted to access this resource\",\n" +
            "            \"exceptionName\": \"com.atlassian.bitbucket.AuthorisationException\"\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Action codes stored in each HeaderValueAccessRule: 1 allows and 2 denies. A rule with 0
     * neither allows nor denies in isDeniedByHeaderValueAccessRules, yet it is still evaluated and
     * can still report a regex error that turns the whole result into empty.
     */
    public static final int HEADER_VALUE_ACCESS_RULE_NO_ACTION_SELECTED = 0;
    private static final int HEADER_VALUE_ACCESS_RULE_ALLOW = 1;
    private static final int HEADER_VALUE_ACCESS_RULE_DENY = 2;

    public static final String UNDISCLOSED_AUTH_ERROR_MESSAGE = "Authentication failed. Please contact your administrator for more details.";

    public static final String IP_ADDRESS_MSG_PREFIX = "IP address ";
    public static final String IP_ADDRESS_MSG_SUFFIX = " of request is not allowed to access the REST API ";

    private static final String AUTH_HEADER_NAME = "Authorization";
    /**
     * Regex character class of newline, carriage return and tab. replacePatternBreakingCharacters
     * passes it to String.replaceAll, so every single occurrence is replaced.
     */
    public static final String PATTERN_BREAKING_CHARACTERS = "[\n\r\t]";

    private static final String DEFAULT_API_TOKEN_DESCRIPTION_PREFIX = "API Token from ";
    /**
     * Shared, mutable formatter owned by this component. SimpleDateFormat keeps internal state
     * between calls, so every use has to hold its monitor the way getDefaultTokenDescription does.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    public static final String APP_NAME_ANALYTICS = "apiTokenAuthentication";

    /**
     * Passed as i18n keys to AuditAttribute.fromI18nKeys for the failure details and the REST path
     * of audit records. Several branches of logWrapper share them.
     */
    public static final String AUDIT_LOG_FAILURE_DETAILS_I18N_KEY = "Failure Details";
    public static final String AUDIT_LOG_PATH_I18N_KEY = "REST Endpoint/ Path";

    /**
     * All collaborators arrive through constructor injection and are stored in final fields.
     * UserManager is imported from the host application via ComponentImport; the other services
     * carry no such import.
     */
    @Inject
    public ApiTokenAuthSharedBase(@ComponentImport final UserManager userManager,
                                  final ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService,
                                  final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface,
                                  final PlatformSpecifics platformSpecifics,
                                  final UserApiTokenManager userApiTokenManager,
                                  final AuditLogService auditLogService) {
        this.userManager = userManager;
        this.apiTokenAuthenticationConfigurationService = apiTokenAuthenticationConfigurationService;
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
        this.platformSpecifics = platformSpecifics;
        this.userApiTokenManager = userApiTokenManager;
        this.auditLogService = auditLogService;
    }

    /**
     * Delegates to the platform layer. nodeIsNotSelectedForApiTokenAuthentication uses the same
     * check, so node filtering is skipped outright outside a cluster.
     */
    public boolean isClustered() {
        return platformSpecifics.isClustered();
    }

    /**
     * Replaces pattern breaking characters \n, \t, \r with underscore.
     */
    @Nullable
    public static String replacePatternBreakingCharacters(@Nullable String stringToSanitize) {
        // Example: "a\nb\tc" becomes "a_b_c"; null comes back as null.
        return replacePatternBreakingCharacters(stringToSanitize, "_");
    }

    @Nullable
    public static String replacePatternBreakingCharacters(@Nullable String stringToSanitize, String replacement) {
        // null is returned unchanged, so logWrapper can pass absent values straight through. Each
        // of \n, \r and \t is replaced on its own, so "\r\n" with replacement "_" becomes "__".
        if (stringToSanitize == null) return null;
        return stringToSanitize.replaceAll(PATTERN_BREAKING_CHARACTERS, replacement);
    }

    @Nullable
    public String getCurrentUserName(final HttpServletRequest servletRequest) {
        // getSession(false) so that asking for the current user never creates a session as a side
        // effect. Without a session there is no user to report, and null is returned.
        HttpSession session = servletRequest.getSession(false);
        if (session == null) return null;

        Object principalObject;
        try {
            // Reads the principal stored under this fixed attribute name. If another type of
            // object is stored there, the method returns null further down rather than failing.
            principalObject = session.getAttribute("seraph_defaultauthenticator_user");
        } catch (IllegalStateException e) {
            // The session may already have been invalidated
            return null;
        }

        if (principalObject == null) return null;

        // Only a java.security.Principal is accepted, and its getName value is returned as the
        // username.
        if (principalObject instanceof Principal) {
            return ((Principal) principalObject).getName();
        }

        return null;
    }

    /**
     * Retrieves the running API Token Auth configuration. May be {@code null}.
     */
    public ApiTokenAuthenticationConfiguration getApiTokenAuthenticationConfiguration() {
        return apiTokenAuthenticationConfigurationService.getRunningConfiguration();
    }

    /**
     * Check that an endpoint's path allows API Token Authentication - it must start with one of the paths configured as
     * endpoints allowing this.
     *
     * @param config the return value of {@link #getApiTokenAuthenticationConfiguration()}.
     * @return {@code true} if the request path is allowed for API Token Authentication. Always returns {@code true} if
     * the product is Bitbucket or {@link ApiTokenAuthenticationConfiguration#getIsAllowApiTokenAuthenticationOnAllEndpoints()}
     * is {@code true}, irrespective of the configured value of endpoints allowed via
     * {@link ApiTokenAuthenticationConfiguration#getEndpointsAllowingApiTokenAuthentication()}.
     */
    public boolean isEndpointAcceptingApiTokenAuthentication(@Nonnull final ApiTokenAuthenticationConfiguration config,
                                                             @Nonnull final String path) {
        if(platformSpecifics.getHostProduct().equals(HostProduct.BITBUCKET)) {
            return true;
        }

        if(config.getIsAllowApiTokenAuthenticationOnAllEndpoints()) {
            return true;
        }

        if(logger.isDebugEnabled()) {
            logger.debug("EndpointsAllowingApiTokenAuthentication: {}", config.getEndpointsAllowingApiTokenAuthentication());
        }

        // Prefix test after lower-casing both sides, so the allow-list ignores case. Example: path
        // "/REST/api/2/issue" with entry "/rest/api" gives true. Because this is a plain string
        // prefix, the same entry also admits "/rest/api2/x", and an entry that is the empty string
        // admits every path. An empty list falls through to false.
        for(String allowedEndpoint : config.getEndpointsAllowingApiTokenAuthentication()) {
            boolean isAllowed = path.toLowerCase().startsWith(allowedEndpoint.toLowerCase());
            if(logger.isDebugEnabled()) {
                logger.debug("isAllowed: {}, path: {}, allowed ep: {}", isAllowed, path.toLowerCase(), allowedEndpoint.toLowerCase());
            }
            if(isAllowed) {
                return true;
            }
        }

        logger.debug("{} not allowed for API Token Authentication", path);
        return false;
    }

    public String getTokenScope(final int tokenScopeReference,
                                ApiTokenAuthenticationConfiguration config) {
        // Example: a token stored with scope reference 0 is looked up as 2. Any other value,
        // negatives included, is used as it is.
        int tokenScopeReferenceChecked = tokenScopeReference;
        if(tokenScopeReference == 0) {
            // An unset scope reference is treated as scope 2
            tokenScopeReferenceChecked = 2;
        }
        String tokenScope;
        // A null argument makes the method load the running configuration itself. logWrapper
        // relies on this when it passes null while building the audit attribute.
        if(config == null) {
            config = getApiTokenAuthenticationConfiguration();
        }

        if(config == null) {
            logger.warn("Loading config to read token scopes from config failed, returning scope reference only.");
            // Fallback returns the number as text, for example "2", so callers still get something
            // displayable when no configuration is available.
            tokenScope = String.valueOf(tokenScopeReferenceChecked);
        } else {
            final Map<Integer, String> tokenScopeMap = config.getTokenScopes();
            // Plain map lookup by reference. A reference that is missing from the configured map
            // yields null, not the number.
            tokenScope = tokenScopeMap.get(tokenScopeReferenceChecked);
        }

        return tokenScope;
    }

    /**
     * Returns true only with a loaded configuration that does not restrict users to read-only
     * tokens. A missing configuration therefore denies read/write tokens.
     */
    public boolean isAllowedToCreateReadWriteTokens(@Nullable ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return false;
        }

        return !config.getIsCanOnlyCreateReadOnlyToken();
    }

    public boolean isRateLimitingEnabled(@Nullable ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return false;
        }
        return config.getIsRateLimitingEnabled();
    }

    public boolean isMandatoryToEncryptOnBehalfTokens(@Nullable ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return false;
        }
        return config.getIsMandatoryToEncryptOnBehalfTokens();
    }

    public String getDefaultTokenDescription() {
        // SimpleDateFormat is not thread-safe, and request threads share this component.
        synchronized (format) {
            // Result is the fixed prefix followed by the current date in year-month-day form,
            // rendered in the JVM's default time zone.
            return DEFAULT_API_TOKEN_DESCRIPTION_PREFIX + format.format(new Date());
        }
    }

    /**
     * Without a configuration, a validity of 24 months is assumed. A configured 0 is passed
     * through as it is, and getExpiryForNewTokens treats 0 as having no upper limit.
     */
    public int getTokenValidityInMonths(@Nullable ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return 24;
        }
        return config.getTokenValidityInMonth();
    }

    /**
     * Get expiration options for new tokens, limited by the configured maximum token validity in months. If the
     * configured validity is 0, all options are offered, with "Never" prepended.
     */
    public List<LabelValue<Integer>> getExpiryForNewTokens(@Nullable final ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return Collections.emptyList();
        }

        // Example: with a setting of 12, only options whose value is 12 or less remain, in the
        // order the configuration class supplies them. With 0 the filter keeps every option.
        int currentSetting = config.getTokenValidityInMonth();

        Stream<LabelValue<Integer>> filteredValues = ApiTokenAuthenticationConfiguration.getExpirationSelectListOptions()
                .filter((lv) -> (currentSetting == 0 || (lv.getValue() <= currentSetting)));
        // The "Never" entry with value 0 is added only when no maximum validity is configured, so
        // a limited configuration never offers a token without expiry.
        if(currentSetting == 0) {
            filteredValues = Stream.concat(
                    Stream.of(new LabelValue<>("Never", 0)),
                    filteredValues);
        }
        return filteredValues.collect(Collectors.toList());
    }

    /**
     * Get the label of the configured rate limit bucket lifetime for display, or "n/a" if there is none.
     */
    public String getRateLimitBucketLifetimeLabel(@Nullable ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return "n/a";
        }

        Stream<LabelValue<Integer>> ratelimitBucketLifetimeSelectListOptions = ApiTokenAuthenticationConfiguration.getRateLimitBucketLifetimeSelectListOptions();
        // Picks the first option whose boxed value equals the configured lifetime, which is
        // autoboxed for the comparison. A configured lifetime is shown with its label only if it
        // is one of the offered values; otherwise the result is "n/a".
        LabelValue<Integer> integerLabelValue = ratelimitBucketLifetimeSelectListOptions
                .filter(i -> i.getValue().equals(config.getRateLimitBucketLifetime())).findFirst().orElse(null);

        if(integerLabelValue == null) {
            return "n/a";
        }

        return integerLabelValue.getLabel();
    }

    /**
     * Null-safe access to the configured rate limit bucket size.
     */
    public int getRateLimitBucketSize(@Nullable ApiTokenAuthenticationConfiguration config) {
        // Falls back to 0 without a configuration, as getRateLimitBucketLifetimeInMinutes does.
        // addTokenPreferencesToSession stores bucket data only for lifetimes above 0.
        if(config == null) {
            return 0;
        }

        return config.getRateLimitBucketSize();
    }

    /**
     * Null-safe access to the configured rate limit bucket lifetime.
     */
    public int getRateLimitBucketLifetimeInMinutes(@Nullable ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return 0;
        }

        return config.getRateLimitBucketLifetime();
    }

    /**
     * Get the rate limiting token lifetime selection list for the system-wide setting. In contrast to the other
     * {@code getRateLimitBucketLifetime...} methods in this class, there is no prepended entry to the list of lifetime
     * options.
     */
    public List<LabelValue<Integer>> getRateLimitBucketLifetimeSystemWideSettings(@Nullable final ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return Collections.emptyList();
        }

        // The options are returned unfiltered; the configuration is only checked for null.
        return ApiTokenAuthenticationConfiguration.getRateLimitBucketLifetimeSelectListOptions()
                .collect(Collectors.toList());
    }

    /**
     * Get the rate limiting token lifetime selection list for the token manager's filter.
     */
    public List<LabelValue<Integer>> getRateLimitBucketLifetimeTokenManagerFilter(@Nullable final ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return Collections.emptyList();
        }

        final List<LabelValue<Integer>> listOfLabelsAndValues = ApiTokenAuthenticationConfiguration.getRateLimitBucketLifetimeSelectListOptions()
                .collect(Collectors.toList());

        // Add prepended entries
        listOfLabelsAndValues.add(0, new LabelValue<>("All tokens", -1));
        // Index 0 gets "All tokens" with value -1 and index 1 gets "No Rate Limit" with value 0.
        // The filter list therefore starts with these two selectors before the regular lifetimes,
        // and -1 is never a real lifetime.
        listOfLabelsAndValues.add(1, new LabelValue<>("No Rate Limit", 0));
        return listOfLabelsAndValues;
    }

    /**
     * Get the rate limiting token lifetime selection list for token manager's tabs.
     */
    public List<LabelValue<Integer>> getRateLimitBucketLifetimeTokenManagerTab(@Nullable final ApiTokenAuthenticationConfiguration config) {
        if(config == null) {
            return Collections.emptyList();
        }

        // Same filtering as getExpiryForNewTokens. With a configured lifetime of 30, only options
        // up to 30 are offered. With 0 all options remain and "No rate limiting" is placed first
        // with value 0.
        final int currentSetting = config.getRateLimitBucketLifetime();

        Stream<LabelValue<Integer>> filteredValues = ApiTokenAuthenticationConfiguration.getRateLimitBucketLifetimeSelectListOptions()
                .filter((lv) -> (currentSetting == 0 || (lv.getValue() <= currentSetting)));
        if(currentSetting == 0) {
            filteredValues = Stream.concat(
                    Stream.of(new LabelValue<>("No rate limiting", 0)),
                    filteredValues);
        }
        return filteredValues.collect(Collectors.toList());
    }

    /**
     * Get the configured token scopes as label/ value pairs.
     */
    public List<LabelValue<Integer>> getTokenScopes(@Nullable ApiTokenAuthenticationConfiguration config)
            throws ConfigurationLoadFailedException {
        // Unlike the other list builders in this class, a missing configuration raises
        // ConfigurationLoadFailedException here instead of returning an empty list.
        if(config == null) {
            throw new ConfigurationLoadFailedException("Could not retrieve a configuration.");
        }

        Stream<LabelValue<Integer>> tokenScopeValues = getTokenScopeSelectListOptions(config);

        return tokenScopeValues
                .collect(Collectors.toList());
    }

    private static Stream<LabelValue<Integer>> getTokenScopeSelectListOptions(ApiTokenAuthenticationConfiguration config) {
        final Stream.Builder<LabelValue<Integer>> builder = Stream.builder();

        // Each map entry becomes a pair with the scope name as label and the numeric reference as
        // value. The order follows the map's own iteration order.
        config.getTokenScopes().forEach((k, v) -> {
            builder.add(new LabelValue<>(v, k));
        });
        return builder.build();
    }

    /**
     * Simple pair class used to hold label/ value entries, such as expiration or token scope, when creating dropdowns.
     */
    public static class LabelValue<T> {
        /**
         * Immutable pair: label is the displayed text and value is the number that gets stored or
         * filtered on.
         */
        private final String label;
        private final T value;

        public LabelValue(String label, T value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return this.label;
        }

        public T getValue() {
            return this.value;
        }
    }

    public boolean isExistingAndNotYetExpiredToken(final int aoUserApiTokenRecordId) {
        // Record ID 0 stands for no stored token. It is reported as valid without any lookup.
        if(aoUserApiTokenRecordId == 0) return true;

        final AoUserApiTokenRecord userToken = userApiTokenManager.getUserToken(aoUserApiTokenRecordId);

        if(userToken == null) {
            return false;
        }

        // A validUntil of 0 or below means the token never expires. Otherwise the value is
        // compared as epoch milliseconds: with validUntil 1000, a check at time 1000 still passes
        // and one at 1001 fails. A record that no longer exists (null) fails earlier.
        return userToken.getValidUntil() <= 0 || System.currentTimeMillis() <= userToken.getValidUntil();
    }

    public void invalidateSession(final HttpServletRequest httpServletRequest) {
        // Only an existing session is invalidated; none is created just to be discarded.
        HttpSession session = httpServletRequest.getSession(false);
        if(session != null) {
            session.invalidate();
        }
    }

    public void addScopeToSession(final HttpServletRequest httpServletRequest,
                                  final HttpServletRequest wrappedHttpServletRequest,
                                  final int tokenScope) {
        // The scope is stored only when a session already exists. Without one the scope is not
        // recorded anywhere, and getTokenPropertiesFromSession later finds nothing.
        final HttpSession httpSession = getHttpSession(httpServletRequest, wrappedHttpServletRequest);
        if(httpSession != null) {
            httpSession.setAttribute(ApiTokenAuthenticationService.TOKEN_SCOPE_SESSION_KEY, tokenScope);
            logger.trace("Added token scope {} to existing user session.", tokenScope);
        }
    }

    /**
     * Add the token ID and, if rate limiting applies to the token, its bucket lifetime and size to the user session for
     * later retrieval via {@link #getTokenPropertiesFromSession(HttpServletRequest, HttpServletRequest)}.
     * @param httpServletRequest is used in case there is no wrapped HTTP Servlet Request.
     * @param wrappedHttpServletRequest is preferred for retrieving the session if not {@code null}.
     * @param aoUserApiTokenRecord the token for which authentication was successful.
     */
    public void addTokenPreferencesToSession(final HttpServletRequest httpServletRequest,
                                             final HttpServletRequest wrappedHttpServletRequest,
                                             final AoUserApiTokenRecord aoUserApiTokenRecord) {
        final HttpSession httpSession = getHttpSession(httpServletRequest, wrappedHttpServletRequest);
        if(httpSession != null) {
            // The token ID is the key attribute. getTokenPropertiesFromSession returns empty
            // unless it is present as an Integer, so the scope and bucket values are only readable
            // once this has been written.
            httpSession.setAttribute(ApiTokenAuthenticationService.TOKEN_ID, aoUserApiTokenRecord.getID());
            logger.trace("Added token id {} to existing user session.", aoUserApiTokenRecord.getID());

            if(aoUserApiTokenRecord.getRateLimitBucketLifetime() > 0) {
                // Saves some sessions from being filled with needless data in case rate limiting is disabled
                httpSession.setAttribute(ApiTokenAuthenticationService.TOKEN_BUCKET_LIFETIME, aoUserApiTokenRecord.getRateLimitBucketLifetime());
                httpSession.setAttribute(ApiTokenAuthenticationService.TOKEN_BUCKET_SIZE, aoUserApiTokenRecord.getRateLimitBucketSize());
            }
        }
    }

    public void addSuccessfulAuthenticationToRequest(final HttpServletRequest httpServletRequest,
                                                     final HttpServletRequest wrappedHttpServletRequest) {
        if(wrappedHttpServletRequest != null) {
            // The marker is the string "true", set on each of the two request objects that is
            // present, so code reading either object finds it.
            wrappedHttpServletRequest.setAttribute(ApiTokenAuthenticationService.USER_SUCCESSFULLY_AUTHENTICATED_WITH_API_TOKEN, "true");
        }

        if(httpServletRequest != null) {
            // Just in case both are available
            httpServletRequest.setAttribute(ApiTokenAuthenticationService.USER_SUCCESSFULLY_AUTHENTICATED_WITH_API_TOKEN, "true");
        }
    }

    /**
     * Get the token properties stored in the session after a successful API token authentication.
     */
    public Optional<TokenSessionProperties> getTokenPropertiesFromSession(final HttpServletRequest httpServletRequest,
                                                                          final HttpServletRequest wrappedHttpServletRequest) {
        HttpSession httpSession = getHttpSession(httpServletRequest, wrappedHttpServletRequest);

        if(httpSession == null) {
            return Optional.empty();
        }

        TokenSessionProperties tokenSessionProperties = null;
        // instanceof also rejects null, so a session without a token ID yields empty even if scope
        // or bucket attributes are present. Missing scope or bucket attributes leave those fields
        // at 0.
        if(httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_ID) instanceof Integer) {
            tokenSessionProperties = new TokenSessionProperties();
            tokenSessionProperties.setTokenId((Integer) httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_ID));

            if(httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_SCOPE_SESSION_KEY) instanceof Integer) {
                tokenSessionProperties.setTokenScope((Integer) httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_SCOPE_SESSION_KEY));
            }
            if(httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_BUCKET_LIFETIME) instanceof Integer) {
                tokenSessionProperties.setTokenBucketLifeTime((Integer) httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_BUCKET_LIFETIME));
            }
            if(httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_BUCKET_SIZE) instanceof Integer) {
                tokenSessionProperties.setTokenBucketSize((Integer) httpSession.getAttribute(ApiTokenAuthenticationService.TOKEN_BUCKET_SIZE));
            }
        }

        if(tokenSessionProperties == null) {
            return Optional.empty();
        }

        return Optional.of(tokenSessionProperties);
    }

    private HttpSession getHttpSession(final HttpServletRequest httpServletRequest,
                                       final HttpServletRequest wrappedHttpServletRequest) {
        final HttpSession httpSession;
        // Prefer the wrapped request's session; never create a new session here
        if(wrappedHttpServletRequest != null) {
            httpSession = wrappedHttpServletRequest.getSession(false);
        } else {
            // httpServletRequest is dereferenced on this path, so at least one of the two requests
            // must be non-null.
            httpSession = httpServletRequest.getSession(false);
        }

        return httpSession;
    }

    public boolean isStillValidAuthenticatedSession(final UserKey userKey,
                                                    final ApiTokenAuthenticationConfiguration config,
                                                    final String method,
                                                    final String path,
                                                    final int scopeReference) {
        // Re-runs the permission check for the session's user, method, path and scope reference.
        // Only its yes/no answer is returned; any other detail in the result is dropped.
        final TokenVerificationResult tokenVerificationResult = apiTokenPermissionServiceInterface.isAllowedToUseTokens(userKey, config, method, path, scopeReference, false);

        return tokenVerificationResult.isAllowedToUseTokens();
    }

    public final String getAuthHeaderValue() {
        // Returns the header name "Authorization", not a header value.
        return AUTH_HEADER_NAME;
    }

    /**
     * Logs an authentication event to the audit log and to the plugin log file. Uses the currently saved {@link ApiTokenAuthenticationConfiguration}.
     */
    public void logWrapper(final AuthenticationEvent authenticationEvent,
                           final String details,
                           final String userName,
                           final String userKey,
                           final String path) {
        // The running configuration is loaded at call time. realIpAddress and the token record are
        // both passed as null, so a SUCCESSFUL event logged through this overload takes the access
        // token validation branch or produces an empty message.
        final ApiTokenAuthenticationConfiguration config = getApiTokenAuthenticationConfiguration();

        logWrapper(authenticationEvent, config, details, userName, userKey, path, null);
    }

    /**
     * Logs an authentication event to the audit log and to the plugin log file. Uses the passed {@link ApiTokenAuthenticationConfiguration}.
     */
    public void logWrapper(final AuthenticationEvent authenticationEvent,
                           final ApiTokenAuthenticationConfiguration config,
                           final String details,
                           final String userName,
                           final String userKey,
                           final String path,
                           final String realIpAddress) {
        // A null token record is passed on, so SUCCESSFUL events logged through this overload
        // never reach the token branch below.
        logWrapper(authenticationEvent, config, details, userName, userKey, path, realIpAddress, null);
    }

    /**
     * Logs an authentication event to the audit log and to the plugin log file. Uses the passed {@link ApiTokenAuthenticationConfiguration}.
     * @param aoUserApiTokenRecord the token used for a successful authentication, may be {@code null}.
     */
    public void logWrapper(@Nonnull final AuthenticationEvent authenticationEvent,
                           final ApiTokenAuthenticationConfiguration config,
                           final String details,
                           final String userName,
                           final String userKey,
                           final String path,
                           final String realIpAddress,
                           final AoUserApiTokenRecord aoUserApiTokenRecord) {
        // Sanitize input, to prevent log/ regex poisoning
        final String sanitizedDetails = replacePatternBreakingCharacters(details);
        // Only details, user name and path have line breaks and tabs replaced. The token
        // description and userKey are passed on as given.
        final String sanitizedUserName = replacePatternBreakingCharacters(userName);
        final String sanitizedPath = replacePatternBreakingCharacters(path);

        // The message stays empty when no branch below applies, for example SUCCESSFUL with no
        // token record and no access token validation, and that empty string is then logged at
        // info level.
        String logMessage = "";
        if(authenticationEvent.equals(AuthenticationEvent.SUCCESSFUL)) {
            if(aoUserApiTokenRecord != null) {
                // In the MessageFormat pattern, {3,date} and {3,time} both format the creation
                // value. DateFormat accepts a Number as epoch milliseconds, so the creation
                // timestamp is printed as date and time.
                logMessage = MessageFormat.format("Found a matching token \"{0}\" with {1} and authenticated user {2}. Token was created on {3,date} {3,time}. REST endpoint: {4}",
                        aoUserApiTokenRecord.getDescription(),
                        getTokenScope(aoUserApiTokenRecord.getTokenScope(), config),
                        sanitizedUserName,
                        aoUserApiTokenRecord.getCreated(),
                        sanitizedPath);

                // Audit records for successes are written only when this flag is set. The plugin
                // log line is written regardless of the flag.
                if(config.getIsAuditLogSuccessfulApiTokenAuthentication()) {
                    Collection<AuditAttribute> extraAttributes = new HashSet<>();
                    extraAttributes.add(AuditAttribute.fromI18nKeys("Token Id", String.valueOf(aoUserApiTokenRecord.getID())).build());
                    extraAttributes.add(AuditAttribute.fromI18nKeys("Token Description", aoUserApiTokenRecord.getDescription()).build());
                    // Here getTokenScope receives null and reloads the running configuration,
                    // while the log message above used the config argument.
                    extraAttributes.add(AuditAttribute.fromI18nKeys("Token Scope", getTokenScope(aoUserApiTokenRecord.getTokenScope(), null)).build());
                    extraAttributes.add(AuditAttribute.fromI18nKeys("Token Created", epochTimestampToDateTimeString(aoUserApiTokenRecord.getCreated())).build());
                    extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_PATH_I18N_KEY, sanitizedPath).build());

                    // A null user name is stored as "N/A". The token's own user key and expiry are
                    // recorded here, not the userKey argument.
                    auditLogService.storeAuditRecord(sanitizedUserName != null ? sanitizedUserName : "N/A",
                            aoUserApiTokenRecord.getUserKey(),
                            realIpAddress,
                            aoUserApiTokenRecord.getValidUntil(),
                            "Token Authentication",
                            "Successful Authentication",
                            extraAttributes);
                }
            } else if(config.isAccessTokenValidation()) {
                // Access token validation has no token record, so the userKey argument is stored
                // and -1 is used in place of an expiry.
                logMessage = MessageFormat.format("Access token validation was successful for user {0}. REST endpoint: {1}",
                        sanitizedUserName,
                        sanitizedPath);

                if(config.getIsAuditLogSuccessfulApiTokenAuthentication()) {
                    Collection<AuditAttribute> extraAttributes = new HashSet<>();
                    extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_PATH_I18N_KEY, sanitizedPath).build());
                    auditLogService.storeAuditRecord(sanitizedUserName != null ? sanitizedUserName : "N/A",
                            userKey,
                            realIpAddress,
                            -1,
                            "Token Authentication",
                            "Successful Access Token Validation",
                            extraAttributes);
                }
            }
        }

        // The event checks are separate if statements rather than else-if. An event equals only
        // one constant, so at most one branch runs, and each overwrites logMessage.
        if(authenticationEvent.equals(AuthenticationEvent.UNAUTHORIZED)) {
            logMessage = MessageFormat.format("Token verification for user {0} failed: {1} REST endpoint: {2}",
                    sanitizedUserName,
                    sanitizedDetails,
                    sanitizedPath);
            // && binds tighter than ||. The failure is audited when both the flag for failures
            // while password auth is disabled and basic auth being disabled are true, or when
            // auditing of all failed results is on.
            if(config.getIsAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled() && config.getIsBasicAuthDisabled() || config.getIsAuditLogAllFailedAuthenticationResults()) {
                Collection<AuditAttribute> extraAttributes = new HashSet<>();
                extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_FAILURE_DETAILS_I18N_KEY, sanitizedDetails).build());
                extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_PATH_I18N_KEY, sanitizedPath).build());
                auditLogService.storeAuditRecord(sanitizedUserName != null ? sanitizedUserName : "N/A",
                        userKey,
                        realIpAddress,
                        -1,
                        "Token Authentication",
                        "Failed Authentication",
                        extraAttributes);
            }
        }

        if(authenticationEvent.equals(AuthenticationEvent.PASSING_TO_ATLASSIAN_AUTHENTICATOR)) {
            logMessage = MessageFormat.format("User {0} is authenticating with an invalid token, or with a regular password. Passing the request further to the default authenticator. REST endpoint: {1}",
                    sanitizedUserName,
                    sanitizedPath);
            // Only the audit-all-failures flag controls this event. The audit details are a fixed
            // text rather than the details argument.
            if(config.getIsAuditLogAllFailedAuthenticationResults()) {
                Collection<AuditAttribute> extraAttributes = new HashSet<>();
                extraAttributes.add(AuditAttribute.fromI18nKeys("Details", "Authenticating with an invalid token, or with a regular password.").build());
                extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_PATH_I18N_KEY, sanitizedPath).build());
                auditLogService.storeAuditRecord(sanitizedUserName != null ? sanitizedUserName : "N/A",
                        userKey,
                        realIpAddress,
                        -1,
                        "Token Authentication",
                        "Passing Authentication to the Default Authenticator",
                        extraAttributes);
            }
        }

        if(authenticationEvent.equals(AuthenticationEvent.PERMISSION_DENIED)) {
            logMessage = MessageFormat.format("Token verification for user {0} failed: {1} REST endpoint: {2}",
                    sanitizedUserName,
                    sanitizedDetails,
                    sanitizedPath);
            // Uses the same message text as UNAUTHORIZED, but with its own audit flag and the
            // action name "Permission Denied".
            if(config.getIsAuditLogPermissionDeniedFailures()) {
                Collection<AuditAttribute> extraAttributes = new HashSet<>();
                extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_FAILURE_DETAILS_I18N_KEY, sanitizedDetails).build());
                extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_PATH_I18N_KEY, sanitizedPath).build());
                auditLogService.storeAuditRecord(sanitizedUserName != null ? sanitizedUserName : "N/A",
                        userKey,
                        realIpAddress,
                        -1,
                        "Token Authentication",
                        "Permission Denied",
                        extraAttributes);
            }
        }

        if(authenticationEvent.equals(AuthenticationEvent.UNSUCCESSFUL_BEARER_AUTHENTICATION)) {
            logMessage = MessageFormat.format("An unknown user provided an invalid API token during Bearer Authentication. REST endpoint: {0}",
                    sanitizedPath);

            // Same precedence as the UNAUTHORIZED rule: the event is audited when the bearer flag
            // and bearer auth being disabled are both true, or when all failures are audited. The
            // failure details are a fixed text.
            if(config.getIsAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled() && config.getIsBearerAuthDisabled()
                    || config.getIsAuditLogAllFailedAuthenticationResults()) {
                Collection<AuditAttribute> extraAttributes = new HashSet<>();
                extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_FAILURE_DETAILS_I18N_KEY, "An unknown user provided an invalid API token during Bearer Authentication.").build());
                extraAttributes.add(AuditAttribute.fromI18nKeys(AUDIT_LOG_PATH_I18N_KEY, sanitizedPath).build());
                auditLogService.storeAuditRecord(sanitizedUserName != null ? sanitizedUserName : "N/A",
                        userKey,
                        realIpAddress,
                        -1,
                        "Token Authentication",
                        "Failed Bearer Authentication",
                        extraAttributes);
            }
        }

        logger.info(logMessage);
    }

    private String epochTimestampToDateTimeString(final Long epochTimestamp) {
        // The Long is unboxed, so the argument must not be null. 0 or a negative value is shown as
        // "N/A". A fresh formatter per call means no SimpleDateFormat state is shared, and the
        // output is year-month-day followed by 24-hour time.
        if(epochTimestamp <= 0) {
            return "N/A";
        }
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return dateFormatter.format(new Date(epochTimestamp));
    }

    /**
     * If the configuration says to read the client address from a header sent to us by a trusted reverse proxy, use
     * this header. Otherwise, read the IP address from which the request was sent.
     * @param servletRequest is needed to read the header sent by the reverse proxy if configured.
     * @param config is needed to read whether reverse proxy support is enabled and if a header is configured.
     * @return the client IP address from the header if retrieval was successful, the remote address otherwise.
     */
    public String getClientIpAddress(final HttpServletRequest servletRequest,
                                     final ApiTokenAuthenticationConfiguration config) {
        // Without reverse proxy support, the socket peer address is taken as the client address.
        if(!config.getIsReverseProxySupportEnabled()) {
            // Not behind a reverse proxy
            return servletRequest.getRemoteAddr();
        }

        // Check that - if behind a reverse proxy - its IP address is allowed according to config to make sure that we
        // are not using a spoofed header.
        if(!isTrustedReverseProxyIpAddress(config, servletRequest.getRemoteAddr())) {
            // The proxy is not allowed to send us headers
            return servletRequest.getRemoteAddr();
        }

        // Two header styles follow, selected by the configured name with case ignored. Any name
        // other than Forwarded is read as a comma list; Forwarded is parsed per RFC 7239 further
        // down. If the header is absent, both blocks are skipped and the remote address is used.
        String realIpAddress = null;
        if(config.getRealIpAddressHeaderName() != null && config.getRealIpAddressHeaderName().isEmpty() == false
                && (config.getRealIpAddressHeaderName().equalsIgnoreCase("Forwarded") == false)
                && servletRequest.getHeader(config.getRealIpAddressHeaderName()) != null) {
            // RFC 7239 "Forwarded" header needs to be treated separately below
            final String realIpAddressHeaderValue = servletRequest.getHeader(config.getRealIpAddressHeaderName());
            logger.trace("{} header contains: {}", config.getRealIpAddressHeaderName(), realIpAddressHeaderValue);

            // Headers can be comma-separated lists, the first entry is used
            String[] split = realIpAddressHeaderValue.split(",");
            if(split.length > 0) {
                realIpAddress = split[0].trim();
            }
        }

        if(config.getRealIpAddressHeaderName() != null && config.getRealIpAddressHeaderName().isEmpty() == false
                && config.getRealIpAddressHeaderName().equalsIgnoreCase("Forwarded")
                && servletRequest.getHeader(config.getRealIpAddressHeaderName()) != null) {
            // RFC 7239 "Forwarded" header may contain different parameters next to "for", separated by a semicolon.
            final String realIpAddressHeaderValue = servletRequest.getHeader(config.getRealIpAddressHeaderName());
            logger.trace("Forwarded header contains: {}", realIpAddressHeaderValue);

            // The Forwarded header may contain different forwarders, each of which is separated by a comma. Only the
            // first one is used.
            final String[] forwarderSegments = realIpAddressHeaderValue.split(",");

            // The first segment may consist of the for= part only
            if(forwarderSegments.length > 0
                    && (forwarderSegments[0].trim().contains(";") == false)
                    && (forwarderSegments[0].trim().toLowerCase().contains("for"))) {
                realIpAddress = forwarderSegments[0].trim()
                        .toLowerCase()
                        .replace("for", "")
                        .replace("=", "")
                        .replace("\"", "")
                        .trim();
            }

            // The for= part could also be mixed with other values in this same first segment
            if(forwarderSegments.length > 0
                    && (forwarderSegments[0].trim().contains(";"))
                    && (forwarderSegments[0].trim().toLowerCase().contains("for"))) {
                final String[] forwardedParts = forwarderSegments[0].trim().split(";");

                for(String forwardedPart : forwardedParts) {
                    if(forwardedPart.toLowerCase().contains("for")) {
                        realIpAddress = forwardedPart.trim()
                                .toLowerCase()
                                .replace("for", "")
                                .replace("=", "")
                                .replace("\"", "")
                                .trim();
                    }
                }
            }
        }

        if(realIpAddress != null && (realIpAddress.isEmpty() == false)) {
            final HostName hostName = new HostName(realIpAddress);

            if(hostName.getAddress() != null) {
                realIpAddress = hostName.getAddress().toString();
            } else {
                realIpAddress = null;
            }
        }

        // Final validity check with IPAddressString. A missing, empty or invalid value falls back
        // to the socket peer address, so the header text is only returned once it parses as an IP
        // address.
        if(realIpAddress != null && (realIpAddress.isEmpty() == false) && new IPAddressString(realIpAddress).isValid()) {
            logger.trace("Got IP Address from {} header: {}", config.getRealIpAddressHeaderName(), realIpAddress);
            return realIpAddress;
        } else {
            return servletRequest.getRemoteAddr();
        }
    }

    public static String getClientIpAddressWithoutPortNumber(String realIpAddress) {
        HostName hostName = new HostName(realIpAddress);
        if(hostName.getAddress() != null) {
            return hostName.getAddress().toString();
        }

        return null;
    }

    private boolean isTrustedReverseProxyIpAddress(final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration,
                                                   final String reverseProxyIpAddress) {
        // Each configured entry may be a single address or a CIDR range. An empty list returns
        // false, so reverse proxy headers are then ignored and the socket address is used.
        for(String trustedIpAddressOrRange : apiTokenAuthenticationConfiguration.getTrustedReverseProxyIpAddresses()) {
            final boolean isMatch = validateSingleIpOrCidr(trustedIpAddressOrRange, reverseProxyIpAddress);
            logger.trace("Trusted IP address or range {} contains reverse proxy IP address {} = {}",
                    trustedIpAddressOrRange, reverseProxyIpAddress, isMatch);
            if(isMatch) {
                return true;
            }
        }

        // If we got here, no pattern matched - you shall not pass.
        logger.debug("None of our trusted reverse proxy IP addresses matched the one from the request. Won't read real client IP from request.");
        return false;
    }

    /**
     * Checks whether the supplied IP address is contained in one of the specified IP addresses and/ or ranges. An empty
     * list of ranges allows all addresses.
     */
    public boolean isInRange(final String sourceAddress, final List<IpAddressWithTag> allowedRanges) {
        String sourceAddressString = sourceAddress;
        if(allowedRanges.isEmpty()) {
            // No restrictions by default
            return true;
        }

        if(sourceAddressString != null && !sourceAddressString.isEmpty()) {
            sourceAddressString = getClientIpAddressWithoutPortNumber(sourceAddressString);
        }

        if(sourceAddressString == null) {
            logger.error("Couldn't read client IP address and therefore need to assume that verification failed.");
            return false;
        }

        for(IpAddressWithTag allowedRange : allowedRanges) {
            // The first entry that contains the address grants access. Entries whose text cannot
            // be parsed count as no match rather than as an error.
            if(validateSingleIpOrCidr(allowedRange.getIpAddress(), sourceAddressString)) {
                return true;
            }
        }

        // If we got here, no pattern matched - you shall not pass.
        return false;
    }

    /**
     * Checks whether the supplied IP address is not allowed according to the system-wide allowed IP ranges of the
     * currently saved {@link ApiTokenAuthenticationConfiguration}. The configuration must not be null.
     */
    public boolean isSystemWideIpAddressRestricted(String ipAddressOrRange) {
        final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = getApiTokenAuthenticationConfiguration();
        return !isInRange(ipAddressOrRange, apiTokenAuthenticationConfiguration.getAllowedIpRanges());
    }

    private boolean validateSingleIpOrCidr(final String allowedAddressOrRangeStr, final String sourceAddress) {
        // Three-way result: empty for unparsable text, true for a single address (also written as
        // /32 or /128), false for a real range.
        Optional<Boolean> isSingleAddress = isSingleAddress(allowedAddressOrRangeStr);
        if(!isSingleAddress.isPresent()) {
            // If we don't know if we have an address or range, we shouldn't verify further
            logger.warn(IP_ADDRESS_OR_RANGE_CHECK_FAILED_LOG_TEXT, allowedAddressOrRangeStr);
            return false;
        }

        if(Boolean.FALSE.equals(isSingleAddress.get())) {
            // We need to treat this as a "normal" network CIDR range
            IPAddress clientIpAddress;
            try {
                // Both strings are parsed with toAddress, which throws AddressStringException on
                // bad input. Either failure returns false.
                clientIpAddress = new IPAddressString(sourceAddress).toAddress();

                // An invalid CIDR format throws an AddressStringException
                final IPAddress allowedRangeCidr = new IPAddressString(allowedAddressOrRangeStr).toAddress();

                final IPAddress allowedRangeCidrStartIp = allowedRangeCidr.toZeroHost();
                final IPAddress allowedRangeCidrEndIp = allowedRangeCidr.toMaxHost();

                logger.trace("Allowed IP range start/ end: {} / {}", allowedRangeCidrStartIp, allowedRangeCidrEndIp);

                final IPAddressSeqRange ipRange = allowedRangeCidrStartIp.toSequentialRange(allowedRangeCidrEndIp);

                return ipRange.contains(clientIpAddress);
            } catch (AddressStringException e) {
                // Treated as no match
                return false;
            }
        } else {
            // We need to treat this as a "regular" IP address
            try {
                IPAddress ipAddress = new IPAddressString(allowedAddressOrRangeStr).toAddress();
                return ipAddress.contains(new IPAddressString(sourceAddress).getAddress());
            } catch (AddressStringException e) {
                // Treated as no match
                return false;
            }
        }
    }

    private Optional<Boolean> isSingleAddress(final String allowedAddressOrRangeStr) {
        try {
            // An invalid format throws an AddressStringException
            final IPAddress allowedAddressOrRangeIpAddress = new IPAddressString(allowedAddressOrRangeStr).toAddress();

            if(allowedAddressOrRangeIpAddress.getNetworkPrefixLength() == null) {
                // This is a "regular" IP address, not a CIDR range
                return Optional.of(true);
            }

            // IPv4 /32 or IPv6 /128 network prefix lengths are single addresses
            if(allowedAddressOrRangeIpAddress.isIPv4() && allowedAddressOrRangeIpAddress.getNetworkPrefixLength().equals(32)) {
                return Optional.of(true);
            }

            if(allowedAddressOrRangeIpAddress.isIPv6() && allowedAddressOrRangeIpAddress.getNetworkPrefixLength().equals(128)) {
                return Optional.of(true);
            }
        } catch (AddressStringException ase) {
            return Optional.empty();
        }

        return Optional.of(false);
    }

    @SuppressWarnings("ConstantConditions")
    public AuthType getAuthType(final String authHeaderValue) {
        if(authHeaderValue == null) return AuthType.NONE;

        // A scheme and a value separated by a space are required. "Bearer" alone or an empty
        // string gives NONE. Example: "Basic abc" gives BASIC and "Digest abc" gives NONE.
        if(authHeaderValue.split(" ").length < 2) {
            return AuthType.NONE;
        }

        final String headerType = authHeaderValue.split(" ")[0].toLowerCase();

        // The comparison ignores case, so "BEARER abc" counts as BEARER.
        if(headerType.equalsIgnoreCase("basic")) return AuthType.BASIC;
        if(headerType.equalsIgnoreCase("bearer")) return AuthType.BEARER;

        return AuthType.NONE;
    }

    /**
     * @return the token value, or null if no token or value could be retrieved.
     */
    @SuppressWarnings("ConstantConditions")
    public String getBearerToken(final String authHeaderValue) {
        if(authHeaderValue == null) return null;

        final String[] authTypeAndToken = authHeaderValue.split(" ");

        // The scheme is not checked here, so "Basic xyz" also returns "xyz". With two spaces in a
        // row, as in "Bearer  t", the second element is empty and "" is returned.
        if(authTypeAndToken.length < 2) {
            return null;
        }

        return authTypeAndToken[1];
    }

    /**
     * @return the username and its associated password or API token, or null. If not null, then both values are set.
     */
    //NOSONAR this logs the length of the string, not its content
    @SuppressWarnings("ConstantConditions")
    public UsernameAndPassword getUsernameAndPassword(final String authHeaderValue, final String path) {
        try {
            // A null header throws NullPointerException here. The catch below turns that into
            // null, as it does for a missing second part or invalid Base64.
            final String headerType = authHeaderValue.split(" ")[0].toLowerCase();

            if(!headerType.equalsIgnoreCase("basic")) {
                logger.trace("Authorization header not of type Basic. REST endpoint: {}", path);
                return null;
            }

            // new String(byte[]) decodes the Base64 bytes with the platform default charset.
            String basicAuthUsernameAndPassword = new String(Base64.getDecoder().decode(authHeaderValue.split(" ")[1]));
            String basicAuthUsername = null;
            String basicAuthPasswordOrApiToken = null;

            // A colon followed by text is required: "user:" splits into one element and is
            // rejected, so an empty secret never gets this far. ":pw" passes with an empty
            // username.
            if(basicAuthUsernameAndPassword.split(":").length < 2) {
                return null;
            }

            basicAuthUsername = basicAuthUsernameAndPassword.split(":")[0];
            // The limit of 2 keeps any further colons in the secret: "user:pa:ss" gives username
            // "user" and secret "pa:ss".
            basicAuthPasswordOrApiToken = basicAuthUsernameAndPassword.split(":", 2)[1];

            logger.trace("basicAuthUsername: '{}', basicAuthPasswordOrApiToken string length (no password shall be logged): {}",
                    basicAuthUsername,
                    basicAuthPasswordOrApiToken.length());

            final UsernameAndPassword usernameAndPassword = new UsernameAndPassword();
            usernameAndPassword.setUsername(basicAuthUsername);
            usernameAndPassword.setPassword(basicAuthPasswordOrApiToken);
            return usernameAndPassword;
        } catch (Exception e) {
            // E.g. a header value that is missing or not valid Base64
            logger.debug("Caught an exception while processing authorization header:", e);
            return null;
        }
    }

    public UserKey getUserKey(final String basicAuthUsername) {
        // Looks up the profile by username through UserManager. An unknown user gives null.
        final UserProfile userProfile = userManager.getUserProfile(basicAuthUsername);

        if(userProfile != null) {
            return userProfile.getUserKey();
        }

        return null;
    }

    public String getUserName(final UserKey userKey) {
        // Reverse lookup by user key. A key without a profile gives null.
        final UserProfile userProfile = userManager.getUserProfile(userKey);

        if(userProfile != null) {
            return userProfile.getUsername();
        }

        return null;
    }

    public boolean isTestEndpointRequest(String path) {
        // Exact path comparison ignoring case, for both the latest and the 1.0 REST versions.
        // Trailing slashes or longer paths do not match.
        return "/rest/de.priritor.apitokenauth/latest/user/authTest".equalsIgnoreCase(path)
                || "/rest/de.priritor.apitokenauth/1.0/user/authTest".equalsIgnoreCase(path);
    }

    public Optional<String> getBitBucketTestEndPointResponseString(HttpServletRequest request) throws JsonProcessingException {
        // Builds the test endpoint JSON from request attributes set earlier in the same request.
        // The keys used are the error key, the result flag and the failure details.
        final ObjectNode authTestResult = objectMapper.createObjectNode();

        final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = getApiTokenAuthenticationConfiguration();

        // Set when the configuration is missing or the endpoint is disabled. It suppresses both
        // the failure and the success entries, so only the error key is returned.
        boolean isConfigErrorOrDisabled = false;
        if(apiTokenAuthenticationConfiguration == null) {
            authTestResult.put(ApiTokenAuthSharedBase.TEST_ENDPOINT_ERROR_KEY, ApiTokenAuthSharedBase.TEST_ENDPOINT_CONFIG_ERROR_MESSAGE);
            isConfigErrorOrDisabled = true;
        }

        if(apiTokenAuthenticationConfiguration != null && !apiTokenAuthenticationConfiguration.getIsAuthTestEndpointEnabled()) {
            authTestResult.put(ApiTokenAuthSharedBase.TEST_ENDPOINT_ERROR_KEY, ApiTokenAuthSharedBase.TEST_ENDPOINT_DISABLED_MESSAGE);
            isConfigErrorOrDisabled = true;
        }

        Object isAuthTestSuccessful = request.getAttribute(ApiTokenAuthSharedBase.BB_AUTH_TEST_SUCCESSFUL_HEADER_NAME);
        final Object authFailureDetails = request.getAttribute(ApiTokenAuthSharedBase.AUTH_FAILURE_REASON_HEADER_NAME);

        // Nothing to report: no error and neither attribute is set, so the caller gets empty.
        if(authTestResult.isEmpty() && isAuthTestSuccessful == null && authFailureDetails == null) {
            return Optional.empty();
        }

        // Failure details are written first. If both attributes are present, the success check
        // below overwrites the result with true while the failure details stay in the object.
        if(authFailureDetails != null && !authFailureDetails.toString().isEmpty()
                && !isConfigErrorOrDisabled) {
            authTestResult.put(ApiTokenAuthSharedBase.TEST_AUTH_RESULT, false);
            authTestResult.put(ApiTokenAuthSharedBase.TEST_AUTH_FAILURE_DETAILS_KEY, authFailureDetails.toString());
        }

        if(isAuthTestSuccessful != null
                && isAuthTestSuccessful.equals(true)
                && !isConfigErrorOrDisabled) {
            authTestResult.put(ApiTokenAuthSharedBase.TEST_AUTH_RESULT, true);
        }

        if(!authTestResult.isEmpty()) {
            // Serialized with indentation. A JsonProcessingException propagates to the caller.
            final String responseString = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(authTestResult);
            return Optional.of(responseString);
        }

        return Optional.empty();
    }

    public Optional<Response> getBitBucketTestEndPointResponse(HttpServletRequest request) throws JsonProcessingException {
        Optional<String> bitBucketTestEndPointResponseString = getBitBucketTestEndPointResponseString(request);
        if(bitBucketTestEndPointResponseString.isPresent()) {
            // The JSON text is wrapped in HTTP 200 even for failed tests or configuration errors;
            // the outcome is carried in the body only.
            final Response response = Response.status(Response.Status.OK)
                    .entity(bitBucketTestEndPointResponseString.get())
                    .build();
            return Optional.of(response);
        }

        return Optional.empty();
    }

    public boolean isAttachmentDownloadEndpoint(final String path) {
        // Prefix checks are case-sensitive and tied to the host product. The Confluence prefix is
        // ignored on Jira and the reverse, and any other host always returns false.
        if(platformSpecifics.getHostProduct().equals(HostProduct.CONFLUENCE) && path.startsWith("/download/attachments/")) {
            return true;
        }

        return platformSpecifics.getHostProduct().equals(HostProduct.JIRA) && path.startsWith("/secure/attachment/");
    }

    public void createAndAuditLogConfigurationDiff(final ApiTokenAuthenticationConfiguration beforeConfiguration,
                                                   final ApiTokenAuthenticationConfiguration afterConfiguration,
                                                   final String userName) {
        // Both configurations become JSON trees through the shared mapper. JsonDiff produces a
        // JSON Patch array of operations, which is empty when nothing differs, and then nothing is
        // audited.
        final JsonNode beforeConfigJsonNode = objectMapper.valueToTree(beforeConfiguration);
        final JsonNode afterConfigJsonNode = objectMapper.valueToTree(afterConfiguration);

        final JsonNode arrayOfChanges = JsonDiff.asJson(beforeConfigJsonNode, afterConfigJsonNode);
        if(!arrayOfChanges.isEmpty()) {
            final String auditLogSummary = "Configuration changed";
            logger.trace("Config changed by {}: {}", userName, arrayOfChanges);
            // The full before and after trees go to the audit service. The patch itself only
            // appears in trace output.
            auditLogService.logConfigurationUpdate(auditLogSummary, beforeConfigJsonNode, afterConfigJsonNode);
        }
    }

    public static String beautifyConfigurationAttributeReference(String configurationAttributeReference) {
        if(configurationAttributeReference == null) {
            return "n/a";
        }

        // tokenValidityInMonth is shown in plural
        if(configurationAttributeReference.contains("tokenValidityInMonth")) {
            // Example: "/tokenValidityInMonth" becomes "tokenValidityInMonths". The name is
            // pluralized first, then one leading slash is removed, so "/a/b" becomes "a/b".
            configurationAttributeReference = configurationAttributeReference.replace("tokenValidityInMonth", "tokenValidityInMonths");
        }

        if(configurationAttributeReference.startsWith("/")) {
            return configurationAttributeReference.substring(1);
        } else {
            return configurationAttributeReference;
        }
    }

    /**
     * Limits the summary to 255 characters.
     */
    public static String trimAuditRecordSummary(String auditRecordSummary) {
        if(auditRecordSummary == null) {
            return "n/a";
        }

        String ret = auditRecordSummary;
        // Example: a 300-character summary keeps its first 243 characters plus " [truncated]" (12
        // characters), which gives exactly 255. A 255-character summary is returned unchanged.
        if(auditRecordSummary.length() > 255) {
            // 12 reserved characters incl. space for [truncated]
            ret = auditRecordSummary.substring(0, 243) + " [truncated]";
        }

        return ret;
    }

    public boolean isInTokenIpRestrictedRange(final AoUserApiTokenRecord aoUserApiTokenRecord,
                                              final String realIpAddress) {
        // The token stores its IP restrictions as a JSON list of IpAddressWithTag. Null or empty
        // means unrestricted.
        final String allowedIpRangesJson = aoUserApiTokenRecord.getAllowedIpRanges();

        if(allowedIpRangesJson == null || allowedIpRangesJson.isEmpty()) {
            return true;
        }

        try {
            // A parsed empty list also allows every address, through isInRange. JSON that cannot
            // be parsed is logged and the token is treated as in range.
            List<IpAddressWithTag> allowedIpRangesForToken = objectMapper.readValue(allowedIpRangesJson, new TypeReference<List<IpAddressWithTag>>() {});
            return isInRange(realIpAddress, allowedIpRangesForToken);
        } catch (JsonProcessingException e) {
            logger.error("Could not deserialize token IP address restrictions", e);
            return true;
        }
    }

    /**
     * Checks whether the request headers and values deny access to the REST API with the specific token.
     *
     * @param originalServletRequest is used to retrieve the headers if {@code wrappedServletRequest} is {@code null}.
     * @return {@code true} if access is denied, {@code false} if not. Returns {@link Optional#empty()} in case of a
     * verification error - e.g. a regex being too complex and exceeding the timeout like so: (.{0,10})*.
     */
    public Optional<Boolean> isDeniedByHeaderValueAccessRules(final HttpServletRequest originalServletRequest,
                                                              final ReusableContentServletRequestWrapper wrappedServletRequest,
                                                              final AoUserApiTokenRecord aoUserApiTokenRecord) {
        // The rules are JSON on the token record and are parsed again on every call.
        final String headerValueAccessRulesAsJson = aoUserApiTokenRecord.getHeaderValueAccessRules();

        // If unspecified, don't deny access
        if(headerValueAccessRulesAsJson == null || headerValueAccessRulesAsJson.isEmpty()) {
            return Optional.of(false);
        }

        final List<HeaderValueAccessRuleVerificationResult> ruleResultList;
        try {
            final List<HeaderValueAccessRule> headerValueAccessRuleList = objectMapper.readValue(headerValueAccessRulesAsJson,
                    new TypeReference<List<HeaderValueAccessRule>>() {});

            if(headerValueAccessRuleList.isEmpty()) {
                return Optional.of(false);
            }

            // The header map holds the first value of each header. Building it also logs warnings
            // for headers that are named in rules and arrive several times.
            final Map<String, String> requestHeadersAndValues = getRequestHeadersAndValues(originalServletRequest,
                    wrappedServletRequest,
                    headerValueAccessRuleList);

            ruleResultList = new ArrayList<>();

            for(HeaderValueAccessRule headerValueAccessRule : headerValueAccessRuleList) {
                // Every rule is evaluated before any decision is made. A failing rule anywhere
                // therefore yields empty, even when another rule would deny.
                ruleResultList.add(checkAgainstHeaderValueAccessRule(requestHeadersAndValues, headerValueAccessRule));
            }

            // Any evaluation error makes the result unreliable, thus doing this check first
            for(HeaderValueAccessRuleVerificationResult errorCheckResult : ruleResultList) {
                if(errorCheckResult.isHasError()) {
                    return Optional.empty();
                }
            }

            for(HeaderValueAccessRuleVerificationResult denyResult : ruleResultList) {
                // Deny wins: one matching deny rule denies access whatever the allow rules say.
                if(denyResult.getHeaderValueAccessRuleAction() == HEADER_VALUE_ACCESS_RULE_DENY
                        && denyResult.getMatch()) {
                    return Optional.of(true);
                }
            }

            // If a single allow exists, it must have a match, otherwise we're denying access
            boolean hasAtLeastOneAllowRuleMatch = false;
            // Example: rules allow X-Env "^prod$" and deny X-Debug with no value. A request with
            // X-Env: test and no X-Debug has no deny match and no allow match, and since an allow
            // rule exists, it is denied. Rules with action 0 play no part here.
            for(HeaderValueAccessRuleVerificationResult allowResult : ruleResultList) {
                if(allowResult.getHeaderValueAccessRuleAction() == HEADER_VALUE_ACCESS_RULE_ALLOW
                        && allowResult.getMatch()) {
                    hasAtLeastOneAllowRuleMatch = true;
                    break;
                }
            }

            if(hasAllowRule(headerValueAccessRuleList) && !hasAtLeastOneAllowRuleMatch) {
                return Optional.of(true);
            }
        } catch (JsonProcessingException e) {
            logger.error("Could not deserialize token header/ value access rules", e);
            return Optional.empty();
        }

        return Optional.of(false);
    }

    private boolean hasAllowRule(List<HeaderValueAccessRule> headerValueAccessRuleList) {
        // Returns true when at least one rule carries the allow action, whether or not that rule
        // matched.
        HeaderValueAccessRule headerValueAccessRule = headerValueAccessRuleList.stream()
                .filter(rule -> rule.getHeaderValueAccessRuleAction() == HEADER_VALUE_ACCESS_RULE_ALLOW)
                .findAny()
                .orElse(null);

        return headerValueAccessRule != null;
    }

    private HeaderValueAccessRuleVerificationResult checkAgainstHeaderValueAccessRule(final Map<String, String> requestHeadersAndValues,
                                                                                      final HeaderValueAccessRule headerValueAccessRule) {
        final String ruleRequestHeaderName = headerValueAccessRule.getRequestHeaderName();
        String ruleRequestHeaderValue = headerValueAccessRule.getRequestHeaderValue();

        final int headerValueAccessRuleAction = headerValueAccessRule.getHeaderValueAccessRuleAction();

        logger.trace("Checking request headers against rule with header/ value: {}/ {}\n", ruleRequestHeaderName, ruleRequestHeaderValue);

        // The rule's header name is compared, ignoring case, with each request header name. The
        // method returns at the first header whose name matches, so later headers are never looked
        // at.
        for(Map.Entry<String, String> entry : requestHeadersAndValues.entrySet()) {
            final String requestHeaderName = entry.getKey();
            final String requestHeaderValue = entry.getValue();

            if(ruleRequestHeaderName.equalsIgnoreCase(requestHeaderName.toLowerCase())) {
                // The header name matches, check its value

                // Assume a regex that returns true for all requests in case no value is specifically specified.
                if(ruleRequestHeaderValue == null) {
                    ruleRequestHeaderValue = "";
                }

                if(ruleRequestHeaderValue.isEmpty()) {
                    // A rule that specifies only a header will lead to all values for this header being allowed or denied
                    return new HeaderValueAccessRuleVerificationResult(headerValueAccessRuleAction, true);
                }

                try {
                    // The rule value is the pattern and the header value is the input, checked
                    // within REGEX_TIMEOUT_IN_SECONDS. How much of the input must match is decided
                    // by BoundedRegex.
                    if(BoundedRegex.matches(ruleRequestHeaderValue, requestHeaderValue, REGEX_TIMEOUT_IN_SECONDS)) {
                        if(headerValueAccessRuleAction == HEADER_VALUE_ACCESS_RULE_DENY) {
                            // Abort early to return TRUE and thus deny requests with the supplied token
                            return new HeaderValueAccessRuleVerificationResult(HEADER_VALUE_ACCESS_RULE_DENY, true);
                        }

                        return new HeaderValueAccessRuleVerificationResult(headerValueAccessRuleAction, true);
                    }

                    return new HeaderValueAccessRuleVerificationResult(headerValueAccessRuleAction, false);
                } catch (PatternSyntaxException pe) {
                    logger.error("{} could not be applied as a regular expression to check value of header {}", ruleRequestHeaderValue, requestHeaderName, pe);
                    // Syntax errors and timeouts both produce a non-matching result flagged as an
                    // error. That flag makes isDeniedByHeaderValueAccessRules return empty.
                    return new HeaderValueAccessRuleVerificationResult(headerValueAccessRuleAction, false, true, pe.getMessage());
                } catch (TimeoutExceededException te) {
                    logger.error("timeout while processing regular expression {} to check value of header {}", ruleRequestHeaderValue, requestHeaderName, te);
                    return new HeaderValueAccessRuleVerificationResult(headerValueAccessRuleAction, false, true, te.getMessage());
                }
            }
        }

        // No request header carries the rule's name, so the rule reports no match. For an allow
        // rule this counts toward denial unless another allow rule matches.
        return new HeaderValueAccessRuleVerificationResult(headerValueAccessRuleAction, false);
    }

    /**
     * Outcome of one rule: its action, whether it matched, and whether evaluation failed, with the
     * error text. Only the four-argument constructor sets hasError; the two-argument one leaves it
     * false.
     */
    private static class HeaderValueAccessRuleVerificationResult {
        private int headerValueAccessRuleAction;
        private boolean isMatch;
        private boolean hasError;
        private String errorMessage;

        public HeaderValueAccessRuleVerificationResult(int action, boolean isMatch) {
            this.headerValueAccessRuleAction = action;
            this.isMatch = isMatch;
        }

        public HeaderValueAccessRuleVerificationResult(int action, boolean isMatch, boolean hasError, String errorMessage) {
            this.headerValueAccessRuleAction = action;
            this.isMatch = isMatch;
            this.hasError = hasError;
            this.errorMessage = errorMessage;
        }

        public int getHeaderValueAccessRuleAction() {
            return headerValueAccessRuleAction;
        }

        public void setHeaderValueAccessRuleAction(int headerValueAccessRuleAction) {
            this.headerValueAccessRuleAction = headerValueAccessRuleAction;
        }

        public boolean getMatch() {
            return isMatch;
        }

        public void setMatch(boolean match) {
            isMatch = match;
        }

        public boolean isHasError() {
            return hasError;
        }

        public void setHasError(boolean hasError) {
            this.hasError = hasError;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * @param originalServletRequest is used to retrieve the headers if {@code wrappedServletRequest} is {@code null}.
     */
    private Map<String, String> getRequestHeadersAndValues(final HttpServletRequest originalServletRequest,
                                                           final ReusableContentServletRequestWrapper wrappedServletRequest,
                                                           final List<HeaderValueAccessRule> headerValueAccessRuleList) {
        // Keys keep the case supplied by the servlet container. getHeader yields only the first
        // value of a repeated header.
        final Map<String, String> headersAndValues = new HashMap<>();

        final Enumeration<String> headerNames;
        // When the wrapper is present, it supplies both names and values so the two stay
        // consistent.
        if(wrappedServletRequest == null) {
            headerNames = originalServletRequest.getHeaderNames();
            warnAboutHeadersWithMultipleValues(originalServletRequest, headerValueAccessRuleList);
        } else {
            headerNames = wrappedServletRequest.getHeaderNames();
            warnAboutHeadersWithMultipleValues(wrappedServletRequest, headerValueAccessRuleList);
        }

        logger.trace("______ START REQUEST HEADERS ______");
        while (headerNames.hasMoreElements()) {
            final String headerName = headerNames.nextElement();

            String headerValue;
            if(wrappedServletRequest == null) {
                headerValue = originalServletRequest.getHeader(headerName);
            } else {
                headerValue = wrappedServletRequest.getHeader(headerName);
            }

            // The real value is stored before masking, so rules can match the Authorization header
            // itself; only the trace line shows the placeholder.
            headersAndValues.put(headerName, headerValue);

            if(headerName.equalsIgnoreCase(AUTH_HEADER_NAME)) {
                headerValue = SENSITIVE_DATA_REMOVED_MESSAGE;
            }

            logger.trace("{}: {}", headerName, headerValue);
        }
        logger.trace("____ END REQUEST HEADERS ____");
        return headersAndValues;
    }

    /**
     * Only the first value of each header is evaluated, so warn when a header referenced by an access rule has
     * multiple values.
     *
     * @param httpServletRequest gives access to the http request headers
     * @param headerValueAccessRuleList used to determine which header names might have an existing access rule
     */
    private void warnAboutHeadersWithMultipleValues(HttpServletRequest httpServletRequest,
                                                    List<HeaderValueAccessRule> headerValueAccessRuleList) {
        // List of header names that have access rules
        List<String> ruleHeaderNameList = headerValueAccessRuleList.stream()
                .map(HeaderValueAccessRule::getRequestHeaderName)
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        // Go through all header names and retrieve separate values for each header
        Map<String, List<String>> headersMap = Collections.list(httpServletRequest.getHeaderNames())
                .stream()
                .collect(Collectors.toMap(Function.identity(), h -> Collections.list(httpServletRequest.getHeaders(h))));

        // Rule header names were lower-cased above, and request names are lower-cased here, so
        // "x-env" in a rule matches "X-Env" in the request.
        for(Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
            String headerName = entry.getKey();
            List<String> headerValueList = entry.getValue();

            if(headerValueList.size() > 1
                    && ruleHeaderNameList.contains(headerName.toLowerCase())) {
                logger.warn("Found HTTP header '{}' with multiple values that is referenced in header/ value access rules." +
                        " Please only send each header once to avoid errors during rule evaluation.", headerName);
            }
        }
    }

    public boolean nodeIsNotSelectedForApiTokenAuthentication(final String nodeId,
                                                              final ApiTokenAuthenticationConfiguration config) {
        // Returns true only when the instance is clustered, a node ID and configuration exist, the
        // node list is non-empty and the ID is not in it. In any other case the node counts as
        // selected.
        if(!platformSpecifics.isClustered() || nodeId == null || config == null || config.getAuthenticateOnTheseClusterNodesOnly().isEmpty()) {
            return false;
        }

        for(String selectedNode : config.getAuthenticateOnTheseClusterNodesOnly()) {
            // Node IDs must match exactly, case included.
            if(selectedNode.equals(nodeId)) {
                return false;
            }
        }

        return true;
    }

    public int getMaxActiveTokensPerUser(ApiTokenAuthenticationConfiguration config) {
        // Requires a non-null configuration.
        return config.getMaxActiveTokensPerUser();
    }

    /**
     * Holds the username and the password or API token read from a Basic Authorization header.
     */
    @JsonAutoDetect
    public static class UsernameAndPassword {
        /**
         * Filled by getUsernameAndPassword, which either sets both fields or returns null. The
         * setters are package-private.
         */
        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        void setUsername(final String username) {
            this.username = username;
        }

        void setPassword(final String password) {
            this.password = password;
        }
    }

    /**
     * Basic information about the authenticated token's ID, scope and rate limiting settings, as stored in the
     * session after a successful API token authentication.
     */
    @JsonAutoDetect
    public static class TokenSessionProperties {
        /**
         * Each field stays 0 when the session lacked the matching attribute. A bucket lifetime of
         * 0 means no rate-limit data was stored for the token.
         */
        private int tokenId;
        private int tokenScope;
        private int tokenBucketLifeTime;
        private int tokenBucketSize;

        public int getTokenId() {
            return tokenId;
        }

        public void setTokenId(int tokenId) {
            this.tokenId = tokenId;
        }

        public int getTokenScope() {
            return tokenScope;
        }

        public void setTokenScope(int tokenScope) {
            this.tokenScope = tokenScope;
        }

        public int getTokenBucketLifeTime() {
            return tokenBucketLifeTime;
        }

        public void setTokenBucketLifeTime(int tokenBucketLifeTime) {
            this.tokenBucketLifeTime = tokenBucketLifeTime;
        }

        public int getTokenBucketSize() {
            return tokenBucketSize;
        }

        public void setTokenBucketSize(int tokenBucketSize) {
            this.tokenBucketSize = tokenBucketSize;
        }
    }
}
