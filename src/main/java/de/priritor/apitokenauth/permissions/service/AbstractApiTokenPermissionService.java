package de.priritor.apitokenauth.permissions.service;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for the permission service implementations.
 * Jira and Confluence use {@link ApiTokenPermissionService}, Bitbucket uses {@link ApiTokenBitbucketPermissionService},
 * which performs its group checks via the Bitbucket SecurityService.
 */
public abstract class AbstractApiTokenPermissionService implements ApiTokenPermissionServiceInterface {
    private static final Logger logger = LoggerFactory.getLogger(AbstractApiTokenPermissionService.class);
    private final ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService;
    private final UserManager userManager;


    /**
     * Scope names are matched exactly and case-sensitively against the values in the configured
     * token scope map. Any other value ends in UNSPECIFIED_FORBIDDEN.
     */
    private final static String TOKEN_SCOPE_READ_ONLY = "Read Only";
    private final static String TOKEN_SCOPE_READ_AND_WRITE = "Read & Write";
    /**
     * The path constants below define the only requests a read-only token may make with a method
     * other than GET, HEAD or OPTIONS.
     */
    private final static String API_TOKEN_REST_BASE_PATH = "/rest/de.priritor.apitokenauth/";
    private final static String JIRA_REST_SESSION_ENDPOINT = "/rest/auth/1/session";
    private final static String API_TOKEN_REST_CREATE_TOKEN_ENDPOINT = "/user/token";
    private final static String API_TOKEN_TEST_ENDPOINT = "/user/authTest";
    private final static String BB_SCM_PATH_PREFIX = "/scm/";
    private final static String BB_CLONE_OP_PATH_REQUIRING_POST = "git-upload-pack";

    /**
     * Subclasses must supply both services. The base class keeps them private and exposes the user
     * manager through getUserManager().
     */
    protected AbstractApiTokenPermissionService(UserManager userManager, ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService) {
        this.userManager = userManager;
        this.apiTokenAuthenticationConfigurationService = apiTokenAuthenticationConfigurationService;
    }

    protected UserManager getUserManager() {
        return this.userManager;
    }

    /**
     * Do further checks if user is using tokens and what tokens scope.
     * @param isGenericCheck true if we are doing a generic check; then no scope check is performed.
     * @param hasUsePermission true if requesting user has permissions to use the token
     * @param config the configuration used
     * @param method the method (POST,GET,etc) of the request we are checking
     * @param path the path the request is doing
     * @param scopeReference the scope reference used in the request
     * @return A TokenVerificationResult object based on the ability to use API tokens and the specified scope checks
     */
    public TokenVerificationResult performFurtherUseTokensPermissionChecks(boolean isGenericCheck, boolean hasUsePermission, ApiTokenAuthenticationConfiguration config, String method, String path, int scopeReference) {
        // A generic check skips the scope check only when use permission is present. A generic
        // check without permission falls through to the 403 branch below.
        if (isGenericCheck && hasUsePermission) {
            return new TokenVerificationResult(true, TokenVerificationStatus.IS_GENERIC_CHECK, "", HttpServletResponse.SC_OK);
        } else if (!hasUsePermission) {
            return new TokenVerificationResult(false, TokenVerificationStatus.IS_LACKING_USE_PERMISSION, "You don't have permissions to use API tokens.", HttpServletResponse.SC_FORBIDDEN);
        } else {
            // has permissions, so check if we are in the scope of the token
            return isTokenInScope(config, method, path, scopeReference);
        }
    }

    /**
     * May return null when no running configuration is available. Every caller in this hierarchy
     * checks for null before using the result.
     */
    @Override
    public ApiTokenAuthenticationConfiguration getPluginConfiguration()  {
        return apiTokenAuthenticationConfigurationService.getRunningConfiguration();
    }

    /**
     * Check if the specified userKey is allowed to create a token.
     * This checks the configuration and, if not everyone may create tokens, the user's group memberships.
     * @param userKey the userKey to check if they are allowed to create tokens.
     * @param config the configuration to use in order to check if tokens are allowed to be created.
     * @return True if the specified userKey is allowed to create new tokens. False if they can't.
     */
    @Override
    public boolean isAllowedToCreateTokens(UserKey userKey, ApiTokenAuthenticationConfiguration config) {
        if (config == null) {
            return false;
        }

        // The everyone flag takes precedence, so the group list is read only when it is off. An
        // empty group list then yields false.
        if (config.getIsEveryoneCanCreateToken()) {
            return true;
        } else {
            List<String> groupsWithCreateTokenPermission = config.getGroupsWithCreateTokenPermission();
            for (String groupWithCreateTokenPermission : groupsWithCreateTokenPermission) {
                if (userManager.isUserInGroup(userKey, groupWithCreateTokenPermission)) {
                    return true;
                }
            }
        }
        // no group matched or active, return false
        return false;
    }

