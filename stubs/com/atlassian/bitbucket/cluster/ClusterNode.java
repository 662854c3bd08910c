/* Stand-in for the host API: one node of the cluster. */
package com.atlassian.bitbucket.cluster;

public interface ClusterNode {

    String getId();

    boolean isFullyStarted();

    /** Whether this is the node asking. */
    boolean isLocal();
}
