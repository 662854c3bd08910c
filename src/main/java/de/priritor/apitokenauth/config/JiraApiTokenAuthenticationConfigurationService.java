/*
 * Holds the current API token authentication configuration in memory on a Jira node and keeps the
 * nodes in step through cluster messages. applyConfiguration stores a new configuration locally
 * and, when asked, broadcasts a "configUpdated" message. Receiving any message makes the node
 * reload the configuration from the plugin settings store. Until one of these two paths has run,
 * the running configuration is null.
 */
package de.priritor.apitokenauth.config;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.apitokenauth.config.cluster.ApiTokenAuthenticationConfigurationService;
import de.priritor.apitokenauth.config.cluster.ClusterNotificationListener;
import de.priritor.apitokenauth.config.cluster.ClusterNotificator;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraApiTokenAuthenticationConfigurationService implements ClusterNotificationListener, ApiTokenAuthenticationConfigurationService {

    private static final String CONFIG_UPDATED_MESSAGE = "configUpdated";

    private final ClusterNotificator clusterNotificator;

    private final PluginSettingsHandler pluginSettingsHandler;

    /**
     * volatile, so readers on other threads see the most recently assigned configuration without
     * locking.
     */
    private volatile ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration;

    private static final Logger log = LoggerFactory.getLogger(JiraApiTokenAuthenticationConfigurationService.class);

    @Autowired
    public JiraApiTokenAuthenticationConfigurationService(ClusterNotificator clusterNotificator,
                                                          PluginSettingsHandler pluginSettingsHandler) {
        this.clusterNotificator = clusterNotificator;
        // A null notificator leaves this node standalone: it neither registers for nor sends
        // cluster messages.
        if (this.clusterNotificator != null) {
            this.clusterNotificator.register(this);
        }
        this.pluginSettingsHandler = pluginSettingsHandler;
        // Logging the instance itself helps match this line with the later notification log lines
        // for the same instance.
        log.debug("Initializing JiraApiTokenAuthenticationConfigurationService {}", this);
    }

    @Override
    public ApiTokenAuthenticationConfiguration getRunningConfiguration() {
        return this.apiTokenAuthenticationConfiguration;
    }

    @Override
    public void configurationUpdated() {
        if (clusterNotificator != null) {
            log.debug("Sending configuration updated message to the cluster");
            clusterNotificator.send(CONFIG_UPDATED_MESSAGE);
        }
    }

    @Override
    public void receiveClusterNotification(String message) {
        log.debug("Received cluster notification {}, {}", message, this);
        try {
            // The message content plays no part in the reload. If loading fails, the field keeps
            // its earlier value, which may still be null, and the error is logged.
            this.apiTokenAuthenticationConfiguration = pluginSettingsHandler.getConfiguration();
        } catch (ConfigurationLoadFailedException e) {
            log.error("Exception while fetching configuration {}", e.getMessage());
        }
    }

    @Override
    public void applyConfiguration(ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration, boolean sendClusterNotification) {
        // The local value is replaced even when no notification is sent. The broadcast helps other
        // nodes only after the configuration has been saved to the settings store they reload
        // from.
        this.apiTokenAuthenticationConfiguration = apiTokenAuthenticationConfiguration;
        if (sendClusterNotification) {
            configurationUpdated();
        }
    }
}
