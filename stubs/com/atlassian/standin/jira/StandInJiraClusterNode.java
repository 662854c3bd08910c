/* Stand-in host: see the class comment. */
package com.atlassian.standin.jira;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in host: one Jira cluster node, its cluster manager and (by {@link #getMessagingService()})
 * its messaging service. The nodes of this JVM form the cluster; a message sent on one node is
 * delivered, on the sender's thread, to the consumers of that channel on the others.
 * {@link #close()} takes the node out of the cluster.
 */
public class StandInJiraClusterNode implements ClusterManager, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(StandInJiraClusterNode.class);

    private static final Map<String, StandInJiraClusterNode> NODES = new ConcurrentSkipListMap<>();

    private final String nodeId;
    private final Map<String, List<ClusterMessageConsumer>> consumers = new ConcurrentHashMap<>();
    private final ClusterMessagingService messagingService = new MessagingService();

    public StandInJiraClusterNode(String nodeId) {
        this.nodeId = nodeId;
        NODES.put(nodeId, this);
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public boolean isClustered() {
        return NODES.size() > 1;
    }

    @Override
    public Collection<Node> getAllNodes() {
        return NODES.keySet().stream().map(id -> new Node(id, Node.NodeState.ACTIVE)).toList();
    }

    public ClusterMessagingService getMessagingService() {
        return messagingService;
    }

    @Override
    public void close() {
        NODES.remove(nodeId, this);
    }

    private final class MessagingService implements ClusterMessagingService {
        @Override
        public void registerListener(String channel, ClusterMessageConsumer consumer) {
            consumers.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
        }

        @Override
        public void unregisterListener(ClusterMessageConsumer consumer) {
            consumers.values().forEach(list -> list.remove(consumer));
        }

        @Override
        public void sendRemote(String channel, String message) {
            for (StandInJiraClusterNode node : NODES.values()) {
                if (node == StandInJiraClusterNode.this) {
                    continue;
                }
                for (ClusterMessageConsumer consumer : node.consumers.getOrDefault(channel, List.of())) {
                    try {
                        consumer.receive(channel, message, nodeId);
                    } catch (RuntimeException e) {
                        log.error("Consumer on node {} failed to receive message on channel {}", node.nodeId, channel, e);
                    }
                }
            }
        }
    }
}
