/*
 * Starts one Bitbucket host for the class and drives token authentication through HTTP calls
 * against the current-user REST resource. Each test starts from the state set by reset: Basic and
 * Bearer enabled; no IP ranges; path blocking, session invalidation, rate limiting and audit
 * logging off; and an empty audit log. Tokens are created for alice and then used, expired,
 * restricted or rate-limited, and the status, body, headers or audit actions of each answer are
 * checked. A second host started with false shows the login left to the host. The nested class
 * covers session reuse, delegation and the failure handler's statuses.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import static de.priritor.apitokenauth.TestHost.basic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.standin.audit.StandInAuditService;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;
import de.priritor.apitokenauth.rest.UserApiTokenManager;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Token authentication on Bitbucket, through the http-auth handler and its success and failure handlers. */
class BitbucketAuthenticationTest {

    /**
     * The current-user resource answers with the authenticated user's name, which assertUser
     * reads.
     */
    private static final String CURRENT = "/rest/api/1.0/users/current";
    /**
     * Body of refusals whose reason is not shown to the caller: IP and header-rule refusals, and
     * the rule that cannot be evaluated.
     */
    private static final String UNDISCLOSED = "Authentication failed. Please contact your administrator for more details.";

    /**
     * One host for all tests, so the configuration and audit log carry over unless reset clears
     * them.
     */
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("bitbucket", true);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Back to the defaults that the tests change. */
    @BeforeEach
    void reset() {
        // Every field that some test changes is set back here, since all tests share one host and
        // its configuration.
        configure(c -> {
            c.setBasicAuthDisabled(false);
            c.setBearerAuthDisabled(false);
            c.setAllowedIpRanges(List.of());
            c.setIsBlockMaliciousRequestPaths(false);
            c.setIsInvalidateSessionAfterAuthentication(false);
            c.setIsRateLimitingEnabled(false);
            c.setIsAuditLogSuccessfulApiTokenAuthentication(false);
            c.setIsAuditLogAllFailedAuthenticationResults(false);
        });
        // Cleared after configure, so audit checks see only the events recorded after the reset.
        audit().clear();
    }

    private static StandInAuditService audit() {
        return host.host.getComponent(StandInAuditService.class);
    }

    private static List<String> auditActions() {
        // Actions are compared by their i18n key, which in these tests reads as plain English
        // text.
        return audit().events().stream().map(AuditEvent::type).map(t -> t.actionI18nKey()).toList();
    }

    private static String token(String json) throws Exception {
        return host.createToken("alice", "alice", json);
    }

    private static String token() throws Exception {
        return token("{\"tokenDescription\":\"bb\"}");
    }

    private static HttpResponse<String> call(String method, String path, String authorization) throws Exception {
        return host.call(method, path, authorization, null);
    }

    /**
     * Each session has its own CookieManager, so the cookie set by the first call carries the
     * session into later calls that have no Authorization header.
     */
    private static HttpClient session() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static void configure(Consumer<ApiTokenAuthenticationConfiguration> change) {
        host.configure(change);
    }

    private static void expire(String token) {
        // Finds the stored record by the bearer secret and sets its valid-until to 1; the tests
        // that call this then see the token refused as expired.
        AoUserApiTokenRecord record = host.host.getComponent(UserApiTokenManager.class).checkBearerToken(token);
        record.setValidUntil(1);
        record.save();
    }

    private static void assertUser(String name, HttpResponse<String> response) throws Exception {
        // The body is the failure message, so a failed assertion shows what the host answered.
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(name, TestHost.json(response).get("name").asText());
    }

    private static void assertRefused(int status, String body, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        assertTrue(response.body().contains(body), response.body());
    }

    @Test
    void unlicensedHandlerLeavesTheLoginToTheHost() throws Exception {
        // A second host, started with false next to the shared one. Token calls there are refused
        // with 401 by the host's own login, while alice's real password still works.
        TestHost unlicensed = TestHost.start("bitbucket", false);
        try {
            String token = unlicensed.createToken("alice", "alice", "{\"tokenDescription\":\"bb\"}");

            assertEquals(401, unlicensed.call("GET", CURRENT, basic("alice", token), null).statusCode());
            assertEquals(401, unlicensed.call("GET", CURRENT, "Bearer " + token, null).statusCode());
            assertUser("alice", unlicensed.call("GET", CURRENT, basic("alice", "alice"), null));
        } finally {
            unlicensed.stop();
        }
    }

    @Test
    void basicAndBearerTokenAnswerAsTheUser() throws Exception {
        String token = token();

        assertUser("alice", call("GET", CURRENT, basic("alice", token)));
        assertUser("alice", call("POST", CURRENT, "Bearer " + token));
    }

