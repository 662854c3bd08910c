/*
 * Loads, migrates and stores the app configuration once, when the superclass hands over the first
 * enable event for this app. The newest stored JSON is found by counting down from the current
 * version to the legacy key; if nothing is stored, a default configuration is built and serialised
 * instead. That JSON goes through JsonConfigurationLoader for migration, then
 * ConfigurationDefaultSetter fills in defaults, and the result is saved to plugin settings and
 * applied through the configuration service. Two static flags carry the migrated and new-config
 * state between the loader and this class, and any failure ends in a
 * ConfigurationRuntimeException.
 */
package de.priritor.apitokenauth.config.plugin.events;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.priritor.apitokenauth.config.PluginSettingsHandler;
import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.exceptions.ConfigurationLoadException;
import de.priritor.apitokenauth.exceptions.ConfigurationRuntimeException;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton which starts listening for PluginEnabledEvents and when it receives one,
 * it loads, migrates and saves the configuration
 */
@Named
@ExportAsService({ PluginEnabledEventConfigurationHandler.class })
public class PluginEnabledEventConfigurationHandler extends PluginEnabledEventListener {

    private final JsonConfigurationLoader jsonConfigurationLoader;

    private final ConfigurationDefaultSetter configurationDefaultSetter;

    private final PluginSettings pluginSettings;

    private final PluginSettingsHandler pluginSettingsHandler;
    private final PlatformSpecifics platformSpecifics;

    private final ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService;

    private static final Logger logger = LoggerFactory.getLogger(PluginEnabledEventConfigurationHandler.class);

    // The flags are static so that JsonConfigurationLoader can set the migrated flag through the
    // package-private setter without holding a reference to this handler. A static field keeps its
    // value for as long as the class is loaded.
    private static boolean isMigratedConfig = false;
    private static boolean isNewConfig = false;

    // Key of old configuration, was kept here unchanged, to allow migration from old versions.
    private static final String CONFIG_VERSION_1_KEY = "de.priritor.apitokens.configuration";

    private static boolean isMigratedConfig() {
        return isMigratedConfig;
    }

    private static boolean isNewConfig() {
        return isNewConfig;
    }

    // Package-private on purpose: JsonConfigurationLoader calls it with true after migrating from
    // version 0 or 2.
    static void setMigratedConfig(boolean migratedConfig) {
        isMigratedConfig = migratedConfig;
    }

    private static void setNewConfig(boolean newConfig) {
        isNewConfig = newConfig;
    }

    @Inject
    public PluginEnabledEventConfigurationHandler(
            @ComponentImport EventPublisher eventPublisher,
            JsonConfigurationLoader jsonConfigurationLoader,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            PlatformSpecifics platformSpecifics,
            ConfigurationDefaultSetter configurationDefaultSetter,
            ApiTokenAuthenticationConfigurationService apiTokenAuthenticationConfigurationService,
            PluginSettingsHandler pluginSettingsHandler) {
        super(eventPublisher);

        this.pluginSettingsHandler = pluginSettingsHandler;

        this.jsonConfigurationLoader = jsonConfigurationLoader;
        // Every configuration key, versioned or legacy, is looked up in these global-scope
        // settings.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.platformSpecifics = platformSpecifics;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.apiTokenAuthenticationConfigurationService = apiTokenAuthenticationConfigurationService;
    }

