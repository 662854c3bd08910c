package de.priritor.apitokenauth.config.plugin.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HostProduct;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;
import de.priritor.apitokenauth.exceptions.ConfigurationLoadException;
import de.priritor.apitokenauth.exceptions.ConfigurationMigrationException;
import de.priritor.apitokenauth.platform.PlatformSpecifics;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that parses the stored JSON configuration, upgrades it in the tree step by step
 * to version 3, and only then binds it to ApiTokenAuthenticationConfiguration. This way the object
 * class only has to match the current format.
 */
@Component
public class JsonConfigurationLoader {

    private static final Logger logger = LoggerFactory.getLogger(JsonConfigurationLoader.class);

    private static final String KEY_VERSION = "version";

    private static final String KEY_IS_EVERYONE_CAN_USE_TOKEN = "isEveryoneCanUseToken";
    private static final String KEY_IS_EVERYONE_CAN_CREATE_TOKENS = "isEveryoneCanCreateToken";

    private static final String KEY_GROUPS_WITH_USE_TOKEN_PERMISSION = "groupsWithUseTokenPermission";

    private static final String KEY_IS_MIGRATED_CONFIGURATION = "isMigratedConfiguration";

    // All field values are deleted in migration and should not be read any longer:
    private static final String KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS = "isRegularUsersMayUseTokensCreatedOnBehalf";
    private static final String KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS = "isOnlyAdminsMayCreateTokens";

    private static final String KEY_ALLOWED_IP_ADDRESSES = "allowedIpRanges";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final PlatformSpecifics platformSpecifics;

    @Autowired
    public JsonConfigurationLoader(PlatformSpecifics platformSpecifics) {
        this.platformSpecifics = platformSpecifics;
    }

    /**
     * Load the JSON configuration string and deserialize it into an ApiTokenAuthenticationConfiguration
     * object. Before this, this method will migrate the configuration and adjust the JSON configuration
     * string to always allow the deserialization into the ApiTokenAuthenticationConfiguration object.
     *
     * @param jsonData      The JSON configuration string
     * @param hostProduct   The host product the app runs in
     * @return              The deserializd configuration object
     * @throws ConfigurationLoadException  is thrown when the deserialisation fails
     */
    public ApiTokenAuthenticationConfiguration loadAndMigrateIfRequired(String jsonData, HostProduct hostProduct) throws ConfigurationLoadException {

        try {
            // read tree and migrate
            JsonNode jsonNode = objectMapper.readTree(jsonData);

            // migration loads the old version of the configuration and migrates it one by one.
            // for example, v1 to v2 to v3 including logging and changing the config version number.
            migrate(jsonNode, hostProduct);

            //convert back to Object
            return objectMapper.treeToValue(jsonNode, ApiTokenAuthenticationConfiguration.class);
        } catch (IOException e) {
            throw new ConfigurationLoadException("Loading JSON-configuration failed", e);
        }
    }

    /**
     * Accepts only versions 0, 2 and 3. Any other number throws, including an explicit 1. The tree
     * is changed in place. Each step checks the version it expects, so v1→v2 must run before
     * v2→v3.
     */
    private void migrate(JsonNode jsonNode, HostProduct hostProduct) throws ConfigurationMigrationException {
        ObjectNode objectNode = asObjectNode(jsonNode);
        int configVersion = readVersion(objectNode);

        if (configVersion == ApiTokenAuthenticationConfiguration.CURRENT_VERSION) {
            logger.debug("Configuration is up to date, no need to migrate");
            return;
        }

        if (configVersion == 0) {
            // read version 0 is the same as version 1
            migrateV1toV2(objectNode, hostProduct);
            migrateV2toV3(objectNode, hostProduct);
            // The static flag is set only after every step has succeeded. The handler passes it on
            // to addDefaults.
            PluginEnabledEventConfigurationHandler.setMigratedConfig(true);
        } else if (configVersion == 2) {
            migrateV2toV3(objectNode, hostProduct);
            PluginEnabledEventConfigurationHandler.setMigratedConfig(true);
        } else {
            throw new ConfigurationMigrationException("Unsupported configuration version " + configVersion);
        }
    }

