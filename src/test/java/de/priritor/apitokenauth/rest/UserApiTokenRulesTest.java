/*
 * Covers the permission, validation and error answers of the token REST API by sending requests as
 * admin, alice, bob or no one against one shared host. Several tests change the host configuration
 * through host.configure, and defaults puts every one of those settings back after each test, so
 * tests do not depend on their order. Results are read from status codes, error messages and,
 * through countOf, from how many matching tokens the admin can still find. Descriptions carry RUN
 * so counts ignore tokens left in the shared database by earlier runs.
 */
package de.priritor.apitokenauth.rest;

import static de.priritor.apitokenauth.TestHost.API;
import static de.priritor.apitokenauth.TestHost.basic;
import static de.priritor.apitokenauth.TestHost.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.apitokenauth.TestHost;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The permission, validation and error branches of the token REST API. */
class UserApiTokenRulesTest {

    /**
     * User keys of the host's admin, alice and bob, used where the API takes or returns a user
     * key.
     */
    private static final String ADMIN = "10000";
    private static final String ALICE = "10001";
    private static final String BOB = "10002";
    private static TestHost host;
    /**
     * Its prefix differs from the one in UserApiTokenResourceTest, so descriptions made by the two
     * classes do not match each other's filters.
     */
    private static final String RUN = "q" + Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira", false);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Back to the defaults that each test changes. */
    @AfterEach
    void defaults() {
        // Resets every setting that any test here changes: everyone may create tokens, no group
        // list, read-write allowed, no token maximum, no validity limit, no rate limiting, no
        // mandatory encryption.
        host.configure(c -> {
            c.setEveryoneCanCreateToken(true);
            c.setGroupsWithCreateTokenPermission(List.of());
            c.setIsCanOnlyCreateReadOnlyToken(false);
            c.setMaxActiveTokensPerUser(0);
            c.setTokenValidityInMonth(0);
            c.setIsRateLimitingEnabled(false);
            c.setIsMandatoryToEncryptOnBehalfTokens(false);
        });
    }

    static HttpResponse<String> as(String user, String method, String path, String body) throws Exception {
        // A null user sends no credentials at all, which is how the unauthenticated cases are
        // made.
        return host.call(method, API + path, user == null ? null : basic(user, user), body);
    }

    static int status(String user, String method, String path, String body) throws Exception {
        return as(user, method, path, body).statusCode();
    }

    /**
     * Asks as admin, who may filter across users, how many of the user's tokens have a description
     * matching the filter.
     */
    static int countOf(String user, String description) throws Exception {
        return json(as("admin", "GET", "tokensByFilter?userFilter=" + user + "&descriptionFilter=" + description, null))
                .get("total").asInt();
    }

    @Test
    void notLoggedInIsRefused() throws Exception {
        // Each endpoint refuses an anonymous caller with 401, whatever the method.
        assertEquals(401, status(null, "POST", "token", "{}"));
        assertEquals(401, status(null, "GET", "token", null));
        assertEquals(401, status(null, "GET", "configuration", null));
        assertEquals(401, status(null, "DELETE", "token/deleteAllFor/" + BOB, null));
    }

    @Test
    void othersTokensNeedTheOnBehalfPermission() throws Exception {
        // A token of bob's that alice then tries to reach by every route below.
        int bobs = json(as("bob", "POST", "token", "{\"tokenDescription\":\"" + RUN + "bobs\"}")).get("id").asInt();

        HttpResponse<String> forBob = as("alice", "POST", "token", "{\"tokenForUserKey\":\"" + BOB + "\"}");
        assertEquals(403, forBob.statusCode());
        assertEquals("You don't have permissions to create tokens for other users.", json(forBob).get("errorMessage").asText());
        assertEquals(403, status("alice", "GET", "userKeyByEmail?email=bob@example.com", null));
        assertEquals(403, status("alice", "GET", "tokensByFilter", null));
        assertEquals(403, status("alice", "GET", "tokenDetails/" + bobs, null));
        assertEquals(403, status("alice", "PATCH", "token/" + bobs, "{\"tokenDescription\":\"x\"}"));
        // Deleting another user's token without naming the owner answers false instead of 403;
        // naming the owner in the body gets 403.
        assertEquals("false", as("alice", "DELETE", "token/" + bobs, null).body());
        assertEquals(403, status("alice", "DELETE", "token/" + bobs, "{\"tokenForUserKey\":\"" + BOB + "\"}"));
        assertEquals(403, status("alice", "DELETE", "token/deleteAllFor/" + BOB, null));
        // None of alice's attempts removed bob's token.
        assertEquals(1, countOf(BOB, RUN + "bobs"));

        assertEquals(200, status("admin", "GET", "tokenDetails/" + bobs, null));
        assertEquals(204, status("admin", "PATCH", "token/" + bobs, "{\"tokenDescription\":\"" + RUN + "renamed\"}"));
        assertEquals("true", as("admin", "DELETE", "token/" + bobs, "{\"tokenForUserKey\":\"" + BOB + "\"}").body());
        // The rename and the delete both went through, so no token with either description is
        // left.
        assertEquals(0, countOf(BOB, RUN + "renamed"));
    }

