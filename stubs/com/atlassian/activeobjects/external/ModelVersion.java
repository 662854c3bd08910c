/* Stand-in for the host API: see the class comment. */
package com.atlassian.activeobjects.external;

/** Stand-in for the host API: the version of the plug-in's table model, a whole number. */
public record ModelVersion(int version) implements Comparable<ModelVersion> {

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(Integer.parseInt(version.trim()));
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
