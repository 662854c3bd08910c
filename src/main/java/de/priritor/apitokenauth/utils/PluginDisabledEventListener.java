/*
 * On plugin shutdown, cancels every job held by the scheduler manager, removes the "BC" security
 * provider and stops receiving events from the publisher.
 */
package de.priritor.apitokenauth.utils;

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
          final EventPublisher eventPublisher,
          final SchedulerManager schedulerManager
  ) {
    this.eventPublisher = eventPublisher;
    this.schedulerManager = schedulerManager;
  }

  /**
   * Spring calls this when the bean is destroyed. The finally block unregisters the listener even
   * if removing the provider throws, but an exception from cancelling jobs skips both later steps.
   */
  public void destroy() throws Exception {
    logger.trace("plugin is about to be removed or disabled, let's unregister scheduled jobs");
    schedulerManager.cancelAllScheduledJobs();

    // remove BouncyCastle provider
    try {
      Security.removeProvider("BC");
    } finally {
      eventPublisher.unregister(this);
    }
  }

}
