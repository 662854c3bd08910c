/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.component;

import java.util.function.Function;

/**
 * Stand-in for the host API: Jira's static component lookup. The stand-in host installs the lookup
 * of the node whose components it is creating.
 */
public final class ComponentAccessor {

    private static volatile Function<Class<?>, Object> lookup = type -> null;

    private ComponentAccessor() {
    }

    public static void setLookup(Function<Class<?>, Object> lookup) {
        ComponentAccessor.lookup = lookup;
    }

    /** The component of that type, null when there is none. */
    public static <T> T getComponent(Class<T> type) {
        return type.cast(lookup.apply(type));
    }
}
