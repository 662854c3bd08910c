/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;

import java.lang.reflect.Proxy;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in host: there is no OSGi framework here. A tracker for an interface hands out the host's component
 * of that type, found through {@link StandInComponents}, or null when the host has none. Its other members
 * are not backed by a framework.
 */
public class StandInOsgiContainerManager implements OsgiContainerManager {

    @Override
    public ServiceTracker<?, ?> getServiceTracker(String interfaceClassName) {
        BundleContext noFramework = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] {BundleContext.class}, (proxy, method, args) -> {
                    throw new UnsupportedOperationException("No OSGi framework in the stand-in host");
                });
        try {
            return new ServiceTracker<Object, Object>(noFramework,
                    FrameworkUtil.createFilter("(objectClass=" + interfaceClassName + ")"), null) {
                @Override
                public Object getService() {
                    try {
                        return StandInComponents.byType(Class.forName(interfaceClassName));
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                }
            };
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(interfaceClassName, e);
        }
    }
}