    /**
     * Rules: if the legacy only-admins flag is true, sys-admin groups may create tokens for
     * themselves and on behalf. In that case use is restricted to those groups unless the legacy
     * regular-users flag is true. Otherwise everyone may create and use tokens, and sys-admin
     * groups may create on behalf. Example: groups ["a","b"], only-admins true, regular-users
     * false gives all three group arrays as ["a","b"] and isEveryoneCanUseToken false.
     */
    private void migrateV1toV2(ObjectNode configurationDataNode, HostProduct hostProduct) throws ConfigurationMigrationException {
        logger.trace("Config before migration to version 2: {}", configurationDataNode);

        //check old version
        updateVersion(configurationDataNode, 0, 2);

        logger.debug("Time to migrate the configuration of API Token Auth for {} to version 2.", hostProduct);

        // IDs of user groups that have sys admin permission
        List<String> groupsWithSysAdminPermission = platformSpecifics.getGroupsWithSysAdminPermission();

        // migrate old configuration:
        if (getBoolean(configurationDataNode, KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS)) {
            // old configuration that means that admins and sys admins may create tokens for themselves:

            // groups with permission to create tokens for themselves
            ArrayNode groupsWithCreateTokenPermission = configurationDataNode
                    .putArray("groupsWithCreateTokenPermission");
            // putArray replaces any existing value under the key. An empty group list yields an
            // empty array, not a missing key.
            for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                groupsWithCreateTokenPermission.add(groupWithSysAdminPermission);
            }
            // groups with permission to create tokens on behalf
            ArrayNode groupsWithCreateTokenOnBehalfPermission = configurationDataNode
                    .putArray("groupsWithCreateTokenOnBehalfPermission");
            for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                groupsWithCreateTokenOnBehalfPermission.add(groupWithSysAdminPermission);
            }

