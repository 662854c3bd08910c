package de.priritor.apitokenauth.platform.auth.other;

import static de.priritor.apitokenauth.TestHost.API;
import static de.priritor.apitokenauth.TestHost.basic;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.plugin.events.ConfigurationDefaultSetter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test helper: tokens, configurations and calls for the token authentication tests. */
final class TokenCalls {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One stored default configuration per started host, kept as a JSON tree.
     */
    private static final Map<TestHost, JsonNode> BASELINE = new ConcurrentHashMap<>();

    private TokenCalls() {
    }

    /** Keeps the plug-in's default configuration for the host as the baseline that {@link #set} changes. */
    static void remember(TestHost host) {
        BASELINE.put(host, MAPPER.valueToTree(host.host.getComponent(ConfigurationDefaultSetter.class).createNewConfigWithDefaultSettings()));
    }

    /** Applies the baseline configuration with these values changed, as a saved JSON configuration would. */
    static void set(TestHost host, Map<String, Object> values) throws Exception {
        // Copied so the stored defaults stay untouched; an empty map applies the defaults
        // unchanged.
        ObjectNode json = ((ObjectNode) BASELINE.get(host)).deepCopy();
        // valueToTree turns Lists and Maps into JSON arrays and objects;
        // Map.of("isBasicAuthDisabled", true) replaces only that one field.
        values.forEach((name, value) -> json.set(name, MAPPER.valueToTree(value)));
        host.host.getComponent(ApiTokenAuthenticationConfigurationService.class)
                .applyConfiguration(MAPPER.treeToValue(json, ApiTokenAuthenticationConfiguration.class), false);
    }

    /** Creates a token for the user (password = user name) with these token settings; answers id and plain text. */
    static JsonNode token(TestHost host, String user, String json) throws Exception {
        // The password is the user name; any status but 200 fails the test and shows the body.
        HttpResponse<String> created = host.call("POST", API + "token", basic(user, user), json);
        assertEquals(200, created.statusCode(), created.body());
        return TestHost.json(created);
    }

    static HttpResponse<String> get(TestHost host, String path, String... headers) throws Exception {
        return send(HttpClient.newHttpClient(), host, "GET", path, headers);
    }

    static HttpResponse<String> send(HttpClient client, TestHost host, String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.host.getPort() + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // headers alternates names and values; an odd count throws an index exception.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static AoUserApiTokenRecord record(TestHost host, JsonNode token) {
        // Looks the stored record up by the id in the token's JSON answer.
        return host.host.getComponent(ActiveObjects.class).get(AoUserApiTokenRecord.class, token.get("id").asInt());
    }

    static String bearer(JsonNode token) {
        return "Bearer " + token.get("plainTextToken").asText();
    }
}
