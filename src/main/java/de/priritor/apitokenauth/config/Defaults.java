/*
 * Holds the default values for the API token configuration settings as package-level constants
 * that other classes in this package can read. The class has no state other than these constants
 * and needs no particular order of calls.
 */
package de.priritor.apitokenauth.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Being abstract with a private constructor means it cannot be instantiated, and only classes
 * nested inside it could extend it.
 */
abstract class Defaults {
    private Defaults() {
        // prevent instantiation
    }

    static final String CONFIG_KEY_BASE = "de.priritor.apitokens.configuration:";
    static final boolean IS_ADMIN_MODE = false;
    static final boolean IS_MIGRATED_CONFIGURATION = false;
    static final String AUTH_HEADER_NAME = "Authorization";
    static final boolean IS_REVERSE_PROXY_SUPPORT_ENABLED = false;
    /**
     * Collections.emptyList returns an immutable shared list, so any code that needs to add to one
     * of these list defaults must copy it first or it gets UnsupportedOperationException.
     */
    static final List<String> TRUSTED_REVERSE_PROXY_IP_ADDRESS = Collections.emptyList();
    static final String REAL_IP_ADDRESS_HEADER_NAME = "X-Forwarded-For";
    static final List<IpAddressWithTag> ALLOWED_IP_RANGES = Collections.emptyList();
    static final int DEFAULT_TOKEN_VALIDITY_IN_MONTH = 0;
    static final boolean IS_BASIC_AUTH_DISABLED = false;
    static final boolean IS_BEARER_AUTH_DISABLED = false;
    static final boolean ONLY_ADMIN_CAN_CREATE_TOKENS = false;
    static final boolean REGULAR_USERS_CAN_USE_TOKENS = false;
    static final List<String> GROUPS_WITH_CREATE_TOKEN_PERMISSIONS = Collections.emptyList();
    static final List<String> GROUPS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS = Collections.emptyList();
    static final List<String> GROUPS_WITH_USE_TOKEN_PERMISSIONS = Collections.emptyList();
    /**
     * Along with the auth test endpoint flag, these two are the only defaults here set to true,
     * while the matching group and user lists start empty.
     */
    static final boolean EVERYONE_CAN_CREATE_TOKEN = true;
    static final boolean EVERYONE_CAN_USE_TOKEN = true;
    /**
     * Filled during class initialization by the helper below, which reads no other field, so where
     * this field sits among the others does not matter.
     */
    static final Map<Integer, String> TOKEN_SCOPES = createTokenScopeDefaultMap();
    static final boolean IS_CAN_ONLY_CREATE_READ_ONLY_TOKEN = false;
    static final List<String> USERS_WITH_CREATE_TOKEN_PERMISSIONS = Collections.emptyList();
    static final List<String> USERS_WITH_CREATE_TOKEN_ON_BEHALF_PERMISSIONS = Collections.emptyList();
    static final List<String> USERS_WITH_USE_TOKEN_PERMISSIONS = Collections.emptyList();
    static final boolean IS_AUDIT_LOG_SUCCESSFUL_API_TOKEN_AUTH = false;
    static final boolean IS_AUDIT_LOG_FAILED_API_TOKEN_AUTH_WHILE_REGULAR_PASSWORD_AUTH_IS_DISABLED = false;
    static final boolean IS_AUDIT_LOG_FAILED_API_TOKEN_AUTH_WHILE_BEARER_AUTH_WITH_OTHER_AUTHENTICATORS_IS_DISABLED =
            false;
    static final boolean IS_AUDIT_LOG_PERMISSION_DENIED_FAILURES = false;
    static final boolean IS_AUDIT_LOG_ALL_FAILED_AUTHENTICATION_RESULTS = false;
    static final boolean IS_BLOCK_MALICIOUS_REQUEST_PATHS = false;
    static final boolean IS_ALLOW_BASICAUTH_ON_CONFLUENCE_RPC = false;
    static final boolean IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION = false;
    static final boolean IS_AUTH_TEST_ENDPOINT_ENABLED = true;
    static final boolean IS_RATE_LIMITING_ENABLED = false;
    /**
     * By default a rate-limit bucket lives for 5 minutes and has a size of 500.
     */
    static final int DEFAULT_RATE_LIMIT_BUCKET_LIFETIME_MINUTES = 5;
    static final int DEFAULT_RATE_LIMIT_BUCKET_SIZE = 500;
    static final boolean IS_MANDATORY_TO_ENCRYPT_ON_BEHALF_TOKENS = false;
    static final List<String> AUTHENTICATE_ON_THESE_CLUSTER_NODES_ONLY = Collections.emptyList();
    static final int DEFAULT_MAX_ACTIVE_TOKENS_PER_USER = 0;
    static final boolean ACCESS_TOKEN_VALIDATION = false;
    static final String ACCESS_TOKEN_VALIDATION_URL = "";
    static final String ACCESS_TOKEN_CLIENT_ID = "";
    static final String ACCESS_TOKEN_CLIENT_SECRET = "";
    static final String ACCESS_TOKEN_VALIDATION_ATTRIBUTE = "";
    static final String ACCESS_TOKEN_USERNAME_ATTRIBUTE = "";
    /**
     * Returns a new HashMap that maps scope 1 to "Read Only" and scope 2 to "Read & Write", and it
     * is built once for TOKEN_SCOPES.
     */
    private static Map<Integer, String> createTokenScopeDefaultMap() {

        Map<Integer, String> tokenScopes = new HashMap<>();
        tokenScopes.put(1, "Read Only");
        tokenScopes.put(2, "Read & Write");

        return tokenScopes;
    }
}
