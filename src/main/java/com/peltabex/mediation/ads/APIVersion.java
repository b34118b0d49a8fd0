/*
 * A version number "major.minor.build". Missing parts count as 0, so "2" and "2.0" equal "2.0.0".
 * Versions compare part by part.
 */
package com.peltabex.mediation.ads;

/**
 * Version of the SDK, an adapter or an ad provider
 */
public class APIVersion implements Comparable<APIVersion> {

    public final int major;
    public final int minor;
    public final int build;

    public APIVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    /**
     * @param version "major.minor.build"; a part that is not a number throws NumberFormatException
     */
    public APIVersion(String version) {
        String[] parts = version.trim().split("\\.");
        this.major = Integer.parseInt(parts[0].trim());
        this.minor = (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
        this.build = (parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0);
    }

    @Override
    public int compareTo(APIVersion other) {
        if (major != other.major) {
            return (major < other.major ? -1 : 1);
        }
        if (minor != other.minor) {
            return (minor < other.minor ? -1 : 1);
        }
        if (build != other.build) {
            return (build < other.build ? -1 : 1);
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof APIVersion) && compareTo((APIVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }
}
