/*
 * Runs each time the plugin is enabled: finds the newest stored configuration JSON or builds a
 * default one, upgrades it through JsonConfigurationLoader, fills in defaults and writes it back
 * under the version 3 key. The lookup walks down from version 3 to 0, where 0 means nothing is
 * stored and a fresh default configuration is serialised. Two static flags record whether the
 * result was migrated or new; they are reset at the start of each enable, set during loading, then
 * passed to ConfigurationDefaultSetter.addDefaults. Other components read the stored result
 * through getConfiguration, which never creates defaults.
 */
package de.priritor.apitokenauth.config;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.priritor.apitokenauth.exceptions.ConfigurationLoadException;
import de.priritor.apitokenauth.exceptions.ConfigurationRuntimeException;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;
import de.priritor.apitokenauth.utils.PluginEnabledEventListener;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the configuration for the API Token Authentication plugin.
 * This class handles the loading, migration and saving of the plugin configuration.
 */
@Named
@ExportAsService(PluginConfiguration.class)
public class PluginConfiguration extends PluginEnabledEventListener {

    private final JsonConfigurationLoader jsonConfigurationLoader;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    /**
     * Global settings: one configuration for the whole host instance, shared by every reader of
     * these keys.
     */
    private final PluginSettings pluginSettings;
    private final PlatformSpecifics platformSpecifics;

    private static final Logger logger = LoggerFactory.getLogger(PluginConfiguration.class);

    /**
     * Static so that JsonConfigurationLoader in this package can set it through setMigratedConfig
     * without an instance; its value is shared by all instances.
     */
    private static boolean isMigratedConfig = false;
    /**
     * Set only when the lookup fell through to version 0 and a default configuration was
     * serialised.
     */
    private static boolean isNewConfig = false;

    /**
     * Legacy key, tried when the lookup reaches version 1; if that JSON has no version key, the
     * loader treats it as version 0 and runs both migration steps.
     */
    private static final String CONFIG_VERSION_1_KEY = "de.priritor.apitokens.configuration";

    /**
     * Newest version: the lookup starts here, and saving and getConfiguration both use the key
     * derived from it.
     */
    private static final int CONFIG_VERSION = 3;

    private static boolean isMigratedConfig() {
        return isMigratedConfig;
    }

    private static boolean isNewConfig() {
        return isNewConfig;
    }

    static void setMigratedConfig(boolean migratedConfig) {
        isMigratedConfig = migratedConfig;
    }

    private static void setNewConfig(boolean newConfig) {
        isNewConfig = newConfig;
    }

    @Inject
    public PluginConfiguration(
            @ComponentImport EventPublisher eventPublisher,
            JsonConfigurationLoader jsonConfigurationLoader,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            PlatformSpecifics platformSpecifics,
            ConfigurationDefaultSetter configurationDefaultSetter) {
        super(eventPublisher);
        this.jsonConfigurationLoader = jsonConfigurationLoader;
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.platformSpecifics = platformSpecifics;
        this.configurationDefaultSetter = configurationDefaultSetter;
    }

    @Override
    protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {

        // Reset before loading, so values from an earlier enable in the same JVM do not reach
        // addDefaults.
        setMigratedConfig(false);
        setNewConfig(false);

        logger.info("_____ API Token Authentication app has just been enabled. _____");
        logger.debug("_____ Now loading configuration and check if migration is required _____");
        logger.debug("_____ HostProduct is {} _____", platformSpecifics.getHostProduct());

        // load the latest config, trying from the current version down to zero; defaults are created if needed
        String jsonString = loadLatestJsonConfigurationString(CONFIG_VERSION);

        // Empty here only when even the default configuration could not be serialised, because the
        // lookup then reaches version -1, which returns "".
        if (jsonString == null || jsonString.isEmpty()) {
            logger.error("Something went wrong, could not init or load any configuration.");
            throw new ConfigurationRuntimeException("Loading JSON-configuration failed!");

        } else {
            try {
                ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfig =
                        jsonConfigurationLoader.loadAndMigrateIfRequired(
                        jsonString, platformSpecifics.getHostProduct());

                logger.debug(
                        "isMigratedConfig = {}, isNewConfig() = {}",
                        isMigratedConfig(),
                        isNewConfig());

                // The flags are read after loadAndMigrateIfRequired, because the loader sets the
                // migrated flag during that call. Example: only legacy data stored gives
                // isMigratedConfig true and isNewConfig false.
                apiTokenAuthenticationConfig = configurationDefaultSetter.addDefaults(
                        apiTokenAuthenticationConfig, isMigratedConfig(), isNewConfig()
                );

                // A failed save is raised as ConfigurationRuntimeException, the same as a failed
                // load.
                if (!isConfigurationSaved(apiTokenAuthenticationConfig)) {
                    throw new ConfigurationRuntimeException("Exception while saving configuration");
                }

            } catch (ConfigurationLoadException e) {
                throw new ConfigurationRuntimeException("Exception while processing configuration", e);
            }
        }

    }

    /**
     * Stores the configuration in the plugin settings.
     *
     * @param apiTokenAuthenticationConfig the configuration to be saved
     * @return true if the configuration was successfully saved, false otherwise
     */
    public boolean isConfigurationSaved(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfig) {

        // Only ConfigurationSaveFailedException becomes false; other exceptions pass through to
        // the caller.
        try {
            saveConfiguration(apiTokenAuthenticationConfig);
            return true;

        } catch (ConfigurationSaveFailedException e) {
            logger.error("IOException while saving configuration", e);
            return false;

        }

    }

