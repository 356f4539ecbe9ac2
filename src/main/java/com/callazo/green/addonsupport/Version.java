package com.callazo.green.addonsupport;

/**
 * A version number (major, minor, update and build parts) of the server or of the add-on API.
 */
public interface Version {
    String getName();

    int getMajorVersionNumber();

    int getMinorVersionNumber();

    int getUpdateVersionNumber();

    String getVersionString();
}
