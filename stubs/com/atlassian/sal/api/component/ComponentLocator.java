/* Stand-in for the host API: static look-up of the host's components. */
package com.atlassian.sal.api.component;

import com.atlassian.standin.sal.StandInComponents;

public abstract class ComponentLocator {

    /** The host's component of the given type, or null. */
    public static <T> T getComponent(Class<T> type) {
        return StandInComponents.byType(type);
    }
}
