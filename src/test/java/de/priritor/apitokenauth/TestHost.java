/*
 * Starts a host for a product and node ID, optionally licensed, and wraps the HTTP calls that
 * tests make against its REST API. Tests start it, drive it through call, createToken or
 * configure, and then stop it. call uses either a fresh client without cookies or any client
 * passed in, such as the shared cookie-keeping one for session tests. configure changes the
 * running configuration in place and applies it directly, not through a REST save.
 */
package de.priritor.apitokenauth;

import com.atlassian.standin.host.StandInHost;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Test helper: a stand-in host on a free port, and HTTP calls to it. A licensed host gets its
 * licensed answer from here, the test code, alone.
 */
public final class TestHost {

    /**
     * Base path of the plug-in's user REST endpoints; createToken appends token to it.
     */
    public static final String API = "/rest/de.priritor.apitokenauth/1.0/user/";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final StandInHost host;
    /** Keeps the cookies (the HTTP session) of its calls. */
    public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private TestHost(StandInHost host) {
        this.host = host;
    }

    public static TestHost start(String product, boolean licensed) throws Exception {
        return start(product, licensed, "node-1");
    }

    public static TestHost start(String product, boolean licensed, String nodeId) throws Exception {
        // Port 0 goes to the host, and calls read the actual port back through host.getPort().
        StandInHost host = new StandInHost(product, 0, nodeId);
        if (licensed) {
            // Only a licensed host gets a PluginLicenseManager from this code, one whose licence
            // is present and answers true; an unlicensed host gets none registered here.
            host.withService(PluginLicenseManager.class, () -> Optional.of(() -> true));
        }
        host.start();
        return new TestHost(host);
    }

    public void stop() {
        host.stop();
    }

    /** Changes the running configuration of the plug-in, as a saved configuration would. */
    public void configure(Consumer<ApiTokenAuthenticationConfiguration> change) {
        ApiTokenAuthenticationConfigurationService service = host.getComponent(ApiTokenAuthenticationConfigurationService.class);
        ApiTokenAuthenticationConfiguration config = service.getRunningConfiguration();
        change.accept(config);
        service.applyConfiguration(config, false);
    }

    public static String basic(String user, String secret) {
        // Builds the header from user:secret as UTF-8 in Base64; for alice and pw the encoded part
        // is YWxpY2U6cHc=.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /** A call without cookies; authorization may be null. */
    public HttpResponse<String> call(String method, String path, String authorization, String json) throws IOException, InterruptedException {
        // A new client for each call carries no cookies from earlier calls, so without
        // authorization the call has no credentials.
        return call(HttpClient.newHttpClient(), method, path, authorization, json);
    }

    public HttpResponse<String> call(HttpClient with, String method, String path, String authorization, String json)
            throws IOException, InterruptedException {
        // A null json sends no body and no Content-Type; otherwise the text is the body and is
        // sent as application/json.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return with.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> response) throws IOException {
        return MAPPER.readTree(response.body());
    }

    /** Creates a token for the user, logged in with the password, and answers its plain text. */
    public String createToken(String user, String password, String json) throws Exception {
        HttpResponse<String> response = call("POST", API + "token", basic(user, password), json);
        // Any status other than 200 fails with the status and the body, so the test shows why the
        // token was refused.
        if (response.statusCode() != 200) {
            throw new IllegalStateException(response.statusCode() + " " + response.body());
        }
        // If plainTextToken is missing from the response, get returns null and asText throws a
        // NullPointerException.
        return json(response).get("plainTextToken").asText();
    }
}
