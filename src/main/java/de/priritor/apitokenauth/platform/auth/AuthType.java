/*
 * Enumerates the authentication kinds: basic, bearer, or none.
 */
package de.priritor.apitokenauth.platform.auth;

public enum AuthType {
	BASIC, BEARER, NONE
}
