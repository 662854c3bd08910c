/*
 * Starts two Jira nodes and takes node-1's ConfigurationDataValidator, along with the running
 * configuration as a JSON tree of defaults. Each test validates a copy of those defaults with a
 * few fields changed. Results are turned into JSON and read by pointer: each field has errors and
 * warnings arrays, and lists have items by index, each with its own fields. The tests cover IP
 * ranges and reverse proxies, header access rules, cluster node lists, numeric bounds,
 * access-token validation settings and permission warnings, and show that a bad value passes
 * outside admin mode.
 */
package de.priritor.apitokenauth.config.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HeaderValueAccessRule;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The validator's rules, on a Jira cluster of two nodes. */
class ConfigurationDataValidatorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static TestHost node1;
    private static TestHost node2;
    private static ConfigurationDataValidator validator;
    /**
     * The running configuration at startup, as a tree; every test works on a copy, so changes
     * never touch this shared tree.
     */
    private static JsonNode defaults;

    @BeforeAll
    static void start() throws Exception {
        node1 = TestHost.start("jira", false, "node-1");
        // With both nodes running, node-1 and node-2 are cluster members, so in the node-list test
        // only node-9 is reported.
        node2 = TestHost.start("jira", false, "node-2");
        validator = node1.host.getComponent(ConfigurationDataValidator.class);
        defaults = MAPPER.valueToTree(node1.host.getComponent(ApiTokenAuthenticationConfigurationService.class).getRunningConfiguration());
    }

    @AfterAll
    static void stop() {
        node2.stop();
        node1.stop();
    }

    /** Validates the defaults in admin mode with the given fields changed, e.g. {"rateLimitBucketSize":0}. */
    private static ValidationResult result(String changes) throws Exception {
        ObjectNode config = defaults.deepCopy();
        // adminMode is set before setAll, so a change could still override it; the last test
        // instead builds its config by hand to turn admin mode off.
        config.put("adminMode", true).setAll((ObjectNode) MAPPER.readTree(changes));
        return validator.validate(MAPPER.treeToValue(config, ApiTokenAuthenticationConfiguration.class));
    }

    private static JsonNode validate(String changes) throws Exception {
        return MAPPER.valueToTree(result(changes));
    }

    /**
     * asText(null) returns null when a field has no first error, which the URL test uses to assert
     * that a field has no error.
     */
    private static String error(JsonNode result, String pointer) {
        return result.at(pointer + "/errors/0").asText(null);
    }

    @Test
    void ipRangesAndTags() throws Exception {
        // Four ranges: a valid tagged IPv4 range, a prefix of 33 (beyond IPv4's 32 bits), a blank
        // address, and an IPv6 address with an empty tag. Only the second and third get errors,
        // and the blank address is reported as empty rather than invalid.
        JsonNode ranges = validate("{\"allowedIpRanges\":[{\"ipAddress\":\"10.0.0.0/8\",\"ipAddressTag\":\"office\"},"
                + "{\"ipAddress\":\"10.0.0.0/33\"},{\"ipAddress\":\" \"},{\"ipAddress\":\"::1\",\"ipAddressTag\":\"\"}]}");
        assertTrue(ranges.at("/fields/allowedIpRanges/items/0/fields").isEmpty());
        assertEquals("this is no valid IP-address range", error(ranges, "/fields/allowedIpRanges/items/1/fields/ipAddress"));
        assertEquals("this value must not be empty", error(ranges, "/fields/allowedIpRanges/items/2/fields/ipAddress"));
        assertTrue(ranges.at("/fields/allowedIpRanges/items/3/fields").isEmpty());

        // With reverse proxy support on, the empty proxy list and the empty header name each get
        // their own error.
        JsonNode noProxy = validate("{\"isReverseProxySupportEnabled\":true,\"trustedReverseProxyIpAddresses\":[],\"realIpAddressHeaderName\":\"\"}");
        assertEquals("You need to add at least one trusted reverse proxy IP address.", error(noProxy, "/fields/trustedReverseProxyIpAddresses"));
        assertEquals("Header name must not be empty.", error(noProxy, "/fields/realIpAddressHeaderName"));
        // Errors sit at the index of the bad entry: item 1, "proxy", fails, while item 0 has no
        // node at all, not even an empty one.
        JsonNode badProxy = validate("{\"isReverseProxySupportEnabled\":true,\"trustedReverseProxyIpAddresses\":[\"127.0.0.1\",\"proxy\"]}");
        assertEquals("this is no valid IP-address range", error(badProxy, "/fields/trustedReverseProxyIpAddresses/items/1"));
        assertFalse(badProxy.at("/fields/trustedReverseProxyIpAddresses/items").has("0"));
    }

    @Test
    void headerRules() {
        // The rules are validated as a list, without a configuration. The null entry at index 2
        // still gets an item and is reported like a blank header name.
        JsonNode result = MAPPER.valueToTree(validator.validateHeaderValueAccessRules(Arrays.asList(
                new HeaderValueAccessRule("X-Team", "^(a|b)$", 1),
                new HeaderValueAccessRule(" ", "(", 0),
                null,
                new HeaderValueAccessRule("X_Team", "[", 0))));

        assertTrue(result.at("/items/0/fields").isEmpty());
        // The blank name with the pattern "(" and action 0 yields only the name error, so a blank
        // name keeps the other fields of that rule from being reported.
        assertEquals(1, result.at("/items/1/fields").size());
        assertEquals("this value must not be empty", error(result, "/items/1/fields/requestHeaderName"));
        assertEquals("this value must not be empty", error(result, "/items/2/fields/requestHeaderName"));
        // An underscore in the header name is only a warning, while action 0 and an unclosed
        // bracket are errors. The regex message comes from Java's pattern syntax exception.
        assertTrue(result.at("/items/3/fields/requestHeaderName/warnings/0").asText().startsWith("Using underscores"));
        assertTrue(error(result, "/items/3/fields/headerValueAccessRuleAction").startsWith("Please select whether"));
        assertTrue(error(result, "/items/3/fields/requestHeaderValue").startsWith("Unclosed character class"));
    }

    @Test
    void nodeListsOnACluster() throws Exception {
        // node-9 is not a member of the two-node cluster; the error list has a single entry, so
        // the two live nodes pass.
        JsonNode result = validate("{\"authenticateOnTheseClusterNodesOnly\":[\"node-1\",\"node-9\",\"node-2\"]}");

        JsonNode errors = result.at("/fields/authenticateOnTheseClusterNodesOnly/errors");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).asText().startsWith("node-9 is not in cluster anymore"));
    }

    @Test
    void numericBounds() throws Exception {
        // Each value is one below its minimum: bucket size and lifetime need at least 1, and the
        // token limit and gate time need at least 0. A lifetime of 0 is reported as no selection.
        JsonNode low = validate("{\"isRateLimitingEnabled\":true,\"rateLimitBucketSize\":0,\"rateLimitBucketLifetime\":0,"
                + "\"maxActiveTokensPerUser\":-1,\"gateTimeBetweenUpdateCallsSeconds\":-1}");
        assertEquals("Please enter a number greater or equal to 1", error(low, "/fields/rateLimitBucketSize"));
        assertEquals("Please select a rate limit bucket lifetime", error(low, "/fields/rateLimitBucketLifetime"));
        assertEquals("Please enter a number greater or equal to 0", error(low, "/fields/maxActiveTokensPerUser"));
        assertEquals("Please enter a number greater or equal to 0", error(low, "/fields/gateTimeBetweenUpdateCallsSeconds"));

        // The same fields at their minimums produce no error anywhere.
        assertFalse(result("{\"isRateLimitingEnabled\":true,\"rateLimitBucketSize\":1,\"rateLimitBucketLifetime\":1,"
                + "\"maxActiveTokensPerUser\":0,\"gateTimeBetweenUpdateCallsSeconds\":0}").hasErrors());
    }

    @Test
    void accessTokenValidationNeedsAValidUrlAndEveryField() throws Exception {
        // With access token validation on, the URL must parse, the given client id passes, and the
        // absent secret is reported as empty.
        JsonNode result = validate("{\"isAccessTokenValidation\":true,\"accessTokenValidationUrl\":\"not a url\",\"accessTokenClientId\":\"id\"}");

        assertEquals("must be a valid url", error(result, "/fields/accessTokenValidationUrl"));
        assertNull(error(result, "/fields/accessTokenClientId"));
        assertEquals("this value must not be empty", error(result, "/fields/accessTokenClientSecret"));
    }

    @Test
    void permissionWarningsAndNothingOutsideAdminMode() throws Exception {
        // Groups a, b and c may create tokens, but only b may use them. The warning on the use
        // list names a and c, the creators missing from that list.
        JsonNode result = validate("{\"isEveryoneCanCreateToken\":false,\"isEveryoneCanUseToken\":false,"
                + "\"groupsWithCreateTokenPermission\":[\"a\",\"b\",\"c\"],\"groupsWithUseTokenPermission\":[\"b\"]}");
        assertTrue(result.at("/fields/groupsWithUseTokenPermission/warnings/0").asText().startsWith("The groups a, c have been assigned"));

        ObjectNode invalid = defaults.deepCopy();
        // With adminMode false, a negative token limit, which is an error in admin mode, passes
        // without errors.
        invalid.put("adminMode", false).put("maxActiveTokensPerUser", -1);
        assertFalse(validator.validate(MAPPER.treeToValue(invalid, ApiTokenAuthenticationConfiguration.class)).hasErrors());
    }
}
