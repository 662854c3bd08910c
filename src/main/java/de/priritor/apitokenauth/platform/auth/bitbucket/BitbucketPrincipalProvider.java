/*
 * Bitbucket PrincipalProvider that resolves no principal. providePrincipal returns null for any
 * authentication information and configuration and never throws the declared UserAuthException, so
 * every caller receives null.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;
import de.priritor.atlasauth.impl.PrincipalAndModified;
import de.priritor.atlasauth.impl.PrincipalProvider;
import de.priritor.atlasauth.impl.UserAuthException;

@BitbucketComponent
public class BitbucketPrincipalProvider implements PrincipalProvider {
    @Override
    public PrincipalAndModified providePrincipal(AuthenticationInformation authenticationInformation, AuthenticationConfiguration authenticationConfiguration) throws UserAuthException {
        return null;
    }
}
