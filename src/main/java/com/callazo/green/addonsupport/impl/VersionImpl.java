/*
 * Builds an add-on version from a Properties set: the constructor reads the major, minor and
 * update numbers and the optional build and description strings once, and the getters and
 * getVersionString then only format those stored fields. A missing or non-numeric number falls
 * back to 0.
 */
package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.Version;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionImpl implements Version {
    private final static String MAJOR_KEY = "version.major";
    private final static String MINOR_KEY = "version.minor";
    private final static String UPDATE_KEY = "version.update";
    private final static String BUILD_KEY = "version.build";
    private final static String DESC_KEY = "version.desc";
    private static final String SEP = ".";

    int major;
    int minor;
    int update;
    @Nullable String build;
    @Nullable String desc;

    public VersionImpl(Properties props) {
        major = getIntProp(props, MAJOR_KEY, 0);
        minor = getIntProp(props, MINOR_KEY, 0);
        update = getIntProp(props, UPDATE_KEY, 0);
        build = props.getProperty(BUILD_KEY);
        desc = props.getProperty(DESC_KEY);
    }

    @NotNull
    public String getName() {
        return "Add-On";
    }

    public int getMajorVersionNumber() {
        return major;
    }

    public int getMinorVersionNumber() {
        return minor;
    }

    public int getUpdateVersionNumber() {
        return update;
    }

    @NotNull
    public String getVersionString() {
        // Example: major 2, minor 5, update 1, build "b7" and desc "beta" give "2.5.1.b7 beta";
        // with build and desc both absent the result is just "2.5.1".
        return getMajorVersionNumber()+SEP+getMinorVersionNumber()+SEP+getUpdateVersionNumber()
                + (build==null ? "" : SEP+build)
                + (desc==null ? "" : " " + desc);
    }

    @NotNull
    @Override
    public String toString() {
        return "VersionImpl{" +
                "name=" + getName() +
                ", version=" + getVersionString() +
                '}';
    }

    private int getIntProp(Properties props, String key, int defaultValue) {
        String value = props.getProperty(key);
        try {
            // A value such as "3x" throws NumberFormatException, which is caught so the default is
            // used instead of failing construction.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }
}
