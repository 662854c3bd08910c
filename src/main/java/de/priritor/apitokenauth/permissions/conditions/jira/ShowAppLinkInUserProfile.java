/*
 * Jira web condition that decides whether to show a link in the user profile. It needs a logged-in
 * ApplicationUser and a configuration from the permission service. The link then shows if that
 * user may create tokens, create them on behalf of others, or use them, each check receiving a
 * UserKey built from the Jira user key. The UserManager parameter is accepted by the constructor
 * but not stored.
 */
package de.priritor.apitokenauth.permissions.conditions.jira;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;

import javax.inject.Inject;

public class ShowAppLinkInUserProfile extends AbstractWebCondition {

    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;

    @Inject
    public ShowAppLinkInUserProfile(
            @ComponentImport final UserManager userManager,
            final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface
    ) {
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
    }

    @Override
    public boolean shouldDisplay(final ApplicationUser applicationUser, final JiraHelper jiraHelper) {
        // Anonymous requests arrive with a null user and never see the link.
        if (applicationUser == null) {
            return false;
        }

        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();

        // Without a plugin configuration none of the permission checks below are made.
        if (config == null) return false;

        // Unlike the Bitbucket and Confluence conditions, the loaded configuration is passed as
        // the second argument; the remaining arguments are null, null, 0 and true.
        final TokenVerificationResult tokenVerificationResult = apiTokenPermissionServiceInterface.isAllowedToUseTokens(
                new UserKey(applicationUser.getKey()),
                config,
                null,
                null,
                0,
                true
        );

        // A new UserKey is built from the same Jira key for each call; the OR stops at the first
        // check that returns true.
        return apiTokenPermissionServiceInterface.isAllowedToCreateTokens(new UserKey(applicationUser.getKey()), config)
                || apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(new UserKey(applicationUser.getKey()), config)
                || tokenVerificationResult.isAllowedToUseTokens();
    }
}
