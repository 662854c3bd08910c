/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.cluster;

/** Stand-in for the host API: one Confluence cluster node. */
public interface ClusterNodeInformation {
    String getAnonymizedNodeIdentifier();
}
