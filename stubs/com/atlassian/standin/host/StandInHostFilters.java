/* Stand-in host: see the class comment. */
package com.atlassian.standin.host;

import com.atlassian.plugin.web.Condition;
import com.atlassian.standin.bitbucket.StandInApplicationUser;
import com.atlassian.standin.jira.StandInLoginService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * Stand-in host: what the host itself serves around the plug-in. The request context, the host's
 * own login (Basic {@code user:password}, remembered in the HTTP session), the "current user"
 * endpoint of each product and Jira's session login.
 */
final class StandInHostFilters {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private StandInHostFilters() {
    }

    /** The principal that the host keeps in the session for a logged-in user. */
    record UserPrincipal(String getName) implements Principal {
    }

    /** Makes the request and its user known to the host services for the time of the request. */
    static final class RequestContextFilter implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            StandInRequestContext.begin((HttpServletRequest) req);
            try {
                chain.doFilter(req, res);
            } finally {
                StandInRequestContext.end();
            }
        }
    }

    /** The host's own login, after the plug-in's filters. */
    static Filter login(StandInLoginService logins) {
        return (req, res, chain) -> {
            HttpServletRequest request = (HttpServletRequest) req;
            StandInRequestContext.begin(request);
            if (StandInRequestContext.currentUser().isEmpty() && !passwordLogin(request, (HttpServletResponse) res, logins)) {
                return;
            }
            chain.doFilter(req, res);
        };
    }

    /**
     * Basic {@code user:password}: a matching user is logged in and kept in the session; a wrong
     * password is answered with 401. Without Basic credentials the request stays anonymous.
     */
    static boolean passwordLogin(HttpServletRequest request, HttpServletResponse response, StandInLoginService logins)
            throws IOException {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return true;
        }
        String[] credentials = decode(header.substring(6));
        Optional<StandInUsers.User> user = credentials == null ? Optional.empty()
                : authenticate(credentials[0], credentials[1], logins);
        if (user.isEmpty()) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
            response.sendError(401, "Wrong user name or password");
            return false;
        }
        request.getSession(true).setAttribute(StandInRequestContext.SESSION_USER, new UserPrincipal(user.get().username()));
        StandInRequestContext.setCurrentUsername(user.get().username());
        return true;
    }

    /** The host's password check; Jira's login service (null elsewhere) records the attempt. */
    private static Optional<StandInUsers.User> authenticate(String username, String password, StandInLoginService logins) {
        Optional<StandInUsers.User> user = StandInUsers.authenticate(username, password);
        if (logins != null) {
            logins.recordLoginAttempt(username, user.isPresent());
        }
        return user;
    }

    private static String[] decode(String basic) {
        try {
            String plain = new String(Base64.getDecoder().decode(basic.trim()), StandardCharsets.UTF_8);
            int colon = plain.indexOf(':');
            return colon < 0 ? null : new String[]{plain.substring(0, colon), plain.substring(colon + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A web-item of the plug-in: its label, link and condition (null: always shown). */
    record WebItem(String label, String link, Condition condition) {
    }

    /** The product's "current user" endpoint, answering GET and POST, and the user-profile page. */
    static void mountHostEndpoints(ServletContextHandler handler, String product, List<WebItem> webItems,
                                   StandInLoginService logins) {
        String path = switch (product) {
            case "jira" -> "/rest/api/2/myself";
            case "confluence" -> "/rest/api/user/current";
            default -> "/rest/api/1.0/users/current";
        };
        handler.addServlet(new ServletHolder(new CurrentUserServlet()), path);
        if ("jira".equals(product)) {
            ServletHolder session = new ServletHolder(new SessionServlet(logins));
            handler.addServlet(session, "/rest/auth/1/session");
            handler.addServlet(session, "/rest/auth/latest/session");
        }
        handler.addServlet(new ServletHolder(new ProfileServlet(product, webItems)), "/profile");
    }

    /** The user-profile page: the web-items whose conditions pass for the logged-in user. */
    static final class ProfileServlet extends HttpServlet {
        private final String product;
        private final List<WebItem> webItems;

        ProfileServlet(String product, List<WebItem> webItems) {
            this.product = product;
            this.webItems = webItems;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Optional<StandInUsers.User> user = StandInRequestContext.currentUser();
            Map<String, Object> context = new HashMap<>();
            if (user.isPresent() && "bitbucket".equals(product)) {
                context.put("currentUser", StandInApplicationUser.of(user.get()));
            }
            StringBuilder page = new StringBuilder("<html><body><h1>Profile of ")
                    .append(user.map(StandInUsers.User::fullName).orElse("an anonymous visitor")).append("</h1><ul>\n");
            for (WebItem item : webItems) {
                if (item.condition() == null || item.condition().shouldDisplay(context)) {
                    page.append("<li><a href=\"").append(item.link()).append("\">").append(item.label()).append("</a></li>\n");
                }
            }
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().append(page).append("</ul></body></html>\n");
        }
    }

    /**
     * Jira's session login: POST {@code {"username", "password"}} logs the user in with the
     * password, keeps the user in the HTTP session and answers the session cookie; 401 otherwise.
     */
    static final class SessionServlet extends HttpServlet {
        private final transient StandInLoginService logins;

        SessionServlet(StandInLoginService logins) {
            this.logins = logins;
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Map<?, ?> credentials = MAPPER.readValue(req.getInputStream(), Map.class);
            Optional<StandInUsers.User> user = authenticate(
                    (String) credentials.get("username"), (String) credentials.get("password"), logins);
            if (user.isEmpty()) {
                resp.sendError(401, "Login failed");
                return;
            }
            HttpSession session = req.getSession(true);
            session.setAttribute(StandInRequestContext.SESSION_USER, new UserPrincipal(user.get().username()));
            resp.setContentType("application/json");
            MAPPER.writeValue(resp.getOutputStream(), Map.of("session", Map.of("name", "JSESSIONID", "value", session.getId())));
        }
    }

    static final class CurrentUserServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Optional<StandInUsers.User> user = StandInRequestContext.currentUser();
            if (user.isEmpty()) {
                resp.sendError(401, "Not logged in");
                return;
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("key", user.get().key());
            body.put("name", user.get().username());
            body.put("emailAddress", user.get().email());
            body.put("displayName", user.get().fullName());
            resp.setContentType("application/json");
            MAPPER.writeValue(resp.getOutputStream(), body);
        }
    }
}
