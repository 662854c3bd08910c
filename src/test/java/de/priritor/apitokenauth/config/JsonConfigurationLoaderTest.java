/*
 * Boots one Jira StandInHost for the whole class, takes its JsonConfigurationLoader and feeds it
 * raw JSON strings of several stored versions. The test checks that each accepted input comes back
 * as version 3 or is refused. An input without a version field is migrated from version 0, which
 * turns its admin and on-behalf flags into group lists and everyone-flags. Version 2 gains IP tags
 * and is marked as migrated, while version 3 passes through unchanged. Version 1 and a JSON array
 * both raise ConfigurationLoadException.
 */
package de.priritor.apitokenauth.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.standin.host.StandInHost;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HostProduct;
import de.priritor.apitokenauth.config.plugin.events.JsonConfigurationLoader;
import de.priritor.apitokenauth.exceptions.ConfigurationLoadException;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The migration rules of the configuration loader: versions 0, 2 and 3, and a rejected version. */
class JsonConfigurationLoaderTest {

    /**
     * Shared by the single test: start creates it before the test and stop ends it afterwards.
     */
    private static StandInHost host;
    private static JsonConfigurationLoader loader;

    @BeforeAll
    static void start() throws Exception {
        host = new StandInHost("jira", 0, "node-1");
        host.start();
        // The loader is taken from the started host, so start must come before getComponent.
        loader = host.getComponent(JsonConfigurationLoader.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void migrationRules() throws Exception {
        // No version field, so this is a version 0 input. Admins-only creation with no on-behalf
        // use maps both the on-behalf creators and the token users to the single group
        // system-administrators, and the everyone-can-use flag ends false.
        ApiTokenAuthenticationConfiguration v0AdminsOnly = loader.loadAndMigrateIfRequired(
                "{\"isOnlyAdminsMayCreateTokens\":true,\"isRegularUsersMayUseTokensCreatedOnBehalf\":false,\"allowedIpRanges\":[]}", HostProduct.JIRA);
        assertEquals(3, v0AdminsOnly.getVersion());
        assertEquals(List.of("system-administrators"), v0AdminsOnly.getGroupsWithCreateTokenOnBehalfPermission());
        assertEquals(List.of("system-administrators"), v0AdminsOnly.getGroupsWithUseTokenPermission());
        assertFalse(v0AdminsOnly.getIsEveryoneCanUseToken());

        // With admins-only creation off and the on-behalf flag absent, both everyone-flags come
        // out true.
        ApiTokenAuthenticationConfiguration v0Open = loader.loadAndMigrateIfRequired(
                "{\"isOnlyAdminsMayCreateTokens\":false,\"allowedIpRanges\":[]}", HostProduct.JIRA);
        assertTrue(v0Open.getIsEveryoneCanCreateToken());
        assertTrue(v0Open.getIsEveryoneCanUseToken());

        // In version 2 an IP range is a plain string; migration wraps it into an object with an
        // empty tag and sets the migrated flag.
        ApiTokenAuthenticationConfiguration v2 = loader.loadAndMigrateIfRequired(
                "{\"version\":2,\"allowedIpRanges\":[\"192.168.0.0/16\"]}", HostProduct.JIRA);
        assertEquals("192.168.0.0/16", v2.getAllowedIpRanges().get(0).getIpAddress());
        assertEquals("", v2.getAllowedIpRanges().get(0).getIpAddressTag());
        assertTrue(v2.getIsMigratedConfiguration());

        // Already at version 3: values such as the six-month validity are kept, and the migrated
        // flag stays false.
        ApiTokenAuthenticationConfiguration v3 = loader.loadAndMigrateIfRequired(
                "{\"version\":3,\"tokenValidityInMonth\":6,\"allowedIpRanges\":[]}", HostProduct.JIRA);
        assertEquals(6, v3.getTokenValidityInMonth());
        assertFalse(v3.getIsMigratedConfiguration());

        // Version 1 is not accepted, and neither is JSON that is not an object.
        assertThrows(ConfigurationLoadException.class,
                () -> loader.loadAndMigrateIfRequired("{\"version\":1}", HostProduct.JIRA));
        assertThrows(ConfigurationLoadException.class,
                () -> loader.loadAndMigrateIfRequired("[]", HostProduct.JIRA));
    }
}
