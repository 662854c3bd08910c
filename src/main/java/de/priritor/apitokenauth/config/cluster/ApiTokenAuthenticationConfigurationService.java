/*
 * Contract for the service that holds the running configuration, reacts to updates and cluster
 * messages, and applies a configuration, optionally clustered.
 */
package de.priritor.apitokenauth.config.cluster;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;

public interface ApiTokenAuthenticationConfigurationService {

	ApiTokenAuthenticationConfiguration getRunningConfiguration();

	void configurationUpdated();

	void receiveClusterNotification(String message);

	void applyConfiguration(ApiTokenAuthenticationConfiguration configuration, boolean clustered);
}
