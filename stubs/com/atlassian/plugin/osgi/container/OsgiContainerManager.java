/* Stand-in for the host API: the host's OSGi container. */
package com.atlassian.plugin.osgi.container;

import org.osgi.util.tracker.ServiceTracker;

public interface OsgiContainerManager {

    /** A tracker of the services offered under the named interface. */
    ServiceTracker<?, ?> getServiceTracker(String interfaceClassName);
}
