/* Stand-in for the host API: the nodes of the cluster. */
package com.atlassian.bitbucket.cluster;

import java.util.Set;

public interface ClusterInformation {

    Set<ClusterNode> getNodes();
}
