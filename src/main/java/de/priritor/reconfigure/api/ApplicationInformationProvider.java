package de.priritor.reconfigure.api;

/**
 * This SPI is implemented by hosting products to provide information about the application in which ReConfigure is running. The SPI
 * allows to access "live" data, so that it always reflects the current state. This may lead to a small runtime overhead,
 * so the data should only be requested if it is really needed.
 * An alternative for some of the data may be the ApplicationType enum.
 */
public interface ApplicationInformationProvider {

    /**
     * Return a static snapshot of information about the application. This data does not change over the lifetime of the running
     * plugin, so caching should be performed by the implementation if required.
     * Repeated calls of this method should not cause a noticable performance impact and can be executed on demand.
     *
     * @return A snapshot of freezed information about the application
     */
    ApplicationInformation getApplicationInformation(String frontendUrl);

    /**
     * Return a static snapshot of information about the application. This data does not change over the lifetime of the running
     * plugin, so in most cases caching should be used (and supported by the implementor) to avoid runtime overhead.
     *
     * @param useCache Whether cached properties can be used.
     *
     * @return A snapshot of freezed information about the application
     */
    ApplicationInformation getApplicationInformation(String frontendUrl, boolean useCache);

    /**
     * Get information about the running application that might change during runtime.
     *
     * @return A snapshot of live information about the application
     */
    MutableApplicationInformation getMutableApplicationInformation();

    /**
     * Should only return false if it is definitely known that no analytics can be collected, e.g. if this class currently needs
     * a permission to gather some information.
     *
     * @return true if analytics can be collected, otherwise false
     */
    boolean canCollectAnalytics();
}
