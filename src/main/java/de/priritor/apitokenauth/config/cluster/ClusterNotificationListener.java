/*
 * Callback through which a notificator passes on each received cluster message.
 */
package de.priritor.apitokenauth.config.cluster;

public interface ClusterNotificationListener {

	void receiveClusterNotification(String message);
}
