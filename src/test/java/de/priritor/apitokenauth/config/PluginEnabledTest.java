/*
 * Starts a fresh host around a given PluginSettingsFactory, reads the configuration service's
 * running configuration and then checks what enabling left in the settings. Without any stored
 * value, the defaults run and are written as JSON under the key ending in :3. A legacy value under
 * the key without a suffix, or a version 2 value under :2, is migrated to version 3 and also
 * stored under :3.
 */
package de.priritor.apitokenauth.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.standin.host.StandInHost;
import com.atlassian.standin.sal.StandInPluginSettingsFactory;

import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;

import java.util.List;

import org.junit.jupiter.api.Test;

/** On enable the configuration is loaded or created, migrated, stored under version 3 and applied. */
class PluginEnabledTest {

    /**
     * Starts and stops one host per call, so each test gets its own enable. The running
     * configuration is read before stop, and the settings factory outlives the host, which lets
     * the tests inspect what was stored.
     */
    private static ApiTokenAuthenticationConfiguration enable(String product, PluginSettingsFactory settings) throws Exception {
        StandInHost host = new StandInHost(product, 0, "node-1").withService(PluginSettingsFactory.class, settings);
        host.start();
        try {
            return host.getComponent(ApiTokenAuthenticationConfigurationService.class).getRunningConfiguration();
        } finally {
            host.stop();
        }
    }

    @Test
    void enableWithoutStoredConfigurationCreatesDefaultsAndStoresVersion3() throws Exception {
        StandInPluginSettingsFactory settings = new StandInPluginSettingsFactory();

        ApiTokenAuthenticationConfiguration running = enable("jira", settings);

        assertNotNull(running);
        assertEquals(3, running.getVersion());
        // The factory's settings still show, after stop, what enabling wrote under the version 3
        // key.
        String stored = (String) settings.createGlobalSettings().get("de.priritor.apitokens.configuration:3");
        assertTrue(stored.contains("\"version\":3"), stored);
    }

    @Test
    void enableMigratesLegacyAndVersion2Configurations() throws Exception {
        StandInPluginSettingsFactory legacy = new StandInPluginSettingsFactory();
        PluginSettings legacySettings = legacy.createGlobalSettings();
        // Legacy format: no version field, stored under the key without a suffix.
        legacySettings.put("de.priritor.apitokens.configuration",
                "{\"isOnlyAdminsMayCreateTokens\":true,\"isRegularUsersMayUseTokensCreatedOnBehalf\":false,\"allowedIpRanges\":[]}");

        ApiTokenAuthenticationConfiguration fromLegacy = enable("confluence", legacy);

        assertTrue(fromLegacy.getIsMigratedConfiguration());
        // The product decides the admin group's name, so on Confluence the admins-only rule grants
        // creation to confluence-administrators.
        assertEquals(List.of("confluence-administrators"), fromLegacy.getGroupsWithCreateTokenPermission());
        assertTrue(((String) legacySettings.get("de.priritor.apitokens.configuration:3")).contains("\"version\":3"));

        StandInPluginSettingsFactory v2 = new StandInPluginSettingsFactory();
        // Version 2 values sit under the :2 key; the range stored here must survive into the
        // version 3 result.
        v2.createGlobalSettings().put("de.priritor.apitokens.configuration:2",
                "{\"version\":2,\"allowedIpRanges\":[\"10.0.0.0/8\"]}");

        ApiTokenAuthenticationConfiguration fromV2 = enable("bitbucket", v2);

        assertEquals(3, fromV2.getVersion());
        assertEquals("10.0.0.0/8", fromV2.getAllowedIpRanges().get(0).getIpAddress());
    }
}
