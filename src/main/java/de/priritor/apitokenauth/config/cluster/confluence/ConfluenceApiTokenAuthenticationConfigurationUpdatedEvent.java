package de.priritor.apitokenauth.config.cluster.confluence;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

/**
 * Confluence cluster event that carries a message of the {@link ConfluenceClusterNotificator} to
 * the other nodes, where it arrives wrapped in a ClusterEventWrapper.
 */
public class ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent extends ConfluenceEvent implements ClusterEvent {

    private final String message;

    public ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
