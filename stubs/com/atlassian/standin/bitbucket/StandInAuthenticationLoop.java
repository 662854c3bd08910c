/* Stand-in host: see the class comment. */
package com.atlassian.standin.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.auth.AuthenticationResult;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.i18n.KeyedMessage;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.standin.host.StandInRequestContext;
import com.atlassian.standin.host.StandInUsers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host: Bitbucket's authentication of one request, for the host's servlet filter.
 * A request of a session that holds a user is first checked by each handler's
 * validateAuthentication; a failed check logs the session out. Every request then goes to each
 * handler's performAuthentication in order until one returns a user, then to the host's own Basic
 * {@code user:password} login; a user found so is kept in the session
 * ({@link StandInRequestContext#SESSION_USER}) and the success handlers run, else the session's
 * user, if any, stays. An {@link AuthenticationException} goes to the failure handlers, and without
 * one that answers to a 401 from the host. The handlers see the session's user as the request's
 * remote user.
 */
public class StandInAuthenticationLoop {

    private static final Logger logger = LoggerFactory.getLogger(StandInAuthenticationLoop.class);
    private static final String WRONG_PASSWORD = "Invalid username or password.";

    private final List<HttpAuthenticationHandler> handlers;
    private final List<HttpAuthenticationSuccessHandler> successHandlers;
    private final List<HttpAuthenticationFailureHandler> failureHandlers;

    /** The handlers in the order the host calls them. */
    public StandInAuthenticationLoop(List<HttpAuthenticationHandler> handlers,
                                     List<HttpAuthenticationSuccessHandler> successHandlers,
                                     List<HttpAuthenticationFailureHandler> failureHandlers) {
        this.handlers = handlers;
        this.successHandlers = successHandlers;
        this.failureHandlers = failureHandlers;
    }

    /**
     * Authenticates the request and makes its user, if any, the current one of this thread.
     * @return false when the response has been written and the request must go no further
     */
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Context context = new Context(new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return sessionUser(this);
            }
        }, response);
        String sessionUser = sessionUser(request);
        boolean validated = sessionUser == null;
        try {
            if (sessionUser != null) {
                for (HttpAuthenticationHandler handler : handlers) {
                    handler.validateAuthentication(context);
                }
                StandInRequestContext.setCurrentUsername(sessionUser);
                validated = true;
            }
            ApplicationUser user = null;
            for (int i = 0; user == null && i < handlers.size(); i++) {
                AuthenticationResult result = handlers.get(i).performAuthentication(context);
                user = result == null ? null : result.getUser();
            }
            if (user == null && "basic".equals(context.method)) {
                user = StandInUsers.authenticate(context.username, context.credentials)
                        .map(StandInApplicationUser::of)
                        .orElseThrow(() -> new AuthenticationException(
                                new KeyedMessage("standin.auth.incorrect.password", WRONG_PASSWORD, WRONG_PASSWORD)));
            }
            if (user == null) {
                return true;
            }
            String name = user.getName();
            request.getSession(true).setAttribute(StandInRequestContext.SESSION_USER, new UserPrincipal(name));
            StandInRequestContext.setCurrentUsername(name);
            context.user = user;
            for (HttpAuthenticationSuccessHandler handler : successHandlers) {
                if (handler.onAuthenticationSuccess(context)) {
                    return false;
                }
            }
            return true;
        } catch (AuthenticationException e) {
            logger.debug("Authentication failed: {}", e.getMessage());
            HttpSession session = request.getSession(false);
            if (!validated && session != null) {
                // A session whose authentication is no longer valid is logged out.
                session.invalidate();
            }
            StandInRequestContext.setCurrentUsername(null);
            context.exception = e;
            for (HttpAuthenticationFailureHandler handler : failureHandlers) {
                if (handler.onAuthenticationFailure(context)) {
                    return false;
                }
            }
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
            return false;
        }
    }

    /** The name of the user the request's session holds, or null. */
    private static String sessionUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute(StandInRequestContext.SESSION_USER) instanceof Principal p
                && StandInUsers.byName(p.getName()).isPresent() ? p.getName() : null;
    }

    /** The principal the host keeps in the session for a logged-in user. */
    private record UserPrincipal(String name) implements Principal {

        @Override
        public String getName() {
            return name;
        }
    }

    /** One request as the handlers see it; user and exception are set as the loop goes on. */
    private static final class Context implements HttpAuthenticationSuccessContext, HttpAuthenticationFailureContext {

        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private String method;
        private String username;
        private String credentials;
        private ApplicationUser user;
        private AuthenticationException exception;

        Context(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
            String header = request.getHeader("Authorization");
            if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
                method = "bearer";
                credentials = header.substring(7).trim();
            } else if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String plain = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                    int colon = plain.indexOf(':');
                    if (colon >= 0) {
                        method = "basic";
                        username = plain.substring(0, colon);
                        credentials = plain.substring(colon + 1);
                    }
                } catch (IllegalArgumentException e) {
                    logger.debug("Authorization header holds no Basic credentials");
                }
            }
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public Object getCredentials() {
            return credentials;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public HttpServletRequest getRequest() {
            return request;
        }

        @Override
        public HttpServletResponse getResponse() {
            return response;
        }

        @Override
        public ApplicationUser getUser() {
            return user;
        }

        @Override
        public AuthenticationException getAuthenticationException() {
            return exception;
        }
    }
}
