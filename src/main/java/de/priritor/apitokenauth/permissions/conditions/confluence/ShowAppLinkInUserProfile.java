/*
 * Confluence web condition that decides whether to show a link in the user profile. It needs a
 * context with a current user whose key is not null, plus a configuration from the permission
 * service. The link then shows if that user may create tokens, create them on behalf of others, or
 * use them. The UserManager parameter is accepted by the constructor but not stored.
 */
package de.priritor.apitokenauth.permissions.conditions.confluence;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;

import javax.inject.Inject;

public class ShowAppLinkInUserProfile extends BaseConfluenceCondition {

    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;

    @Inject
    public ShowAppLinkInUserProfile(
            @ComponentImport final UserManager userManager,
            final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface
    ) {
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
    }

    @Override
    public boolean shouldDisplay(final WebInterfaceContext context) {
        // A null context or no logged-in user hides the link before any service call.
        if (context == null || context.getCurrentUser() == null) {
            return false;
        }

        // The key comes straight from the Confluence user, so no conversion is needed, unlike the
        // id-based key in Bitbucket.
        final UserKey userKey = context.getCurrentUser().getKey();

        // A user without a key also hides the link.
        if (userKey == null) return false;

        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();

        // Without a plugin configuration none of the permission checks below are made.
        if (config == null) return false;

        // The configuration is not passed here, only the user key, three nulls, 0 and the flag
        // true; it is computed before the create checks and so always runs.
        final TokenVerificationResult tokenVerificationResult = apiTokenPermissionServiceInterface.isAllowedToUseTokens(
                userKey,
                null,
                null,
                null,
                0,
                true
        );

        // Short-circuit OR in the order create, create on behalf, use; the first true result shows
        // the link.
        return apiTokenPermissionServiceInterface.isAllowedToCreateTokens(userKey, config)
                || apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(userKey, config)
                || tokenVerificationResult.isAllowedToUseTokens();
    }

}
