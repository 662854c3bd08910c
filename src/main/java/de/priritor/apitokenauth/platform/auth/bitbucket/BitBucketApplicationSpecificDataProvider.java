/*
 * Bitbucket-scoped ApplicationSpecificDataProvider that supplies neither a login page URL nor a
 * destination URL parameter name, since both getters return null.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasauth.impl.ApplicationSpecificDataProvider;

@BitbucketComponent
public class BitBucketApplicationSpecificDataProvider implements ApplicationSpecificDataProvider {
    @Override
    public String getLoginPageUrl() {
        return null;
    }

    @Override
    public String getDestinationUrlParameterName() {
        return null;
    }
}
