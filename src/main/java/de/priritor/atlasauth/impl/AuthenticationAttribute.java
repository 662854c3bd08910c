package de.priritor.atlasauth.impl;

/**
 * The user attribute by which a remote directory is searched.
 */
public enum AuthenticationAttribute {
    USERNAME
}
