/* Stand-in for the host API: message topics shared by all nodes of the cluster. */
package com.atlassian.bitbucket.topic;

public interface TopicService {

    /** The topic of that name, created on first use. */
    <T> Topic<T> getTopic(String name, TopicSettings<T> settings);
}
