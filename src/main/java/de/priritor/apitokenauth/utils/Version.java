/*
 * Parses dotted version strings with an optional suffix after '-', '+' or '~', and orders them.
 * The constructor validates the text and splits it into numeric base parts and suffix parts.
 * compareTo compares base parts as numbers, with missing ones counted as zero, then ranks a
 * release above any pre-release and compares suffix parts one at a time. equals and hashCode
 * follow compareTo, and instances come from a shared cache through of, which the string-taking
 * comparison helpers also use.
 */
package de.priritor.apitokenauth.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Version implements Comparable<Version> {

    /**
     * Known suffix words ordered from least to most mature; when two lowercased suffix parts are
     * both in the list, their index decides, so "alpha" sorts before "beta" and "beta" before
     * "rc".
     */
    private static final List<String> atlassianPrereleasePrefixOrder = Arrays.asList(
            "snapshot",
            "od", "d", "build", "qr",
            "rel", "pre", "m", "eap",
            "alpha", "beta", "rc"
    );

    /**
     * Keyed by the exact string. Entries are never removed. Synchronized, as request threads share it.
     */
    private static final Map<String, Version> versionCache = Collections.synchronizedMap(new HashMap<>());

    private final String versionString;
    private final String baseVersion;
    private final String prereleaseVersion;
    private final String[] parts;
    private final String[] prereleaseParts;

    public final String get() {
        return versionString;
    }

    /**
     * Returns the cached instance for an identical string and builds it on first use; an invalid
     * or null string throws IllegalArgumentException from the constructor, and nothing is cached.
     */
    public static Version of(String version) {

        return versionCache.computeIfAbsent(
                version,
                Version::new
        );
    }

    /**
     * Follows equals: the numeric parts without trailing zeros and the number of pre-release parts,
     * so "1.0" and "1.0.0" hash alike.
     */
    @Override
    public int hashCode() {
        int length = parts.length;
        while (length > 0 && Integer.parseInt(parts[length - 1]) == 0) {
            length--;
        }
        return Objects.hash(
                Arrays.hashCode(Arrays.stream(parts, 0, length).mapToInt(Integer::parseInt).toArray()),
                prereleaseParts.length
        );
    }

    private Version(String versionString) {
        if (versionString == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // Needs dotted digits, and anything may follow a separator. "1.2.3-rc1" passes, "v1.2"
        // and "1.2a" fail.
        if (!versionString.matches("\\d+(\\.\\d+)*([-+~].*)?")) {
            throw new IllegalArgumentException("Invalid version format");
        }
        this.versionString = versionString;
        // Only element 0 is kept as the base, and the length only shows whether a suffix exists; a
        // bare trailing separator, as in "1.2-", leaves a single element and so no suffix.
        String[] versionTypeSplit = versionString.split("[-+~]");
        this.baseVersion = versionTypeSplit[0];
        this.parts = baseVersion.split("\\.");
        if (versionTypeSplit.length < 2) {
            prereleaseVersion = "";
        } else {
            // The suffix is cut from the original text after the first separator and keeps any
            // later separators: "1.2.3-rc.1+b7" gives "rc.1+b7".
            prereleaseVersion = versionString.substring(baseVersion.length() + 1);
        }

        // Inserts '-' at each digit-letter boundary so mixed runs become separate parts: "rc1"
        // becomes "rc-1", and "1beta2" becomes "1-beta-2".
        String prereleaseVersionPrepared = prereleaseVersion
                .replaceAll("(\\d)([a-zA-Z])", "$1-$2")
                .replaceAll("([a-zA-Z])(\\d)", "$1-$2");
        // Splits on '-', '.', '+' or '~', so "rc.1+b7" becomes "rc.1+b-7" and then [rc, 1, b, 7].
        String[] prereleasePartsSplit = prereleaseVersionPrepared.split("[-\\.+~]");
        // Splitting an empty string yields one empty element; this is turned into zero parts so
        // that a version with no suffix counts as a release.
        if (prereleasePartsSplit.length == 1 && prereleasePartsSplit[0].isEmpty()) {
            prereleaseParts = new String[0];
        } else {
            prereleaseParts = prereleasePartsSplit;
        }
    }

    @Override
    public int compareTo(Version that) {
        if (that == null) {
            return 1;
        }
        // Missing base parts count as zero, so "1.2" equals "1.2.0" and is less than "1.2.1".
        int length = Math.max(parts.length, that.parts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = (i < parts.length) ? Integer.parseInt(parts[i]) : 0;
            int thatPart = (i < that.parts.length) ? Integer.parseInt(that.parts[i]) : 0;
            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        if (prereleaseParts.length == 0 && that.prereleaseParts.length == 0) {
            return 0;
        }
        // With equal base parts, a version without a suffix ranks higher: "1.0" is greater than
        // "1.0-rc1".
        if (prereleaseParts.length == 0) {
            return 1;
        }
        if (that.prereleaseParts.length == 0) {
            return -1;
        }
        length = Math.max(prereleaseParts.length, that.prereleaseParts.length);
        for (int i = 0; i < length; i++) {
            // When every shared suffix part ties, the version with fewer parts is lower:
            // "1.0-beta" is less than "1.0-beta-2".
            if (i >= prereleaseParts.length) {
                return -1;
            }
            if (i >= that.prereleaseParts.length) {
                return 1;
            }

            String thisPart = prereleaseParts[i].toLowerCase();
            String thatPart = that.prereleaseParts[i].toLowerCase();
            // When both parts are integers they compare numerically, so "rc-10" beats "rc-2";
            // otherwise parseInt throws and the parts are compared as words below.
            try {
                int thisPartInt = Integer.parseInt(thisPart);
                int thatPartInt = Integer.parseInt(thatPart);
                if (thisPartInt < thatPartInt) {
                    return -1;
                }
                if (thisPartInt > thatPartInt) {
                    return 1;
                }
            } catch (NumberFormatException e) {
                // Two known words rank by list position, so "eap" sorts below "alpha"; any other
                // unequal pair compares as lowercase strings, which puts "2" below "beta", and a
                // tie moves on to the next part.
                if (atlassianPrereleasePrefixOrder.contains(thisPart) &&
                        atlassianPrereleasePrefixOrder.contains(thatPart)) {
                    int thisPartPrefixIndex = atlassianPrereleasePrefixOrder.indexOf(thisPart);
                    int thatPartPrefixIndex = atlassianPrereleasePrefixOrder.indexOf(thatPart);
                    if (thisPartPrefixIndex < thatPartPrefixIndex) {
                        return -1;
                    }
                    if (thisPartPrefixIndex > thatPartPrefixIndex) {
                        return 1;
                    }
                }
                else if (!thisPart.equals(thatPart)) {
                    return thisPart.compareTo(thatPart);
                }
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        } else if (getClass() != that.getClass()) {
            return false;
        } else {
            // Equality means compareTo returns 0, so "1.0" equals "1.0.0" and "1.0-RC1" equals
            // "1.0-rc1" even though their strings differ.
            return compareTo((Version) that) == 0;
        }
    }

    @Override
    public String toString() {
        return versionString;
    }

    public boolean isLessThan(String that) {
        return isLessThan(Version.of(that));
    }

    public boolean isLessThan(Version that) {
        return compareTo(that) < 0;
    }

    public boolean isLessThanOrEqual(String that) {
        return isLessThanOrEqual(Version.of(that));
    }

    public boolean isLessThanOrEqual(Version that) {
        return compareTo(that) <= 0;
    }

    public boolean isGreaterThanOrEqual(String that) {
        return isGreaterThanOrEqual(Version.of(that));
    }

    public boolean isGreaterThanOrEqual(Version that) {
        return compareTo(that) >= 0;
    }

    public boolean isGreaterThan(String that) {
        return isGreaterThan(Version.of(that));
    }

    public boolean isGreaterThan(Version that) {
        return compareTo(that) > 0;
    }

    public String[] getParts() {
        return parts;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public String getPrereleaseVersion() {
        return prereleaseVersion;
    }

    public String[] getPrereleaseParts() {
        return prereleaseParts;
    }

    /**
     * Parts the base lacks read as zero: "4" gives major 4 with minor and patch 0.
     */
    public int getMajorVersion() {
        return parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
    }

    public int getMinorVersion() {
        return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }

    public int getPatchVersion() {
        return parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }
}
