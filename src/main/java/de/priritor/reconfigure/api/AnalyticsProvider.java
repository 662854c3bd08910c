package de.priritor.reconfigure.api;

import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;

import java.util.Optional;

/**
 * Services to provide plugin analytics data.
 */
public interface AnalyticsProvider {

    /**
     * Returns the ReConfigure plugin key within analytics.
     */
    String getPluginKey();

    /**
     * Returns the name of the scheduling referenced inside analytics
     */
    String getSchedulerKey();

    /**
     * Returns the unique ID of the currently running plugin instance.
     * This ID changes on each instance and app restart but is stable
     * across cluster nodes.
     */
    String getInstanceFingerprint();

    /**
     * Returns a permanent unique ID of the running instance, persisting
     * across node and app restarts.
     */
    String getAppInstanceFingerprint();

    /**
     * Returns the constant referencing the effective analytics consent level derived from plugin configuration
     * and application configuration.
     *
     * @param fixedAppAnalyticsLevel Optional override of the application analytics level retrieved from app information.
     */
    int getEffectiveAnalyticsConsentLevel(Integer fixedAppAnalyticsLevel) throws ConfigurationLoadFailedException;

    /**
     * Returns the analytics payload. Note: This call should only contain the minimum data
     * required that allows the analytics backend to generate all required diagnostics.
     * Get version info not as part of this payload, but from the backend.
     *
     * @param fixedAppAnalyticsLevel Optional override of the application analytics level retrieved from app information.
     *
     * @return The analytics payload, or an empty {@link Optional} if nothing can or should be sent
     */
    Optional<ConfigAnalyticsPayload> getAnalyticsPayload(Integer fixedAppAnalyticsLevel) throws ConfigurationLoadFailedException;

}
