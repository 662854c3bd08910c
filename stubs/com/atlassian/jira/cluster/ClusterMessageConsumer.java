/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.cluster;

/** Stand-in for the host API: receives the messages sent to a channel by other nodes. */
public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
