/*
 * Produces API token authentication configurations populated from Defaults and repairs loaded ones
 * whose settings are null or empty. createNewConfigWithDefaultSettings builds a configuration from
 * the constants and then routes it through addDefaults as a new configuration, so both paths share
 * one fill-in routine. addDefaults reads the host product and the system administrator groups from
 * the injected PlatformSpecifics. It changes the configuration it is given in place and returns
 * that same object. Its two boolean flags decide whether the permission settings for a fresh
 * installation are applied after the fill-in.
 */
package de.priritor.apitokenauth.config.plugin.events;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.Defaults;
import de.priritor.apitokenauth.platform.PlatformSpecifics;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a plugin service under its own class, so other
 * components can obtain this instance.
 */
@Component
@ExportAsService(ConfigurationDefaultSetter.class)
public class ConfigurationDefaultSetter {

    /**
     * Source of the host product and the system administrator groups; addDefaults consults it on
     * each call.
     */
    private final PlatformSpecifics platformSpecifics;

    @Autowired
    public ConfigurationDefaultSetter(PlatformSpecifics platformSpecifics) {
        this.platformSpecifics = platformSpecifics;
    }

    /**
     * Arguments go to the configuration constructor by position, so a new setting must be inserted
     * at the matching place in this list. The endpoint list is passed empty, which makes
     * addDefaults replace it with the host-specific prefixes.
     */
    public ApiTokenAuthenticationConfiguration createNewConfigWithDefaultSettings() {
        ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = new ApiTokenAuthenticationConfiguration(
                Defaults.IS_ADMIN_MODE, Defaults.AUTH_HEADER_NAME,
                Defaults.IS_REVERSE_PROXY_SUPPORT_ENABLED, Defaults.TRUSTED_REVERSE_PROXY_IP_ADDRESS,
                Defaults.REAL_IP_ADDRESS_HEADER_NAME, Defaults.ALLOWED_IP_RANGES, Defaults.IS_BASIC_AUTH_DISABLED,
                Defaults.IS_BEARER_AUTH_DISABLED, Defaults.DEFAULT_TOKEN_VALIDITY_IN_MONTH,
                Defaults.GROUPS_WITH_CREATE_TOKEN_PERMISSIONS, Defaults.GROUPS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS,
                Defaults.GROUPS_WITH_USE_TOKEN_PERMISSIONS, Defaults.EVERYONE_CAN_CREATE_TOKEN,
                Defaults.EVERYONE_CAN_USE_TOKEN, Defaults.USERS_WITH_CREATE_TOKEN_PERMISSIONS,
                Defaults.USERS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS, Defaults.USERS_WITH_USE_TOKEN_PERMISSIONS,
                Defaults.TOKEN_SCOPES, Defaults.IS_CAN_ONLY_CREATE_READ_ONLY_TOKEN,
                Defaults.IS_MIGRATED_CONFIGURATION, ApiTokenAuthenticationConfiguration.CURRENT_VERSION, Defaults.IS_AUDIT_LOG_SUCCESSFUL_API_TOKEN_AUTH, Defaults.IS_AUDIT_LOG_FAILED_API_TOKEN_AUTH_WHILE_REGULAR_PASSWORD_AUTH_IS_DISABLED,
                Defaults.IS_AUDIT_LOG_FAILED_API_TOKEN_AUTH_WHILE_BEARER_AUTH_WITH_OTHER_AUTHENTICATORS_IS_DISABLED,
                Defaults.IS_AUDIT_LOG_PERMISSION_DENIED_FAILURES, Defaults.IS_AUDIT_LOG_ALL_FAILED_AUTHENTICATION_RESULTS,
                Defaults.IS_ALLOW_BASIC_AUTH_ON_CONFLUENCE_RPC, Defaults.IS_BLOCK_MALICIOUS_REQUEST_PATHS, Defaults.IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION, Defaults.IS_AUTH_TEST_ENDPOINT_ENABLED, Defaults.IS_RATE_LIMITING_ENABLED,
                Defaults.DEFAULT_RATE_LIMIT_BUCKET_LIFETIME_MINUTES, Defaults.DEFAULT_RATE_LIMIT_BUCKET_SIZE, Defaults.IS_MANDATORY_TO_ENCRYPT_ON_BEHALF_TOKENS, Defaults.AUTHENTICATE_ON_THESE_CLUSTER_NODES_ONLY, Defaults.DEFAULT_MAX_ACTIVE_TOKENS_PER_USER,
                Defaults.ACCESS_TOKEN_VALIDATION, Defaults.ACCESS_TOKEN_VALIDATION_URL, Defaults.ACCESS_TOKEN_CLIENT_ID,
                Defaults.ACCESS_TOKEN_CLIENT_SECRET, Defaults.ACCESS_TOKEN_VALIDATION_ATTRIBUTE,
                Defaults.ACCESS_TOKEN_USERNAME_ATTRIBUTE, Defaults.IS_ALLOW_API_TOKEN_AUTHENTICATION_ON_ALL_ENDPOINTS,
                Collections.emptyList(), Defaults.GATE_TIME_BETWEEN_UPDATE_CALLS_SECONDS);
        
        // Flags false and true run the new-configuration branch, which sets the on-behalf groups
        // to the system administrator groups in place of the empty default given above.
        return addDefaults(apiTokenAuthenticationConfiguration, false, true);
    }
    