    @Test
    void createPermissionLimitsOwnTokensButNotOnBehalfOnes() throws Exception {
        // Only the developers group may create tokens; the results below show alice is in it and
        // bob is not.
        host.configure(c -> {
            c.setEveryoneCanCreateToken(false);
            c.setGroupsWithCreateTokenPermission(List.of("developers"));
        });

        assertEquals(200, status("alice", "POST", "token", "{}"));
        assertEquals(403, status("bob", "POST", "token", "{}"));
        // The padded key still names the admin himself, so it is trimmed and the request is judged
        // as one for himself, which the missing create permission refuses.
        HttpResponse<String> adminForHimself = as("admin", "POST", "token", "{\"tokenForUserKey\":\" " + ADMIN + " \"}");
        assertEquals(403, adminForHimself.statusCode());
        assertEquals("You don't have permissions to create tokens for yourself.", json(adminForHimself).get("errorMessage").asText());
        // Creating on behalf of others is still allowed to the admin under the same settings.
        assertEquals(200, status("admin", "POST", "token", "{\"tokenForUserKey\":\"" + BOB + "\"}"));
        // Under the same settings the admin is also refused deleting all of bob's tokens.
        assertEquals(403, status("admin", "DELETE", "token/deleteAllFor/" + BOB, null));
        JsonNode bob = json(as("bob", "GET", "configuration", null)).get("frontendState");
        assertFalse(bob.get("isAllowedToCreateTokens").asBoolean());
        // Losing the create permission does not take away the right to use tokens.
        assertTrue(bob.get("isAllowedToUseTokens").asBoolean());
    }

    @Test
    void onBehalfTargetMustBeAnExistingUser() throws Exception {
        // A key of only spaces is treated as empty.
        assertEquals("User key was null or empty for some reason",
                json(as("admin", "POST", "token", "{\"tokenForUserKey\":\"  \"}")).get("errorMessage").asText());
        assertEquals("The user key you provided does not belong to any user.",
                json(as("admin", "POST", "token", "{\"tokenForUserKey\":\"99999\"}")).get("errorMessage").asText());
    }

    @Test
    void readWriteScopeOnlyWhereAllowed() throws Exception {
        // Only read-only tokens may be created for oneself.
        host.configure(c -> c.setIsCanOnlyCreateReadOnlyToken(true));

        assertEquals(403, status("bob", "POST", "token", "{\"tokenScope\":2}"));
        // Scope 0 is answered as scope 1, read only.
        assertEquals(1, json(as("bob", "POST", "token", "{\"tokenScope\":0}")).get("tokenScope").asInt());
        // The read-only restriction does not apply to a token the admin creates on behalf of bob.
        assertEquals(2, json(as("admin", "POST", "token", "{\"tokenForUserKey\":\"" + BOB + "\",\"tokenScope\":2}"))
                .get("tokenScope").asInt());
        assertFalse(json(as("bob", "GET", "configuration", null)).get("frontendState")
                .get("isAllowedToCreateReadWriteTokens").asBoolean());
    }

    @Test
    void noMoreActiveTokensThanTheMaximum() throws Exception {
        // Other tests leave tokens for alice in the shared database, so they are all removed
        // before the maximum is set.
        assertEquals(204, status("admin", "DELETE", "token/deleteAllFor/" + ALICE, null));
        host.configure(c -> c.setMaxActiveTokensPerUser(2));
        assertEquals(200, status("alice", "POST", "token", "{}"));
        // A token created on behalf of alice counts toward her maximum too, so with this one the
        // limit of 2 is reached.
        assertEquals(200, status("admin", "POST", "token", "{\"tokenForUserKey\":\"" + ALICE + "\"}"));

        HttpResponse<String> third = as("alice", "POST", "token", "{}");

        assertEquals(400, third.statusCode());
        // The message text, double space included, is compared exactly as the server builds it.
        assertEquals("The maximum number of 2  allowed active tokens for user alice has been reached.",
                json(third).get("errorMessage").asText());
    }

    @Test
    void expiryWithinTheAllowedValidity() throws Exception {
        host.configure(c -> c.setTokenValidityInMonth(1));
        Instant inAYear = Instant.now().plus(365, ChronoUnit.DAYS);
        // Cut to whole seconds so the echoed expiry can be compared to the millisecond.
        Instant inAWeek = Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);

