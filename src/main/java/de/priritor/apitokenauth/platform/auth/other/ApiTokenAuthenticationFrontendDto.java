/*
 * Carries the values a configuration frontend needs, implementing FrontendDTO for
 * ApiTokenAuthenticationConfiguration. Most getters return constructor arguments unchanged.
 * getFrontendState is the exception: on each call it builds a new map from the permission
 * service's current configuration, default values from the shared base, preset date ranges in the
 * user's time zone, and permission checks for the user key. It reads its configuration from the
 * permission service rather than from the stored configuration field.
 */
package de.priritor.apitokenauth.platform.auth.other;

import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.apitokenauth.rest.UserApiTokenManager;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.api.FrontendDTO;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class ApiTokenAuthenticationFrontendDto implements FrontendDTO<ApiTokenAuthenticationConfiguration> {
    /**
     * Returned by getConfig only; getFrontendState fetches its own configuration from the
     * permission service instead.
     */
    private final ApiTokenAuthenticationConfiguration configuration;
    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;
    private final PlatformSpecifics platformSpecifics;
    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;
    private final UserKey userKey;
    private final LicenseStatus licenseStatus;
    private final ValidationResult validationResult;
    private final boolean requestingUserIsSysadmin;
    private final boolean isReadOnlyMode;

    /**
     * Both maps are stored by reference and handed out as they are by getSelectionLists and
     * getDefaults; getDefaults returns its map typed as Object.
     */
    private final Map<String,?> selectionLists;
    private final Map<String,?> defaults;


    private static final Logger logger = LoggerFactory.getLogger(ApiTokenAuthenticationFrontendDto.class);

    /**
     * Package-private, so only code in this package can create instances; nothing passed in is
     * copied or checked for null.
     */
    ApiTokenAuthenticationFrontendDto(final ApiTokenAuthenticationConfiguration configuration,
                                      final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface,
                                      final ApiTokenAuthSharedBase apiTokenAuthSharedBase,
                                      final PlatformSpecifics platformSpecifics,
                                      final UserKey userKey,
                                      final LicenseStatus licenseStatus,
                                      final ValidationResult validationResult,
                                      final boolean requestingUserIsSysadmin,
                                      final boolean isReadOnlyMode,
                                      final Map<String,?> selectionLists,
                                      final Map<String, ?> defaults) {
        this.configuration = configuration;
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
        this.platformSpecifics = platformSpecifics;
        this.userKey = userKey;
        this.licenseStatus = licenseStatus;
        this.validationResult = validationResult;
        this.requestingUserIsSysadmin = requestingUserIsSysadmin;
        this.isReadOnlyMode = isReadOnlyMode;
        this.selectionLists = selectionLists;
        this.defaults = defaults;
    }

    @Override
    public ApiTokenAuthenticationConfiguration getConfig() {
        return configuration;
    }

    @Override
    public Object getDefaults() {
        return defaults;
    }

    @Override
    public Map<String,?> getSelectionLists() {
        return selectionLists;
    }

    @Override
    public LicenseStatus getLicenseState() {
        return licenseStatus;
    }

    @Override
    public ValidationResult getValidationResult() {
        return validationResult;
    }

    @Override
    public Object getFrontendState() {
        logger.trace("getFrontendState(), requestingUserIsSysadmin = {}", requestingUserIsSysadmin);

        // A new map is built on every call, so no state is shared between callers.
        final HashMap<String, Object> initialFrontendState = new HashMap<>();

        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        // Without a configuration, the frontend receives an empty map that lacks every key below,
        // including the permission flags.
        if (config == null) return initialFrontendState;

        // These values are computed once and reused for several keys, so every group that uses
        // them starts with the same description and validity.
        final String defaultTokenDescription = apiTokenAuthSharedBase.getDefaultTokenDescription();
        final int defaultTokenValidityInMonths = apiTokenAuthSharedBase.getTokenValidityInMonths(config);
        final int defaultRateLimitBucketLifetimeInMinutes = apiTokenAuthSharedBase.getRateLimitBucketLifetimeInMinutes(config);

        initialFrontendState.put("newApiTokenDescription", defaultTokenDescription);
        initialFrontendState.put("newApiTokenValidityTimeInMonths", defaultTokenValidityInMonths);
        initialFrontendState.put("newApiTokenRateLimitBucketLifetimeLabel", apiTokenAuthSharedBase.getRateLimitBucketLifetimeLabel(config));
        initialFrontendState.put("newApiTokenRateLimitBucketLifetimeInMinutes", defaultRateLimitBucketLifetimeInMinutes);
        initialFrontendState.put("newApiTokenRateLimitBucketSize", apiTokenAuthSharedBase.getRateLimitBucketSize(config));

        initialFrontendState.put("newApiTokenTokenManagerDescription", defaultTokenDescription);
        initialFrontendState.put("newApiTokenTokenManagerValidityTimeInMonths", defaultTokenValidityInMonths);

        // The default keys repeat the same values as the new-token and token-manager keys, giving
        // the frontend an unchanged copy alongside the editable ones.
        initialFrontendState.put("defaultApiTokenDescription", defaultTokenDescription);
        initialFrontendState.put("defaultApiTokenValidityTimeInMonths", defaultTokenValidityInMonths);

        // Each date filter bound starts at the current time in epoch milliseconds. Because
        // currentTimeMillis is called once per key, the six values can differ by a few
        // milliseconds.
        initialFrontendState.put("fromCreatedDateTime", System.currentTimeMillis());
        initialFrontendState.put("untilCreatedDateTime", System.currentTimeMillis());
        initialFrontendState.put("fromLastUsedDateTime", System.currentTimeMillis());
        initialFrontendState.put("untilLastUsedDateTime", System.currentTimeMillis());
        initialFrontendState.put("fromExpiresDuringDateTime", System.currentTimeMillis());
        initialFrontendState.put("untilExpiresDuringDateTime", System.currentTimeMillis());

        {
            // Zone IDs starting with "SystemV" are treated as unsupported. In that case the ID
            // itself goes into timeZoneNotSupported and no preset ranges are added. Otherwise the
            // key holds the string "false", not a boolean.
            final TimeZone userTimeZone = platformSpecifics.getUserTimeZone(userKey);
            if (!userTimeZone.getID().startsWith("SystemV")) {
                initialFrontendState.put("timeZoneNotSupported", "false");

                // Each preset yields a pair whose first and second values fill the From and Until
                // keys. Each range is computed twice, once per key, and the time zone is looked up
                // again on every call.
                initialFrontendState.put("thisMonthFrom", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("E_THIS", platformSpecifics.getUserTimeZone(userKey)).getFirst());
                initialFrontendState.put("thisMonthUntil", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("E_THIS", platformSpecifics.getUserTimeZone(userKey)).getSecond());
                initialFrontendState.put("nextThreeMonthsFrom", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("+,3,M", platformSpecifics.getUserTimeZone(userKey)).getFirst());
                initialFrontendState.put("nextThreeMonthsUntil", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("+,3,M", platformSpecifics.getUserTimeZone(userKey)).getSecond());
                initialFrontendState.put("lastThreeMonthsFrom", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("-,3,M", platformSpecifics.getUserTimeZone(userKey)).getFirst());
                initialFrontendState.put("lastThreeMonthsUntil", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("-,3,M", platformSpecifics.getUserTimeZone(userKey)).getSecond());
                initialFrontendState.put("lastMonthFrom", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("-,1,M", platformSpecifics.getUserTimeZone(userKey)).getFirst());
                initialFrontendState.put("lastMonthUntil", UserApiTokenManager.getFromAndUntilDateTimeFromPreset("-,1,M", platformSpecifics.getUserTimeZone(userKey)).getSecond());
            } else {
                initialFrontendState.put("timeZoneNotSupported", userTimeZone.getID());
            }
        }

        initialFrontendState.put("isReadOnlyMode", isReadOnlyMode);
        initialFrontendState.put("isSysadmin", requestingUserIsSysadmin);
        // Both creation checks use the user key together with the configuration loaded above.
        initialFrontendState.put("isAllowedToCreateTokens", apiTokenPermissionServiceInterface.isAllowedToCreateTokens(userKey, config));
        initialFrontendState.put("isAllowedToCreateTokensOnBehalf", apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(userKey, config));
        // Unlike the checks around it, this one takes no configuration, only the user key and
        // fixed arguments.
        initialFrontendState.put("isAllowedToUseTokens", apiTokenPermissionServiceInterface.isAllowedToUseTokens(userKey, null, null, null, 0, true));
        initialFrontendState.put("isAllowedToCreateReadWriteTokens", apiTokenAuthSharedBase.isAllowedToCreateReadWriteTokens(config));
        initialFrontendState.put("isClustered", platformSpecifics.isClustered());

        return initialFrontendState;
    }
}
