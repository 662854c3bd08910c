/*
 * Registers the generic API token authentication service as a Bitbucket component and also exposes
 * it as the ConfigurationService for ApiTokenAuthenticationConfiguration. All behaviour is
 * inherited from ApiTokenAuthenticationService. The class adds no fields or methods, so the
 * interface's methods must come from that superclass.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.PluginSettingsHandler;
import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.validation.ConfigurationDataValidator;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.apitokenauth.platform.auth.ApiTokenRateLimiter;
import de.priritor.apitokenauth.platform.auth.other.ApiTokenAuthenticationService;
import de.priritor.apitokenauth.rest.UserApiTokenManager;
import de.priritor.atlasauth.api.AuthenticationService;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.reconfigure.api.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketApiTokenAuthenticationService extends ApiTokenAuthenticationService implements ConfigurationService<ApiTokenAuthenticationConfiguration> {

    /**
     * Spring injects eleven collaborators, covering license checking, token and permission
     * services, rate limiting and configuration storage. They are handed to the superclass
     * unchanged and in the same order, so a change to the superclass constructor signature must be
     * mirrored in this argument list.
     */
    @Autowired
    public BitbucketApiTokenAuthenticationService(
            LicenseChecker licenseChecker,
            ApiTokenAuthSharedBase apiTokenAuthSharedBase,
            UserApiTokenManager userApiTokenManager,
            ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface,
            UserManager userManager,
            AuthenticationService authenticationService,
            PlatformSpecifics platformSpecifics,
            ConfigurationDataValidator configurationDataValidator,
            ApiTokenRateLimiter apiTokenRateLimiter,
            PluginSettingsHandler pluginSettingsHandler,
            ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService) {

        super(licenseChecker, apiTokenAuthSharedBase, userApiTokenManager, apiTokenPermissionServiceInterface, userManager, authenticationService, platformSpecifics, configurationDataValidator, apiTokenRateLimiter, pluginSettingsHandler, apiTokenAuthenticationConfigurationService);
    }

}
