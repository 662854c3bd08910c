/*
 * Checks the finer rules of token authentication against one licensed Jira test host reached over
 * HTTP. It covers how Authorization headers are parsed, what a read-only scope lets through, IP
 * ranges behind reverse proxies, header value rules, the request guard, session replacement and
 * cluster node selection. The host starts once for the class, and TokenCalls.remember stores its
 * default configuration. That lets resetConfiguration restore the defaults before every test,
 * while tokens created earlier stay in place. The private helpers turn short JSON fragments into
 * token settings, create a token for alice with them and report only the status of a GET of the
 * current user.
 */
package de.priritor.apitokenauth.platform.auth.other;

import static de.priritor.apitokenauth.TestHost.API;
import static de.priritor.apitokenauth.TestHost.basic;
import static de.priritor.apitokenauth.platform.auth.other.TokenAuthenticationTest.MYSELF;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.bearer;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.get;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.remember;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.send;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.set;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.apitokenauth.TestHost;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules that token authentication on Jira and Confluence rests on, over HTTP on a licensed Jira. */
class TokenAuthenticationRulesTest {

    /**
     * Shared by every test; only its configuration is reset between tests, so tokens made by
     * earlier tests remain.
     */
    private static TestHost jira;

    @BeforeAll
    static void start() throws Exception {
        // The second argument true starts a licensed host; TokenAuthenticationTest passes false
        // for its unlicensed one.
        jira = TestHost.start("jira", true);
        // Must run before any set on this host, because set patches the baseline stored here.
        remember(jira);
    }

    @AfterAll
    static void stop() {
        jira.stop();
    }

    /**
     * An empty change map applies the stored defaults, so settings made by one test never leak
     * into the next.
     */
    @BeforeEach
    void resetConfiguration() throws Exception {
        set(jira, Map.of());
    }

    private static String authTest(String... headers) throws Exception {
        JsonNode result = TestHost.json(get(jira, API + "authTest", headers));
        // Reduces the authTest answer to one string, ok on success and otherwise the failure
        // details, so each case is a single string comparison.
        return result.get("isSuccessfulAuthentication").asBoolean() ? "ok" : result.get("authenticationFailureDetails").asText();
    }

    /** GET of the current user with a new token of alice that has these settings, and the headers. */
    private static int withToken(String settings, String... headers) throws Exception {
        // The two extra slots put the Authorization pair first; the caller's headers follow as
        // name/value pairs, since send reads them two at a time.
        String[] all = new String[headers.length + 2];
        all[0] = "Authorization";
        all[1] = bearer(token(jira, "alice", "{" + settings + "}"));
        System.arraycopy(headers, 0, all, 2, headers.length);
        return get(jira, MYSELF, all).statusCode();
    }

    private static int withRanges(String ranges, String... headers) throws Exception {
        return withToken("\"allowedIpRanges\":[" + ranges + "]", headers);
    }

    private static int withRules(String rules, String... headers) throws Exception {
        return withToken("\"headerValueAccessRules\":[" + rules + "]", headers);
    }

    private static String range(String address) {
        // The address is pasted into the JSON without escaping, so it must not contain quotes.
        return "{\"ipAddress\":\"" + address + "\",\"ipAddressTag\":\"\"}";
    }

    private static String rule(String header, String value, int action) {
        // In these tests action 1 is used for allow rules and 2 for deny rules.
        return "{\"requestHeaderName\":\"" + header + "\",\"requestHeaderValue\":\"" + value + "\",\"headerValueAccessRuleAction\":" + action + "}";
    }

    @Test
    void basicAndBearerHeadersAreParsed() throws Exception {
        String plain = token(jira, "alice", "{}").get("plainTextToken").asText();

        assertEquals("ok", authTest("Authorization", "bearer " + plain));
        assertEquals("ok", authTest("Authorization", basic("alice", plain)));
        // A Bearer scheme with nothing after it does not count as a token header at all.
        assertEquals("No valid Bearer or Basic Auth header present", authTest("Authorization", "Bearer"));
        // A Basic value from which no user name and token pair can be taken is refused before any
        // token lookup.
        assertEquals("Could not extract username and token from Basic Auth header", authTest("Authorization", "Basic YWxpY2U="));
        // A correct token under another user name, unknown or the real user bob, is refused as
        // invalid, so a token only authenticates its own user.
        assertEquals("Token is invalid, has been revoked or expired", authTest("Authorization", basic("nobody", plain)));
        assertEquals("Token is invalid, has been revoked or expired", authTest("Authorization", basic("bob", plain)));
    }

    @Test
    void readOnlyScopeCoversSafeMethodsAndTheAppsOwnTokenEndpoint() throws Exception {
        JsonNode readOnly = token(jira, "alice", "{\"tokenScope\":1}");
        // This client has no cookie handler, so no session carries over and every request goes
        // through the scope check.
        HttpClient client = HttpClient.newHttpClient();

        assertEquals(200, send(client, jira, "HEAD", MYSELF, "Authorization", bearer(readOnly)).statusCode());
        // Creating another token through the plug-in's own token endpoint is allowed with a
        // read-only token, although it is a POST.
        assertEquals(200, jira.call(client, "POST", API + "token", bearer(readOnly), "{}").statusCode());
        // Other POSTs to the plug-in, such as to authTest, get the read-only refusal.
        assertTrue(TestHost.json(send(client, jira, "POST", API + "authTest", "Authorization", bearer(readOnly)))
                .get("authenticationFailureDetails").asText().startsWith("The token scope is read-only"));
        assertEquals(200, send(client, jira, "PUT", MYSELF, "Authorization", bearer(token(jira, "alice", "{\"tokenScope\":2}"))).statusCode());
    }

