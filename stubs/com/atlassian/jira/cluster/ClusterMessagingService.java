/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.cluster;

/** Stand-in for the host API: Jira's messages between cluster nodes. */
public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    /** Removes the consumer from every channel. */
    void unregisterListener(ClusterMessageConsumer consumer);

    /** Sends the message to the consumers of the channel on the other nodes. */
    void sendRemote(String channel, String message);
}
