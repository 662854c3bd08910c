/*
 * Declares one operation that hands a ConfigAnalyticsPayload to an implementation to send as a
 * heartbeat.
 */
package de.priritor.reconfigure.api;

import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;

public interface AnalyticsSender {

    public void sendHeartbeat(ConfigAnalyticsPayload analyticsPayload);

}
