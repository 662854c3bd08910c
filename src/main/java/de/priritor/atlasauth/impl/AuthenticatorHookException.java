package de.priritor.atlasauth.impl;

/**
 * Thrown by an {@link AuthenticatorHook} that cannot do its part of a login or logout.
 */
public class AuthenticatorHookException extends Exception {
}
