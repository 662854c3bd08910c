/*
 * Bitbucket variant of AuthenticationServiceImpl, built from the Bitbucket authenticator hook,
 * application data provider and principal provider plus the application properties. It treats no
 * request as a logout or sd logout URL, so both checks return false for any request.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlasauth.impl.AuthenticationServiceImpl;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketAuthenticationService extends AuthenticationServiceImpl {
    /**
     * Spring resolves the three Bitbucket collaborators from this package and passes them, with
     * ApplicationProperties, to the superclass in the order it expects.
     */
    @Autowired
    public BitbucketAuthenticationService(
            BitbucketAuthenticatorHook bitbucketAuthenticatorHook,
            BitBucketApplicationSpecificDataProvider bitBucketApplicationSpecificDataProvider,
            BitbucketPrincipalProvider bitbucketPrincipalProvider,
            ApplicationProperties applicationProperties) {

        super(bitbucketAuthenticatorHook, bitBucketApplicationSpecificDataProvider, bitbucketPrincipalProvider, applicationProperties);
    }

    @Override
    public boolean isLogoutUrl(HttpServletRequest httpServletRequest) {
        return false;
    }

    @Override
    public boolean isSdLogoutUrl(HttpServletRequest httpServletRequest) {
        return false;
    }

}
