/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.cluster;

/** Stand-in for the host API: one Jira cluster node. */
public class Node {

    /** The state of a node. */
    public enum NodeState { ACTIVE }

    private final String nodeId;
    private final NodeState state;

    public Node(String nodeId, NodeState state) {
        this.nodeId = nodeId;
        this.state = state;
    }

    public String getNodeId() {
        return nodeId;
    }

    public NodeState getState() {
        return state;
    }
}
