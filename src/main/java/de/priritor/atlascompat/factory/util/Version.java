package de.priritor.atlascompat.factory.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted numeric version such as 8.8.0, optionally followed by a suffix such as -rc1 or -SNAPSHOT.
 * Missing parts count as 0, and a version with a suffix ranks below the same version without one.
 */
public final class Version implements Comparable<Version> {

    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)*)(.*)");

    private final String versionString;
    private final int[] parts;
    private final String suffix;

    private Version(String versionString) {
        Matcher matcher = versionString == null ? null : VERSION_PATTERN.matcher(versionString.trim());
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Invalid version: " + versionString);
        }
        this.versionString = versionString;
        String[] numbers = matcher.group(1).split("\\.");
        this.parts = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            parts[i] = Integer.parseInt(numbers[i]);
        }
        this.suffix = matcher.group(2);
    }

    /**
     * @throws IllegalArgumentException if the text does not start with a number
     */
    public static Version of(String version) {
        return new Version(version);
    }

    public boolean isGreaterThanOrEqual(String version) {
        return compareTo(of(version)) >= 0;
    }

    @Override
    public int compareTo(Version that) {
        for (int i = 0; i < Math.max(parts.length, that.parts.length); i++) {
            int result = Integer.compare(i < parts.length ? parts[i] : 0, i < that.parts.length ? that.parts[i] : 0);
            if (result != 0) {
                return result;
            }
        }
        if (suffix.isEmpty() || that.suffix.isEmpty()) {
            return Boolean.compare(suffix.isEmpty(), that.suffix.isEmpty());
        }
        return suffix.compareToIgnoreCase(that.suffix);
    }

    @Override
    public String toString() {
        return versionString;
    }
}