    @Test
    void unknownAndExpiredTokensAreRefusedWithTheHostsJson() throws Exception {
        String token = token();
        expire(token);
        configure(c -> {
            c.setBasicAuthDisabled(true);
            c.setBearerAuthDisabled(true);
        });

        // With both flags set, the unknown Bearer token and the expired token sent by Basic are
        // refused with 401, and the bodies name the host's exception types.
        assertRefused(401, "com.atlassian.bitbucket.AuthorisationException", call("GET", CURRENT, "Bearer nosuchtoken123"));
        assertRefused(401, "IncorrectPasswordAuthenticationException", call("GET", CURRENT, basic("alice", token)));
    }

    @Test
    void readOnlyTokenIsRefusedOnPost() throws Exception {
        // A token with tokenScope 1 may read, but its POST is refused with 403.
        String token = token("{\"tokenDescription\":\"ro\",\"tokenScope\":1}");

        assertUser("alice", call("GET", CURRENT, "Bearer " + token));
        assertRefused(403, "The token scope is read-only", call("POST", CURRENT, "Bearer " + token));
    }

    @Test
    void ipAndHeaderRulesRefuseTheToken() throws Exception {
        String elsewhere = token("{\"tokenDescription\":\"ip\",\"allowedIpRanges\":[{\"ipAddress\":\"10.1.2.0/24\"}]}");
        String denied = token("{\"tokenDescription\":\"header\",\"headerValueAccessRules\":"
                + "[{\"requestHeaderName\":\"Authorization\",\"requestHeaderValue\":\"^Bearer .*\",\"headerValueAccessRuleAction\":2}]}");

        assertRefused(401, UNDISCLOSED, call("GET", CURRENT, "Bearer " + elsewhere));
        assertRefused(401, UNDISCLOSED, call("GET", CURRENT, "Bearer " + denied));
        // Sent by Basic, the same header-rule token does not match ^Bearer, so it authenticates.
        assertUser("alice", call("GET", CURRENT, basic("alice", denied)));

        String plain = token();
        configure(c -> {
            // A global range, unlike the per-token one, is refused with a message naming the
            // caller's address.
            c.setAllowedIpRanges(List.of(new IpAddressWithTag("10.1.2.0/24", "")));
            c.setBasicAuthDisabled(true);
        });
        assertRefused(401, "Unauthorized authentication: IP address 127.0.0.1", call("GET", CURRENT, "Bearer " + plain));
    }

    @Test
    void maliciousPathIsRefusedWith400() throws Exception {
        String token = token();
        configure(c -> {
            c.setIsBlockMaliciousRequestPaths(true);
            c.setBasicAuthDisabled(true);
        });

        // The ;x suffix makes the path count as malicious, and the message repeats the path.
        assertRefused(400, "Blocking this request as it is very likely malicious. Path is: " + CURRENT + ";x",
                call("GET", CURRENT + ";x", "Bearer " + token));
    }

    @Test
    void authTestAnswersItsJsonResult() throws Exception {
        String token = token();

        // authTest answers with JSON that describes the authentication result instead of refusing
        // the call.
        JsonNode success = TestHost.json(call("GET", TestHost.API + "authTest", "Bearer " + token));
        assertTrue(success.get("isSuccessfulAuthentication").asBoolean(), success.toString());

        // an unknown Bearer token reaches the resource anonymously, an unknown Basic one the failure handler
        for (String authorization : List.of("Bearer nosuchtoken123", basic("alice", "nosuchtoken123"))) {
            HttpResponse<String> failed = call("POST", TestHost.API + "authTest", authorization);
            assertEquals(200, failed.statusCode());
            // Both kinds of call end with the same failure text in a 200 answer.
            assertEquals("Token is invalid, has been revoked or expired",
                    TestHost.json(failed).get("authenticationFailureDetails").asText(), failed.body());
        }
    }

    @Test
    void laterRequestOfTheSessionIsValidated() throws Exception {
        HttpClient session = session();
        // The first call authenticates with the token and sets the session cookie; the second
        // sends only that cookie.
        host.call(session, "GET", CURRENT, "Bearer " + token(), null);

        assertUser("alice", host.call(session, "GET", CURRENT, null, null));
    }

    @Test
    void emptyBucketAnswers429() throws Exception {
        configure(c -> {
            c.setIsRateLimitingEnabled(true);
            // A bucket of two with lifetime 1: two requests pass and the third is refused.
            c.setRateLimitBucketSize(2);
            c.setRateLimitBucketLifetime(1);
        });
        String token = token();

        assertUser("alice", call("GET", CURRENT, "Bearer " + token));
        assertUser("alice", call("GET", CURRENT, "Bearer " + token));
        HttpResponse<String> limited = call("GET", CURRENT, "Bearer " + token);

        assertRefused(429, "You've exceeded the rate limit for your token", limited);
        assertEquals(2, TestHost.json(limited).get("requestBucketSize").asInt());
        // ATA-RL-REMAINING gives the requests left in the bucket, which is 0 once it is empty.
        assertEquals("0", limited.headers().firstValue("ATA-RL-REMAINING").orElseThrow());
    }

