/* Stand-in for the host API: a topic that messages are published on, to every node. */
package com.atlassian.bitbucket.topic;

public interface Topic<T> {

    void subscribe(TopicListener<T> listener);

    /** Delivers the message to the topic's listeners on every node, this one included. */
    void publish(T message);
}