    @Test
    void ipRangesSingleAddressesAndTrustedProxies() throws Exception {
        assertEquals(200, withRanges(range("127.0.0.1")));
        assertEquals(200, withRanges(range("127.0.0.1/32")));
        assertEquals(200, withRanges(range("10.0.0.0/8") + "," + range("127.0.0.0/8")));
        assertEquals(401, withRanges(range("not-an-address")));

        String tenOnly = range("10.0.0.0/8");
        set(jira, Map.of("isReverseProxySupportEnabled", true, "trustedReverseProxyIpAddresses", List.of("10.9.9.9")));
        assertEquals(401, withRanges(tenOnly, "X-Forwarded-For", "10.1.2.3"));

        set(jira, Map.of("isReverseProxySupportEnabled", true, "trustedReverseProxyIpAddresses", List.of("127.0.0.0/8")));
        // With loopback trusted, a forwarded list that starts with the entry unknown is still
        // refused.
        assertEquals(401, withRanges(tenOnly, "X-Forwarded-For", "unknown, 10.1.2.3"));
        assertEquals(200, withRanges(tenOnly, "X-Forwarded-For", "10.1.2.3:4711"));

        set(jira, Map.of("isReverseProxySupportEnabled", true, "trustedReverseProxyIpAddresses", List.of("127.0.0.1"),
                "realIpAddressHeaderName", "Forwarded"));
        assertEquals(200, withRanges(tenOnly, "Forwarded", "for=10.1.2.3;proto=http, for=127.0.0.1"));
    }

    @Test
    void headerRulesDenyBeforeTheyAllow() throws Exception {
        String allowCi = rule("X-Client", "ci-.*", 1);
        // Written in lowercase yet it matches the X-Client header sent, so header names are
        // compared without case.
        String denyNightly = rule("x-client", "ci-nightly", 2);

        assertEquals(200, withRules(allowCi + "," + denyNightly, "X-Client", "ci-7"));
        // ci-nightly matches both rules and is refused: deny wins over allow.
        assertEquals(401, withRules(allowCi + "," + denyNightly, "X-Client", "ci-nightly"));
        assertEquals(401, withRules(allowCi, "X-Client", "laptop"));
        // A deny rule alone, with the header absent, leaves the request allowed.
        assertEquals(200, withRules(denyNightly));
        // An empty deny value refuses any value of the header.
        assertEquals(401, withRules(rule("X-Client", "", 2), "X-Client", "anything"));
        // Action 0 with a non-matching value does not block the request.
        assertEquals(200, withRules(rule("X-Client", "ci-.*", 0), "X-Client", "laptop"));
        // An invalid pattern ends in a server error, not a refusal.
        assertEquals(500, withRules(rule("X-Client", "(", 1), "X-Client", "ci-7"));
    }

    @Test
    void requestGuardLetsSessionsAndTheConfluenceRpcPassWherePasswordBasicIsDisabled() throws Exception {
        // The bearer request below opens a session that this cookie-keeping client carries into
        // later requests.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        send(client, jira, "GET", MYSELF, "Authorization", bearer(token(jira, "alice", "{}")));
        set(jira, Map.of("isBasicAuthDisabled", true));
        String rpc = "/rpc/json-rpc/confluenceservice-v2";

        // Without a session, password Basic on the RPC path is refused by the guard.
        assertEquals(403, get(jira, rpc, "Authorization", basic("bob", "bob")).statusCode());
        // The same password Basic gets past the guard on the client that carries the session.
        assertEquals(200, send(client, jira, "GET", "/profile", "Authorization", basic("bob", "bob")).statusCode());

        set(jira, Map.of("isBasicAuthDisabled", true, "isAllowBasicAuthWithPasswordOnConfluenceRpc", true));
        // With the RPC exception switched on, the guard no longer stops the request; the 404 shows
        // it got past.
        assertEquals(404, get(jira, rpc, "Authorization", basic("bob", "bob")).statusCode());
    }

    @Test
    void aTokenOfAnotherUserReplacesTheSession() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        send(client, jira, "GET", MYSELF, "Authorization", basic("alice", "alice"));

        assertEquals("bob", TestHost.json(send(client, jira, "GET", MYSELF, "Authorization", bearer(token(jira, "bob", "{}")))).get("name").asText());
        // A cookie-only request afterwards is bob as well: the token's user took over the session.
        assertEquals("bob", TestHost.json(send(client, jira, "GET", MYSELF)).get("name").asText());
    }

    @Test
    void onlyTheSelectedClusterNodesAuthenticate() throws Exception {
        String bearer = bearer(token(jira, "alice", "{}"));
        set(jira, Map.of("authenticateOnTheseClusterNodesOnly", List.of("node-2")));
        // While no node-2 is running, this host still authenticates.
        assertEquals(200, get(jira, MYSELF, "Authorization", bearer).statusCode());

        // The third argument is the node name listed in authenticateOnTheseClusterNodesOnly.
        TestHost second = TestHost.start("jira", true, "node-2");
        try {
            remember(second);
            set(second, Map.of("authenticateOnTheseClusterNodesOnly", List.of("node-2")));

            // Once node-2 is up, this host refuses the same token.
            assertEquals(401, get(jira, MYSELF, "Authorization", bearer).statusCode());
            assertEquals(401, jira.call("POST", "/rest/auth/1/session", null, "{\"username\":\"alice\",\"password\":\"wrong\"}").statusCode());
            // The token created through the first host is accepted on node-2.
            assertEquals(200, get(second, MYSELF, "Authorization", bearer).statusCode());
        } finally {
            // Stopped in finally so a failed assertion does not leave the node running.
            second.stop();
        }
    }
}
