/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.event.events.cluster;

/**
 * Stand-in for the host API: marks an event that is sent to the whole cluster. It is delivered as
 * it is on the node that publishes it, and wrapped in a {@link ClusterEventWrapper} on the others.
 */
public interface ClusterEvent {
}
