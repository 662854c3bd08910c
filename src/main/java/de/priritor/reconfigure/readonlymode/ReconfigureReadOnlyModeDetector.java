package de.priritor.reconfigure.readonlymode;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.sal.api.component.ComponentLocator;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Detects whether the host runs in read-only mode. Only Confluence has such a mode; its access mode
 * service is looked up by name through the OSGi container on each call, so that no product class
 * is referenced directly. Wherever it is missing or fails, read-only mode is reported as off.
 */
@Component
public class ReconfigureReadOnlyModeDetector {

    private static final Logger logger = LoggerFactory.getLogger(ReconfigureReadOnlyModeDetector.class);
    private static final String ACCESS_MODE_SERVICE = "com.atlassian.confluence.api.service.accessmode.AccessModeService";

    public boolean isReadOnlyMode() {
        try {
            OsgiContainerManager osgiContainerManager = ComponentLocator.getComponent(OsgiContainerManager.class);
            ServiceTracker<?, ?> serviceTracker = osgiContainerManager == null ? null : osgiContainerManager.getServiceTracker(ACCESS_MODE_SERVICE);
            Object service = serviceTracker == null ? null : serviceTracker.getService();
            if (service == null) {
                return false;
            }
            return Boolean.TRUE.equals(service.getClass().getMethod("isReadOnlyAccessModeEnabled").invoke(service));
        } catch (Exception e) {
            logger.debug("Could not detect read-only mode, assuming it is off", e);
            return false;
        }
    }
}
