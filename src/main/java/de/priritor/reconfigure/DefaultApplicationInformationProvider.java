/*
 * Supplies application details, the read-only state and the analytics permission to the rest of
 * the plugin. It is registered as a component in each supported product and exported as an OSGi
 * service. The constructor stores its injected collaborators and, as its last step, looks up the
 * analytics configuration service once; that Optional is kept for the object's lifetime.
 * getApplicationInformation builds a new ApplicationInformationImpl on every call from the stored
 * collaborators and the caller's frontend URL. getMutableApplicationInformation snapshots the
 * current read-only mode, and canCollectAnalytics calls the cached analytics service reflectively.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.license.LicenseHandler;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.reconfigure.api.ApplicationInformation;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.MutableApplicationInformation;
import de.priritor.reconfigure.readonlymode.ReconfigureReadOnlyModeDetector;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.lang.reflect.Method;
import java.util.Optional;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
@ExportAsService
public class DefaultApplicationInformationProvider implements ApplicationInformationProvider {

    private static final Logger logger = LoggerFactory.getLogger(DefaultApplicationInformationProvider.class);

    private final ApplicationProperties applicationProperties;
    private final LoginUriProvider loginUriProvider;
    private final AtlasCompatApiFactory atlasCompatApiFactory;
    private final ReconfigureReadOnlyModeDetector readOnlyModeDetector;
    private final LicenseHandler licenseHandler;
    /**
     * Typed as Object because the analytics service class is known only by name. It is empty when
     * the constructor lookup found nothing, and then canCollectAnalytics returns false for the
     * life of this instance.
     */
    private final Optional<Object> analyticsConfigService;

    @Inject
    public DefaultApplicationInformationProvider(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport LoginUriProvider loginUriProvider,
            @ComponentImport LicenseHandler licenseHandler,
            AtlasCompatApiFactory atlasCompatApiFactory,
            ReconfigureReadOnlyModeDetector readOnlyModeDetector) {

        this.applicationProperties = applicationProperties;
        this.loginUriProvider = loginUriProvider;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.readOnlyModeDetector = readOnlyModeDetector;
        this.licenseHandler = licenseHandler;
        // The lookup happens only here, so a service that becomes available later is not picked up
        // by this instance.
        this.analyticsConfigService = loadAnalyticsConfigService();
    }

    @Nonnull
    private Optional<Object> loadAnalyticsConfigService() {
        // com.atlassian.analytics.api.services.AnalyticsConfigService is not referenced
        // directly; it is looked up by name through the OSGi container

        logger.debug("Trying to load AnalyticsConfigService");

        // This is a static lookup rather than an injected dependency; a null result is handled
        // below instead of failing construction.
        OsgiContainerManager osgiContainerManager = ComponentLocator.getComponent(OsgiContainerManager.class);

        if (osgiContainerManager == null) {
            logger.debug("Could not load AnalyticsConfigService because OsgiContainerManager is not available");
            return Optional.empty();
        }

        ServiceTracker<?, ?> serviceTracker = osgiContainerManager.getServiceTracker("com.atlassian.analytics.api.services.AnalyticsConfigService");


        if (serviceTracker == null) {
            logger.debug("Could not load AnalyticsConfigService because ServiceTracker is not available");
            return Optional.empty();
        }

        // getService returns the tracked service object as it stands now, or null when none is
        // tracked yet; none of the three failure paths throws.
        Object service = serviceTracker.getService();

        if (service == null) {
            logger.debug("Could not load AnalyticsConfigService because ServiceTracker did not return the service");
            return Optional.empty();
        }

        logger.debug("AnalyticsConfigService seems to be available");

        return Optional.of(service);
    }

    @Override
    public ApplicationInformation getApplicationInformation(String frontendUrl) {
        // Behaves like the two-argument overload called with isSupportInfo false; a new object is
        // built on every call.
        return new ApplicationInformationImpl(
                applicationProperties,
                atlasCompatApiFactory,
                loginUriProvider,
                licenseHandler,
                frontendUrl,
                false);
    }

    @Override
    public ApplicationInformation getApplicationInformation(String frontendUrl, boolean isSupportInfo) {
        return new ApplicationInformationImpl(
                applicationProperties,
                atlasCompatApiFactory,
                loginUriProvider,
                licenseHandler,
                frontendUrl,
                isSupportInfo);
    }

    @Override
    public MutableApplicationInformation getMutableApplicationInformation() {
        // The read-only flag is read now and copied into an immutable holder, so the returned
        // object does not follow later mode changes.
        return new MutableApplicationInformationImpl(
                readOnlyModeDetector.isReadOnlyMode()
        );
    }

    @Override
    public boolean canCollectAnalytics() {
        // AnalyticsConfigService is not referenced directly, so it is called via reflection

        if (analyticsConfigService.isPresent()) {
            try {
                Object service = analyticsConfigService.get();
                // getMethod finds only public methods. A missing method, an invocation failure, or
                // a result that is null or not a boolean (which fails the cast or the unboxing)
                // all land in the catch below and yield false.
                Method method = service.getClass().getMethod("canCollectAnalytics");
                return (boolean) method.invoke(service);
            } catch (Exception e) {
                logger.error("Error calling canCollectAnalytics on AnalyticsConfigService", e);
                return false;
            }
        } else {
            // Reached on every call whenever the constructor lookup came back empty, and logged at
            // error level each time.
            logger.error("Could not detect if analytics can be collected because AnalyticsConfigService is not present");
            return false;
        }
    }
}
