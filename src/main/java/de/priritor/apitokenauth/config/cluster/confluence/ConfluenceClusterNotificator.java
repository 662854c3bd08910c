/*
 * Confluence implementation of the cluster notificator, built on the event publisher. send
 * publishes a configuration-updated event carrying the message. The handler for cluster-wrapped
 * events unwraps events that come from other nodes and forwards their message to the listeners,
 * while the same event type published locally is only logged. The constructor registers this
 * instance with the publisher and destroy unregisters it.
 */
package de.priritor.apitokenauth.config.cluster.confluence;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.spring.container.ContainerManager;

import de.priritor.apitokenauth.config.cluster.AbstractClusterNotificator;

import jakarta.annotation.Nonnull;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@ConfluenceComponent("clusterNotificator")
public class ConfluenceClusterNotificator extends AbstractClusterNotificator implements DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(ConfluenceClusterNotificator.class);
	private final EventPublisher eventPublisher;

    @SuppressWarnings("deprecation")
	public ConfluenceClusterNotificator() {
        // Looked up by name from the container rather than injected; the cast fails if that
        // component is not an EventPublisher.
        eventPublisher = (EventPublisher) ContainerManager.getComponent("eventPublisher");
        // Registering lets the publisher call both @EventListener methods below.
        this.eventPublisher.register(this);
        log.debug("Initialized ConfluenceClusterNotificator {}", this);
	}

	@Override
	public void send(String message) {
        ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent event = new ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent(this, message);
		eventPublisher.publish(event);
	}

    /**
     * Reads the wrapped event reflectively through getEvent and returns it only if it is a
     * configuration-updated event; any other type gives an empty result. A reflection failure is
     * rethrown as FailedToGetEventException, so it surfaces as an exception from the event
     * handler.
     */
    public static Optional<ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent> readEvent(@Nonnull final ClusterEventWrapper clusterEventWrapper) {
        Object event;
        try {
            event = ClusterEventWrapper.class.getMethod("getEvent").invoke(clusterEventWrapper);
            if (event instanceof ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent ) {
                return Optional.of((ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent) event);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("Ignoring event of type {}", event.getClass().getName());
                }
                return Optional.empty();
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new FailedToGetEventException(e);
        }
    }
	
	@EventListener
	public void handleRemoteEvent(ClusterEventWrapper clusterEventWrapper) {
        readEvent(clusterEventWrapper).ifPresent(event -> {
            String message = event.getMessage();
            log.debug("Received ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent with message {}, notifying listeners", message);
            super.notifyListeners(message);
        });
	}

    @EventListener
	public void handleLocalEvent(ConfluenceApiTokenAuthenticationConfigurationUpdatedEvent event) {
		// The local copy is not forwarded, so listeners on the sending node are not notified
		// through this class.
		log.trace("Received local event with message {}, and ignoring it.", event.getMessage());
	}

    @Override
	public void destroy() throws Exception {
		log.debug("Destroying/ unregistering {} from EventPublisher", this);
		eventPublisher.unregister(this);
	}

	public static class FailedToGetEventException extends RuntimeException {
		public FailedToGetEventException(final Throwable cause) {
			super("Unable to execute method getEvent in ClusterEventWrapper", cause);
		}
	}
}
