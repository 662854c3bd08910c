/*
 * Parses a stored configuration JSON string, upgrades the tree in place to version 3 and binds it
 * to ApiTokenAuthenticationConfiguration. The version field picks the steps to run: a missing
 * field counts as 0 and runs the step to 2 and then the step to 3, version 2 runs only the step to
 * 3, and version 3 is left alone. Each step first checks and rewrites the version through
 * updateVersion, so the next step finds the value it expects. Each migration also sets the static
 * migrated flag in PluginConfiguration, which that class reads once loadAndMigrateIfRequired
 * returns.
 */
package de.priritor.apitokenauth.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.apitokenauth.exceptions.ConfigurationLoadException;
import de.priritor.apitokenauth.exceptions.ConfigurationMigrationException;
import de.priritor.apitokenauth.platform.PlatformSpecifics;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JsonConfigurationLoader {

    private static final Logger logger = LoggerFactory.getLogger(JsonConfigurationLoader.class);

    /**
     * readVersion reads a configuration without this key as version 0.
     */
    private static final String KEY_VERSION = "version";

    private static final String KEY_IS_EVERYONE_CAN_USE_TOKEN = "isEveryoneCanUseToken";

    private static final String KEY_IS_EVERYONE_CAN_CREATE_TOKENS = "isEveryoneCanCreateToken";

    private static final String KEY_GROUPS_WITH_USE_TOKEN_PERMISSION = "groupsWithUseTokenPermission";

    private static final String KEY_IS_MIGRATED_CONFIGURATION = "isMigratedConfiguration";

    /**
     * The two legacy keys are read only by migrateV1toV2, which removes them once it has used
     * them.
     */
    private static final String KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS =
            "isRegularUsersMayUseTokensCreatedOnBehalf";

    private static final String KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS =
            "isOnlyAdminsMayCreateTokens";

    /**
     * Holds plain address strings up to version 2, and objects with ipAddress and ipAddressTag
     * from version 3 on.
     */
    private static final String KEY_ALLOWED_IP_ADDRESSES =
            "allowedIpRanges";

    /**
     * Own mapper, used both to parse the string and to bind the migrated tree.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Supplies the system administrator groups that seed the permission lists during the step to
     * version 2.
     */
    private final PlatformSpecifics platformSpecifics;

    @Autowired
    public JsonConfigurationLoader(PlatformSpecifics platformSpecifics) {
        this.platformSpecifics = platformSpecifics;
    }

    /**
     * Returns the bound configuration; an IOException from parsing or binding is rethrown as
     * ConfigurationLoadException with the cause attached.
     */
    public ApiTokenAuthenticationConfiguration loadAndMigrateIfRequired(String jsonData,
                                                                        HostProduct hostProduct)
            throws ConfigurationLoadException {
        try {
            JsonNode jsonNode = objectMapper.readTree(jsonData);
            // migrate changes jsonNode in place, so the tree bound below already carries the new
            // keys and version.
            migrate(jsonNode, hostProduct);

            return objectMapper.treeToValue(
                    jsonNode,
                    ApiTokenAuthenticationConfiguration.class);

        } catch (IOException e) {
            throw new ConfigurationLoadException("Loading JSON-configuration failed", e);
        }
    }

    private void migrate(
            JsonNode jsonNode, HostProduct hostProduct
    ) throws ConfigurationMigrationException {
        ObjectNode objectNode = asObjectNode(jsonNode);
        int configVersion = readVersion(objectNode);

        // Version 3 is current: neither the tree nor the migrated flag is touched, so the flag
        // keeps the value the caller set before this call.
        if (configVersion == 3) {
            logger.debug("Configuration is up to date, no need to migrate");

        } else if (configVersion == 0) {
            migrateV1toV2(objectNode, hostProduct);
            migrateV2toV3(objectNode, hostProduct);
            PluginConfiguration.setMigratedConfig(true);

        } else if (configVersion == 2) {
            migrateV2toV3(objectNode, hostProduct);
            PluginConfiguration.setMigratedConfig(true);

        } else {
            // Any other value, including 1 or a newer number such as 4, stops the load.
            throw new ConfigurationMigrationException("Unsupported configuration version " + configVersion);
        }

    }

    /**
     * Turns the two legacy booleans into the newer permission settings. With
     * isOnlyAdminsMayCreateTokens true, both create lists get the sysadmin groups and token use
     * depends on the second legacy key; otherwise everyone may create and use tokens, only
     * creating on behalf of others stays with the sysadmin groups, and the second key is dropped
     * without effect.
     */
    private void migrateV1toV2(ObjectNode configurationDataNode, HostProduct hostProduct)
            throws ConfigurationMigrationException {
        logger.trace("Config before migration to version 2: {}", configurationDataNode);
        // Done first, so a tree that is not at version 0 is rejected before anything in it
        // changes.
        updateVersion(configurationDataNode, 0, 2);
        logger.debug("Time to migrate the configuration of API Token Auth for {} to version 2.",
                hostProduct);

        //
        // First set new settings and assign sysAdminGroups to the new settings
        // Then (if exists), migrate old Regular Users May Use Tokens Created on Behalf
        // Lastly, migrate Only Admins May Create Tokens
        //

        List<String> groupsWithSysAdminPermission = platformSpecifics.getGroupsWithSysAdminPermission();

        //
        // (1) build Groups With Create Token Permission and Groups With Create Token On Behalf Permission with
        // sysAdminGroups as defaults, do not set Everyone Can Create Token
        //

        if (getBoolean(configurationDataNode, KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS)) {
            // Reached only when isOnlyAdminsMayCreateTokens is true; putArray replaces any
            // existing array under that key.
            ArrayNode groupsWithCreateTokenPermission = configurationDataNode.putArray("groupsWithCreateTokenPermission");
            for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                groupsWithCreateTokenPermission.add(groupWithSysAdminPermission);
            }

            ArrayNode groupsWithCreateTokenOnBehalfPermission
                    = configurationDataNode.putArray("groupsWithCreateTokenOnBehalfPermission");
            for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                groupsWithCreateTokenOnBehalfPermission.add(groupWithSysAdminPermission);
            }

            //
            // (2) if present, migrate old Regular Users May Use Tokens Created on Behalf and modify the settings
            // created in step (1)
            //

            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) != null
                    && !getBoolean(configurationDataNode, KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS)) {
                // Example: regular-users key false and sysadmin groups ["admins","ops"] give
                // isEveryoneCanUseToken false and groupsWithUseTokenPermission ["admins","ops"].
                configurationDataNode.put("isEveryoneCanUseToken", false);
                ArrayNode groupsWithUseTokenPermission
                        = configurationDataNode.putArray("groupsWithUseTokenPermission");
                for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                    groupsWithUseTokenPermission.add(groupWithSysAdminPermission);
                }
            }

            //
            // (3) Finally migrate Only Admins May Create Tokens and make the changes for new settings (only
            // if there was no legacy Regular Users May Use Tokens Created on Behalf)
            //

            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) == null
                    && getBoolean(configurationDataNode, KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS)) {
                // With no regular-users key at all, token use is also limited to the sysadmin
                // groups.
                configurationDataNode.put(KEY_IS_EVERYONE_CAN_USE_TOKEN, false);
                ArrayNode groupsWithUseTokenPermission
                        = configurationDataNode.putArray("groupsWithUseTokenPermission");
                for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                    groupsWithUseTokenPermission.add(groupWithSysAdminPermission);
                }
            }

            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) != null
                    && getBoolean(configurationDataNode, KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS)) {
                // A true regular-users key keeps token use open to everyone, while token creation
                // stays with the sysadmin groups.
                configurationDataNode.put(KEY_IS_EVERYONE_CAN_USE_TOKEN, true);
            }

            if (configurationDataNode.get(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS) != null
                    && !getBoolean(configurationDataNode, KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS)) {
                // putArray replaces the field, so after this and the earlier block for the same
                // case each sysadmin group appears in the list once.
                ArrayNode groupsWithUseTokenPermission
                        = configurationDataNode.putArray(KEY_GROUPS_WITH_USE_TOKEN_PERMISSION);
                for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                    groupsWithUseTokenPermission.add(groupWithSysAdminPermission);
                }
            }

        } else {
            //
            // Regular Users May Create Token (only if there was no legacy Only Admins May Create Tokens)
            //

            configurationDataNode.put(KEY_IS_EVERYONE_CAN_CREATE_TOKENS, true);

            // Creation is open to everyone, but creating on behalf of others stays with the
            // sysadmin groups.
            ArrayNode groupsWithCreateTokenOnBehalfPermission
                    = configurationDataNode.putArray("groupsWithCreateTokenOnBehalfPermission");
            for (String groupWithSysAdminPermission : groupsWithSysAdminPermission) {
                groupsWithCreateTokenOnBehalfPermission.add(groupWithSysAdminPermission);
            }

            //
            // Regular Users May Use Tokens (only if there was no legacy Only Admins May Create Tokens)
            //

            configurationDataNode.put(KEY_IS_EVERYONE_CAN_USE_TOKEN, true);
        }

        //
        // cleanup, remove legacy settings
        //

        configurationDataNode.remove(KEY_LEGACY_ONLY_ADMINS_MAY_CREATE_TOKENS);
        // Removed only after every branch above has read them, so binding sees just the new keys.
        configurationDataNode.remove(KEY_LEGACY_REGULAR_USERS_CAN_USE_TOKENS);

        // Written into the JSON itself, apart from the static flag that migrate sets.
        configurationDataNode.put(KEY_IS_MIGRATED_CONFIGURATION, true);
    }

    /**
     * Reshapes only allowedIpRanges; all other keys pass through unchanged.
     */
    private void migrateV2toV3(ObjectNode configurationDataNode, HostProduct hostProduct)
            throws ConfigurationMigrationException {
        logger.trace("Config before migration to version 3: {}", configurationDataNode);
        updateVersion(configurationDataNode, 2, 3);
        logger.debug(
                "Time to migrate the configuration of API Token Auth for {} to version 3.",
                hostProduct);

        //
        // allowedIpRanges: list of plain addresses → list of IpAddressWithTag with an empty tag
        //

        if (configurationDataNode.get(KEY_ALLOWED_IP_ADDRESSES) != null) {
            // Fetched before putArray replaces the field with a new empty array, so the loop still
            // walks the old values.
            JsonNode allowedIpAddresses = configurationDataNode.get(KEY_ALLOWED_IP_ADDRESSES);
            ArrayNode allowedAddressesWithTagsArrayNode
                    = configurationDataNode.putArray(KEY_ALLOWED_IP_ADDRESSES);
            for (JsonNode addressNode : allowedIpAddresses) {
                allowedAddressesWithTagsArrayNode.addPOJO(new IpAddressWithTag(addressNode.asText(), ""));
            }
        }

        configurationDataNode.put(KEY_IS_MIGRATED_CONFIGURATION, true);
    }

    /**
     * Rejects a null tree and any root that is not a JSON object, such as an array, because keys
     * can only be added to an ObjectNode.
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

    private boolean getBoolean(ObjectNode objectNode, String key) {
        // A missing key counts as false.
        return  objectNode.get(key) != null && objectNode.get(key).asBoolean();
    }

    private static int readVersion(JsonNode configNode) {
        JsonNode versionNode = configNode.get(KEY_VERSION);
        // A configuration without a version key is read as version 0.
        if (versionNode == null) {
            return 0;
        }
        return versionNode.asInt();
    }

    /**
     * Guards each step: it throws unless the tree is at expectedVersion, then writes newVersion.
     */
    private static void updateVersion(ObjectNode configurationDataNode, int expectedVersion, int newVersion)
            throws ConfigurationMigrationException {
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
