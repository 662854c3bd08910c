/* Stand-in host: see the class comment. */
package com.atlassian.standin.confluence;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in host: one Confluence cluster node and its cluster manager. The nodes of this JVM form the
 * cluster. The node listens on its own event publisher: a {@link ClusterEvent} published there is
 * published, wrapped in a {@link ClusterEventWrapper}, on the other nodes' publishers (on the
 * sender's thread). {@link #close()} takes the node out of the cluster.
 */
public class StandInConfluenceClusterNode implements ClusterManager, ClusterNodeInformation, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(StandInConfluenceClusterNode.class);

    private static final Map<String, StandInConfluenceClusterNode> NODES = new ConcurrentSkipListMap<>();

    private final String nodeId;
    private final EventPublisher eventPublisher;

    public StandInConfluenceClusterNode(String nodeId, EventPublisher eventPublisher) {
        this.nodeId = nodeId;
        this.eventPublisher = eventPublisher;
        NODES.put(nodeId, this);
        eventPublisher.register(this);
    }

    @Override
    public String getAnonymizedNodeIdentifier() {
        return nodeId;
    }

    @Override
    public boolean isClustered() {
        return NODES.size() > 1;
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return this;
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return List.copyOf(NODES.values());
    }

    /** Sends a cluster event published on this node to the other nodes. */
    @EventListener
    public void onClusterEvent(ClusterEvent event) {
        for (StandInConfluenceClusterNode node : NODES.values()) {
            if (node != this) {
                log.debug("Sending {} from node {} to node {}", event.getClass().getName(), nodeId, node.nodeId);
                node.eventPublisher.publish(new ClusterEventWrapper(this, event));
            }
        }
    }

    @Override
    public void close() {
        NODES.remove(nodeId, this);
        eventPublisher.unregister(this);
    }
}
