/*
 * Holds the API token authentication settings as one Jackson-mapped object that implements
 * Configuration. Stored JSON enters through the annotated creator constructor. A copy constructor
 * builds a second instance from a live one and, when the source is not in admin mode, replaces the
 * admin-only access lists and switches with false or empty values while carrying the later
 * settings over unchanged. Getters and setters pass field values straight through; only the
 * allowed IP ranges get a defensive copy on the way in and a read-only view on the way out. Static
 * helpers build the versioned settings key and supply label/value option lists for token
 * expiration and rate-limit bucket lifetime.
 */
package de.priritor.apitokenauth.config.objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.reconfigure.api.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Unknown JSON keys are skipped instead of failing the read, so stored data with keys this class
 * does not declare still loads. Keys missing from the JSON reach the creator with Jackson's
 * defaults: null for lists, maps and strings, false for flags and 0 for numbers.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiTokenAuthenticationConfiguration implements Configuration {

    /**
     * Neither constructor assigns this to the version field. An instance carries whatever version
     * was stored or set, so code that wants the current layout must pass this value in explicitly.
     */
    public static final int CURRENT_VERSION = 3;
    /**
     * Read by the copy constructor to decide whether the admin-only settings are kept or cleared
     * in the new instance.
     */
    private boolean isAdminMode;
    private String headerName;
    private boolean isReverseProxySupportEnabled;
    /**
     * Like most lists here, this is passed through by reference. The creator, the copy
     * constructor, the setter and the getter all hand on the same list object without copying it.
     */
    private List<String> trustedReverseProxyIpAddresses;
    private String realIpAddressHeaderName;
    /**
     * The only list this class guards: the creator copies it into a new ArrayList and the getter
     * wraps it read-only. setAllowedIpRanges, however, stores the caller's list as given.
     */
    private List<IpAddressWithTag> allowedIpRanges;
    /**
     * Cleared to false in a non-admin copy.
     */
    private boolean isBasicAuthDisabled;
    /**
     * Unlike isBasicAuthDisabled, this switch is not in the reset block, so a non-admin copy keeps
     * the source's value.
     */
    private boolean isBearerAuthDisabled;
    /**
     * Whole months as the name states. The expiration option values offered below are month counts
     * as well: 1 to 6, then 12 and 24.
     */
    private int tokenValidityInMonth;
    private List<String> groupsWithCreateTokenPermission;
    private List<String> groupsWithCreateTokenOnBehalfPermission;
    private List<String> groupsWithUseTokenPermission;
    /**
     * Both "everyone" flags are forced to false in a non-admin copy, along with the group and user
     * permission lists.
     */
    private boolean isEveryoneCanCreateToken;
    private boolean isEveryoneCanUseToken;
    private List<String> usersWithCreateTokenPermission;
    private List<String> usersWithCreateTokenOnBehalfPermission;
    private List<String> usersWithUseTokenPermission;
    /**
     * Keyed by integer. It is copied before the admin check and is not reset, so a non-admin copy
     * keeps the same map object.
     */
    private Map<Integer, String> tokenScopes;
    private boolean isCanOnlyCreateReadOnlyToken;
    /**
     * Cleared in a non-admin copy, so such a copy starts out as not migrated whatever the source
     * says.
     */
    private boolean isMigratedConfiguration;
    /**
     * Layout number of the stored data. A missing JSON key yields 0, which getPluginSettingsKey
     * treats the same as 1.
     */
    private int version;
    private boolean isAuditLogSuccessfulApiTokenAuthentication;
    private boolean isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled;
    private boolean isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled;
    private boolean isAuditLogPermissionDeniedFailures;
    private boolean isAuditLogAllFailedAuthenticationResults;
    private boolean isBlockMaliciousRequestPaths;
    private boolean isAllowBasicAuthWithPasswordOnConfluenceRpc;
    private boolean isInvalidateSessionAfterAuthentication;
    private boolean isAuthTestEndpointEnabled;
    private boolean isRateLimitingEnabled;
    /**
     * getRateLimitBucketLifetimeSelectListOptions offers minute counts from 1 to 1440 for this
     * setting.
     */
    private int rateLimitBucketLifetime;
    private int rateLimitBucketSize;
    private boolean isMandatoryToEncryptOnBehalfTokens;
    /**
     * Copied regardless of admin mode, as a shared reference to the source's list.
     */
    private List<String> authenticateOnTheseClusterNodesOnly;
    private int maxActiveTokensPerUser;
    private boolean isAccessTokenValidation;
    private String accessTokenValidationUrl;
    private String accessTokenClientId;
    private String accessTokenClientSecret;
    private String accessTokenValidationAttribute;
    private String accessTokenUsernameAttribute;
    private boolean isAllowApiTokenAuthenticationOnAllEndpoints;
    private List<String> endpointsAllowingApiTokenAuthentication;
    private int gateTimeBetweenUpdateCallsSeconds;

    /**
     * Leaves every field at its Java default: lists, maps and strings null, flags false, numbers
     * 0. allowedIpRanges must be set before getAllowedIpRanges or the copy constructor reads it,
     * because Collections.unmodifiableList rejects null with a NullPointerException.
     */
    public ApiTokenAuthenticationConfiguration() {
    }

    /**
     * Copies the source field by field, then, if the source is not in admin mode, overwrites the
     * admin-only fields with false, empty-string or empty-list values. Lists and the scope map are
     * shared with the source rather than duplicated, so changes made inside those list objects
     * show in both instances. The source's allowed IP ranges must not be null.
     */
    public ApiTokenAuthenticationConfiguration(final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfig) {
        this.isAdminMode = apiTokenAuthenticationConfig.isAdminMode();
        this.headerName = apiTokenAuthenticationConfig.getHeaderName();
        this.isReverseProxySupportEnabled = apiTokenAuthenticationConfig.getIsReverseProxySupportEnabled();
        this.trustedReverseProxyIpAddresses = apiTokenAuthenticationConfig.getTrustedReverseProxyIpAddresses();
        this.realIpAddressHeaderName = apiTokenAuthenticationConfig.getRealIpAddressHeaderName();
        // getAllowedIpRanges returns a read-only view over the source's list. The copy cannot add
        // to it, yet mutations of the underlying list made through the source still show through.
        this.allowedIpRanges = apiTokenAuthenticationConfig.getAllowedIpRanges();
        this.isBasicAuthDisabled = apiTokenAuthenticationConfig.getIsBasicAuthDisabled();
        this.isBearerAuthDisabled = apiTokenAuthenticationConfig.getIsBearerAuthDisabled();
        this.tokenValidityInMonth = apiTokenAuthenticationConfig.getTokenValidityInMonth();
        this.groupsWithCreateTokenPermission = apiTokenAuthenticationConfig.getGroupsWithCreateTokenPermission();
        this.groupsWithCreateTokenOnBehalfPermission = apiTokenAuthenticationConfig.getGroupsWithCreateTokenOnBehalfPermission();
        this.groupsWithUseTokenPermission = apiTokenAuthenticationConfig.getGroupsWithUseTokenPermission();
        this.isEveryoneCanCreateToken = apiTokenAuthenticationConfig.getIsEveryoneCanCreateToken();
        this.isEveryoneCanUseToken = apiTokenAuthenticationConfig.getIsEveryoneCanUseToken();
        this.usersWithCreateTokenPermission = apiTokenAuthenticationConfig.getUsersWithCreateTokenPermission();
        this.usersWithCreateTokenOnBehalfPermission = apiTokenAuthenticationConfig.getUsersWithCreateTokenOnBehalfPermission();
        this.usersWithUseTokenPermission = apiTokenAuthenticationConfig.getUsersWithUseTokenPermission();
        this.tokenScopes = apiTokenAuthenticationConfig.getTokenScopes();
        this.isCanOnlyCreateReadOnlyToken = apiTokenAuthenticationConfig.getIsCanOnlyCreateReadOnlyToken();
        this.isMigratedConfiguration = apiTokenAuthenticationConfig.getIsMigratedConfiguration();
        // Every value copied up to here that the block below leaves alone survives in a non-admin
        // copy: the header name, the bearer-auth switch, the token validity, the scopes and the
        // version.
        this.version = apiTokenAuthenticationConfig.getVersion();

        // Runs after the copies above so that its values overwrite them. A new admin-only setting
        // needs both an assignment above and a reset here; if it is only copied, a non-admin copy
        // keeps the admin's value.
        if (!apiTokenAuthenticationConfig.isAdminMode()) {
            // not in admin mode: clear the admin-only settings
            this.isAdminMode = false;
            this.isReverseProxySupportEnabled = false;
            // Collections.emptyList() is immutable. Adding to any of these lists on a non-admin
            // copy throws UnsupportedOperationException, so callers must replace them through the
            // setters instead.
            this.trustedReverseProxyIpAddresses = Collections.emptyList();
            // Reset to an empty string rather than null, so readers of a non-admin copy get a
            // non-null value here.
            this.realIpAddressHeaderName = "";
            this.allowedIpRanges = Collections.emptyList();
            this.isBasicAuthDisabled = false;
            this.groupsWithCreateTokenPermission = Collections.emptyList();
            this.groupsWithCreateTokenOnBehalfPermission = Collections.emptyList();
            this.groupsWithUseTokenPermission = Collections.emptyList();
            this.isEveryoneCanCreateToken = false;
            this.isEveryoneCanUseToken = false;
            this.usersWithCreateTokenPermission = Collections.emptyList();
            this.usersWithCreateTokenOnBehalfPermission = Collections.emptyList();
            this.usersWithUseTokenPermission = Collections.emptyList();
            this.isCanOnlyCreateReadOnlyToken = false;
            // Last reset in the block; the settings that follow are never touched by the admin
            // check.
            this.isMigratedConfiguration = false;
        }

        // Audit logging, path blocking, session handling, rate limiting, cluster nodes, the token
        // limit, the access-token settings and the endpoint gating are copied regardless of admin
        // mode, because they come after the reset block.
        this.isAuditLogSuccessfulApiTokenAuthentication = apiTokenAuthenticationConfig.getIsAuditLogSuccessfulApiTokenAuthentication();
        this.isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled = apiTokenAuthenticationConfig.getIsAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled();
        this.isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled = apiTokenAuthenticationConfig.getIsAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled();
        this.isAuditLogPermissionDeniedFailures = apiTokenAuthenticationConfig.getIsAuditLogPermissionDeniedFailures();
        this.isAuditLogAllFailedAuthenticationResults = apiTokenAuthenticationConfig.getIsAuditLogAllFailedAuthenticationResults();
        this.isBlockMaliciousRequestPaths = apiTokenAuthenticationConfig.getIsBlockMaliciousRequestPaths();
        this.isAllowBasicAuthWithPasswordOnConfluenceRpc = apiTokenAuthenticationConfig.getIsAllowBasicAuthWithPasswordOnConfluenceRpc();
        this.isInvalidateSessionAfterAuthentication = apiTokenAuthenticationConfig.getIsInvalidateSessionAfterAuthentication();
        this.isAuthTestEndpointEnabled = apiTokenAuthenticationConfig.getIsAuthTestEndpointEnabled();
        this.isRateLimitingEnabled = apiTokenAuthenticationConfig.getIsRateLimitingEnabled();
        this.rateLimitBucketLifetime = apiTokenAuthenticationConfig.getRateLimitBucketLifetime();
        this.rateLimitBucketSize = apiTokenAuthenticationConfig.getRateLimitBucketSize();
        this.isMandatoryToEncryptOnBehalfTokens = apiTokenAuthenticationConfig.getIsMandatoryToEncryptOnBehalfTokens();
        // Shared reference, as with the endpoint list further down; no new list is made for the
        // copy.
        this.authenticateOnTheseClusterNodesOnly = apiTokenAuthenticationConfig.getAuthenticateOnTheseClusterNodesOnly();
        this.maxActiveTokensPerUser = apiTokenAuthenticationConfig.getMaxActiveTokensPerUser();
        // The access-token settings are read straight from the source's private fields, which Java
        // allows within the same class. Their values equal what the matching getters return.
        this.isAccessTokenValidation = apiTokenAuthenticationConfig.isAccessTokenValidation;
        this.accessTokenValidationUrl = apiTokenAuthenticationConfig.accessTokenValidationUrl;
        this.accessTokenClientId = apiTokenAuthenticationConfig.accessTokenClientId;
        this.accessTokenClientSecret = apiTokenAuthenticationConfig.accessTokenClientSecret;
        this.accessTokenUsernameAttribute = apiTokenAuthenticationConfig.accessTokenUsernameAttribute;
        this.accessTokenValidationAttribute = apiTokenAuthenticationConfig.accessTokenValidationAttribute;
        this.isAllowApiTokenAuthenticationOnAllEndpoints = apiTokenAuthenticationConfig.getIsAllowApiTokenAuthenticationOnAllEndpoints();
        this.endpointsAllowingApiTokenAuthentication = apiTokenAuthenticationConfig.getEndpointsAllowingApiTokenAuthentication();
        this.gateTimeBetweenUpdateCallsSeconds = apiTokenAuthenticationConfig.getGateTimeBetweenUpdateCallsSeconds();
    }

    /**
     * Jackson builds instances from stored JSON through this constructor, matching each parameter
     * by its annotated key. Nothing is validated or defaulted here, so a value of 0, false or null
     * from a missing key is stored as is.
     */
    @JsonCreator
    public ApiTokenAuthenticationConfiguration(
            @JsonProperty("isAdminMode") final boolean isAdminMode,
            @JsonProperty("headerName") final String headerName,
            @JsonProperty("isReverseProxySupportEnabled") final boolean isReverseProxySupportEnabled,
            @JsonProperty("trustedReverseProxyIpAddresses") final List<String> trustedReverseProxyIpAddresses,
            @JsonProperty("realIpAddressHeaderName") final String realIpAddressHeaderName,
            @JsonProperty("allowedIpRanges") final List<IpAddressWithTag> allowedIpRanges,
            @JsonProperty("isBasicAuthDisabled") final boolean isBasicAuthDisabled,
            @JsonProperty("isBearerAuthDisabled") final boolean isBearerAuthDisabled,
            @JsonProperty("tokenValidityInMonth") final int tokenValidityInMonth,
            @JsonProperty("groupsWithCreateTokenPermission") final List<String> groupsWithCreateTokenPermission,
            @JsonProperty("groupsWithCreateTokenOnBehalfPermission") final List<String> groupsWithCreateTokenOnBehalfPermission,
            @JsonProperty("groupsWithUseTokenPermission") final List<String> groupsWithUseTokenPermission,
            @JsonProperty("isEveryoneCanCreateToken") final boolean isEveryoneCanCreateToken,
            @JsonProperty("isEveryoneCanUseToken") final boolean isEveryoneCanUseToken,
            @JsonProperty("usersWithCreateTokenPermission") final List<String> usersWithCreateTokenPermission,
            @JsonProperty("usersWithCreateTokenOnBehalfPermission") final List<String> usersWithCreateTokenOnBehalfPermission,
            @JsonProperty("usersWithUseTokenPermission") final List<String> usersWithUseTokenPermission,
            @JsonProperty("tokenScope") final Map<Integer, String> tokenScopes,
            @JsonProperty("isCanOnlyCreateReadOnlyToken") final boolean isCanOnlyCreateReadOnlyToken,
            @JsonProperty("isMigratedConfiguration") final boolean isMigratedConfiguration,
            @JsonProperty("version") final int version,
            @JsonProperty("isAuditLogSuccessfulApiTokenAuthentication") final boolean isAuditLogSuccessfulApiTokenAuthentication,
            @JsonProperty("isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled") final boolean isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled,
            @JsonProperty("isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled") final boolean isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled,
            @JsonProperty("isAuditLogPermissionDeniedFailures") final boolean isAuditLogPermissionDeniedFailures,
            @JsonProperty("isAuditLogAllFailedAuthenticationResults") final boolean isAuditLogAllFailedAuthenticationResults,
            @JsonProperty("isBlockMaliciousRequestPaths") final boolean isBlockMaliciousRequestPaths,
            @JsonProperty("isAllowBasicAuthWithPasswordOnConfluenceRpc") final boolean isAllowBasicAuthWithPasswordOnConfluenceRpc,
            @JsonProperty("isInvalidateSessionAfterAuthentication") final boolean isInvalidateSessionAfterAuthentication,
            @JsonProperty("isAuthTestEndpointEnabled") final boolean isAuthTestEndpointEnabled,
            @JsonProperty("isRateLimitingEnabled") final boolean isRateLimitingEnabled,
            @JsonProperty("rateLimitBucketLifetime") final int rateLimitBucketLifetime,
            @JsonProperty("rateLimitBucketSize") final int rateLimitBucketSize,
            @JsonProperty("isMandatoryToEncryptOnBehalfTokens") final boolean isMandatoryToEncryptOnBehalfTokens,
            @JsonProperty("authenticateOnTheseClusterNodesOnly") final List<String> authenticateOnTheseClusterNodesOnly,
            @JsonProperty("maxActiveTokensPerUser") final int maxActiveTokensPerUser,
            @JsonProperty("isAccessTokenValidation") final boolean isAccessTokenValidation,
            @JsonProperty("accessTokenValidationUrl") final String accessTokenValidationUrl,
            @JsonProperty("accessTokenClientId") final String accessTokenClientId,
            @JsonProperty("accessTokenClientSecret") final String accessTokenClientSecret,
            @JsonProperty("accessTokenValidationAttribute") final String accessTokenValidationAttribute,
            @JsonProperty("accessTokenUsernameAttribute") final String accessTokenUsernameAttribute,
            @JsonProperty("isAllowApiTokenAuthenticationOnAllEndpoints") final boolean isAllowApiTokenAuthenticationOnAllEndpoints,
            @JsonProperty("endpointsAllowingApiTokenAuthentication") final List<String> endpointsAllowingApiTokenAuthentication,
            @JsonProperty("gateTimeBetweenUpdateCallsSeconds") final int gateTimeBetweenUpdateCallsSeconds
    ) {
        // Every value is stored as given except the IP ranges. The lists and the scope map remain
        // the caller's objects.
        this.isAdminMode = isAdminMode;
        this.headerName = headerName;
        this.isReverseProxySupportEnabled = isReverseProxySupportEnabled;
        this.trustedReverseProxyIpAddresses = trustedReverseProxyIpAddresses;
        this.realIpAddressHeaderName = realIpAddressHeaderName;
        // Copied into a new ArrayList so later changes to the passed list do not reach this
        // object. This throws NullPointerException when the JSON lacks allowedIpRanges, so that
        // key has to be present.
        this.allowedIpRanges = new ArrayList<>(allowedIpRanges);
        this.isBasicAuthDisabled = isBasicAuthDisabled;
        this.isBearerAuthDisabled = isBearerAuthDisabled;
        this.tokenValidityInMonth = tokenValidityInMonth;
        this.groupsWithCreateTokenPermission = groupsWithCreateTokenPermission;
        this.groupsWithCreateTokenOnBehalfPermission = groupsWithCreateTokenOnBehalfPermission;
        this.groupsWithUseTokenPermission = groupsWithUseTokenPermission;
        this.isEveryoneCanCreateToken = isEveryoneCanCreateToken;
        this.isEveryoneCanUseToken = isEveryoneCanUseToken;
        this.usersWithCreateTokenPermission = usersWithCreateTokenPermission;
        this.usersWithCreateTokenOnBehalfPermission = usersWithCreateTokenOnBehalfPermission;
        this.usersWithUseTokenPermission = usersWithUseTokenPermission;
        // The map comes from the JSON key tokenScope, singular, not from a key spelled like the
        // field.
        this.tokenScopes = tokenScopes;
        this.isCanOnlyCreateReadOnlyToken = isCanOnlyCreateReadOnlyToken;
        this.isMigratedConfiguration = isMigratedConfiguration;
        // Taken as stored; it is not raised to CURRENT_VERSION here.
        this.version = version;
        this.isAuditLogSuccessfulApiTokenAuthentication = isAuditLogSuccessfulApiTokenAuthentication;
        this.isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled = isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled;
        this.isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled = isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled;
        this.isAuditLogPermissionDeniedFailures = isAuditLogPermissionDeniedFailures;
        this.isAuditLogAllFailedAuthenticationResults = isAuditLogAllFailedAuthenticationResults;
        this.isBlockMaliciousRequestPaths = isBlockMaliciousRequestPaths;
        this.isAllowBasicAuthWithPasswordOnConfluenceRpc = isAllowBasicAuthWithPasswordOnConfluenceRpc;
        this.isInvalidateSessionAfterAuthentication = isInvalidateSessionAfterAuthentication;
        this.isAuthTestEndpointEnabled = isAuthTestEndpointEnabled;
        this.isRateLimitingEnabled = isRateLimitingEnabled;
        this.rateLimitBucketLifetime = rateLimitBucketLifetime;
        this.rateLimitBucketSize = rateLimitBucketSize;
        this.isMandatoryToEncryptOnBehalfTokens = isMandatoryToEncryptOnBehalfTokens;
        this.authenticateOnTheseClusterNodesOnly = authenticateOnTheseClusterNodesOnly;
        this.maxActiveTokensPerUser = maxActiveTokensPerUser;
        this.isAccessTokenValidation = isAccessTokenValidation;
        this.accessTokenValidationUrl = accessTokenValidationUrl;
        this.accessTokenClientId = accessTokenClientId;
        this.accessTokenClientSecret = accessTokenClientSecret;
        this.accessTokenValidationAttribute = accessTokenValidationAttribute;
        this.accessTokenUsernameAttribute = accessTokenUsernameAttribute;
        this.isAllowApiTokenAuthenticationOnAllEndpoints = isAllowApiTokenAuthenticationOnAllEndpoints;
        this.endpointsAllowingApiTokenAuthentication = endpointsAllowingApiTokenAuthentication;
        this.gateTimeBetweenUpdateCallsSeconds = gateTimeBetweenUpdateCallsSeconds;
    }

    public boolean isAdminMode() {
        return isAdminMode;
    }

    public String getHeaderName() {
        return headerName;
    }

    /**
     * Under Jackson's default naming, a getter of the form getIsX maps to the key isX, which
     * matches the keys the creator reads.
     */
    public boolean getIsReverseProxySupportEnabled() {
        return isReverseProxySupportEnabled;
    }

    public List<String> getTrustedReverseProxyIpAddresses() {
        return trustedReverseProxyIpAddresses;
    }

    public String getRealIpAddressHeaderName() {
        return realIpAddressHeaderName;
    }

    /**
     * Returns a read-only view, not a copy: add or remove throws UnsupportedOperationException,
     * while changes to the underlying list still show. Throws NullPointerException if the list was
     * never set.
     */
    public List<IpAddressWithTag> getAllowedIpRanges() {
        return Collections.unmodifiableList(allowedIpRanges);
    }

    public boolean getIsBasicAuthDisabled() {
        return isBasicAuthDisabled;
    }

    public boolean getIsBearerAuthDisabled() {
        return isBearerAuthDisabled;
    }

    public int getTokenValidityInMonth() {
        return tokenValidityInMonth;
    }

    /**
     * Returns the stored list object itself. Changes made through it alter this configuration and
     * any copy that shares the same list.
     */
    public List<String> getGroupsWithCreateTokenPermission() {
        return groupsWithCreateTokenPermission;
    }

    public List<String> getGroupsWithCreateTokenOnBehalfPermission() {
        return groupsWithCreateTokenOnBehalfPermission;
    }

    public List<String> getGroupsWithUseTokenPermission() {
        return groupsWithUseTokenPermission;
    }

    public boolean getIsEveryoneCanCreateToken() {
        return isEveryoneCanCreateToken;
    }

    public boolean getIsEveryoneCanUseToken() {
        return isEveryoneCanUseToken;
    }

    public List<String> getUsersWithCreateTokenPermission() {
        return usersWithCreateTokenPermission;
    }

    public List<String> getUsersWithCreateTokenOnBehalfPermission() {
        return usersWithCreateTokenOnBehalfPermission;
    }

    public List<String> getUsersWithUseTokenPermission() {
        return usersWithUseTokenPermission;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the stored map itself; it is the same object a copy of this configuration holds.
     */
    public Map<Integer, String> getTokenScopes() {
        return tokenScopes;
    }

    public boolean getIsCanOnlyCreateReadOnlyToken() {
        return isCanOnlyCreateReadOnlyToken;
    }

    public void setIsCanOnlyCreateReadOnlyToken(final boolean isCanOnlyCreateReadOnlyToken) {
        this.isCanOnlyCreateReadOnlyToken = isCanOnlyCreateReadOnlyToken;
    }

    /**
     * Stores the given map object, so later changes the caller makes to that map show here.
     */
    public void setTokenScopes(final Map<Integer, String> tokenScopes) {
        this.tokenScopes = tokenScopes;
    }

    /**
     * Only affects copies made afterwards, since the copy constructor reads this flag. Turning it
     * on in an existing non-admin copy does not restore the fields that were already reset there.
     */
    public void setAdminMode(final boolean adminMode) {
        isAdminMode = adminMode;
    }

    public void setHeaderName(final String headerName) {
        this.headerName = headerName;
    }

    public void setReverseProxySupportEnabled(final boolean reverseProxySupportEnabled) {
        isReverseProxySupportEnabled = reverseProxySupportEnabled;
    }

    public void setTrustedReverseProxyIpAddress(final List<String> trustedReverseProxyIpAddresses) {
        this.trustedReverseProxyIpAddresses = trustedReverseProxyIpAddresses;
    }

    public void setRealIpAddressHeaderName(final String realIpAddressHeaderName) {
        this.realIpAddressHeaderName = realIpAddressHeaderName;
    }

    /**
     * Unlike the creator, stores the caller's list directly with no copy and accepts null. A null
     * here makes getAllowedIpRanges and the copy constructor throw.
     */
    public void setAllowedIpRanges(final List<IpAddressWithTag> allowedIpRanges) {
        this.allowedIpRanges = allowedIpRanges;
    }

    public void setBasicAuthDisabled(final boolean basicAuthDisabled) {
        isBasicAuthDisabled = basicAuthDisabled;
    }

    public void setBearerAuthDisabled(final boolean bearerAuthDisabled) {
        isBearerAuthDisabled = bearerAuthDisabled;
    }

    public void setTokenValidityInMonth(final int tokenValidityInMonth) {
        this.tokenValidityInMonth = tokenValidityInMonth;
    }

    public void setGroupsWithCreateTokenPermission(final List<String> groupsWithCreateTokenPermission) {
        this.groupsWithCreateTokenPermission = groupsWithCreateTokenPermission;
    }

    public void setGroupsWithCreateTokenOnBehalfPermission(final List<String> groupsWithCreateTokenOnBehalfPermission) {
        this.groupsWithCreateTokenOnBehalfPermission = groupsWithCreateTokenOnBehalfPermission;
    }

    public void setGroupsWithUseTokenPermission(final List<String> groupsWithUseTokenPermission) {
        this.groupsWithUseTokenPermission = groupsWithUseTokenPermission;
    }

    public void setEveryoneCanCreateToken(final boolean everyoneCanCreateToken) {
        isEveryoneCanCreateToken = everyoneCanCreateToken;
    }

    public void setEveryoneCanUseToken(final boolean everyoneCanUseToken) {
        isEveryoneCanUseToken = everyoneCanUseToken;
    }

    public void setUsersWithCreateTokenPermission(final List<String> usersWithCreateTokenPermission) {
        this.usersWithCreateTokenPermission = usersWithCreateTokenPermission;
    }

    public void setUsersWithCreateTokenOnBehalfPermission(final List<String> usersWithCreateTokenOnBehalfPermission) {
        this.usersWithCreateTokenOnBehalfPermission = usersWithCreateTokenOnBehalfPermission;
    }

    public void setUsersWithUseTokenPermission(final List<String> usersWithUseTokenPermission) {
        this.usersWithUseTokenPermission = usersWithUseTokenPermission;
    }

    public boolean getIsMigratedConfiguration() {
        return isMigratedConfiguration;
    }

    public void setMigratedConfiguration(boolean migratedConfiguration) {
        isMigratedConfiguration = migratedConfiguration;
    }

    /**
     * Changing this does not move any stored data. It only changes the number that
     * getPluginSettingsKey would turn into a key for this object.
     */
    public void setVersion(final int version) {
        this.version = version;
    }

    public boolean getIsAuditLogSuccessfulApiTokenAuthentication() {
        return isAuditLogSuccessfulApiTokenAuthentication;
    }

    public void setIsAuditLogSuccessfulApiTokenAuthentication(final boolean auditLogSuccessfulApiTokenAuthentication) {
        isAuditLogSuccessfulApiTokenAuthentication = auditLogSuccessfulApiTokenAuthentication;
    }

    public boolean getIsAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled() {
        return isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled;
    }

    public void setIsAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled(final boolean auditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled) {
        isAuditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled = auditLogFailedApiTokenAuthenticationWhileRegularPasswordAuthIsDisabled;
    }

    public boolean getIsAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled() {
        return isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled;
    }

    public void setIsAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled(final boolean auditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled) {
        isAuditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled = auditLogFailedApiTokenAuthenticationWhileBearerAuthWithOtherAuthenticatorsIsDisabled;
    }

    public boolean getIsAuditLogAllFailedAuthenticationResults() {
        return isAuditLogAllFailedAuthenticationResults;
    }

    public void setIsAuditLogAllFailedAuthenticationResults(final boolean auditLogAllFailedAuthenticationResults) {
        isAuditLogAllFailedAuthenticationResults = auditLogAllFailedAuthenticationResults;
    }

    public boolean getIsAuditLogPermissionDeniedFailures() {
        return isAuditLogPermissionDeniedFailures;
    }

    public void setIsAuditLogPermissionDeniedFailures(final boolean auditLogPermissionDeniedFailures) {
        isAuditLogPermissionDeniedFailures = auditLogPermissionDeniedFailures;
    }

    public boolean getIsBlockMaliciousRequestPaths() {
        return isBlockMaliciousRequestPaths;
    }

    public void setIsBlockMaliciousRequestPaths(final boolean blockMaliciousRequestPaths) {
        isBlockMaliciousRequestPaths = blockMaliciousRequestPaths;
    }

    public boolean getIsAllowBasicAuthWithPasswordOnConfluenceRpc() {
        return isAllowBasicAuthWithPasswordOnConfluenceRpc;
    }

    public void setIsAllowBasicAuthWithPasswordOnConfluenceRpc(final boolean allowBasicAuthWithPasswordOnConfluenceRpc) {
        isAllowBasicAuthWithPasswordOnConfluenceRpc = allowBasicAuthWithPasswordOnConfluenceRpc;
    }

    public boolean getIsInvalidateSessionAfterAuthentication() {
        return isInvalidateSessionAfterAuthentication;
    }

    public void setIsInvalidateSessionAfterAuthentication(boolean invalidateSessionAfterAuthentication) {
        isInvalidateSessionAfterAuthentication = invalidateSessionAfterAuthentication;
    }

    public boolean getIsAuthTestEndpointEnabled() {
        return isAuthTestEndpointEnabled;
    }

    public void setIsAuthTestEndpointEnabled(boolean authTestEndpointEnabled) {
        isAuthTestEndpointEnabled = authTestEndpointEnabled;
    }

    public boolean getIsRateLimitingEnabled() {
        return isRateLimitingEnabled;
    }

    public void setIsRateLimitingEnabled(boolean rateLimitingEnabled) {
        isRateLimitingEnabled = rateLimitingEnabled;
    }

    public int getMaxActiveTokensPerUser() {
        return maxActiveTokensPerUser;
    }

    public void setMaxActiveTokensPerUser(int maxActiveTokensPerUser) {
        this.maxActiveTokensPerUser = maxActiveTokensPerUser;
    }

    public int getRateLimitBucketSize() {
        return rateLimitBucketSize;
    }

    public void setRateLimitBucketSize(int rateLimitBucketSize) {
        this.rateLimitBucketSize = rateLimitBucketSize;
    }

    public boolean getIsMandatoryToEncryptOnBehalfTokens() {
        return isMandatoryToEncryptOnBehalfTokens;
    }

    public void setIsMandatoryToEncryptOnBehalfTokens(boolean mandatoryToEncryptOnBehalfTokens) {
        isMandatoryToEncryptOnBehalfTokens = mandatoryToEncryptOnBehalfTokens;
    }

    public List<String> getAuthenticateOnTheseClusterNodesOnly() {
        return authenticateOnTheseClusterNodesOnly;
    }

    public void setAuthenticateOnTheseClusterNodesOnly(List<String> authenticateOnTheseClusterNodesOnly) {
        this.authenticateOnTheseClusterNodesOnly = authenticateOnTheseClusterNodesOnly;
    }

    public int getRateLimitBucketLifetime() {
        return rateLimitBucketLifetime;
    }

    public void setRateLimitBucketLifetime(int rateLimitBucketLifetime) {
        this.rateLimitBucketLifetime = rateLimitBucketLifetime;
    }

    /**
     * The annotation fixes the JSON key as isAccessTokenValidation. Jackson's default naming would
     * strip the is prefix and use accessTokenValidation, which the creator does not read.
     */
    @JsonProperty("isAccessTokenValidation")
    public boolean isAccessTokenValidation() {
        return isAccessTokenValidation;
    }

    /**
     * This and the other access-token fields have no setters. They are set only by the two
     * constructors, so changing them means building a new instance.
     */
    public String getAccessTokenValidationUrl() {
        return accessTokenValidationUrl;
    }

    public String getAccessTokenClientId() {
        return accessTokenClientId;
    }

    public String getAccessTokenClientSecret() {
        return accessTokenClientSecret;
    }

    public String getAccessTokenValidationAttribute() {
        return accessTokenValidationAttribute;
    }

    public String getAccessTokenUsernameAttribute() {
        return accessTokenUsernameAttribute;
    }

    public boolean getIsAllowApiTokenAuthenticationOnAllEndpoints() {
        return isAllowApiTokenAuthenticationOnAllEndpoints;
    }

    public void setIsAllowApiTokenAuthenticationOnAllEndpoints(boolean isAllowApiTokenAuthenticationOnAllEndpoints) {
        this.isAllowApiTokenAuthenticationOnAllEndpoints = isAllowApiTokenAuthenticationOnAllEndpoints;
    }

    /**
     * Returns the stored list itself, the same object the creator or setter received.
     */
    public List<String> getEndpointsAllowingApiTokenAuthentication() {
        return endpointsAllowingApiTokenAuthentication;
    }

    public void setEndpointsAllowingApiTokenAuthentication(List<String> endpointsAllowingApiTokenAuthentication) {
        this.endpointsAllowingApiTokenAuthentication = endpointsAllowingApiTokenAuthentication;
    }

    public int getGateTimeBetweenUpdateCallsSeconds() {
        return this.gateTimeBetweenUpdateCallsSeconds;
    }

    public void setGateTimeBetweenUpdateCallsSeconds(int gateTimeBetweenUpdateCallsSeconds) {
        this.gateTimeBetweenUpdateCallsSeconds = gateTimeBetweenUpdateCallsSeconds;
    }

    /**
     * Builds the settings key for a version. For example, version 3 gives
     * "de.priritor.apitokens.configuration:3". Every version of 1 or less, including 0 and
     * negatives, maps to the bare key, so those versions share one entry.
     */
    public static String getPluginSettingsKey(final int version) {
        // Only versions of 2 or more get a suffix. Integer concatenation appends the decimal
        // digits, so version 2 gives a key ending in ":2" and version 10 one ending in ":10".
        if (version > 1) {
            return "de.priritor.apitokens.configuration" + ":" + version;
        } else {
            // version 1 is stored without a version suffix
            return "de.priritor.apitokens.configuration";
        }
    }

    /**
     * Builds a new Stream on each call, since a Stream can be consumed only once. Values are month
     * counts in ascending order; the one-year and two-year choices carry 12 and 24.
     */
    public static Stream<ApiTokenAuthSharedBase.LabelValue<Integer>> getExpirationSelectListOptions() {
        return Stream.of(
                new ApiTokenAuthSharedBase.LabelValue<>("1 month", 1),
                new ApiTokenAuthSharedBase.LabelValue<>("2 months", 2),
                new ApiTokenAuthSharedBase.LabelValue<>("3 months", 3),
                new ApiTokenAuthSharedBase.LabelValue<>("4 months", 4),
                new ApiTokenAuthSharedBase.LabelValue<>("5 months", 5),
                new ApiTokenAuthSharedBase.LabelValue<>("6 months", 6),
                new ApiTokenAuthSharedBase.LabelValue<>("1 year", 12),
                new ApiTokenAuthSharedBase.LabelValue<>("2 years", 24)
        );
    }

    /**
     * Values are minute counts in ascending order; for example, "2 hours" carries 120 and the last
     * entry, one day, is 24 * 60 = 1440. A new Stream is built on each call, so callers may
     * consume each one fully.
     */
    public static Stream<ApiTokenAuthSharedBase.LabelValue<Integer>> getRateLimitBucketLifetimeSelectListOptions() {

        return Stream.of(
                new ApiTokenAuthSharedBase.LabelValue<>("1 minute", 1),
                new ApiTokenAuthSharedBase.LabelValue<>("2 minutes", 2),
                new ApiTokenAuthSharedBase.LabelValue<>("3 minutes", 3),
                new ApiTokenAuthSharedBase.LabelValue<>("4 minutes", 4),
                new ApiTokenAuthSharedBase.LabelValue<>("5 minutes", 5),
                new ApiTokenAuthSharedBase.LabelValue<>("10 minutes", 10),
                new ApiTokenAuthSharedBase.LabelValue<>("15 minutes", 15),
                new ApiTokenAuthSharedBase.LabelValue<>("30 minutes", 30),
                new ApiTokenAuthSharedBase.LabelValue<>("45 minutes", 45),
                new ApiTokenAuthSharedBase.LabelValue<>("1 hour", 60),
                new ApiTokenAuthSharedBase.LabelValue<>("2 hours", 120),
                new ApiTokenAuthSharedBase.LabelValue<>("3 hours", 180),
                new ApiTokenAuthSharedBase.LabelValue<>("4 hours", 240),
                new ApiTokenAuthSharedBase.LabelValue<>("5 hours", 300),
                new ApiTokenAuthSharedBase.LabelValue<>("6 hours", 360),
                new ApiTokenAuthSharedBase.LabelValue<>("7 hours", 420),
                new ApiTokenAuthSharedBase.LabelValue<>("8 hours", 480),
                new ApiTokenAuthSharedBase.LabelValue<>("1 day", 24 * 60)
        );
    }
}
