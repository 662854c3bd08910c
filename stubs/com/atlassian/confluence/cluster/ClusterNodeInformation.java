package com.atlassian.confluence.cluster;

/** Stand-in for the host API: one Confluence cluster node. */
public interface ClusterNodeInformation {
    String getAnonymizedNodeIdentifier();
}
