/*
 * Maps each product to the version strings it accepts and the version used by default; all three
 * products list 7.0 and 8.0 and default to 7.0.
 */
package com.callazo.salamander.foundation.types.identifier;

/**
 * This class represents all the currently supported versions of each supported product
 *
 */

public enum SupportedVersions {
    /**
     * These qualified names compile before their declarations below because they are compile-time
     * string constants.
     */
    ALC(new String[] {SupportedVersions.VERSION_7_0, SupportedVersions.VERSION_8_0}, SupportedVersions.VERSION_7_0),
    Carrier(new String[] {SupportedVersions.VERSION_7_0, SupportedVersions.VERSION_8_0}, SupportedVersions.VERSION_7_0),
    Advante3ch(new String[] {SupportedVersions.VERSION_7_0, SupportedVersions.VERSION_8_0}, SupportedVersions.VERSION_7_0);

    public static final String VERSION_7_0 = "7.0";
    public static final String VERSION_8_0 = "8.0";

    private String [] versions;
    private String defaultVersion;

    SupportedVersions(String [] versions, String defaultVersion) {
        this.versions = versions;
        this.defaultVersion = defaultVersion;
    }

    /**
     * Returns the constant's own array, which every caller shares.
     */
    public String [] getVersions() {
        return versions;
    }

    public String getDefaultVersion() {
        return defaultVersion;
    }
}
