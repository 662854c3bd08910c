/* Stand-in for the host API: publishes events to the registered listeners. */
package com.atlassian.event.api;

public interface EventPublisher {

    void publish(Object event);

    /** Registers an object whose {@link EventListener} methods receive events. */
    void register(Object listener);

    void unregister(Object listener);
}
