/*
 * Outcome codes placed in a TokenVerificationResult by the configuration, permission and scope
 * checks.
 */
package de.priritor.apitokenauth.permissions.service;

public enum TokenVerificationStatus {
    IS_GENERIC_CHECK,
    CONFIGURATION_LOAD_EXCEPTION,
    IS_LACKING_USE_PERMISSION,
    INVALID_TOKEN_SCOPE_REFERENCE,
    REQUEST_NOT_IN_SCOPE,
    IS_IN_READ_ONLY_SCOPE,
    IS_IN_READ_WRITE_SCOPE,
    UNSPECIFIED_FORBIDDEN
}