        // A year ahead lies beyond the one-month validity and is refused with 400.
        HttpResponse<String> tooLate = as("bob", "POST", "token", "{\"tokenExpirationDateTime\":\"" + inAYear + "\"}");
        assertEquals(400, tooLate.statusCode());
        assertTrue(json(tooLate).get("errorMessage").asText().endsWith("within the next 1 month."));
        JsonNode week = json(as("bob", "POST", "token", "{\"tokenExpirationDateTime\":\"" + inAWeek + "\"}"));
        assertEquals(inAWeek.toEpochMilli(), week.get("tokenExpirationDateTimeMillis").asLong());
        // A validity of 24 months asked for is capped to the configured 1 month.
        JsonNode capped = json(as("bob", "POST", "token", "{\"tokenValidityTimeInMonths\":24}"));
        assertEquals(1, capped.get("tokenValidityTimeInMonths").asInt());
        long month = capped.get("tokenExpirationDateTimeMillis").asLong() - System.currentTimeMillis();
        // A month from now lasts 28 to 31 days, so the gap must lie between 27 and 32 days to
        // allow for that and for timing.
        assertTrue(month > 27L * 86_400_000 && month < 32L * 86_400_000, String.valueOf(month));
        // A date that cannot be parsed is reported as an illegal argument.
        assertTrue(json(as("bob", "POST", "token", "{\"tokenExpirationDateTime\":\"soon\"}"))
                .get("errorMessage").asText().startsWith("Illegal argument: "));
    }

    @Test
    void rateLimitTakesTheSmallerOfRequestAndConfiguration() throws Exception {
        // With rate limiting off the requested bucket is ignored and answered as size 0.
        JsonNode off = json(as("bob", "POST", "token", "{\"rateLimitBucketSize\":50,\"rateLimitBucketLifetime\":2}"));
        assertEquals(0, off.get("rateLimitBucketSize").asInt());
        host.configure(c -> c.setIsRateLimitingEnabled(true));

        JsonNode asked = json(as("bob", "POST", "token", "{\"rateLimitBucketSize\":50,\"rateLimitBucketLifetime\":2}"));
        JsonNode configured = json(as("bob", "POST", "token", "{\"rateLimitBucketSize\":5000}"));

        // Requested values below the configured limits are kept as asked.
        assertEquals(50, asked.get("rateLimitBucketSize").asInt());
        assertEquals(2, asked.get("rateLimitBucketLifetime").asInt());
        // A bucket size above the configured one is cut to 500, and the missing lifetime becomes
        // 5.
        assertEquals(500, configured.get("rateLimitBucketSize").asInt());
        assertEquals(5, configured.get("rateLimitBucketLifetime").asInt());
    }

    @Test
    void onBehalfTokenThatCannotBeEncryptedIsNotKept() throws Exception {
        // A public key that cannot be read fails the request with 400.
        HttpResponse<String> badKey = as("admin", "POST", "token",
                "{\"tokenForUserKey\":\"" + BOB + "\",\"tokenDescription\":\"" + RUN + "badkey\",\"publicKey\":\"no key\"}");
        assertEquals(400, badKey.statusCode());
        assertTrue(json(badKey).get("errorMessage").asText().startsWith("Illegal argument: "));
        // From here on-behalf tokens must be encrypted, so a request without a public key is
        // refused.
        host.configure(c -> c.setIsMandatoryToEncryptOnBehalfTokens(true));

        HttpResponse<String> noKey = as("admin", "POST", "token",
                "{\"tokenForUserKey\":\"" + BOB + "\",\"tokenDescription\":\"" + RUN + "nokey\"}");

        assertEquals("Please provide a valid OpenPGP public key to encrypt the token.", json(noKey).get("errorMessage").asText());
        // Neither refused request left a token behind.
        assertEquals(0, countOf(BOB, RUN + "badkey") + countOf(BOB, RUN + "nokey"));
        // The mandatory encryption applies only to on-behalf tokens, so bob still creates his own
        // without a key.
        assertEquals(200, status("bob", "POST", "token", "{}"));
    }

    @Test
    void pagingBoundsAndBadRequests() throws Exception {
        // Negative pages and a notValidAfter below -1 are rejected with 400.
        assertEquals(400, status("bob", "GET", "token?page=-1", null));
        assertEquals(400, status("bob", "GET", "token?notValidAfter=-2", null));
        assertEquals(400, status("admin", "GET", "tokensByFilter?page=-1", null));
        // A limit above 50 is answered as 50 rather than refused.
        assertEquals(50, json(as("admin", "GET", "tokensByFilter?limit=500", null)).get("limit").asInt());
        assertEquals(400, status("bob", "POST", "token", "not json"));
        assertEquals(400, status("admin", "GET", "userKeyByEmail", null));
        // A value with no matching user answers 204, the same as an unknown address.
        assertEquals(204, status("admin", "GET", "userKeyByEmail?email=admin", null));
        // Patching a token id that does not exist answers 304, not 404.
        assertEquals(304, status("admin", "PATCH", "token/999999", "{\"tokenDescription\":\"x\"}"));
        assertEquals(404, status("admin", "GET", "tokenDetails/999999", null));
        // Deleting a token id that does not exist answers false, as for a token of another user.
        assertEquals("false", as("admin", "DELETE", "token/999999", null).body());
    }
}
