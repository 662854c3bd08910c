/*
 * Runs once per request to let the authentication service process the incoming HTTP request, then
 * either continues the filter chain or stops it. The service may return null (pass the original
 * request on), a request marked as already answered (stop), or a request that travels on down the
 * chain. An AuthenticationFailedException becomes an HTTP error response. Afterwards, request
 * attributes keyed by constants of the service and the rate limiter decide whether success is
 * logged and whether the session is invalidated.
 */
package de.priritor.apitokenauth.platform.auth.other;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.apitokenauth.exceptions.AuthenticationFailedException;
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
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ConfluenceComponent
@UnrestrictedAccess
public class ApiTokenAuthenticationFilter implements Filter {

    /**
     * The key includes this class's name, so this marker cannot collide with the one used by the
     * rate limiter filter.
     */
    private static final String ALREADY_FILTERED = ApiTokenAuthenticationFilter.class.getName() + "_already_filtered";

    private final ApiTokenAuthenticationService authenticationService;

    private static final Logger logger = LoggerFactory.getLogger(ApiTokenAuthenticationFilter.class);

    @Inject
    public ApiTokenAuthenticationFilter(final ApiTokenAuthenticationService apiTokenAuthenticationService) {
        this.authenticationService = apiTokenAuthenticationService;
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

        // Both casts assume an HTTP request and response; any other kind would throw
        // ClassCastException here.
        HttpServletRequest servletRequest = (HttpServletRequest) req;
        HttpServletResponse servletResponse = (HttpServletResponse) res;
        try {
            HttpServletRequest processedHttpServletRequest = authenticationService.injectAuthentication(servletRequest, servletResponse);

            // A null result means the service produced no request of its own, so the original
            // request continues unchanged.
            if (processedHttpServletRequest == null) {
                chain.doFilter(servletRequest, res);
                return;
            }

            // When the service's sent-response marker is present, the response has already been
            // written, so the chain is not continued.
            if (processedHttpServletRequest != null
                    && processedHttpServletRequest.getAttribute(ApiTokenAuthenticationService.SENT_RESPONSE) != null)
                return;

            // The rate limiter's marker stops the chain in the same way, after its response has
            // been sent.
            if (processedHttpServletRequest != null
                    && processedHttpServletRequest.getAttribute(ApiTokenRateLimiter.SENT_RESPONSE) != null)
                return;

            chain.doFilter(processedHttpServletRequest, res);

        } catch (AuthenticationFailedException e) {
            // The exception supplies both the status code and the message, and the chain is not
            // continued after this error.
            servletResponse.sendError(e.getStatusCode(), e.getStatusMessage());
        } finally {
            // The finally block runs after the chain, after an early return and after the error
            // above. Success is logged only when the success marker is set and the rate limiter
            // did not answer the request.
            if (servletRequest.getAttribute(ApiTokenAuthenticationService.USER_SUCCESSFULLY_AUTHENTICATED_WITH_API_TOKEN) != null
                    && servletRequest.getAttribute(ApiTokenRateLimiter.SENT_RESPONSE) == null)
                logger.info("User successfully authenticated");

            Object isInvalidateSessionAfterRequest = servletRequest.getAttribute(ApiTokenAuthenticationService.IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION);
            if (isInvalidateSessionAfterRequest != null) {
                logger.debug("Invalidating session again, because authentication with session cookies is disabled in app/ system-wide settings");
                // getSession(false) returns null when no session exists, so no session is created
                // just to be destroyed.
                HttpSession session = servletRequest.getSession(false);
                if (session != null)
                    session.invalidate();
            }
        }
    }
}
