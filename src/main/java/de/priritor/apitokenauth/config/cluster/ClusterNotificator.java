package de.priritor.apitokenauth.config.cluster;

/**
 * Sends messages to other cluster nodes and hands received messages to the registered listeners.
 */
public interface ClusterNotificator {

	void register(ClusterNotificationListener clusterNotificationListener);

	void remove(ClusterNotificationListener clusterNotificationListener);

	/**
	 * Notify listeners outside of the current node about a cluster notification.
	 * 
	 * @param message
	 *            String message to be sent to other cluster nodes.
	 */
	void send(final String message);
}
