/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.cluster;

import java.util.Collection;

/** Stand-in for the host API: Confluence's view of its cluster. */
public interface ClusterManager {
    /** Whether more than one node runs. */
    boolean isClustered();

    /** This node, null when unknown. */
    ClusterNodeInformation getThisNodeInformation();

    Collection<ClusterNodeInformation> getAllNodesInformation();
}
