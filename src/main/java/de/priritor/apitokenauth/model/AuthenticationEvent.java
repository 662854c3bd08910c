/*
 * Six constants without fields or methods; their declaration order fixes each ordinal value.
 */
package de.priritor.apitokenauth.model;

public enum AuthenticationEvent {
    SUCCESSFUL,
    PERMISSION_DENIED,
    UNAUTHORIZED,
    ATLAS_AUTH_ERROR,
    PASSING_TO_ATLASSIAN_AUTHENTICATOR,
    UNSUCCESSFUL_BEARER_AUTHENTICATION
}
