/*
 * Runs token authentication end to end over HTTP against Jira and Confluence test hosts, plus a
 * local OAuth server whose introspection URL Confluence can be told to use. The hosts and the
 * server start once for the class. Before each test, both hosts get their default configuration
 * back through TokenCalls.set and their recorded audit events are cleared. Tokens are made through
 * the plug-in's REST endpoint by TokenCalls.token; expiry and revocation are produced by changing
 * or deleting the stored token record directly. Most assertions look at a status, a header or a
 * text in the body to tell whether the plug-in or the host itself answered.
 */
package de.priritor.apitokenauth.platform.auth.other;

import static de.priritor.apitokenauth.TestHost.API;
import static de.priritor.apitokenauth.TestHost.basic;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.bearer;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.get;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.record;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.remember;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.send;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.set;
import static de.priritor.apitokenauth.platform.auth.other.TokenCalls.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.standin.audit.StandInAuditService;
import com.atlassian.standin.oauth.StandInOAuthServer;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Token authentication through the servlet filters of Jira and Confluence, over HTTP. */
class TokenAuthenticationTest {

    /**
     * Jira's current-user path; package-private so TokenAuthenticationRulesTest can import it.
     */
    static final String MYSELF = "/rest/api/2/myself";
    private static TestHost jira;
    private static TestHost confluence;
    private static StandInOAuthServer oauth;

    @BeforeAll
    static void start() throws Exception {
        jira = TestHost.start("jira", true);
        confluence = TestHost.start("confluence", true);
        // This client id and secret must match accessTokenClientId and accessTokenClientSecret in
        // the Confluence access token test.
        oauth = new StandInOAuthServer("confluence-client", "s3cret").start(0);
        // Each host's defaults must be stored before any set on it.
        remember(jira);
        remember(confluence);
    }

    @AfterAll
    static void stop() {
        jira.stop();
        confluence.stop();
        oauth.close();
    }

    @BeforeEach
    void resetConfiguration() throws Exception {
        for (TestHost host : List.of(jira, confluence)) {
            set(host, Map.of());
            // Clearing here lets the audit test see only the events of its own requests.
            host.host.getComponent(StandInAuditService.class).clear();
        }
    }

    // --- the jobs

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence"})
    void basicUserTokenAndBearerTokenAnswerAsTheUser(String product) throws Exception {
        TestHost host = product.equals("jira") ? jira : confluence;
        // Confluence has its own current-user path; both answers carry the user in the name field.
        String myself = product.equals("jira") ? MYSELF : "/rest/api/user/current";
        JsonNode token = token(host, "alice", "{}");

        // Basic with the user name and the plain token as password.
        assertEquals("alice", TestHost.json(get(host, myself, "Authorization", basic("alice", token.get("plainTextToken").asText()))).get("name").asText());
        assertEquals("alice", TestHost.json(get(host, myself, "Authorization", bearer(token))).get("name").asText());
    }

    @Test
    void unlicensedTheTokenGoesOnUntouchedAndTheHostRefusesIt() throws Exception {
        // false starts a host without licence; creating a token on it still answers 200, as token
        // asserts.
        TestHost unlicensed = TestHost.start("jira", false);
        try {
            HttpResponse<String> response = get(unlicensed, MYSELF, "Authorization", bearer(token(unlicensed, "alice", "{}")));

            // A 401 with the host's Not logged in text shows the token reached the host untouched.
            assertEquals(401, response.statusCode());
            assertTrue(response.body().contains("Not logged in"), response.body());
        } finally {
            unlicensed.stop();
        }
    }

