/*
 * Tests the REST configuration resource on one Jira test host shared by every test. It covers
 * reading the admin view and support data, saving, refusing an invalid save, a plain user's
 * limits, validating single fragments, and the application and user information providers. The raw
 * value under KEY is read once before all tests and written back before each test and after all.
 * Before each test the stored configuration is also applied again as the running one, so no test
 * sees what another saved. Requests go through TestHost.call with Basic credentials from
 * basic(user, user), and bodies are parsed with json.
 */
package de.priritor.reconfigure;

import static de.priritor.apitokenauth.TestHost.basic;
import static de.priritor.apitokenauth.TestHost.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.standin.audit.StandInAuditService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.apitokenauth.TestHost;
import de.priritor.apitokenauth.config.PluginSettingsHandler;
import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;
import de.priritor.reconfigure.api.ApplicationInformation;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.UserInformation;
import de.priritor.reconfigure.api.UserInformationProvider;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The admin configuration over REST, and the information providers the package exports. */
class ConfigurationResourceTest {

    /**
     * Tests append admin or user, then subpaths such as support or validate/ followed by a
     * fragment name.
     */
    static final String CONFIGURATION = "/rest/de.priritor.apitokenauth/1.0/configuration/";
    /**
     * Global plugin-settings key of the stored configuration; tests compare its raw value to tell
     * whether a request stored anything.
     */
    static final String KEY = "de.priritor.apitokens.configuration:3";
    private static TestHost host;
    private static PluginSettings settings;
    /** The stored configuration before this class, put back after each test: the settings are shared per product. */
    private static Object stored;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start("jira", false);
        // The configuration lives in the global settings, so all reads and writes under KEY go
        // there.
        settings = host.host.getComponent(PluginSettingsFactory.class).createGlobalSettings();
        // Captured before any test runs, so stop and reset can write back exactly this value.
        stored = settings.get(KEY);
    }

    @AfterAll
    static void stop() {
        // Restored before the host stops, while the settings are still reachable.
        settings.put(KEY, stored);
        host.stop();
    }

    @BeforeEach
    void reset() throws Exception {
        settings.put(KEY, stored);
        // Storing alone does not change what runs, so the configuration read back through
        // PluginSettingsHandler is applied to the service and getRunningConfiguration matches the
        // store again.
        host.host.getComponent(ApiTokenAuthenticationConfigurationService.class)
                .applyConfiguration(host.host.getComponent(PluginSettingsHandler.class).getConfiguration(), false);
    }

    /**
     * Sends config as the JSON body, authenticating with user as both name and password.
     */
    private HttpResponse<String> put(String user, String uiPath, JsonNode config) throws Exception {
        return host.call("PUT", CONFIGURATION + uiPath, basic(user, user), config.toString());
    }

    @Test
    void sysadminReadsAdminConfigurationAndSupportInformation() throws Exception {
        // admin is the sysadmin account; the response bundles config, selectionLists,
        // validationResult, licenseState and frontendState.
        HttpResponse<String> read = host.call("GET", CONFIGURATION + "admin", basic("admin", "admin"), null);

        assertEquals(200, read.statusCode(), read.body());
        JsonNode dto = json(read);
        assertTrue(dto.at("/config/adminMode").asBoolean());
        // The sysadmin gets the full group list, checked against the stored configuration by size
        // only.
        assertEquals(host.host.getComponent(PluginSettingsHandler.class).getConfiguration().getGroupsWithCreateTokenOnBehalfPermission().size(),
                dto.at("/config/groupsWithCreateTokenOnBehalfPermission").size());
        assertFalse(dto.at("/selectionLists/expiryForNewTokens").isEmpty());
        assertTrue(dto.at("/validationResult/errors").isArray());
        assertFalse(dto.at("/licenseState/licensed").asBoolean());
        assertTrue(dto.at("/frontendState/isSysadmin").asBoolean());

        HttpResponse<String> support = host.call("GET", CONFIGURATION + "admin/support", basic("admin", "admin"), null);
        assertEquals(200, support.statusCode());
        // The support view reports the version of the stored configuration.
        assertEquals(3, json(support).at("/apiTokenConfiguration/version").asInt());
    }

    @Test
    void savedConfigurationRunsIsStoredAndAudited() throws Exception {
        StandInAuditService audit = host.host.getComponent(StandInAuditService.class);
        // Events from earlier tests are cleared, so the search below can only find an event of
        // this save.
        audit.clear();
        ObjectNode config = (ObjectNode) json(host.call("GET", CONFIGURATION + "admin", basic("admin", "admin"), null)).get("config");
        // Flipping the current value ensures a real change whatever was stored, so the audit has
        // an entry for it.
        boolean rateLimiting = !config.get("isRateLimitingEnabled").asBoolean();
        // Kept as text to match the from side of the audit entry.
        String validity = config.get("tokenValidityInMonth").asText();
        config.put("isRateLimitingEnabled", rateLimiting).put("tokenValidityInMonth", 6);
        // The expected list is the stored groups followed by developers, the order the JSON array
        // append gives.
        List<String> groups = new ArrayList<>(host.host.getComponent(PluginSettingsHandler.class).getConfiguration().getGroupsWithCreateTokenOnBehalfPermission());
        groups.add("developers");
        config.withArray("groupsWithCreateTokenOnBehalfPermission").add("developers");

        HttpResponse<String> saved = put("admin", "admin", config);

        assertEquals(200, saved.statusCode(), saved.body());
        // The save must take effect in the running configuration, not only in the store.
        ApiTokenAuthenticationConfiguration running = host.host.getComponent(ApiTokenAuthenticationConfigurationService.class).getRunningConfiguration();
        assertEquals(rateLimiting, running.getIsRateLimitingEnabled());
        assertEquals(6, running.getTokenValidityInMonth());
        ApiTokenAuthenticationConfiguration inStore = host.host.getComponent(PluginSettingsHandler.class).getConfiguration();
        assertEquals(groups, inStore.getGroupsWithCreateTokenOnBehalfPermission());
        // orElseThrow fails the test when no event with the action key Configuration changed was
        // written.
        AuditEvent event = audit.events().stream().filter(e -> e.type().actionI18nKey().equals("Configuration changed")).findFirst().orElseThrow();
        // Keys are JSON Pointer paths, so a flag that was false expects
        // ChangedValue("/isRateLimitingEnabled", "false", "true"); an appended array element uses
        // the /- path with a null from value. containsAll lets the event hold more entries.
        assertTrue(event.changedValues().containsAll(List.of(new ChangedValue("/isRateLimitingEnabled", String.valueOf(!rateLimiting), String.valueOf(rateLimiting)),
                new ChangedValue("/tokenValidityInMonth", validity, "6"),
                new ChangedValue("/groupsWithCreateTokenOnBehalfPermission/-", null, "developers"))), event.toString());
    }

    @Test
    void invalidConfigurationIsRefusedWithItsValidationResultAndNotStored() throws Exception {
        ApiTokenAuthenticationConfigurationService service = host.host.getComponent(ApiTokenAuthenticationConfigurationService.class);
        // Captured before the save, so assertSame can show the service still holds this very
        // object.
        ApiTokenAuthenticationConfiguration running = service.getRunningConfiguration();
        ObjectNode config = (ObjectNode) json(host.call("GET", CONFIGURATION + "admin", basic("admin", "admin"), null)).get("config");
        // The size before the append is the index of the new entry; with two ranges stored the
        // error path uses items/2.
        int index = config.get("allowedIpRanges").size();
        // 300 is out of range for an IPv4 octet, so the entry fails validation.
        config.withArray("allowedIpRanges").addObject().put("ipAddress", "10.0.0.300/8").put("ipAddressTag", "office");

        HttpResponse<String> refused = put("admin", "admin", config);

        assertEquals(400, refused.statusCode());
        // Errors nest per field and per list item: fields, then items with the index, then the
        // entry's fields and their errors.
        assertEquals("this is no valid IP-address range",
                json(refused).at("/fields/allowedIpRanges/items/" + index + "/fields/ipAddress/errors/0").asText());
        // Neither the stored value nor the running configuration may change on a refused save.
        assertEquals(stored, settings.get(KEY));
        assertSame(running, service.getRunningConfiguration());
    }

    @Test
    void plainUserReadsWhatTheReadPrivilegeAllowsButMayNotSaveAdmin() throws Exception {
        HttpResponse<String> read = host.call("GET", CONFIGURATION + "admin", basic("bob", "bob"), null);
        assertEquals(200, read.statusCode());
        // A plain user reads the admin view without admin mode and with an empty group list.
        assertFalse(json(read).at("/config/adminMode").asBoolean());
        assertEquals(0, json(read).at("/config/groupsWithCreateTokenOnBehalfPermission").size());

        ObjectNode config = (ObjectNode) json(read).get("config");
        config.put("adminMode", true).put("isRateLimitingEnabled", true);
        // bob tries to turn on adminMode; the resource answers 403 and names the exception class
        // in the body's type field.
        HttpResponse<String> save = put("bob", "admin", config);
        assertEquals(403, save.statusCode());
        assertEquals(InsufficientUserPrivilegeException.class.getName(), json(save).get("type").asText());
        assertEquals(stored, settings.get(KEY));

        // Without credentials even the read is refused with 403.
        assertEquals(403, host.call("GET", CONFIGURATION + "admin", null, null).statusCode());
    }

    @Test
    void fragmentsAreValidatedByTheValidator() throws Exception {
        host.configure(c -> c.setAllowedIpRanges(List.of(new IpAddressWithTag("10.0.0.0/8", "office"))));
        // Three entries: one that does not parse, one outside the system-wide range and one inside
        // it.
        String ips = "[{\"ipAddress\":\"nonsense\"},{\"ipAddress\":\"192.168.1.1\"},{\"ipAddress\":\"10.1.2.3\"}]";

        JsonNode ipResult = json(host.call("POST", CONFIGURATION + "user/validate/newApiTokenIpAddressRestrictions", basic("bob", "bob"), ips));

        assertEquals("this is no valid IP-address range", ipResult.at("/items/0/fields/ipAddress/errors/0").asText());
        assertTrue(ipResult.at("/items/1/fields/ipAddress/errors/0").asText().startsWith("A system-wide restriction"));
        // An item without errors has an empty fields object.
        assertTrue(ipResult.at("/items/2/fields").isEmpty());

        // A lone ( opens a regular-expression group that never closes, so the value fails with the
        // Java pattern syntax message.
        String rules = "[{\"requestHeaderName\":\"X-Team\",\"requestHeaderValue\":\"(\",\"headerValueAccessRuleAction\":1}]";
        JsonNode ruleResult = json(host.call("POST", CONFIGURATION + "user/validate/newApiTokenHeaderValueAccessRules", basic("bob", "bob"), rules));
        assertTrue(ruleResult.at("/items/0/fields/requestHeaderValue/errors/0").asText().startsWith("Unclosed group"));

        // The same fragment under the admin path is refused to bob with 403.
        assertEquals(403, host.call("POST", CONFIGURATION + "admin/validate/newApiTokenHeaderValueAccessRules", basic("bob", "bob"), rules).statusCode());
    }

    @Test
    void informationProvidersAnswerWithTheHostsData() {
        ApplicationInformation application = host.host.getComponent(ApplicationInformationProvider.class).getApplicationInformation(null);
        assertEquals(ApplicationInformation.Application.JIRA, application.getApplication());
        assertEquals("http://127.0.0.1:" + host.host.getPort(), application.getApplicationBaseUrl());
        assertTrue(application.getApplicationLoginUrl().startsWith(application.getApplicationBaseUrl() + "/login?"));

        // alice's profile comes from UserManager and is passed to the provider, which must report
        // her key, email and full name.
        UserInformation user = host.host.getComponent(UserInformationProvider.class)
                .getUserInformation(host.host.getComponent(UserManager.class).getUserProfile("alice"));
        assertEquals("10001", user.getUserKey());
        assertEquals("alice@example.com", user.getUserEmail());
        assertEquals("Alice Anders", user.getUserFullName());
    }
}
