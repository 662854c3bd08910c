package de.priritor.apitokenauth.permissions.service;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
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
 * Registered only on Bitbucket. Jira and Confluence get ApiTokenPermissionService.
 */
@BitbucketComponent
public class ApiTokenBitbucketPermissionService extends AbstractApiTokenPermissionService {
    private final SecurityService securityService;
    /**
     * Holds its own reference because the base class field is private. It is the same instance
     * that is passed to super.
     */
    private final ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService;

    /**
     * Constructor autowired by Spring.
     *
     * @param userManager UserManager instance, passed to the base class.
     * @param securityService Bitbucket SecurityService used to run the group membership checks with SYS_ADMIN permission.
     * @param apiTokenAuthenticationConfigurationService Instance of the configuration service, also passed to the base class.
     */
    @Autowired
    public ApiTokenBitbucketPermissionService(@ComponentImport UserManager userManager, SecurityService securityService, ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService) {
        super(userManager, apiTokenAuthenticationConfigurationService);
        this.securityService = securityService;
        this.apiTokenAuthenticationConfigurationService = apiTokenAuthenticationConfigurationService;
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
        // Loads the running configuration directly from the service, which is the same source
        // getPluginConfiguration() reads.
        if (config == null) {
            // config is not set, so lets load it.
            config = apiTokenAuthenticationConfigurationService.getRunningConfiguration();
        }
        // config is still null, return configuration load error
        if (config == null) {
            // A missing configuration yields a 500 result rather than an exception, so callers
            // always receive a TokenVerificationResult.
            return new TokenVerificationResult(false, TokenVerificationStatus.CONFIGURATION_LOAD_EXCEPTION, "Could not retrieve configuration to verify if this request is allowed.", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // Stays false when the everyone flag is off and the group list is empty or no group
        // matches. That leads to a 403 result even for generic checks.
        boolean hasUsePermission = false;
        if (!config.getIsEveryoneCanUseToken()) {
            // only some groups can use tokens, check if we can find the user in one of these groups

            List<String> groupsWithUseTokenPermission = config.getGroupsWithUseTokenPermission();
            // Stops at the first matching group, so later groups are never queried.
            for (String groupWithUseTokenPermission : groupsWithUseTokenPermission) {
                // check if user is in this group
                Boolean isGroupMember = securityService.withPermission(Permission.SYS_ADMIN, "Group check")
                        .call(() -> getUserManager().isUserInGroup(userKey, groupWithUseTokenPermission));

                if (isGroupMember) {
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
        // The scope check only runs when use permission was granted and this is not a generic
        // check.
        return performFurtherUseTokensPermissionChecks(isGenericCheck, hasUsePermission, config, method, path, scopeReference);
    }
}