    /*
     * Fills in default values for settings that are missing or empty. Migrated
     * configurations only get these; new configurations additionally get the
     * initial permission settings.
     */
    public ApiTokenAuthenticationConfiguration addDefaults(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration, boolean isMigratedConfig, boolean isNewConfig) {

        // The configuration must be non-null, since it is dereferenced here before any check; a
        // null or empty header name becomes Authorization.
        if (apiTokenAuthenticationConfiguration.getHeaderName() == null
                || apiTokenAuthenticationConfiguration.getHeaderName().isEmpty()) {
            apiTokenAuthenticationConfiguration.setHeaderName(Defaults.AUTH_HEADER_NAME);
        }

        // Because this default is itself an empty list, the check only turns a null value into an
        // empty list, and an empty list is replaced by another empty list. The same holds for each
        // group, user and proxy list below.
        if (apiTokenAuthenticationConfiguration.getAllowedIpRanges() == null
                || apiTokenAuthenticationConfiguration.getAllowedIpRanges().isEmpty()) {
            apiTokenAuthenticationConfiguration.setAllowedIpRanges(Defaults.ALLOWED_IP_RANGES);
        }

        if (apiTokenAuthenticationConfiguration.getGroupsWithCreateTokenPermission() == null
                || apiTokenAuthenticationConfiguration.getGroupsWithCreateTokenPermission().isEmpty()) {
            apiTokenAuthenticationConfiguration.setGroupsWithCreateTokenPermission(Defaults.GROUPS_WITH_CREATE_TOKEN_PERMISSIONS);
        }
        
        if (apiTokenAuthenticationConfiguration.getGroupsWithCreateTokenOnBehalfPermission() == null
                || apiTokenAuthenticationConfiguration.getGroupsWithCreateTokenOnBehalfPermission().isEmpty()) {
            apiTokenAuthenticationConfiguration.setGroupsWithCreateTokenOnBehalfPermission(Defaults.GROUPS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS);
        }

        if (apiTokenAuthenticationConfiguration.getGroupsWithUseTokenPermission() == null
                || apiTokenAuthenticationConfiguration.getGroupsWithUseTokenPermission().isEmpty()) {
            apiTokenAuthenticationConfiguration.setGroupsWithUseTokenPermission(Defaults.GROUPS_WITH_USE_TOKEN_PERMISSIONS);
        }

        if (apiTokenAuthenticationConfiguration.getUsersWithCreateTokenPermission() == null
                || apiTokenAuthenticationConfiguration.getUsersWithCreateTokenPermission().isEmpty()) {
            apiTokenAuthenticationConfiguration.setUsersWithCreateTokenPermission(Defaults.USERS_WITH_CREATE_TOKEN_PERMISSIONS);
        }
        
        if (apiTokenAuthenticationConfiguration.getUsersWithCreateTokenOnBehalfPermission() == null
                || apiTokenAuthenticationConfiguration.getUsersWithCreateTokenOnBehalfPermission().isEmpty()) {
            apiTokenAuthenticationConfiguration.setUsersWithCreateTokenOnBehalfPermission(Defaults.USERS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS);
        }

        if (apiTokenAuthenticationConfiguration.getUsersWithUseTokenPermission() == null
                || apiTokenAuthenticationConfiguration.getUsersWithUseTokenPermission().isEmpty()) {
            apiTokenAuthenticationConfiguration.setUsersWithUseTokenPermission(Defaults.USERS_WITH_USE_TOKEN_PERMISSIONS);
        }



        if (apiTokenAuthenticationConfiguration.getTrustedReverseProxyIpAddresses() == null
                || apiTokenAuthenticationConfiguration.getTrustedReverseProxyIpAddresses().isEmpty()) {
            apiTokenAuthenticationConfiguration.setTrustedReverseProxyIpAddress(Defaults.TRUSTED_REVERSE_PROXY_IP_ADDRESS);
        }

        if (apiTokenAuthenticationConfiguration.getRealIpAddressHeaderName() == null
                || apiTokenAuthenticationConfiguration.getRealIpAddressHeaderName().isEmpty()) {
            apiTokenAuthenticationConfiguration.setRealIpAddressHeaderName(Defaults.REAL_IP_ADDRESS_HEADER_NAME);
        }

        // A null or empty scope map is replaced by the shared default map with entries 1 and 2.
        if (apiTokenAuthenticationConfiguration.getTokenScopes() == null
                || apiTokenAuthenticationConfiguration.getTokenScopes().isEmpty()) {
            apiTokenAuthenticationConfiguration.setTokenScopes(Defaults.TOKEN_SCOPES);
        }

        // Only null is replaced here: an explicitly empty node list is kept as stored.
        if (apiTokenAuthenticationConfiguration.getAuthenticateOnTheseClusterNodesOnly() == null) {
            apiTokenAuthenticationConfiguration.setAuthenticateOnTheseClusterNodesOnly(Defaults.AUTHENTICATE_ON_THESE_CLUSTER_NODES_ONLY);
        }

        // Endpoints are filled by host product; for example, a Confluence host with no endpoints
        // receives /rest/, /plugins/servlet/ and /download/attachments/.
        if (apiTokenAuthenticationConfiguration.getEndpointsAllowingApiTokenAuthentication() == null
                || apiTokenAuthenticationConfiguration.getEndpointsAllowingApiTokenAuthentication().isEmpty()) {
            // With no host product known, the endpoint setting stays as it was, null included.
            if (platformSpecifics.getHostProduct() != null) {
                switch (platformSpecifics.getHostProduct()) {
                case JIRA:
                    apiTokenAuthenticationConfiguration.setEndpointsAllowingApiTokenAuthentication(Defaults.ENDPOINTS_ALLOWING_API_TOKEN_AUTHENTICATION_JIRA);
                    break;
                case CONFLUENCE:
                    apiTokenAuthenticationConfiguration.setEndpointsAllowingApiTokenAuthentication(Defaults.ENDPOINTS_ALLOWING_API_TOKEN_AUTHENTICATION_CONFLUENCE);
                    break;
                case BITBUCKET:
                    apiTokenAuthenticationConfiguration.setEndpointsAllowingApiTokenAuthentication(Defaults.ENDPOINTS_ALLOWING_API_TOKEN_AUTHENTICATION_BITBUCKET);
                    break;
               
                // Other host products, such as BAMBOO and FECRU, get an empty list. Since an empty
                // list passes the check above again, each later call repeats this assignment.
                default:
                    apiTokenAuthenticationConfiguration.setEndpointsAllowingApiTokenAuthentication(Collections.emptyList());
                }
            }
        }

        
        // Migrated configurations return here, so the fresh-installation permissions below are
        // skipped even when isNewConfig is also true.
        if (isMigratedConfig) {
            return apiTokenAuthenticationConfiguration;
        }
        
        // Applied after the fill-in above, these assignments overwrite its results: the on-behalf
        // groups set earlier from the empty default are replaced by the platform's system
        // administrator groups. With both flags false the method only fills in missing values.
        if (isNewConfig) {
            apiTokenAuthenticationConfiguration.setEveryoneCanCreateToken(true);
            apiTokenAuthenticationConfiguration.setIsCanOnlyCreateReadOnlyToken(false);
    
            apiTokenAuthenticationConfiguration
            .setGroupsWithCreateTokenOnBehalfPermission(platformSpecifics.getGroupsWithSysAdminPermission());
    
            apiTokenAuthenticationConfiguration.setEveryoneCanUseToken(true);
            apiTokenAuthenticationConfiguration.setMigratedConfiguration(false);
        }

        return apiTokenAuthenticationConfiguration;
    }

}