    @Test
    void authenticationsAreAuditedAsConfigured() throws Exception {
        String token = token();
        audit().clear();
        call("GET", CURRENT, "Bearer " + token);
        call("GET", CURRENT, "Bearer nosuchtoken123");
        // With both audit flags off, neither the success nor the failure is recorded.
        assertEquals(List.of(), auditActions());

        configure(c -> {
            c.setIsAuditLogSuccessfulApiTokenAuthentication(true);
            c.setIsAuditLogAllFailedAuthenticationResults(true);
        });
        call("GET", CURRENT, "Bearer " + token);
        call("GET", CURRENT, "Bearer nosuchtoken123");

        // One event per request, in request order.
        assertEquals(List.of("Successful Authentication", "Failed Bearer Authentication"), auditActions());
    }

    /** What only the Bitbucket handler does: session reuse, delegation to the host, the failure handler's statuses. */
    @Nested
    class BitbucketBranches {

        @Test
        void sessionOfAReadOnlyTokenKeepsItsScopeUntilTheTokenExpires() throws Exception {
            HttpClient session = session();
            String token = token("{\"tokenDescription\":\"ro\",\"tokenScope\":1}");
            // The session is opened with Basic auth on a read-only token, and later cookie-only
            // requests keep that scope.
            host.call(session, "GET", CURRENT, basic("alice", token), null);

            assertRefused(403, "The token scope is read-only", host.call(session, "POST", CURRENT, null, null));
            assertUser("alice", host.call(session, "GET", CURRENT, null, null));

            expire(token);
            // After expiry, the first session request gets this specific message, and the next one
            // is refused with 401 as well.
            assertRefused(401, "Token has been revoked or expired while in session", host.call(session, "GET", CURRENT, null, null));
            assertEquals(401, host.call(session, "GET", CURRENT, null, null).statusCode());
        }

        @Test
        void sessionRequestsDrawFromTheTokensBucket() throws Exception {
            configure(c -> {
                c.setIsRateLimitingEnabled(true);
                c.setRateLimitBucketSize(2);
                c.setRateLimitBucketLifetime(1);
            });
            HttpClient session = session();
            // The token call takes one request from the bucket of two, so one more session request
            // passes and the next gets 429.
            host.call(session, "GET", CURRENT, "Bearer " + token(), null);

            assertUser("alice", host.call(session, "GET", CURRENT, null, null));
            assertEquals(429, host.call(session, "GET", CURRENT, null, null).statusCode());
        }

        @Test
        void sessionIsDroppedAfterAuthenticationWhenConfigured() throws Exception {
            // With invalidation on, the cookie from a successful token call no longer
            // authenticates.
            configure(c -> c.setIsInvalidateSessionAfterAuthentication(true));
            HttpClient session = session();

            assertUser("alice", host.call(session, "GET", CURRENT, "Bearer " + token(), null));
            assertEquals(401, host.call(session, "GET", CURRENT, null, null).statusCode());
        }

        @Test
        void passwordIsLeftToTheHostUnlessBasicAuthIsDisabled() throws Exception {
            configure(c -> c.setIsAuditLogAllFailedAuthenticationResults(true));

            // A real password sent by Basic is passed to the host and recorded under the action
            // that hands over to the default authenticator.
            assertUser("alice", call("GET", CURRENT, basic("alice", "alice")));
            assertEquals(List.of("Passing Authentication to the Default Authenticator"), auditActions());
            // the host's own refusal has no numeric key: the failure handler answers 401 with its message
            assertRefused(401, "Invalid username or password.", call("GET", CURRENT, basic("alice", "wrong")));

            configure(c -> c.setBasicAuthDisabled(true));
            // Once Basic auth is disabled, even the correct password is refused.
            assertRefused(401, "IncorrectPasswordAuthenticationException", call("GET", CURRENT, basic("alice", "alice")));
        }

        @Test
        void headerRuleThatCannotBeEvaluatedAnswers500() throws Exception {
            // The pattern "(" is an unclosed group that cannot compile, so the answer is 500 with
            // the undisclosed message rather than 401.
            String token = token("{\"tokenDescription\":\"bad rule\",\"headerValueAccessRules\":"
                    + "[{\"requestHeaderName\":\"Authorization\",\"requestHeaderValue\":\"(\",\"headerValueAccessRuleAction\":2}]}");

            assertRefused(500, UNDISCLOSED, call("GET", CURRENT, "Bearer " + token));
        }
    }
}
