/*
 * Stand-in for the host API: how a topic treats its messages. The stand-in delivers each message at
 * once, so none is ever pending and deduplicating pending messages has nothing to drop.
 */
package com.atlassian.bitbucket.topic;

public class TopicSettings<T> {

    private TopicSettings() {
    }

    public static <T> Builder<T> builder(Class<T> messageType) {
        return new Builder<>();
    }

    public static class Builder<T> {

        public Builder<T> dedupePendingMessages(boolean dedupe) {
            return this;
        }

        public TopicSettings<T> build() {
            return new TopicSettings<>();
        }
    }
}
