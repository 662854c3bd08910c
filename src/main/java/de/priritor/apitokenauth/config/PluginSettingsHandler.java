/*
 * Reads and writes the plugin's configuration as JSON text in the host's global plugin settings.
 * Both directions use the storage key built from the current configuration version, so only the
 * entry for that version is read or overwritten. getConfiguration turns a missing entry, or any
 * problem while deserializing, into ConfigurationLoadFailedException. saveConfiguration throws
 * ConfigurationSaveFailedException when serialization yields no text. The class is registered as a
 * component in Jira, Confluence and Bitbucket and is also exported as a service.
 */
package de.priritor.apitokenauth.config;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;

import jakarta.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@ExportAsService(PluginSettingsHandler.class)
public class PluginSettingsHandler {

    /**
     * Global settings rather than per-project settings. They are created once in the constructor
     * and shared by both methods.
     */
    private final PluginSettings pluginSettings;

    private static final Logger log = LoggerFactory.getLogger(PluginSettingsHandler.class);


    @Inject
    public PluginSettingsHandler(
            @ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public ApiTokenAuthenticationConfiguration getConfiguration() throws ConfigurationLoadFailedException {

        // The stored value is cast to String, which holds because saveConfiguration only ever puts
        // a String under this key.
        final String configString = (String) pluginSettings.get(ApiTokenAuthenticationConfiguration.getPluginSettingsKey(ApiTokenAuthenticationConfiguration.CURRENT_VERSION));
        // A missing entry is treated as an error, not as an empty configuration; for example,
        // nothing has been saved yet for the current version.
        if (configString == null) {
            if (log.isErrorEnabled()) {
                log.error("No configuration found with version {} and key {}.", ApiTokenAuthenticationConfiguration.CURRENT_VERSION, ApiTokenAuthenticationConfiguration.getPluginSettingsKey(ApiTokenAuthenticationConfiguration.CURRENT_VERSION));
            }
            throw new ConfigurationLoadFailedException("Could not retrieve a configuration.");
        }

        // The catch below wraps every exception, including the one thrown here for an empty
        // result. Callers therefore get a ConfigurationLoadFailedException that carries the
        // original as its cause.
        try {
            final Optional<ApiTokenAuthenticationConfiguration> config = GlobalObjectMapper.deserializeFromJson(configString, ApiTokenAuthenticationConfiguration.class);

            if (config.isPresent()) {
                return config.get();
            } else {
                throw new ConfigurationLoadFailedException("Could not deserialize config.");
            }
        } catch (Exception e) {
            throw new ConfigurationLoadFailedException(e);
        }
    }

    public void saveConfiguration(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration) throws ConfigurationSaveFailedException {

        final Optional<String> config = GlobalObjectMapper.serializeToJson(apiTokenAuthenticationConfiguration);

        // Checked before storing, so a failed serialization leaves the stored entry unchanged.
        if (!config.isPresent()) {
            throw new ConfigurationSaveFailedException("Configuration could not be serialized.");
        }

        // The check above already guarantees a value here. The put overwrites any earlier entry
        // under the same versioned key.
        config.ifPresent(s -> {
            log.debug("Saving configuration data: {}", config.get());
            pluginSettings.put(ApiTokenAuthenticationConfiguration.getPluginSettingsKey(ApiTokenAuthenticationConfiguration.CURRENT_VERSION), s);
        });
    }
}