            // IF regular users may not use the tokens when created on behalf of them
            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) != null
                    && !getBoolean(configurationDataNode, KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS)) {
                // then old configuration means, that only admins (including sys admins)
                // may use the tokens created for them.
                configurationDataNode.put(KEY_IS_EVERYONE_CAN_USE_TOKEN, false);
                ArrayNode groupsWithUseTokenPermission = configurationDataNode
                        .putArray(KEY_GROUPS_WITH_USE_TOKEN_PERMISSION);
                for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                    groupsWithUseTokenPermission.add(groupWithSysAdminPermission);
                }
            }

            // IF the legacy use-token setting is missing
            // AND only admins may create tokens
            // THEN only admins and sys admins may use tokens
            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) == null
                    && getBoolean(configurationDataNode, KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS)) {

                // Reached only when the legacy regular-users key is absent. The only-admins check
                // always holds here because the enclosing branch already required it.
                configurationDataNode.put(KEY_IS_EVERYONE_CAN_USE_TOKEN, false);

                ArrayNode groupsWithUseTokenPermission = configurationDataNode
                        .putArray(KEY_GROUPS_WITH_USE_TOKEN_PERMISSION);
                for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                    groupsWithUseTokenPermission.add(groupWithSysAdminPermission);
                }
            }

            // Only an explicit true opens use to everyone. Use-token groups are then not written.
            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) != null
                    && getBoolean(configurationDataNode, KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS)) {
                configurationDataNode.put(KEY_IS_EVERYONE_CAN_USE_TOKEN, true);
            }

            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) != null
                    && !getBoolean(configurationDataNode, KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS)) {
                // TODO duplicate
                ArrayNode groupsWithUseTokenPermission = configurationDataNode
                        .putArray(KEY_GROUPS_WITH_USE_TOKEN_PERMISSION);
                for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                    groupsWithUseTokenPermission.add(groupWithSysAdminPermission);
                }
            }

        } else {
            // old configuration did not allow admins to create tokens for themselves.
            // but once a token had been created for the admin, they may use it.
            configurationDataNode.put(KEY_IS_EVERYONE_CAN_CREATE_TOKENS, true);

            // Here everyone may create for themselves, but creating on behalf stays limited to
            // sys-admin groups.
            ArrayNode groupsWithCreateTokenOnBehalfPermission = configurationDataNode.putArray(
                    "groupsWithCreateTokenOnBehalfPermission");
            for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                groupsWithCreateTokenOnBehalfPermission.add(groupWithSysAdminPermission);
            }

            configurationDataNode.put(KEY_IS_EVERYONE_CAN_USE_TOKEN, true);
        }

        // remove the deprecated keys:
        configurationDataNode.remove(KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS);
        // The legacy keys are dropped only after every branch above has read them. Removing them
        // earlier would make every check see them as missing.
        configurationDataNode.remove(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS);
        configurationDataNode.put(KEY_IS_MIGRATED_CONFIGURATION, true);
    }

    private void migrateV2toV3(ObjectNode configurationDataNode, HostProduct hostProduct) throws ConfigurationMigrationException {
        logger.trace("Config before migration to version 3: {}", configurationDataNode);
        updateVersion(configurationDataNode, 2, 3);

        logger.debug("Time to migrate the configuration of API Token Auth for {} to version 3.", hostProduct);

        /* As KEY_ALLOWED_IP_ADDRESSES does now also include tags, this ArrayNode
         * had to be changed from ArrayNode<String> to ArrayNode<IpAddressWithTag>.
         * Existing values have to be migrated to the new tagged format with a blank tag.
         */
        if (configurationDataNode.get(KEY_ALLOWED_IP_ADDRESSES) != null) {
            // The old array is captured before putArray replaces the key. Reading it afterwards
            // would iterate the new, empty array.
            JsonNode allowedIpAddresses = configurationDataNode.get(KEY_ALLOWED_IP_ADDRESSES);

            ArrayNode allowedAddressesWithTagsArrayNode = configurationDataNode.putArray(
                    KEY_ALLOWED_IP_ADDRESSES);
            // to include the IP addresses with blank tags
            // and ensure the changed format of value of KEY_ALLOWED_IP_ADDRESSES
            for (JsonNode addressNode : allowedIpAddresses) {
                // asText gives the text form of each entry. If the old value is not an array,
                // iterating it yields nothing, so the result is an empty array.
                allowedAddressesWithTagsArrayNode.addPOJO(new IpAddressWithTag(addressNode.asText(), ""));
            }
        }

        configurationDataNode.put(KEY_IS_MIGRATED_CONFIGURATION, true);
    }

    /**
     * Rejects a null root and a non-object root, such as a JSON array or scalar, before any step
     * writes to it.
     */
    private static ObjectNode asObjectNode(JsonNode jsonNode) throws ConfigurationMigrationException {
        if (jsonNode == null) {
            throw new ConfigurationMigrationException("JsonNode must not be null");
        }
        if (!(jsonNode instanceof ObjectNode)) {
            throw new ConfigurationMigrationException(
                    "JsonNode must be an ObjectNode but is a " + jsonNode.getClass().getName());
        }
        return (ObjectNode) jsonNode;
    }

    /**
     * A missing key counts as false. asBoolean also maps numbers, so 0 gives false and 1 gives
     * true.
     */
    private boolean getBoolean(ObjectNode objectNode, String key) {
        return objectNode.get(key) != null && objectNode.get(key).asBoolean();
    }

    /**
     * A missing key means version 0. asInt parses numeric text, so "3" gives 3, and non-numeric
     * text also gives 0.
     */
    private static int readVersion(JsonNode configNode) {
        JsonNode versionNode = configNode.get(KEY_VERSION);
        // If no version is set, we assume that this is version 0.
        if (versionNode == null) {
            return 0;
        } else {
            return versionNode.asInt();
        }
    }

    /**
     * Guards each step against a tree of the wrong version. For example, migrateV2toV3 on a
     * version-0 tree throws before touching it.
     */
    private static void updateVersion(ObjectNode configurationDataNode, int expectedVersion, int newVersion) throws ConfigurationMigrationException {
        int actualVersion = readVersion(configurationDataNode);
        if (actualVersion != expectedVersion) {
            throw new ConfigurationMigrationException(
                    "Version " + expectedVersion + " was expected, but actual version was " + actualVersion);
        }

        logger.debug("Replacing old version key {} with new version {}", expectedVersion, newVersion);
        configurationDataNode.remove(KEY_VERSION);
        configurationDataNode.put(KEY_VERSION, newVersion);
    }
}
