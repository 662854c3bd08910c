package de.priritor.apitokenauth.permissions.service;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Permission service used when running on Jira or Confluence.
 * Bitbucket uses {@link ApiTokenBitbucketPermissionService} instead.
 */
@JiraComponent
@ConfluenceComponent
public class ApiTokenPermissionService extends AbstractApiTokenPermissionService {
    /**
     * Constructor autowired by Spring.
     *
     * @param userManager UserManager instance, passed to the base class.
     * @param apiTokenAuthenticationConfigurationService Instance of the configuration service, passed to the base class.
     */
    @Autowired
    public ApiTokenPermissionService(@ComponentImport UserManager userManager, ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService) {
        // The configuration service is held only by the base class. This class reads it through
        // getPluginConfiguration().
        super(userManager, apiTokenAuthenticationConfigurationService);
    }

    /**
     * Check if the specified userKey is allowed to use tokens.
     * This checks the configuration and the user's group memberships, followed by the scope checks.
     * @param userKey The userKey that makes an authenticated request.
     * @param config The configuration to use; the running configuration is loaded if null.
     * @param method The method type of the current request.
     * @param path The path the user is requesting.
     * @param scopeReference The scope reference of the supplied token.
     * @param isGenericCheck true if this is a generic check; then no scope check is performed.
     * @return TokenVerificationResult Object, containing details if the request with the token failed or during which step.
     */
    @Override
    public TokenVerificationResult isAllowedToUseTokens(UserKey userKey, ApiTokenAuthenticationConfiguration config, String method, String path, int scopeReference, boolean isGenericCheck) {
        // A null config argument means the running configuration is used. A passed-in config is
        // never reloaded.
        if (config == null) {
            // config is not set, so lets load it.
            config = getPluginConfiguration();
        }
        // config is still null, return configuration load error
        if (config == null) {
            // Same 500 result as the Bitbucket service, so callers see identical behaviour on both
            // products.
            return new TokenVerificationResult(false, TokenVerificationStatus.CONFIGURATION_LOAD_EXCEPTION, "Could not retrieve configuration to verify if this request is allowed.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        boolean hasUsePermission = false;
        // When everyone may use tokens, no group lookup happens at all.
        if (!config.getIsEveryoneCanUseToken()) {
            // only some groups can use tokens, check if we can find the user in one of these groups

            List<String> groupsWithUseTokenPermission = config.getGroupsWithUseTokenPermission();
            for (String groupWithUseTokenPermission : groupsWithUseTokenPermission) {
                // Unlike the Bitbucket variant, the lookup runs without any permission elevation.
                // The loop stops at the first matching group.
                if (getUserManager().isUserInGroup(userKey, groupWithUseTokenPermission)) {
                    // set permissions to true
                    hasUsePermission = true;
                    // group found, no need to check more memberships, as the user is member of it.
                    break;
                }
            }
        } else {
            // everyone can use tokens, set permission to true
            hasUsePermission = true;
        }
        // Permission and scope evaluation are shared with the Bitbucket service through the base
        // class.
        return performFurtherUseTokensPermissionChecks(isGenericCheck, hasUsePermission, config, method, path, scopeReference);
    }
}