    @Test
    void unknownRevokedOrExpiredTokensArePassedOnOrRefusedAsConfigured() throws Exception {
        JsonNode expired = token(jira, "alice", "{}");
        AoUserApiTokenRecord record = record(jira, expired);
        // A validUntil one second in the past makes the token expired; save writes the change.
        record.setValidUntil(System.currentTimeMillis() - 1000);
        record.save();
        JsonNode revoked = token(jira, "alice", "{}");
        // Deleting the record is how revocation is produced here.
        jira.host.getComponent(ActiveObjects.class).delete(record(jira, revoked));
        String expiredBasic = basic("alice", expired.get("plainTextToken").asText());

        // passed on: the host's own login refuses them
        assertTrue(get(jira, MYSELF, "Authorization", expiredBasic).headers().firstValue("WWW-Authenticate").isPresent());
        // The revoked bearer token is likewise passed to the host, which answers Not logged in.
        assertTrue(get(jira, MYSELF, "Authorization", bearer(revoked)).body().contains("Not logged in"));

        set(jira, Map.of("isBasicAuthDisabled", true, "isBearerAuthDisabled", true));
        // With both flags set, failed tokens are refused instead of passed on: an expired Basic
        // token gets a Basic Authentication Failure page.
        assertTrue(get(jira, MYSELF, "Authorization", expiredBasic).body().contains("Error 401 Basic Authentication Failure"));
        // An unknown bearer value is answered that the client must be authenticated.
        assertTrue(get(jira, MYSELF, "Authorization", "Bearer unknownTokenValue").body().contains("Client must be authenticated"));
    }

    @Test
    void readOnlyTokenMayReadButNotWrite() throws Exception {
        JsonNode token = token(jira, "alice", "{\"tokenScope\":1}");

        assertEquals(200, get(jira, MYSELF, "Authorization", bearer(token)).statusCode());
        // 403, not 401: the token authenticates, but a write with read-only scope is denied.
        assertEquals(403, send(HttpClient.newHttpClient(), jira, "POST", MYSELF, "Authorization", bearer(token)).statusCode());
    }

    @Test
    void tokenAndGlobalIpRulesRefuseOtherClients() throws Exception {
        JsonNode token = token(jira, "alice", "{\"allowedIpRanges\":[{\"ipAddress\":\"10.0.0.0/8\",\"ipAddressTag\":\"\"}]}");
        JsonNode unrestricted = token(jira, "alice", "{}");
        assertEquals(401, get(jira, MYSELF, "Authorization", bearer(token)).statusCode());

        set(jira, Map.of("allowedIpRanges", List.of(Map.of("ipAddress", "192.168.0.0/16", "ipAddressTag", "office"))));
        assertTrue(get(jira, MYSELF, "Authorization", bearer(unrestricted)).body().contains("Not logged in"));

        set(jira, Map.of("allowedIpRanges", List.of(Map.of("ipAddress", "192.168.0.0/16", "ipAddressTag", "office")),
                "isBasicAuthDisabled", true));
        // With isBasicAuthDisabled added, the refusal carries AUTHENTICATED_FAILED instead of the
        // host's text.
        assertTrue(get(jira, MYSELF, "Authorization", bearer(unrestricted)).body().contains("AUTHENTICATED_FAILED"));
    }

    @Test
    void headerRulesRefuseRequestsWithoutTheAllowedHeader() throws Exception {
        JsonNode token = token(jira, "alice",
                "{\"headerValueAccessRules\":[{\"requestHeaderName\":\"X-Client\",\"requestHeaderValue\":\"ci-.*\",\"headerValueAccessRuleAction\":1}]}");

        // An allow rule refuses requests that lack the header.
        assertEquals(401, get(jira, MYSELF, "Authorization", bearer(token)).statusCode());
        assertEquals(200, get(jira, MYSELF, "Authorization", bearer(token), "X-Client", "ci-7").statusCode());
    }

