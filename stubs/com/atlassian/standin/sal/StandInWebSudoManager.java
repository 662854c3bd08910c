/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.websudo.WebSudoManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;

/**
 * Stand-in host: SAL's web sudo. An HTTP session is a web sudo session for {@link #TIMEOUT} from the start
 * time (epoch milliseconds) held in {@link #SESSION_STARTED}, the attribute that Confluence's stand-in web
 * sudo also sets; the host sets it when the user confirms the password. Other requests are sent to the login.
 */
public class StandInWebSudoManager implements WebSudoManager {

    public static final String SESSION_STARTED = "standin.websudo.started";
    public static final Duration TIMEOUT = Duration.ofMinutes(10);

    private final LoginUriProvider loginUriProvider;

    public StandInWebSudoManager(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    public boolean canExecuteRequest(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object started = session == null ? null : session.getAttribute(SESSION_STARTED);
        return started instanceof Long t && System.currentTimeMillis() - t < TIMEOUT.toMillis();
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        String query = request.getQueryString();
        URI returnUri = URI.create(request.getRequestURL() + (query == null ? "" : "?" + query));
        try {
            response.sendRedirect(loginUriProvider.getLoginUri(returnUri).toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