    /**
     * Check if the specified userkey is allowed to create a token on behalf of someone else.
     * @param userKey the user to check if they are in one of the groups allowed to create a token on behalf of someone else.
     * @param config the configuration to use in order to check if tokens are allowed to be created on behalf.
     * @return The result if they are or not allowed to create a token on someone elses behalf.
     */
    @Override
    public boolean isAllowedToCreateTokensOnBehalf(UserKey userKey, ApiTokenAuthenticationConfiguration config) {
        if (config == null) {
            return false;
        }

        // There is no everyone flag for creating on behalf of others. Only membership in a listed
        // group grants it, so an empty list always yields false.
        List<String> groupsWithCreateTokenOnBehalfPermission = config.getGroupsWithCreateTokenOnBehalfPermission();
        for (String groupWithCreateTokenOnBehalfPermission : groupsWithCreateTokenOnBehalfPermission) {
            if (userManager.isUserInGroup(userKey, groupWithCreateTokenOnBehalfPermission)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks if current http request is in the scope of the scopeReference of the bearer/API token used.
     * Loads the running configuration and checks the scope against it.
     * @param method The HTTP Request method type of this request
     * @param path The Path of this HTTP request
     * @param scopeReference The scope reference of the supplied bearer/api token.
     * @return TokenVerificationResult Object, containing details if the scope check failed or passed.
     * @throws ConfigurationLoadFailedException if the configuration could not be loaded.
     */
    @Override
    public TokenVerificationResult isTokenInScope(String method, String path, int scopeReference) throws ConfigurationLoadFailedException {
        // This overload throws on a missing configuration, whereas isAllowedToUseTokens returns a
        // 500 result instead.
        ApiTokenAuthenticationConfiguration config = getPluginConfiguration();
        if (config == null) {
            throw new ConfigurationLoadFailedException("Could not load configuration in order to verify token scope.");
        }
        return isTokenInScope(config, method, path, scopeReference);
    }

    /**
     * Checks if current http request is in the scope of the scopeReference of the bearer/API token used.
     * Method will return a TokenVerificationResult with details if the request cannot be authenticated with this configuration.
     * @param config The configuration holding the token scopes.
     * @param method The HTTP Request method type of this request
     * @param path The Path of this HTTP request
     * @param scopeReference The scope reference of the supplied bearer/api token.
     * @return TokenVerificationResult Object, containing details if the scope check failed or passed.
     */
    @Override
    public TokenVerificationResult isTokenInScope(ApiTokenAuthenticationConfiguration config, String method, String path, int scopeReference) {
        logger.trace("getting token verification for token with scope: {}, method: {}, path: {}", scopeReference, method, path);
        // An unmapped scope reference leaves the scope empty. The check below turns that into 400
        // for references above zero. Zero or a negative reference continues and ends in
        // UNSPECIFIED_FORBIDDEN.
        String tokenScope = "";
        if (config.getTokenScopes().containsKey(scopeReference)) {
            tokenScope = config.getTokenScopes().get(scopeReference);
        }

        // A reference above zero that is mapped to an empty string is also rejected here with 400.
        if (tokenScope.isEmpty() && scopeReference > 0) {
            // token scope is empty, and this is not the regular scope (0), so we got a scope reference that is not inside the configuration
            return new TokenVerificationResult(false, TokenVerificationStatus.INVALID_TOKEN_SCOPE_REFERENCE, "The token scope reference provided is not existing in the configuration.", HttpServletResponse.SC_BAD_REQUEST);
        }

        /*
         * If this is a read only token, the request needs to be a GET, HEAD or OPTIONS request.
         * Exceptions: this app's own REST endpoints (except the /user/authTest endpoint),
         * the /user/token endpoint, the Jira session endpoint /rest/auth/1/session,
         * and the Bitbucket git-upload-pack endpoint under /scm/ used for cloning.
         */
        if (tokenScope.equals(TOKEN_SCOPE_READ_ONLY) && !method.equalsIgnoreCase("get") && !method.equalsIgnoreCase("head") && !method.equalsIgnoreCase("options") &&
                ((!path.startsWith(API_TOKEN_REST_BASE_PATH) || (path.startsWith(API_TOKEN_REST_BASE_PATH) && path.endsWith(API_TOKEN_TEST_ENDPOINT))) && !path.endsWith(API_TOKEN_REST_CREATE_TOKEN_ENDPOINT)) && !path.equals(JIRA_REST_SESSION_ENDPOINT) &&
                !(path.startsWith(BB_SCM_PATH_PREFIX) && path.endsWith(BB_CLONE_OP_PATH_REQUIRING_POST))) {
            // Examples for a read-only token: POST /rest/de.priritor.apitokenauth/user/authTest
            // is rejected. POST /scm/proj/repo.git/git-upload-pack and POST to any path ending in
            // /user/token are let through. Method names are compared case-insensitively.
            return new TokenVerificationResult(false, TokenVerificationStatus.REQUEST_NOT_IN_SCOPE, "The token scope is read-only and only covers GET, HEAD and OPTIONS requests. Request method type was " + method + ".",
                    HttpServletResponse.SC_FORBIDDEN);
        } else if (tokenScope.equals(TOKEN_SCOPE_READ_ONLY)) {
            // Reached by a read-only token using a safe method or one of the exempt paths above.
            return new TokenVerificationResult(true, TokenVerificationStatus.IS_IN_READ_ONLY_SCOPE, "", HttpServletResponse.SC_OK);
        } else if (tokenScope.equals(TOKEN_SCOPE_READ_AND_WRITE)) {
            return new TokenVerificationResult(true, TokenVerificationStatus.IS_IN_READ_WRITE_SCOPE, "", HttpServletResponse.SC_OK);
        } else {
            // Covers any scope string other than the two known names, including the empty scope of
            // an unmapped reference zero.
            return new TokenVerificationResult(false, TokenVerificationStatus.UNSPECIFIED_FORBIDDEN, "Forbidden", HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