    @Test
    void endpointOutsideTheAllowListIsLeftToTheHost() throws Exception {
        JsonNode token = token(jira, "alice", "{}");
        set(jira, Map.of("endpointsAllowingApiTokenAuthentication", List.of("/rest/de.priritor.apitokenauth/"),
                "isBearerAuthDisabled", true));

        // MYSELF lies outside the only allowed path, so the plug-in leaves the request alone
        // despite isBearerAuthDisabled, and the host answers Not logged in.
        HttpResponse<String> response = get(jira, MYSELF, "Authorization", bearer(token));

        assertTrue(response.body().contains("Not logged in"), response.body());
    }

    @Test
    void jiraSessionLoginWithTokenAnswersTheSessionAndTheSessionIsReused() throws Exception {
        JsonNode token = token(jira, "alice", "{\"tokenScope\":1}");
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        // The plain read-only token is the password of a Jira session login; the cookie client
        // keeps the resulting session.
        HttpResponse<String> login = jira.call(client, "POST", "/rest/auth/1/session", null,
                "{\"username\":\"alice\",\"password\":\"" + token.get("plainTextToken").asText() + "\"}");

        JsonNode session = TestHost.json(login).get("session");
        assertEquals("JSESSIONID", session.get("name").asText(), login.body());
        // The session value in the JSON must also be the cookie that was set.
        assertTrue(login.headers().firstValue("Set-Cookie").orElse("").contains(session.get("value").asText()));
        // A cookie-only request then answers as alice.
        assertEquals("alice", TestHost.json(send(client, jira, "GET", MYSELF)).get("name").asText());
        // a password is not a token: the body is handed on to the host's own session login
        assertEquals(200, jira.call("POST", "/rest/auth/1/session", null, "{\"username\":\"bob\",\"password\":\"bob\"}").statusCode());
        // from outside the global ranges the password is checked by the host's session login alone
        set(jira, Map.of("allowedIpRanges", List.of(Map.of("ipAddress", "192.168.0.0/16", "ipAddressTag", "office"))));
        assertEquals(401, jira.call("POST", "/rest/auth/1/session", null, "{\"username\":\"bob\",\"password\":\"wrong\"}").statusCode());
        assertEquals(200, jira.call("POST", "/rest/auth/1/session", null, "{\"username\":\"bob\",\"password\":\"bob\"}").statusCode());
    }

    @Test
    void authTestAnswersItsJsonResult() throws Exception {
        JsonNode token = token(confluence, "alice", "{}");

        JsonNode success = TestHost.json(get(confluence, API + "authTest", "Authorization", bearer(token)));
        // A plain password sent as a Basic token is reported as an invalid token.
        JsonNode failure = TestHost.json(get(confluence, API + "authTest", "Authorization", basic("alice", "not-a-token")));

        assertTrue(success.get("isSuccessfulAuthentication").asBoolean(), success.toString());
        assertFalse(failure.get("isSuccessfulAuthentication").asBoolean());
        assertEquals("Token is invalid, has been revoked or expired", failure.get("authenticationFailureDetails").asText());
    }

    @Test
    void requestGuardBlocksMaliciousPathsPasswordLoginsAndOutOfScopeSessionRequests() throws Exception {
        JsonNode token = token(jira, "alice", "{\"tokenScope\":1}");
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The read-only token opens a session on the cookie client, used by the last two
        // assertions.
        assertEquals(200, send(client, jira, "GET", MYSELF, "Authorization", bearer(token)).statusCode());
        // Before the guard is configured, a path with a ;x=1 parameter only gets Jira's 404.
        assertEquals(404, get(jira, "/rest/api/2/issue;x=1").statusCode());

        set(jira, Map.of("isBasicAuthDisabled", true, "isBlockMaliciousRequestPaths", true));

        // With isBlockMaliciousRequestPaths the same path is refused with 400.
        assertEquals(400, get(jira, "/rest/api/2/issue;x=1").statusCode());
        // Password Basic is refused by the guard once isBasicAuthDisabled is set.
        assertEquals(403, get(jira, "/profile", "Authorization", basic("alice", "alice")).statusCode());
        // A session opened by a read-only token may not POST, although this request sends no
        // token.
        assertEquals(403, send(client, jira, "POST", MYSELF).statusCode());
        assertEquals(200, send(client, jira, "GET", MYSELF).statusCode());
    }

