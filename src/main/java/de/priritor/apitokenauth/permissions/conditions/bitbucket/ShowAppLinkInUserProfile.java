/*
 * Bitbucket web condition that decides whether to show a link in the user profile. It shows the
 * link only when the context holds a current user, the permission service returns a configuration,
 * and that user may create tokens, create them on behalf of others, or use them. The user key is
 * built from the numeric user id.
 */
package de.priritor.apitokenauth.permissions.conditions.bitbucket;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;

import java.util.Map;

import javax.inject.Inject;

public class ShowAppLinkInUserProfile implements Condition {

    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;

    @Inject
    public ShowAppLinkInUserProfile(
            final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface
    ) {
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
    }

    /**
     * Descriptor parameters are ignored; the decision uses only the render context.
     */
    @Override
    public void init(final Map<String, String> context) {

    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // The cast assumes the "currentUser" entry is an ApplicationUser; a missing entry gives
        // null and hides the link.
        final ApplicationUser applicationUser = (ApplicationUser) context.get("currentUser");
        if (applicationUser == null) return false;


        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();

        if (config == null) return false;

        // The key is the decimal text of the numeric id, e.g. id 42 becomes "42".
        final String userKey = String.valueOf(applicationUser.getId());

        // Runs before the create checks, so it is evaluated even when one of them would already
        // return true; no configuration is passed here, only the key and the final flag true.
        final TokenVerificationResult tokenVerificationResult = apiTokenPermissionServiceInterface.isAllowedToUseTokens(new UserKey(userKey),
                null, null, null, 0, true);

        // Short-circuit OR: the on-behalf check runs only if the user may not create tokens
        // directly.
        return apiTokenPermissionServiceInterface.isAllowedToCreateTokens(new UserKey(userKey), config)
                || apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(new UserKey(userKey), config)
                || tokenVerificationResult.isAllowedToUseTokens();
    }
}
