/*
 * Checks rate limiting on one licensed Jira host: each token has its own request bucket, responses
 * carry the ATA-RL-* headers, an empty bucket answers 429, and a scheduled job refills buckets.
 * Configuration is not reset between tests. Instead each test sets the limits it needs through
 * rateLimit and makes a new token, so buckets do not mix. bucket reaches the limiter's bucket for
 * a token so a test can backdate or drain it. runRefillJob then runs the refill job at once.
 */
package de.priritor.apitokenauth.platform.auth.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.standin.scheduler.StandInSchedulerService;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.platform.auth.ApiTokenRateLimiter;
import de.priritor.apitokenauth.platform.auth.ApiTokenRateLimiter.TokenBucketPreferences;
import de.priritor.apitokenauth.scheduler.SchedulerManager;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Period;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rate limiting on Jira: a bucket per token, the ATA-RL-* headers, 429 when empty, and the refill job. */
class RateLimitTest {

    /**
     * Declared again because TokenAuthenticationTest.MYSELF is package-private in another package.
     */
    private static final String MYSELF = "/rest/api/2/myself";
    private static TestHost jira;

    @BeforeAll
    static void start() throws Exception {
        jira = TestHost.start("jira", true);
    }

    @AfterAll
    static void stop() {
        jira.stop();
    }

    /**
     * The lifetime is in minutes: 1 gives a window of 60 000 ms, 60 gives 3 600 000 ms.
     */
    private static void rateLimit(TestHost host, boolean enabled, int size, int lifetimeMinutes) {
        host.configure(c -> {
            c.setIsRateLimitingEnabled(enabled);
            c.setRateLimitBucketSize(size);
            c.setRateLimitBucketLifetime(lifetimeMinutes);
        });
    }

    /** The created token: id, plainTextToken, tokenForUserKey. */
    private static JsonNode token(String json) throws Exception {
        HttpResponse<String> created = jira.call("POST", TestHost.API + "token", TestHost.basic("alice", "alice"), json);
        assertEquals(200, created.statusCode(), created.body());
        return TestHost.json(created);
    }

    private static HttpResponse<String> myself(HttpClient client, JsonNode token) throws Exception {
        // Basic with alice and the plain token; a null token sends no Authorization, so only a
        // session cookie can authenticate.
        return jira.call(client, "GET", MYSELF, token == null ? null : TestHost.basic("alice", token.get("plainTextToken").asText()), null);
    }

