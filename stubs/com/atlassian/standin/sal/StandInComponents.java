/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import java.util.function.Function;

/**
 * Stand-in host: the look-ups behind the host's static component locators ({@code ComponentLocator} by type,
 * {@code ContainerManager} by bean name). The host installs them once its components exist; they answer null
 * for a component the host does not have, as do the defaults.
 */
public final class StandInComponents {

    private static volatile Function<Class<?>, Object> typeLookup = type -> null;
    private static volatile Function<String, Object> nameLookup = name -> null;

    private StandInComponents() {
    }

    public static void install(Function<Class<?>, Object> byType, Function<String, Object> byName) {
        typeLookup = byType;
        nameLookup = byName;
    }

    public static <T> T byType(Class<T> type) {
        Object component = typeLookup.apply(type);
        return type.isInstance(component) ? type.cast(component) : null;
    }

    public static Object byName(String name) {
        return nameLookup.apply(name);
    }
}
