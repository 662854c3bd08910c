/*
 * Runs subclass startup work once. The listener registers with the publisher on construction; when
 * the plugin whose key matches the "pluginkey" property is enabled, it calls
 * processPluginEnabledEvent and then unregisters.
 */
package de.priritor.apitokenauth.utils;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import de.priritor.apitokenauth.config.PluginProperties;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluginEnabledEventListener {

  private static final Logger logger = LoggerFactory.getLogger(PluginEnabledEventListener.class);

  private final EventPublisher eventPublisher;
  private final AtomicBoolean initialized;

  protected PluginEnabledEventListener(final EventPublisher eventPublisher) {
    this.eventPublisher = eventPublisher;
    this.initialized = new AtomicBoolean();

    eventPublisher.register(this);
  }

  @EventListener
  public final void verifyIfPluginIsEnabled(final PluginEnabledEvent pluginEnabledEvent) {
    final String ourPluginKey = PluginProperties.getProperty("pluginkey");

    // The key is checked before compareAndSet, so events for other plugins never set the flag, and
    // the hook runs at most once even when matching events repeat or arrive concurrently.
    if (pluginEnabledEvent.getPlugin().getKey().equals(ourPluginKey) && initialized.compareAndSet(false, true)) {
      logger.info("_____ Detected pluginEnabledEvent _____");
      processPluginEnabledEvent(pluginEnabledEvent);
      logger.info("_____ Processed pluginEnabledEvent _____");

      // If the hook throws, this step is skipped but the flag stays set.
      eventPublisher.unregister(this);
      logger.info("_____ Unregistered PluginEnabledEventListener _____");
    }
  }

  protected abstract void processPluginEnabledEvent(final PluginEnabledEvent pluginEnabledEvent);

  protected EventPublisher getEventPublisher() {
    return eventPublisher;
  }

}
