/*
 * Bitbucket implementation of the cluster notificator, built on the Bitbucket topic service. The
 * constructor looks up the shared topic and subscribes this instance, send publishes to that
 * topic, and onMessage passes messages from other nodes to the registered listeners. destroy
 * unsubscribes using the id kept from subscribing. The publishing node also receives its own
 * messages, so local ones are dropped.
 */
package de.priritor.apitokenauth.config.cluster.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.apitokenauth.config.cluster.AbstractClusterNotificator;

import jakarta.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("clusterNotificator")
public class BitbucketClusterNotificator extends AbstractClusterNotificator implements DisposableBean, TopicListener<String> {

	/** A unique topic used to pass messages across the cluster */
	public static final String TOPIC_STRING = "ApiTokenAuth";
	/** Pending messages on the topic are deduplicated */
	public static final TopicSettings<String> TOPIC_SETTINGS = TopicSettings.builder(String.class).dedupePendingMessages(true).build();

	private final Topic<String> topic;
	private final TopicService topicService;
	/**
	 * Only logged; the local check relies on the event source instead.
	 */
	private final String myNodeId;
	/**
	 * Returned by subscribe and needed to unsubscribe in destroy.
	 */
	private final String subscriptionId;
	public static final Logger logger = LoggerFactory.getLogger(BitbucketClusterNotificator.class);

	@Autowired
	public BitbucketClusterNotificator(final @BitbucketImport TopicService topicService, final @BitbucketImport ClusterService clusterService) {
		logger.debug("our cluster id is {} ", clusterService.getNodeId());

		this.myNodeId = clusterService.getNodeId();
		this.topicService = topicService;

		this.topic = topicService.getTopic(TOPIC_STRING, TOPIC_SETTINGS);

        // Subscribing in the constructor means messages can arrive as soon as the bean exists,
        // before any listener is registered; such messages reach no one.
        subscriptionId = topic.subscribe(this);
	}

	@Override
	public void destroy() throws Exception {
		logger.debug("Destroying/ unsubscribing {} from topic {}", this, TOPIC_STRING);
		// Unsubscribing stops a discarded instance from receiving further messages.
		topic.unsubscribe(subscriptionId);
	}

	/**
	 * The message also comes back to this node, where onMessage filters it out by its local
	 * source.
	 */
	@Override
	public void send(final String message) {
		logger.debug("Sending message {}", message);

		topic.publish(message);
	}

	@Override
	public void onMessage(@Nonnull final MessageEvent<String> messageEvent) {
		// have to check origin, because messages are received on the publishing node
		if (!messageEvent.getSource().isLocal()) {
			logger.debug("Node ID {}, Received message {} from {} over channel {}", myNodeId, messageEvent.getMessage(), messageEvent.getSource(), messageEvent.getTopic());

            // Keeps events from any other topic away from the listeners, though only this one
            // topic is subscribed.
            if (messageEvent.getTopic().equals(TOPIC_STRING)) {
                super.notifyListeners(messageEvent.getMessage());
            }
        } else {
			logger.debug("Ignoring message {} from local node", messageEvent.getMessage());
		}
	}
}
