/* Stand-in: a small OAuth 2.0 authorization server on this machine, for Confluence's access-token validation. */
package com.atlassian.standin.oauth;

import com.atlassian.standin.host.StandInUsers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in: an OAuth 2.0 authorization server with one known client, on 127.0.0.1. Every endpoint
 * takes a form-encoded POST and the client's id and secret as Basic credentials (401 otherwise):
 * <ul>
 * <li>{@code /token}: {@code grant_type=password} with {@code username} and {@code password} of a
 * user of the stand-in host issues an access token ({@code access_token}, {@code token_type},
 * {@code expires_in});</li>
 * <li>{@code /revoke}: {@code token} ends that access token (RFC 7009);</li>
 * <li>{@code /introspect}: {@code token} is answered as RFC 7662 does: {@code active} true with
 * {@code username}, {@code client_id}, {@code token_type} and {@code exp} for a live token, only
 * {@code active} false for a revoked, expired or unknown one.</li>
 * </ul>
 * Start on its own: {@code StandInOAuthServer.main} with {@code -Doauth.port} (0: a free port),
 * {@code -Doauth.clientId} and {@code -Doauth.clientSecret}.
 */
public class StandInOAuthServer implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(StandInOAuthServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration LIFETIME = Duration.ofHours(1);

    private final String clientId;
    private final String clientSecret;
    private final Map<String, Issued> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private record Issued(String username, long expiresAtMillis) {
    }

    public StandInOAuthServer(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void main(String[] args) throws IOException {
        StandInOAuthServer server = new StandInOAuthServer(System.getProperty("oauth.clientId", "standin-client"),
                System.getProperty("oauth.clientSecret", "standin-secret"));
        server.start(Integer.parseInt(System.getProperty("oauth.port", "0")));
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        logger.info("Stand-in OAuth server: introspection URL {}, client {}", server.getIntrospectionUrl(), server.clientId);
    }

    /** Listens on 127.0.0.1 and the port; 0 takes a free one. */
    public StandInOAuthServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", exchange -> answer(exchange, this::token));
        server.createContext("/revoke", exchange -> answer(exchange, this::revoke));
        server.createContext("/introspect", exchange -> answer(exchange, this::introspect));
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getIntrospectionUrl() {
        return getBaseUrl() + "/introspect";
    }

    /** Issues an access token for the user, as {@code /token} does after checking the password. */
    public String issue(String username) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, new Issued(username, System.currentTimeMillis() + LIFETIME.toMillis()));
        return token;
    }

    public void revoke(String token) {
        tokens.remove(token);
    }

    private Map<String, Object> token(Map<String, String> form) {
        if (!"password".equals(form.get("grant_type"))
                || StandInUsers.authenticate(form.get("username"), form.get("password")).isEmpty()) {
            return Map.of("error", "invalid_grant");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", issue(form.get("username")));
        body.put("token_type", "Bearer");
        body.put("expires_in", LIFETIME.toSeconds());
        return body;
    }

    private Map<String, Object> revoke(Map<String, String> form) {
        revoke(form.getOrDefault("token", ""));
        return Map.of();
    }

    private Map<String, Object> introspect(Map<String, String> form) {
        Issued issued = tokens.get(form.getOrDefault("token", ""));
        if (issued == null || issued.expiresAtMillis() < System.currentTimeMillis()) {
            return Map.of("active", false);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("active", true);
        body.put("username", issued.username());
        body.put("client_id", clientId);
        body.put("token_type", "Bearer");
        body.put("exp", issued.expiresAtMillis() / 1000);
        return body;
    }

    private interface Endpoint {
        Map<String, Object> handle(Map<String, String> form);
    }

    private void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in oauth\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Map<String, Object> body = endpoint.handle(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] json = MAPPER.writeValueAsBytes(body);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.containsKey("error") ? 400 : 200, json.length);
            exchange.getResponseBody().write(json);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
