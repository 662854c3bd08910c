/*
 * Null-or-empty check for strings; whitespace-only text does not count as empty.
 */
package de.priritor.commons.util;

/**
 * Small string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
