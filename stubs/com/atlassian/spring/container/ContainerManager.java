/* Stand-in for the host API: static look-up of the host's components by bean name. */
package com.atlassian.spring.container;

import com.atlassian.standin.sal.StandInComponents;

public class ContainerManager {

    /** The host's component of that name, or null. */
    public static Object getComponent(String key) {
        return StandInComponents.byName(key);
    }
}
