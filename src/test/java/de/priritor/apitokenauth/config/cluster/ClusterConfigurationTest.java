/*
 * For each of three products, starts two nodes of one cluster and saves a changed configuration
 * through the admin REST endpoint on the first node. It then checks that the second node's running
 * configuration has changed and now equals the first's. Running configurations are compared as
 * JSON strings made by GlobalObjectMapper.
 */
package de.priritor.apitokenauth.config.cluster;

import static de.priritor.apitokenauth.TestHost.basic;
import static de.priritor.apitokenauth.TestHost.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** A configuration saved on one node reaches the other nodes of the product through its cluster notificator. */
class ClusterConfigurationTest {

    private static final String CONFIGURATION = "/rest/de.priritor.apitokenauth/1.0/configuration/admin";
    private static final String KEY = "de.priritor.apitokens.configuration:3";

    /**
     * orElseThrow fails the test if serialization yields nothing.
     */
    private static String running(TestHost node) {
        return GlobalObjectMapper.serializeToJson(node.host.getComponent(ApiTokenAuthenticationConfigurationService.class)
                .getRunningConfiguration()).orElseThrow();
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bitbucket"})
    void saveOnOneNodeIsRunningOnTheOther(String product) throws Exception {
        TestHost a = TestHost.start(product, false, "node-1");
        TestHost b = null;
        PluginSettings settings = a.host.getComponent(PluginSettingsFactory.class).createGlobalSettings();
        // The stored version 3 value is read before anything changes, so the finally block can put
        // it back after the save.
        Object stored = settings.get(KEY);
        try {
            b = TestHost.start(product, false, "node-2");
            // Starting from the node's current config keeps every other field as it is; only the
            // validity and the per-user token limit are changed.
            ObjectNode config = (ObjectNode) json(a.call("GET", CONFIGURATION, basic("admin", "admin"), null)).get("config");
            config.put("tokenValidityInMonth", 3).put("maxActiveTokensPerUser", 7);
            String before = running(b);

            assertEquals(200, a.call("PUT", CONFIGURATION, basic("admin", "admin"), config.toString()).statusCode());

            // The snapshot taken before the save must differ, which shows the save reached node-2
            // rather than both nodes already matching.
            assertNotEquals(before, running(b));
            assertEquals(running(a), running(b));
        } finally {
            settings.put(KEY, stored);
            if (b != null) {
                b.stop();
            }
            a.stop();
        }
    }
}
