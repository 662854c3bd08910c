package de.priritor.atlasauth.impl;

import java.security.Principal;

/**
 * A user's principal, and whether the user was created or changed while it was provided.
 */
public record PrincipalAndModified(Principal principal, boolean modified) {
}
