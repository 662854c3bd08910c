/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.cluster;

import java.util.Collection;

/** Stand-in for the host API: Jira's view of its cluster. */
public interface ClusterManager {
    /** This node's id. */
    String getNodeId();

    /** Whether more than one node runs. */
    boolean isClustered();

    Collection<Node> getAllNodes();
}
