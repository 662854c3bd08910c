package de.priritor.reconfigure.analytics;

/**
 * The analytics data of one heartbeat. This plug-in sends no analytics, so it carries nothing.
 */
public class ConfigAnalyticsPayload {
}
