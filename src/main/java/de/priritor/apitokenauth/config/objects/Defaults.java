/*
 * Holds the fallback value for every configuration setting as public constants, plus a factory for
 * the default token scope map. ConfigurationDefaultSetter passes these constants by position into
 * a new configuration. Its addDefaults method reuses them to fill null or empty settings of an
 * existing configuration. The list constants come from Collections.emptyList and Arrays.asList, so
 * they are immutable or fixed-size. The scope map is a single instance built when the class
 * initializes.
 */
package de.priritor.apitokenauth.config.objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default values to use when no other configuration has been read.
 */
public abstract class Defaults {

    public static final String CONFIG_KEY_BASE = "de.priritor.apitokens.configuration:";

    public static final boolean IS_ADMIN_MODE = false;
    public static final boolean IS_MIGRATED_CONFIGURATION = false;
    public static final String AUTH_HEADER_NAME = "Authorization";
    public static final boolean IS_REVERSE_PROXY_SUPPORT_ENABLED = false;
    /**
     * Empty and immutable; addDefaults assigns it whenever the stored proxy list is null or empty,
     * so that fill-in only turns null into an empty list.
     */
    public static final List<String> TRUSTED_REVERSE_PROXY_IP_ADDRESS = Collections.emptyList();
    public static final String REAL_IP_ADDRESS_HEADER_NAME = "X-Forwarded-For";
    public static final List<IpAddressWithTag> ALLOWED_IP_RANGES = Collections.emptyList();
    public static final int DEFAULT_TOKEN_VALIDITY_IN_MONTH = 0;
    public static final boolean IS_BASIC_AUTH_DISABLED = false;
    public static final boolean IS_BEARER_AUTH_DISABLED = false;

    public static final boolean ONLY_ADMIN_CAN_CREATE_TOKENS = false;
    public static final boolean REGULAR_USERS_CAN_USE_TOKENS = false;
    public static final List<String> GROUPS_WITH_CREATE_TOKEN_PERMISSIONS = Collections.emptyList();
    
    public static final List<String> GROUPS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS = Collections.emptyList();
    public static final List<String> GROUPS_WITH_USE_TOKEN_PERMISSIONS = Collections.emptyList();

    /**
     * With these true and every group and user list empty, a fresh configuration allows token
     * creation and use without naming anyone; addDefaults also forces both to true for new
     * configurations.
     */
    public static final boolean EVERYONE_CAN_CREATE_TOKEN = true;
    public static final boolean EVERYONE_CAN_USE_TOKEN = true;

    /**
     * Built once during class initialization, so every reference to this constant sees the same
     * mutable HashMap with keys 1 and 2.
     */
    public static final Map<Integer, String> TOKEN_SCOPES = createTokenScopeDefaultMap();
    public static final boolean IS_CAN_ONLY_CREATE_READ_ONLY_TOKEN = false;


    public static final List<String> USERS_WITH_CREATE_TOKEN_PERMISSIONS = Collections.emptyList();

    public static final List<String> USERS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS = Collections.emptyList();
    public static final List<String> USERS_WITH_USE_TOKEN_PERMISSIONS = Collections.emptyList();

    // Auditing
    public static final boolean IS_AUDIT_LOG_SUCCESSFUL_API_TOKEN_AUTH = false;
    public static final boolean IS_AUDIT_LOG_FAILED_API_TOKEN_AUTH_WHILE_REGULAR_PASSWORD_AUTH_IS_DISABLED = false;
    public static final boolean IS_AUDIT_LOG_FAILED_API_TOKEN_AUTH_WHILE_BEARER_AUTH_WITH_OTHER_AUTHENTICATORS_IS_DISABLED = false;
    public static final boolean IS_AUDIT_LOG_PERMISSION_DENIED_FAILURES = false;
    public static final boolean IS_AUDIT_LOG_ALL_FAILED_AUTHENTICATION_RESULTS = false;

    public static final boolean IS_BLOCK_MALICIOUS_REQUEST_PATHS = false;

    public static final boolean IS_ALLOW_BASIC_AUTH_ON_CONFLUENCE_RPC = false;

    public static final boolean IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION = false;

    public static final boolean IS_AUTH_TEST_ENDPOINT_ENABLED = true;

    // As a default: disabled
    public static final boolean IS_RATE_LIMITING_ENABLED = false;
    /**
     * These bucket settings go into every new configuration even though rate limiting itself
     * starts disabled.
     */
    public static final int DEFAULT_RATE_LIMIT_BUCKET_LIFETIME_MINUTES = 5;
    public static final int DEFAULT_RATE_LIMIT_BUCKET_SIZE = 500;

    public static final boolean IS_MANDATORY_TO_ENCRYPT_ON_BEHALF_TOKENS = false;

    public static final List<String> AUTHENTICATE_ON_THESE_CLUSTER_NODES_ONLY = Collections.emptyList();

    public static final int DEFAULT_MAX_ACTIVE_TOKENS_PER_USER = 0;
    public static final boolean ACCESS_TOKEN_VALIDATION = false;
    public static final String ACCESS_TOKEN_VALIDATION_URL = "";
    public static final String ACCESS_TOKEN_CLIENT_ID = "";
    public static final String ACCESS_TOKEN_CLIENT_SECRET = "";
    public static final String ACCESS_TOKEN_VALIDATION_ATTRIBUTE = "";
    public static final String ACCESS_TOKEN_USERNAME_ATTRIBUTE = "";

    public static final boolean IS_ALLOW_API_TOKEN_AUTHENTICATION_ON_ALL_ENDPOINTS = false;
    /**
     * Path prefixes chosen in addDefaults when the host is Jira and no endpoints are configured;
     * Arrays.asList makes the list fixed-size, so adding to it throws
     * UnsupportedOperationException.
     */
    public static final List<String> ENDPOINTS_ALLOWING_API_TOKEN_AUTHENTICATION_JIRA = Arrays.asList("/rest/", "/plugins/servlet/", "/secure/attachment/", "/sr/");

    public static final List<String> ENDPOINTS_ALLOWING_API_TOKEN_AUTHENTICATION_CONFLUENCE = Arrays.asList("/rest/", "/plugins/servlet/", "/download/attachments/");
    /**
     * Empty for Bitbucket, so a Bitbucket configuration left without endpoints receives an empty
     * list rather than any prefixes.
     */
    public static final List<String> ENDPOINTS_ALLOWING_API_TOKEN_AUTHENTICATION_BITBUCKET = Collections.emptyList();

    public static final int GATE_TIME_BETWEEN_UPDATE_CALLS_SECONDS = 0;
    
    /**
     * Private constructor in an abstract class: the class only carries constants and cannot be
     * instantiated.
     */
    private Defaults() {
        // noop
    }

    /**
     * Each call returns a new HashMap with the two scope labels, unlike TOKEN_SCOPES, which holds
     * the single map created at class load.
     */
    public static Map<Integer, String> createTokenScopeDefaultMap() {
        Map<Integer, String> tokenScopes = new HashMap<>();

        tokenScopes.put(1, "Read Only");
        tokenScopes.put(2, "Read & Write");

        return tokenScopes;
    }


}
