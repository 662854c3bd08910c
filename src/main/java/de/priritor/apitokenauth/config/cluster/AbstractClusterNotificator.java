/*
 * Base for the product-specific cluster notificators: it keeps the listeners of this node and
 * passes each message a subclass delivers to all of them, while subclasses implement sending to
 * other nodes. Listeners are called in registration order on the calling thread.
 */
package de.priritor.apitokenauth.config.cluster;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract cluster notificator that notifies all registered listeners in the node if a message is received.
 */
public abstract class AbstractClusterNotificator implements ClusterNotificator {

	/**
	 * Plain list, so a listener registered twice is notified twice, and remove drops only one
	 * occurrence.
	 */
	private final Collection<ClusterNotificationListener> notificationListeners = new ArrayList<>();
    private static final Logger logger = LoggerFactory.getLogger(AbstractClusterNotificator.class);

	@Override
	public void register(ClusterNotificationListener clusterNotificationListener) {
		notificationListeners.add(clusterNotificationListener);
		logger.trace("Added listener, we now have {} listeners", notificationListeners.size());
	}

	@Override
	public void remove(ClusterNotificationListener clusterNotificationListener) {
		notificationListeners.remove(clusterNotificationListener);
	}

	protected void notifyListeners(final String message) {
		logger.trace("Sending message {} to {} listeners", message, notificationListeners.size());

		for (final ClusterNotificationListener notificationListener : notificationListeners) {
			notificationListener.receiveClusterNotification(message);
		}
	}
}