    @Override
    protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {

        // Both flags are reset first because static fields keep values from an earlier enable
        // cycle, and the code below only ever sets them to true.
        setMigratedConfig(false);
        setNewConfig(false);

        logger.info("_____ API Token Authentication app has just been enabled. _____");
        logger.debug("_____ Now loading configuration and check if migration is required _____");
        logger.debug("_____ HostProduct is {} _____", platformSpecifics.getHostProduct());

        // this loads the latest stored json config, starting at version 3
        String jsonString = loadLatestJsonConfigurationString(ApiTokenAuthenticationConfiguration.CURRENT_VERSION);
        // make sure that a valid json string has been returned
        if (!jsonString.isEmpty()) {

            // migrates if necessary and returns the configuration object
            try {

                // The loader sets the migrated flag as a side effect of this call. The flags must
                // therefore be read after it, as the log line and addDefaults do.
                ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfig =
                        jsonConfigurationLoader.loadAndMigrateIfRequired(jsonString,
                                                                         platformSpecifics.getHostProduct());

                logger.debug("isMigratedConfig = {}, isNewConfig() = {}", isMigratedConfig(), isNewConfig());
                // set the default options and handle some special actions according to the migration state
                apiTokenAuthenticationConfig = configurationDefaultSetter.addDefaults(apiTokenAuthenticationConfig,
                                                                                      isMigratedConfig(), isNewConfig());

                // A false result means the save or the apply failed with
                // ConfigurationSaveFailedException, and that is turned into a runtime failure of
                // the enable handling.
                if (!isConfigurationSaved(apiTokenAuthenticationConfig)) {
                    throw new ConfigurationRuntimeException("Exception while saving configuration");
                }
            } catch (ConfigurationLoadException e) {

                throw new ConfigurationRuntimeException("Exception while processing configuration", e);
            }
        } else {

            // This branch is reached only when no stored version and no default configuration
            // produced any JSON.
            logger.error("Something went wrong, could not init or load any configuration.");
            throw new ConfigurationRuntimeException("Loading JSON-configuration failed!");
        }
    }

    // The configuration is stored first and applied only after that. The method returns true only
    // when both steps finish; exceptions other than ConfigurationSaveFailedException propagate to
    // the caller.
    public boolean isConfigurationSaved(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfig) {
        try {
            pluginSettingsHandler.saveConfiguration(apiTokenAuthenticationConfig);
            apiTokenAuthenticationConfigurationService.applyConfiguration(apiTokenAuthenticationConfig, false);
            return true;
        } catch (ConfigurationSaveFailedException e) {
            logger.error("IOException while saving configuration", e);
            return false;
        }
    }

    // Counts down recursively until one version yields non-empty JSON. For example, with a current
    // version of 3, it checks the key for 3, then the key for 2, then the legacy key for 1, and at
    // 0 it builds a default configuration.
    private String loadLatestJsonConfigurationString(int version) {
        // Ends the recursion at -1. This is reached only when creating the default at version 0
        // failed, and the empty string tells the caller that nothing could be loaded.
        if (version < 0) {
            logger.debug("Won't try to load config with negative version number {}.", version);
            return "";
        }

        logger.debug("Trying to load configuration {}", version);

        String jsonString = "";

        // Version 1 lives under the legacy key. If that JSON has no version field, the loader
        // reads it as version 0 and runs both migration steps.
        if (version == 1) {
            logger.debug("As there is no version 1 really, try to load the config with key {}", CONFIG_VERSION_1_KEY);
            // stored here json string is the v1 configuration object that has to be migrated
            jsonString = (String) pluginSettings.get(CONFIG_VERSION_1_KEY);
        }

        // Reaching 0 means no stored JSON was found, so the new-config flag is set for
        // addDefaults.
        if (version == 0) {
            logger.debug("No existing config found, we need to create a new default one.");

            //create new default config
            try {
                ApiTokenAuthenticationConfiguration newConfigWithDefaultSettings =
                        configurationDefaultSetter.createNewConfigWithDefaultSettings();
                Optional<String> configJson = GlobalObjectMapper.serializeToJson(newConfigWithDefaultSettings);
                if (configJson.isPresent()) {
                    jsonString = configJson.get();
                } else {
                    throw new ConfigurationLoadException("Could not create a new default config.");
                }
                setNewConfig(true);
            } catch (ConfigurationLoadException e) {

                // The exception is caught only so it can be logged. The JSON string stays empty
                // and the new-config flag stays false, so the next recursion step reaches -1 and
                // returns "".
                logger.error("IOException while serialising a new ApiTokenAuthenticationConfiguration to JSON");
            }
        }

        // Versions above 1 use the per-version key from getPluginSettingsKey. The stored value is
        // cast to String.
        if (version > 1) {
            jsonString = (String) this.pluginSettings.get(ApiTokenAuthenticationConfiguration.getPluginSettingsKey(
                    version));
        }

        // A null value (missing key) and an empty string are both treated as absent, so the search
        // falls back one version.
        if (jsonString == null || jsonString.isEmpty()) {

            int nextVersionToTry = version - 1;
            return this.loadLatestJsonConfigurationString(nextVersionToTry);
        } else {
            logger.debug("Found configuration version {}", version);
            return jsonString;
        }
    }

}