    private static String header(HttpResponse<String> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    /** The bucket of a token, as the limiter holds it. */
    private static TokenBucketPreferences bucket(TestHost host, JsonNode token) {
        // Called only after the token has made a request, so the returned bucket is the one the
        // limiter counts; tests change it in place.
        return host.host.getComponent(ApiTokenRateLimiter.class)
                .addMissingTokenToBucket(token.get("tokenForUserKey").asText(), token.get("id").asInt(), 0, 0);
    }

    /** Runs the refill job now, as the scheduler does once a minute. */
    private static void runRefillJob(TestHost host) {
        StandInSchedulerService scheduler = host.host.getComponent(StandInSchedulerService.class);
        // Picks the job among those of the SchedulerManager runner by its id; orElseThrow fails
        // the test if it is not scheduled.
        JobId refill = scheduler.getJobsByJobRunnerKey(JobRunnerKey.of(SchedulerManager.class.getName())).stream()
                .map(JobDetails::getJobId).filter(id -> id.id().contains("apiTokenRateLimitResetJob")).findFirst().orElseThrow();
        assertTrue(scheduler.runNow(refill));
    }

    @Test
    void tokenRequestsCarryTheHeadersAndAnEmptyBucketAnswers429() throws Exception {
        rateLimit(jira, true, 2, 1);
        JsonNode token = token("{\"tokenDescription\":\"headers\"}");
        // No cookie handler, so every request authenticates with the token.
        HttpClient noCookies = HttpClient.newHttpClient();

        HttpResponse<String> first = myself(noCookies, token);
        assertEquals(200, first.statusCode());
        assertEquals("2", header(first, ApiTokenRateLimiter.RL_TOTAL_REQUESTS_HEADER));
        // Size 2: the first request leaves 1.
        assertEquals("1", header(first, ApiTokenRateLimiter.RL_REMAINING_REQUESTS_HEADER));
        long untilReset = Long.parseLong(header(first, ApiTokenRateLimiter.RL_UNTIL_RESET_HEADER));
        // The 1-minute window starts at the first request, so the reset is at most 60 000 ms away
        // and, right after, more than 50 000.
        assertTrue(untilReset > 50_000 && untilReset <= 60_000, "" + untilReset);
        assertEquals("0", header(myself(noCookies, token), ApiTokenRateLimiter.RL_REMAINING_REQUESTS_HEADER));

        // The third request finds the bucket empty.
        HttpResponse<String> limited = myself(noCookies, token);
        assertEquals(429, limited.statusCode());
        assertTrue(header(limited, "Content-Type").startsWith("application/json"));
        JsonNode body = TestHost.json(limited);
        assertEquals(ApiTokenRateLimiter.RL_HIT_RATE_LIMIT_MESSAGE, body.get("rateLimitMessage").asText());
        assertEquals(2, body.get("requestBucketSize").asInt());
        assertEquals(0, body.get("currentRequestBucketSize").asInt());
        assertTrue(body.get("remainingMillisecondsUntilRateLimitReset").asLong() > 0);
        // The refused request also reports 0 remaining.
        assertEquals("0", header(limited, ApiTokenRateLimiter.RL_REMAINING_REQUESTS_HEADER));
    }

    @Test
    void requestsRidingTheSessionAreCountedByTheRateLimiterFilter() throws Exception {
        rateLimit(jira, true, 2, 1);
        JsonNode token = token("{\"tokenDescription\":\"session\"}");
        HttpClient session = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        // The token request opens a session on the cookie client and uses one of the two requests.
        assertEquals("1", header(myself(session, token), ApiTokenRateLimiter.RL_REMAINING_REQUESTS_HEADER));
        HttpResponse<String> riding = myself(session, null);
        assertEquals(200, riding.statusCode());
        assertEquals("alice", TestHost.json(riding).get("name").asText());
        // The cookie-only request is counted against the same token's bucket.
        assertEquals("0", header(riding, ApiTokenRateLimiter.RL_REMAINING_REQUESTS_HEADER));
        assertEquals(429, myself(session, null).statusCode());
    }

    @Test
    void refillJobRefillsABucketOnceItsLifetimeHasPassed() throws Exception {
        rateLimit(jira, true, 1, 1);
        JsonNode token = token("{\"tokenDescription\":\"refill\"}");
        HttpClient noCookies = HttpClient.newHttpClient();
        assertEquals(200, myself(noCookies, token).statusCode());
        assertEquals(429, myself(noCookies, token).statusCode());

        runRefillJob(jira);
        // Inside its window the bucket is not refilled.
        assertEquals(429, myself(noCookies, token).statusCode(), "refilled inside its window");

        // Backdating by 60 000 ms, the whole 1-minute lifetime, lets the next job run refill it.
        bucket(jira, token).setRateLimitBucketLastModified(System.currentTimeMillis() - 60_000);
        runRefillJob(jira);
        HttpResponse<String> refilled = myself(noCookies, token);
        assertEquals(200, refilled.statusCode());
        // Size 1 minus this request leaves 0.
        assertEquals("0", header(refilled, ApiTokenRateLimiter.RL_REMAINING_REQUESTS_HEADER));
        assertTrue(Long.parseLong(header(refilled, ApiTokenRateLimiter.RL_UNTIL_RESET_HEADER)) > 50_000, "new window starts at the refill");
    }

    @Test
    void refillJobRefillsNothingWithoutLicence() throws Exception {
        TestHost unlicensed = TestHost.start("jira", false);
        try {
            rateLimit(unlicensed, true, 1, 1);
            TokenBucketPreferences drained = unlicensed.host.getComponent(ApiTokenRateLimiter.class)
                    .addMissingTokenToBucket("10001", 1, 1, 1);
            drained.setCurrentRateLimitBucketSize(-1);
            drained.setRateLimitBucketLastModified(System.currentTimeMillis() - 120_000);

            runRefillJob(unlicensed);

            // Without a licence the job leaves the bucket at -1.
            assertEquals(-1, drained.getCurrentRateLimitBucketSize());
        } finally {
            unlicensed.stop();
        }
    }

    @Test
    void bucketRules() throws Exception {
        rateLimit(jira, true, 5, 60);
        HttpClient noCookies = HttpClient.newHttpClient();

        // the token's own size and lifetime count where they are below the global ones
        HttpResponse<String> smaller = myself(noCookies, token(
                "{\"tokenDescription\":\"small\",\"rateLimitBucketSize\":2,\"rateLimitBucketLifetime\":1}"));
        // The token's size 2, under the global 5, counts; its 1-minute lifetime keeps the reset
        // within 60 000 ms.
        assertEquals("2", header(smaller, ApiTokenRateLimiter.RL_TOTAL_REQUESTS_HEADER));
        assertTrue(Long.parseLong(header(smaller, ApiTokenRateLimiter.RL_UNTIL_RESET_HEADER)) <= 60_000);
        JsonNode larger = token("{\"tokenDescription\":\"large\",\"rateLimitBucketSize\":10,\"rateLimitBucketLifetime\":120}");
        HttpResponse<String> capped = myself(noCookies, larger);
        // The token's size 10 is capped at the global 5.
        assertEquals("5", header(capped, ApiTokenRateLimiter.RL_TOTAL_REQUESTS_HEADER));
        long untilReset = Long.parseLong(header(capped, ApiTokenRateLimiter.RL_UNTIL_RESET_HEADER));
        // Lifetime 120 is capped at the global 60 minutes: 3 600 000 ms, and more than 3 500 000
        // right after.
        assertTrue(untilReset > 3_500_000 && untilReset <= 3_600_000, "" + untilReset);

        // a window that has run out but is not yet refilled reports 100 ms until the reset
        bucket(jira, larger).setRateLimitBucketLastModified(System.currentTimeMillis() - 3_600_001);
        // Backdated 3 600 001 ms, one past the 60-minute window, so the header reads 100.
        assertEquals("100", header(myself(noCookies, larger), ApiTokenRateLimiter.RL_UNTIL_RESET_HEADER));

        // with rate limiting switched off, the job refills nothing and requests are not counted
        bucket(jira, larger).setCurrentRateLimitBucketSize(0);
        // The bucket was drained to 0 first, so a refill by the job would show.
        rateLimit(jira, false, 5, 60);
        runRefillJob(jira);
        assertEquals(0, bucket(jira, larger).getCurrentRateLimitBucketSize());
        HttpResponse<String> unlimited = myself(noCookies, larger);
        assertEquals(200, unlimited.statusCode());
        // Requests that are not counted carry no remaining header.
        assertFalse(unlimited.headers().firstValue(ApiTokenRateLimiter.RL_REMAINING_REQUESTS_HEADER).isPresent());

        // a period of days converts as days
        assertEquals(172_800_000L, ApiTokenRateLimiter.getMillisecondsFromPeriod(Period.ofDays(2)));
    }
}
