/* Stand-in for the host API: this node and the cluster it belongs to. */
package com.atlassian.bitbucket.cluster;

public interface ClusterService {

    String getNodeId();

    ClusterInformation getInformation();

    /** Whether other nodes share the work of this one. */
    boolean isClustered();
}
