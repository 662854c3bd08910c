/*
 * Declares the checks behind API token permissions: whether a user may create tokens, create them
 * for someone else, or use one for a request's method, path and scope reference. In the shown
 * implementations, the use check first resolves group permission and then calls the scope check
 * that takes a configuration.
 */
package de.priritor.apitokenauth.permissions.service;

import com.atlassian.sal.api.user.UserKey;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

public interface ApiTokenPermissionServiceInterface {
    ApiTokenAuthenticationConfiguration getPluginConfiguration();

    boolean isAllowedToCreateTokens(UserKey userKey, ApiTokenAuthenticationConfiguration config);

    boolean isAllowedToCreateTokensOnBehalf(UserKey userKey, ApiTokenAuthenticationConfiguration config);

    TokenVerificationResult isAllowedToUseTokens(UserKey userKey, ApiTokenAuthenticationConfiguration config, String method, String path, int scopeReference, boolean isGenericCheck);

    /**
     * Loads the running configuration itself and throws when none is available, unlike the
     * overload below.
     */
    TokenVerificationResult isTokenInScope(String method, String path, int scopeReference) throws ConfigurationLoadFailedException;

    TokenVerificationResult isTokenInScope(ApiTokenAuthenticationConfiguration config, String method, String path, int scopeReference);
}
