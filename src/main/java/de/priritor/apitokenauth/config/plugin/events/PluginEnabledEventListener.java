package de.priritor.apitokenauth.config.plugin.events;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import de.priritor.apitokenauth.config.objects.PluginProperties;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Listens for the PluginEnabledEvent of this app and, on the first one received,
 * hands it to processPluginEnabledEvent and stops listening
 */
public abstract class PluginEnabledEventListener implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(PluginEnabledEventListener.class);

    private final EventPublisher eventPublisher;

    private final AtomicBoolean initialized;

    /**
     * Registration happens here, before a subclass constructor assigns its own fields.
     */
    protected PluginEnabledEventListener(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        initialized = new AtomicBoolean();
        eventPublisher.register(this);
    }

    @EventListener
    public final void verifyIfPluginIsEnabled(PluginEnabledEvent pluginEnabledEvent) {

        // Enable events of other plugins are ignored. Only the key from property "pluginkey"
        // matches.
        if (pluginEnabledEvent.getPlugin().getKey().equals(PluginProperties.getProperty("pluginkey"))) {
            // compareAndSet ensures at most one run per instance, even with repeated or concurrent
            // events. The flag is set before processing, so if processing throws it is never
            // retried and the unregister below is skipped.
            if (initialized.compareAndSet(false, true)) {
                logger.info("_____ Detected pluginEnabledEvent _____");
                processPluginEnabledEvent(pluginEnabledEvent);
                logger.info("_____ Processed pluginEnabledEvent _____");
                this.eventPublisher.unregister(this);
                logger.info("_____ Unregistered PluginEnabledEventListener _____");
            }
        }
    }

    /**
     * will be called, when a PluginEnabledEvent is detected
     * @param pluginEnabledEvent the event of this app being enabled
     */
    protected abstract void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent);

    /**
     * Called when the plug-in is disabled and its components are destroyed.
     */
    @Override
    public void destroy() {
        destroyInternal();
    }

    protected void destroyInternal() {
    }

    protected EventPublisher getEventPublisher() {
        return eventPublisher;
    }

}