    /**
     * Load persisted configuration in JSON format, and create a default configuration, if none existing.
     *
     * @param version The version of the configuration to load.
     * @return the JSON-string representation of the configuration
     */
    private String loadLatestJsonConfigurationString(int version) {
        // Ends the recursion: below 0 there is nothing left to try.
        if (version < 0) {
            logger.debug("Won't try to load config with negative version number {}.", version);
            return "";
        }

        logger.debug("Trying to load configuration {}", version);

        String jsonString = "";

        // Version 1 is read from the legacy key instead of from getPluginSettingsKey.
        if (version == 1) {
            logger.debug("As there is no version 1 really, try to load the config with key {}"
                    , CONFIG_VERSION_1_KEY);
            jsonString = (String) pluginSettings.get(CONFIG_VERSION_1_KEY);
        }

        // Reached only after every stored key came back null or empty, so a default configuration
        // is built and serialised.
        if (version == 0) {

            logger.debug("No existing config found, we need to create a new default one.");
            // version 0 just means, there is nothing there yet.
            // Create new config with defaults
            try {
                ApiTokenAuthenticationConfiguration newConfigWithDefaultSettings
                        = configurationDefaultSetter.createNewConfigWithDefaultSettings();
                Optional<String> configJson = GlobalObjectMapper.serializeToJson(newConfigWithDefaultSettings);
                if (configJson.isPresent()) {
                    jsonString = configJson.get();
                } else {
                    throw new ConfigurationLoadException("Could not create a new default config.");
                }
                // Reached only if serialisation succeeded; on failure the catch leaves jsonString
                // empty and the flag false, so the next call, with -1, returns "".
                setNewConfig(true); // marks this as a newly created, not a migrated config
            } catch (ConfigurationLoadException e) {
                logger.error("IOException while serialising a new ApiTokenAuthenticationConfiguration to JSON");
            }

        }

        // Versions 2 and 3 use the key from getPluginSettingsKey; a missing entry yields null.
        if (version > 1) {
            jsonString = (String) pluginSettings.get(
                    ApiTokenAuthenticationConfiguration.getPluginSettingsKey(version));
        }

        // Null or empty falls through to the next lower version. Example: with only the legacy key
        // filled, 3 and 2 read null and 1 returns the legacy JSON.
        if (jsonString == null || jsonString.isEmpty()) {
            int nextVersionToTry = version - 1;
            return loadLatestJsonConfigurationString(nextVersionToTry);
        }

        logger.debug("Found configuration version {}", version);
        return jsonString;

    }

    /**
     * Get the current configuration of the plugin.
     * <p>
     * It is assumed that a stored configuration is present. No default is created by this method.
     *
     * @return the plugin configuration
     */
    public ApiTokenAuthenticationConfiguration getConfiguration() throws ConfigurationLoadFailedException {

        // Reads only the version 3 key and never falls back to older keys, so it relies on the
        // enable handler having saved first.
        String configString = (String) pluginSettings.get(
                ApiTokenAuthenticationConfiguration.getPluginSettingsKey(CONFIG_VERSION));

        if (null == configString) {
            logger.error(
                    "No configuration found with version {} and key {}."
                    , CONFIG_VERSION
                    , ApiTokenAuthenticationConfiguration.getPluginSettingsKey(CONFIG_VERSION)
                    );
            throw new ConfigurationLoadFailedException("Could not retrieve a configuration.");
        } else {
            try {
                Optional<ApiTokenAuthenticationConfiguration> apiTokenAuthenticationConfiguration = GlobalObjectMapper.deserializeFromJson(
                        configString, ApiTokenAuthenticationConfiguration.class);

                if (apiTokenAuthenticationConfiguration.isPresent()) {
                    return apiTokenAuthenticationConfiguration.get();
                } else {
                    throw new ConfigurationLoadFailedException("Could not deserialize config.");
                }
            } catch (Exception e) {
                throw new ConfigurationLoadFailedException(e);
            }
        }
    }

    /**
     * Stores the configuration in the plugin settings.
     *
     * @param apiTokenAuthenticationConfiguration the configuration to be saved
     * @throws ConfigurationSaveFailedException if saving configuration data fails
     */
    private void saveConfiguration(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration)
            throws ConfigurationSaveFailedException {

        // Serialise to JSON
        Optional<String> config = GlobalObjectMapper.serializeToJson(apiTokenAuthenticationConfiguration);
        // Writes the serialised JSON under the version 3 key; an empty result writes nothing.
        config.ifPresent(s -> pluginSettings.put(
                ApiTokenAuthenticationConfiguration.getPluginSettingsKey(CONFIG_VERSION),
                s));
        String configString;
        if (config.isPresent()) {
            configString = config.get();
        } else {
            // Empty serialisation raises the exception, so isConfigurationSaved reports false.
            throw new ConfigurationSaveFailedException("Configuration could not be serialized.");
        }

        logger.debug("Saving configuration data {}", configString);

        // Store config in settings
        pluginSettings.put(
                ApiTokenAuthenticationConfiguration.getPluginSettingsKey(CONFIG_VERSION),
                configString
        );
    }

}
