/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** Stand-in for the host API: a cluster event that arrived from another node. */
public class ClusterEventWrapper extends ConfluenceEvent {
    private final ClusterEvent event;

    public ClusterEventWrapper(Object source, ClusterEvent event) {
        super(source);
        this.event = event;
    }

    public ClusterEvent getEvent() {
        return event;
    }
}
