/*
 * Jira implementation of the cluster notificator, built on the cluster messaging service. The
 * constructor fetches that service and registers this instance for one channel; send delivers a
 * message to the other nodes on it, receive forwards messages on that channel to the registered
 * listeners, and destroy unregisters.
 */
package de.priritor.apitokenauth.config.cluster.jira;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.apitokenauth.config.cluster.AbstractClusterNotificator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@JiraComponent("clusterNotificator")
public class JiraClusterNotificator extends AbstractClusterNotificator implements DisposableBean, ClusterMessageConsumer {

	/** A unique message channel used to pass messages across the cluster */
	private static final String MESSAGE_CHANNEL = "ApiTokenAuth";

	private final ClusterMessagingService clusterMessagingService;
	public static final Logger logger = LoggerFactory.getLogger(JiraClusterNotificator.class);

	public JiraClusterNotificator() {
		this.clusterMessagingService = ComponentAccessor.getComponent(ClusterMessagingService.class);
		// Registered in the constructor, so messages can arrive before any listener is added and
		// then reach no one.
		this.clusterMessagingService.registerListener(MESSAGE_CHANNEL, this);
		logger.debug("Initialized JiraClusterNotificator {}", this);
	}

	/**
	 * Receives messages from other nodes and notifies all listeners for messages on our channel.
	 */
	@Override
	public void receive(final String channel, final String message, final String senderId) {
		logger.debug("Received message {} from {} over channel {}", message, senderId, channel);

		// The check keeps messages from any other channel away from the listeners.
		if (channel.equals(MESSAGE_CHANNEL)) {
			super.notifyListeners(message);
		}
	}

	@Override
	public void send(final String message) {
		logger.debug("Sending message {}", message);

		// sendRemote targets other nodes, so the sending node's listeners are not called here.
		clusterMessagingService.sendRemote(MESSAGE_CHANNEL, message);
	}

	@Override
	public void destroy() throws Exception {
		logger.debug("Destroying/ unregistering {} from ClusterMessagingService", this);
		clusterMessagingService.unregisterListener(this);
	}
}
