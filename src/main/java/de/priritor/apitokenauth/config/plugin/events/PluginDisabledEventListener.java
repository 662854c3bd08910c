/*
 * Tears down the app's background work when the Spring context destroys this bean. It cancels
 * every scheduled job through the scheduler manager, removes the JVM security provider registered
 * under the name "BC", and finally unregisters this bean from the event publisher.
 */
package de.priritor.apitokenauth.config.plugin.events;

import com.atlassian.event.api.EventPublisher;

import de.priritor.apitokenauth.scheduler.SchedulerManager;

import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginDisabledEventListener implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(PluginDisabledEventListener.class);

    private final EventPublisher eventPublisher;
    private final SchedulerManager schedulerManager;

    @Autowired
    public PluginDisabledEventListener(
            EventPublisher eventPublisher, SchedulerManager schedulerManager) {
        this.eventPublisher = eventPublisher;
        this.schedulerManager = schedulerManager;
    }

    @Override
    public void destroy() throws Exception {
        logger.trace(
                "plugin is about to be removed or disabled, let's unregister scheduled jobs");
        schedulerManager.cancelAllScheduledJobs();

        // The provider removal runs inside try so that the finally block still unregisters this
        // listener from the event publisher even if the removal throws.
        try {
            Security.removeProvider("BC");
        } finally {
            this.eventPublisher.unregister(this);
        }
    }
}
