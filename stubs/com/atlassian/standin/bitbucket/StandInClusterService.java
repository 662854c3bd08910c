/* Stand-in host: see the class comment. */
package com.atlassian.standin.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host: one Bitbucket cluster node with its cluster and topic services. The nodes
 * created in this JVM form one cluster until they are closed. A message published on a topic is
 * delivered at once, on the publishing thread, to the listeners of that topic on every node; on the
 * node that published it, its source is local.
 */
public class StandInClusterService implements ClusterService, TopicService, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(StandInClusterService.class);

    /** The nodes of this JVM by id, in the order they started. */
    private static final Map<String, StandInClusterService> NODES = new LinkedHashMap<>();

    private final String nodeId;
    private final Map<String, List<TopicListener<?>>> listenersByTopic = new ConcurrentHashMap<>();
    private final Map<String, TopicListener<?>> listenersBySubscriptionId = new ConcurrentHashMap<>();

    public StandInClusterService(String nodeId) {
        this.nodeId = nodeId;
        synchronized (NODES) {
            NODES.put(nodeId, this);
        }
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public ClusterInformation getInformation() {
        Set<ClusterNode> nodes = new LinkedHashSet<>();
        nodes().forEach(node -> nodes.add(new Node(node.nodeId, node == this)));
        return () -> nodes;
    }

    @Override
    public boolean isClustered() {
        return nodes().size() > 1;
    }

    @Override
    public <T> Topic<T> getTopic(String name, TopicSettings<T> settings) {
        return new Topic<>() {
            @Override
            public String subscribe(TopicListener<T> listener) {
                listenersByTopic.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(listener);
                String subscriptionId = UUID.randomUUID().toString();
                listenersBySubscriptionId.put(subscriptionId, listener);
                return subscriptionId;
            }

            @Override
            public void unsubscribe(String subscriptionId) {
                TopicListener<?> listener = listenersBySubscriptionId.remove(subscriptionId);
                listenersByTopic.getOrDefault(name, List.of()).remove(listener);
            }

            @Override
            public void publish(T message) {
                for (StandInClusterService node : nodes()) {
                    node.deliver(new MessageEvent<>(new Node(nodeId, node == StandInClusterService.this), name, message));
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private <T> void deliver(MessageEvent<T> event) {
        for (TopicListener<?> listener : listenersByTopic.getOrDefault(event.getTopic(), List.of())) {
            try {
                ((TopicListener<T>) listener).onMessage(event);
            } catch (RuntimeException e) {
                logger.warn("Listener on node {} failed on a message of topic {}", nodeId, event.getTopic(), e);
            }
        }
    }

    /** Leaves the cluster: the node is no longer listed and receives no more messages. */
    @Override
    public void close() {
        synchronized (NODES) {
            NODES.remove(nodeId, this);
        }
    }

    private static List<StandInClusterService> nodes() {
        synchronized (NODES) {
            return new ArrayList<>(NODES.values());
        }
    }

    /** A started node, as seen from one node. */
    private record Node(String id, boolean local) implements ClusterNode {

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isFullyStarted() {
            return true;
        }

        @Override
        public boolean isLocal() {
            return local;
        }
    }
}
