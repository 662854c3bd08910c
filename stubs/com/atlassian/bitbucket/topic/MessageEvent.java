/* Stand-in for the host API: a message received on a topic, with the node that published it. */
package com.atlassian.bitbucket.topic;

import com.atlassian.bitbucket.cluster.ClusterNode;

public class MessageEvent<T> {

    private final ClusterNode source;
    private final String topic;
    private final T message;

    public MessageEvent(ClusterNode source, String topic, T message) {
        this.source = source;
        this.topic = topic;
        this.message = message;
    }

    /** The publishing node; local if it is the receiving one. */
    public ClusterNode getSource() {
        return source;
    }

    /** The name of the topic. */
    public String getTopic() {
        return topic;
    }

    public T getMessage() {
        return message;
    }
}
