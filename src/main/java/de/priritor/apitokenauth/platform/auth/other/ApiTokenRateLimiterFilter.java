/*
 * Rate-limits requests that are authenticated by a token, checking each request only once. It
 * resolves the current user name and user key from the request, then reads the token id and bucket
 * settings stored in the session through the shared base. Only when all three values are positive
 * and rate limiting is enabled in the configuration does it hand the request, response and these
 * values to the rate limiter. The chain then continues unless the rate limiter's sent-response
 * attribute is set. A missing user, key or configuration passes the request on unchanged.
 */
package de.priritor.apitokenauth.platform.auth.other;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.apitokenauth.platform.auth.ApiTokenRateLimiter;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

@JiraComponent
@ConfluenceComponent
@UnrestrictedAccess
public class ApiTokenRateLimiterFilter implements Filter {

    /**
     * This filter's own marker key, kept separate from the authentication filter's marker.
     */
    private static final String ALREADY_FILTERED = ApiTokenRateLimiterFilter.class.getName() + "_already_filtered";

    private final ApiTokenRateLimiter apiTokenRateLimiter;
    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;

    @Inject
    public ApiTokenRateLimiterFilter(final ApiTokenRateLimiter apiTokenRateLimiter,
                                     final ApiTokenAuthSharedBase apiTokenAuthSharedBase) {
        this.apiTokenRateLimiter = apiTokenRateLimiter;
        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
    }

    public void init(FilterConfig filterConfig) {

    }

    public void destroy() {

    }

    public void doFilter(ServletRequest req, ServletResponse res,
                         FilterChain chain) throws IOException, ServletException
    {
        // Check whether this filter has already been applied to this request
        if (req.getAttribute(ALREADY_FILTERED) != null)
        {
            // Continue the chain, allowing another filter to process the request
            chain.doFilter(req, res);
            return;
        }

        // Set an attribute on the request, so we can check it later
        req.setAttribute(ALREADY_FILTERED, "yes");

        HttpServletRequest servletRequest = (HttpServletRequest) req;
        HttpServletResponse servletResponse = (HttpServletResponse) res;

        final String currentUserName = apiTokenAuthSharedBase.getCurrentUserName(servletRequest);

        // Requests without a resolvable user name are never rate-limited.
        if (currentUserName == null) {
            chain.doFilter(req, res);
            return;
        }

        final UserKey userKey = apiTokenAuthSharedBase.getUserKey(currentUserName);

        // The same pass-through applies when the name maps to no user key.
        if (userKey == null) {
            chain.doFilter(req, res);
            return;
        }

        // Zero stands for a missing value, and the check below needs all three values to be
        // positive.
        int tokenId = 0;
        int tokenBucketSize = 0;
        int tokenBucketLifeTime = 0;

        // The second argument is null; an empty result leaves all three values at zero.
        Optional<ApiTokenAuthSharedBase.TokenSessionProperties> tokenPropertiesFromSession = apiTokenAuthSharedBase.getTokenPropertiesFromSession(
                servletRequest,
                null);

        if (tokenPropertiesFromSession.isPresent()) {
            tokenId = tokenPropertiesFromSession.get().getTokenId();
            tokenBucketSize = tokenPropertiesFromSession.get().getTokenBucketSize();
            tokenBucketLifeTime = tokenPropertiesFromSession.get().getTokenBucketLifeTime();
        }

        // For example, tokenId 5 with bucket size 10 and lifetime 0 fails this test, so the
        // request skips limiting and goes on to the check below.
        if (tokenId > 0 && tokenBucketSize > 0 && tokenBucketLifeTime > 0) {
            final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = apiTokenAuthSharedBase.getApiTokenAuthenticationConfiguration();
            // A missing configuration passes the request on at once, without looking for the
            // sent-response marker.
            if (apiTokenAuthenticationConfiguration == null) {
                chain.doFilter(req, res);
                return;
            }

            // When rate limiting is disabled, nothing happens here and control falls through to
            // the check below.
            if (apiTokenAuthenticationConfiguration.getIsRateLimitingEnabled())
                apiTokenRateLimiter.processRateLimitedRequest(servletRequest,
                        servletResponse,
                        userKey,
                        currentUserName,
                        tokenId,
                        tokenBucketSize,
                        tokenBucketLifeTime);
        }

        // A set marker means the response has already been written, so the chain must not
        // continue.
        if (servletRequest.getAttribute(ApiTokenRateLimiter.SENT_RESPONSE) != null)
            return;

        chain.doFilter(servletRequest, servletResponse);
    }
}
