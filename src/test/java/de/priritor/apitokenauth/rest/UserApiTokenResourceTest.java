/*
 * Drives every endpoint of the token REST API over HTTP against one started host and checks both
 * the JSON answers and, through the host's UserApiTokenManager, the stored records and audit
 * events behind them. A single host and manager are shared by all tests, set up once before them
 * and stopped after them. Requests go through as, which logs in with Basic credentials, and
 * create, which also asserts success. Since the database outlives runs, each test tags its tokens
 * with RUN and counts relative to what already exists instead of assuming an empty store.
 */
package de.priritor.apitokenauth.rest;

import static de.priritor.apitokenauth.TestHost.API;
import static de.priritor.apitokenauth.TestHost.basic;
import static de.priritor.apitokenauth.TestHost.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.standin.audit.StandInAuditService;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/** Each endpoint of the token REST API, logged in with the host's own Basic user:password. */
class UserApiTokenResourceTest {

    /**
     * User keys of the host's admin, alice and bob; answers such as tokenForUserKey are compared
     * with these rather than with the login names.
     */
    private static final String ADMIN = "10000";
    private static final String ALICE = "10001";
    private static final String BOB = "10002";
    private static TestHost host;
    /**
     * Read directly by tests to inspect what a request stored, bypassing the REST layer.
     */
    private static UserApiTokenManager manager;
    /** Descriptions of this run, as the tokens of earlier runs stay in the shared database. */
    private static final String RUN = "r" + Long.toString(System.nanoTime(), 36);

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira", false);
        manager = host.host.getComponent(UserApiTokenManager.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Sends a request to a path below API as the given user, whose password is the user name
     * itself, as basic(user, user) shows.
     */
    static HttpResponse<String> as(String user, String method, String path, String body) throws Exception {
        return host.call(method, API + path, basic(user, user), body);
    }

    /**
     * Asserts status 200 with the response body as the failure message, so a rejected create
     * reports the server's error text, then parses the answer.
     */
    static JsonNode create(String user, String body) throws Exception {
        HttpResponse<String> response = as(user, "POST", "token", body);
        assertEquals(200, response.statusCode(), response.body());
        return json(response);
    }

    /**
     * Keeps the ids in the order the page lists them, so tests can assert the order as well as the
     * membership.
     */
    static List<Integer> ids(JsonNode page) {
        List<Integer> ids = new ArrayList<>();
        page.get("content").forEach(t -> ids.add(t.get("id").asInt()));
        return ids;
    }

    @Test
    void createOwnTokenAnswersPlainTokenOnceAndStoresKeyAndHash() throws Exception {
        // The description is padded with spaces on both sides so the assertion below can show that
        // it is stored trimmed.
        JsonNode token = create("bob", "{\"tokenDescription\":\" " + RUN + "own \",\"tokenScope\":1,"
                + "\"allowedIpRanges\":[{\"ipAddress\":\"10.0.0.0/8\",\"ipAddressTag\":\"lan\"}]}");

        String plain = token.get("plainTextToken").asText();
        // Of the 38 characters, the first 8 are stored as the clear token key and the remaining 30
        // only as a BCrypt hash, as the next assertions check.
        assertEquals(38, plain.length());
        assertEquals(RUN + "own", token.get("tokenDescription").asText());
        assertEquals(BOB, token.get("tokenForUserKey").asText());
        assertEquals(1, token.get("tokenScope").asInt());
        AoUserApiTokenRecord stored = manager.getUserToken(token.get("id").asInt());
        assertEquals(plain.substring(0, 8), stored.getTokenKey());
        assertNotEquals(plain.substring(8), stored.getToken());
        assertTrue(BCrypt.checkpw(plain.substring(8), stored.getToken()));
        // The allowed IP ranges are kept as a JSON array string; header rules were not sent, so
        // none are stored.
        assertEquals("[{\"ipAddress\":\"10.0.0.0/8\",\"ipAddressTag\":\"lan\"}]", stored.getAllowedIpRanges());
        assertNull(stored.getHeaderValueAccessRules());
    }

    @Test
    void createOnBehalfEncryptsTokenToThePublicKey() throws Exception {
        // The decryptor further down asks for the provider named "BC", so it is registered here if
        // no earlier test did so.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Wraps a fresh 2048-bit RSA key pair as a PGP key; the private half stays in the test to
        // decrypt the answer.
        PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(armored)) {
            pair.getPublicKey().encode(out);
        }
        // The armored key is multi-line, so carriage returns are dropped and newlines become the
        // JSON escape \n, letting the key sit inside a JSON string literal.
        String publicKey = armored.toString().replace("\r", "").replace("\n", "\\n");

        // The admin creates a token on behalf of bob, so the answer carries the token encrypted to
        // the given key rather than in plain text.
        JsonNode token = create("admin", "{\"tokenForUserKey\":\"" + BOB + "\",\"publicKey\":\"" + publicKey + "\"}");

        String message = token.get("plainTextToken").asText();
        assertTrue(message.startsWith("-----BEGIN PGP MESSAGE-----"), message);
        // The armor header is separated from the body by a blank line, so the second part of the
        // split is decoded as Base64 to get the binary packets.
        byte[] data = Base64.getDecoder().decode(message.split("\n\n")[1]);
        // The first packet is the list of encrypted data; its first entry is opened with the
        // private key and yields the literal data holding the token.
        PGPEncryptedDataList list = (PGPEncryptedDataList) new JcaPGPObjectFactory(data).nextObject();
        PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData) list.get(0);
        PGPLiteralData literal = (PGPLiteralData) new JcaPGPObjectFactory(encrypted.getDataStream(
                new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(pair.getPrivateKey()))).nextObject();
        String plain = new String(literal.getInputStream().readAllBytes());
        // The decrypted text ends with a newline, which is trimmed before the token is checked as
        // a bearer token.
        assertTrue(plain.endsWith("\n"));
        AoUserApiTokenRecord stored = manager.checkBearerToken(plain.trim());
        assertNotNull(stored);
        assertEquals(BOB, stored.getUserKey());
        // The stored record belongs to bob but names the admin as creator.
        assertEquals(ADMIN, stored.getCreatedByUserKey());
    }

    @Test
    void userKeyByEmail() throws Exception {
        // The email has surrounding spaces (%20) and different case from the lookup key and still
        // resolves; the answer body is the bare user key.
        HttpResponse<String> known = as("admin", "GET", "userKeyByEmail?email=%20Alice@Example.com%20", null);
        assertEquals(200, known.statusCode());
        assertEquals(ALICE, known.body());
        // An unknown email answers 204 with no body rather than an error.
        assertEquals(204, as("admin", "GET", "userKeyByEmail?email=nobody@example.com", null).statusCode());
    }

    @Test
    void listOwnTokensPaged() throws Exception {
        // Tokens from earlier runs are already counted, so expected totals are taken relative to
        // this.
        int before = json(as("bob", "GET", "token", null)).get("total").asInt();
        for (int i = 0; i < 3; i++) {
            create("bob", "{\"tokenDescription\":\"" + RUN + "page\"}");
        }

        JsonNode page = json(as("bob", "GET", "token?page=0&limit=2", null));

        assertEquals(before + 3, page.get("total").asInt());
        // Pages of 2 over before + 3 tokens round up: with before 0 there are 3 tokens and (0 + 4)
        // / 2 = 2 pages; with before 1 there are 4 and 5 / 2 = 2.
        assertEquals((before + 4) / 2, page.get("totalPages").asInt());
        assertEquals(2, page.get("content").size());
        page.get("content").forEach(t -> assertEquals(BOB, t.get("tokenForUserKey").asText()));
        // The first page has no previous page and answers an empty string for it.
        assertEquals("", page.get("paginationLinks").get("previousPage").asText());
        // The next-page link of the own-token list points at the tokensByFilter endpoint with
        // notValidAfter=-1.
        assertTrue(page.get("paginationLinks").get("nextPage").asText()
                .endsWith("/rest/de.priritor.apitokenauth/latest/user/tokensByFilter?page=1&limit=2&notValidAfter=-1"));
    }

    @Test
    void tokensByFilterFiltersAndPages() throws Exception {
        // One second before the tokens are made; used below as the lower bound for the created and
        // last-used filters.
        long start = System.currentTimeMillis() - 1000;
        // "Filter" and "filter" differ only in case, and the upper-cased filter below matches
        // both, so the description filter ignores case.
        int never = create("alice", "{\"tokenDescription\":\"" + RUN + "Filter\",\"tokenScope\":1}").get("id").asInt();
        int dated = create("alice", "{\"tokenDescription\":\"" + RUN + "filter\",\"tokenScope\":2,"
                + "\"tokenExpirationDateTime\":\"2031-06-15T00:00:00Z\"}").get("id").asInt();
        // Same description but bob's token, which the user filter must leave out.
        create("bob", "{\"tokenDescription\":\"" + RUN + "filter\"}");
        // Judging by the last-used filter below, after this call dated alone has a last-used time
        // from start on.
        manager.updateUserApiTokenRecord(dated);
        String mine = "tokensByFilter?userFilter=" + ALICE + "&descriptionFilter=" + RUN.toUpperCase() + "FILTER";

        // Both of alice's tokens, listed never first and then dated, in the order they were
        // created.
        assertEquals(List.of(never, dated), ids(json(as("admin", "GET", mine, null))));
        assertEquals(List.of(never), ids(json(as("admin", "GET", mine + "&tokenScope=1", null))));
        assertEquals(List.of(never), ids(json(as("admin", "GET", mine + "&expiresDuringPreset=E_NEVER", null))));
        // 2031-06-15T00:00Z is 1939248000 seconds, so 1939248000000 ms, which lies inside this
        // custom window.
        assertEquals(List.of(dated), ids(json(as("admin", "GET", mine + "&expiresDuringPreset=E_CUSTOM"
                + "&fromExpiresDuring=1939000000000&untilExpiresDuring=1940000000000", null))));
        assertEquals(List.of(dated), ids(json(as("admin", "GET", mine + "&fromLastUsed=" + start, null))));
        assertEquals(List.of(never, dated), ids(json(as("admin", "GET", mine + "&fromCreated=" + start, null))));
        // Bounds given in seconds and one hour wide select the same two tokens as the millisecond
        // bound above.
        assertEquals(List.of(never, dated), ids(json(as("admin", "GET", mine + "&fromCreated=" + start / 1000
                + "&untilCreated=" + (start / 1000 + 3600), null))));
        // A malformed preset yields an empty result rather than an error status.
        assertEquals(List.of(), ids(json(as("admin", "GET", mine + "&createdDatePreset=-,2,x", null))));
        // 1956528000000 ms is 2032-01-01T00:00Z; the dated token falls before it, while the
        // never-expiring one is left out.
        List<Integer> expiringBefore2032 = ids(json(as("admin", "GET", "tokensByFilter?notValidAfter=1956528000000", null)));
        assertTrue(expiringBefore2032.contains(dated) && !expiringBefore2032.contains(never));

        // Pages count from 0, so page 1 with limit 1 is the second and last of the two tokens.
        JsonNode second = json(as("admin", "GET", mine + "&limit=1&page=1", null));
        assertEquals(2, second.get("total").asInt());
        assertEquals(List.of(dated), ids(second));
        assertEquals("", second.get("paginationLinks").get("nextPage").asText());
        String previous = second.get("paginationLinks").get("previousPage").asText();
        // Pagination links are absolute URLs, so the base URL is cut off to get the path that
        // host.call expects.
        String previousPath = previous.substring(second.get("paginationLinks").get("baseUrl").asText().length());
        assertEquals(List.of(never), ids(json(host.call("GET", previousPath, basic("admin", "admin"), null))));
    }

    @Test
    void tokenDetails() throws Exception {
        // One header rule is sent so the details can be shown to echo the rules back.
        int id = create("alice", "{\"tokenDescription\":\"" + RUN + "details\",\"headerValueAccessRules\":"
                + "[{\"requestHeaderName\":\"X-Env\",\"requestHeaderValue\":\"ci\",\"headerValueAccessRuleAction\":1}]}")
                .get("id").asInt();

        JsonNode details = json(as("alice", "GET", "tokenDetails/" + id, null));

        assertEquals(RUN + "details", details.get("description").asText());
        assertEquals(ALICE, details.get("tokenCreatedByUserKey").asText());
        assertEquals("X-Env", details.get("headerValueAccessRules").get(0).get("requestHeaderName").asText());
    }

    @Test
    void patchChangesDescription() throws Exception {
        int id = create("alice", "{\"tokenDescription\":\"" + RUN + "old\"}").get("id").asInt();

        // PATCH answers 204 with no body; the description is checked in the store, trimmed.
        assertEquals(204, as("alice", "PATCH", "token/" + id, "{\"tokenDescription\":\" " + RUN + "new \"}").statusCode());

        assertEquals(RUN + "new", manager.getUserToken(id).getDescription());
    }

    @Test
    void deleteOneTokenIsAudited() throws Exception {
        // The host's audit service collects every event the plugin writes, in order.
        StandInAuditService audit = host.host.getComponent(StandInAuditService.class);
        int id = create("alice", "{\"tokenDescription\":\"" + RUN + "audited\"}").get("id").asInt();

        HttpResponse<String> deleted = as("alice", "DELETE", "token/" + id, null);

        // Deleting a single token answers the text true rather than a status-only reply.
        assertEquals("true", deleted.body());
        assertNull(manager.getUserToken(id));
        List<String> actions = new ArrayList<>();
        for (AuditEvent event : audit.events()) {
            // Only events carrying this token's id are inspected, since the same collector holds
            // events from every test.
            if (event.extraAttributes().contains(new AuditAttribute("Token Id", String.valueOf(id)))) {
                assertEquals("Token Management", event.type().categoryI18nKey());
                assertEquals("alice", event.affectedObjects().get(0).name());
                assertTrue(event.extraAttributes().contains(new AuditAttribute("Token Description", RUN + "audited")));
                actions.add(event.type().actionI18nKey());
            }
        }
        // Creation and deletion must each be audited exactly once, in that order.
        assertEquals(List.of("Token Created", "Token Deleted"), actions);
    }

    @Test
    void deleteAllTokensOfAUser() throws Exception {
        // Makes sure alice has at least one token, so the delete-all has something to remove.
        create("alice", "{\"tokenDescription\":\"" + RUN + "all\"}");

        assertEquals(204, as("admin", "DELETE", "token/deleteAllFor/" + ALICE, null).statusCode());

        assertEquals(0, json(as("alice", "GET", "token", null)).get("total").asInt());
        // Keeps the last collected event, which should be the one the delete-all just wrote.
        AuditEvent last = host.host.getComponent(StandInAuditService.class).events().stream()
                .reduce((first, second) -> second).orElseThrow();
        assertEquals("All Tokens For User Deleted", last.type().actionI18nKey());
        // The affected object of this event is identified by the user key.
        assertEquals(ALICE, last.affectedObjects().get(0).id());
    }

    @Test
    void configurationShowsTheCallersPermissions() throws Exception {
        // The same endpoint answers per caller, so alice and admin get different permission flags.
        JsonNode alice = json(as("alice", "GET", "configuration", null));
        JsonNode admin = json(as("admin", "GET", "configuration", null));

        assertTrue(alice.get("frontendState").get("isAllowedToCreateTokens").asBoolean());
        assertFalse(alice.get("frontendState").get("isAllowedToCreateTokensOnBehalf").asBoolean());
        assertTrue(admin.get("frontendState").get("isAllowedToCreateTokensOnBehalf").asBoolean());
        // The first entries of the selection lists are the read-only scope and the never-expires
        // option.
        assertEquals("Read Only", alice.get("selectionLists").get("tokenScopes").get(0).get("label").asText());
        assertEquals("Never", alice.get("selectionLists").get("expiryForNewTokens").get(0).get("label").asText());
    }
}