    @Test
    void successAndFailureAreAuditedAsConfigured() throws Exception {
        JsonNode token = token(jira, "alice", "{\"tokenScope\":1}");
        StandInAuditService audit = jira.host.getComponent(StandInAuditService.class);
        audit.clear();
        get(jira, MYSELF, "Authorization", bearer(token));
        send(HttpClient.newHttpClient(), jira, "POST", MYSELF, "Authorization", bearer(token));
        // With the default configuration neither the success nor the permission denial is audited.
        assertEquals(List.of(), audit.events());

        set(jira, Map.of("isAuditLogSuccessfulApiTokenAuthentication", true, "isAuditLogPermissionDeniedFailures", true));
        get(jira, MYSELF, "Authorization", bearer(token));
        send(HttpClient.newHttpClient(), jira, "POST", MYSELF, "Authorization", bearer(token));

        // Each flag adds one event, in request order: the successful GET, then the denied POST.
        assertEquals(List.of("Successful Authentication", "Permission Denied"),
                audit.events().stream().map(AuditEvent::type).map(t -> t.actionI18nKey()).toList());
    }

    @Test
    void lastAccessedIsUpdated() throws Exception {
        JsonNode token = token(jira, "alice", "{}");
        // Taken before the request, so an updated lastAccessed is at least this value.
        long before = System.currentTimeMillis();

        get(jira, MYSELF, "Authorization", bearer(token));

        assertTrue(record(jira, token).getLastAccessed() >= before);
    }

    @Test
    void sessionIsReusedUntilItsTokenIsRevokedOrInvalidationIsConfigured() throws Exception {
        JsonNode token = token(jira, "alice", "{}");
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        send(client, jira, "GET", MYSELF, "Authorization", bearer(token));
        // The cookie alone is enough while the token's record exists.
        assertEquals(200, send(client, jira, "GET", MYSELF).statusCode());

        jira.host.getComponent(ActiveObjects.class).delete(record(jira, token));
        // Deleting the token record also ends the access of its session.
        assertEquals(401, send(client, jira, "GET", MYSELF).statusCode());

        set(jira, Map.of("isInvalidateSessionAfterAuthentication", true));
        JsonNode other = token(jira, "alice", "{}");
        HttpClient second = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(200, send(second, jira, "GET", MYSELF, "Authorization", bearer(other)).statusCode());
        // With isInvalidateSessionAfterAuthentication, the token request succeeds but leaves no
        // session for a cookie-only request.
        assertEquals(401, send(second, jira, "GET", MYSELF).statusCode());
    }

    @Test
    void confluenceAccessTokenIsValidatedAtTheIntrospectionUrl() throws Exception {
        set(confluence, Map.of("isAccessTokenValidation", true, "accessTokenValidationUrl", oauth.getIntrospectionUrl(),
                "accessTokenClientId", "confluence-client", "accessTokenClientSecret", "s3cret",
                "accessTokenValidationAttribute", "active", "accessTokenUsernameAttribute", "username"));
        // Confluence checks access tokens at the OAuth server's introspection URL, reading active
        // for validity and username for the user; this token is issued for bob.
        String accessToken = oauth.issue("bob");

        // The access token is sent as a Bearer value with the cai: prefix.
        HttpResponse<String> active = get(confluence, "/rest/api/user/current", "Authorization", "Bearer cai:" + accessToken);
        oauth.revoke(accessToken);
        HttpResponse<String> inactive = get(confluence, "/rest/api/user/current", "Authorization", "Bearer cai:" + accessToken);

        assertEquals("bob", TestHost.json(active).get("name").asText(), active.body());
        // After revocation the introspection no longer reports the token active, and the request
        // is refused.
        assertEquals(401, inactive.statusCode());
    }
}
