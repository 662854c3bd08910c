/* Stand-in for the host API: a topic that messages are published on, to every node. */
package com.atlassian.bitbucket.topic;

public interface Topic<T> {

    /** Answers the id of the subscription, for {@link #unsubscribe}. */
    String subscribe(TopicListener<T> listener);

    void unsubscribe(String subscriptionId);

    /** Delivers the message to the topic's listeners on every node, this one included. */
    void publish(T message);
}
