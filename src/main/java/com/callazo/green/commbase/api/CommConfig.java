package com.callazo.green.commbase.api;

import java.io.File;
import java.util.Properties;

/**
 * Configuration source; every method has a default, so an anonymous empty implementation works and
 * returns the supplied defaults.
 */
public interface CommConfig {
    /**
     * Gets an integer property
     * @param key the name of the property
     * @param defValue a default value
     * @return the value or <code>defValue</code> if not defined
     */
    default int getIntProperty(String key, int defValue) {
        // The default ignores the key, so every lookup yields defValue until an implementation
        // overrides it.
        return defValue;
    }

    /**
     * Gets a boolean property
     * @param key the name of the property
     * @param defValue a default value
     * @return the value or <code>defValue</code> if not defined
     */
    default boolean getBoolProperty(String key, boolean defValue) {
        return defValue;
    }

    /**
     * Gets a String property
     * @param key the name of the property
     * @param defValue a default value
     * @return the value or <code>defValue</code> if not defined
     */
    default String getProperty(String key, String defValue) {
        return defValue;
    }

    /**
     * Sets a String property
     * @param key the name of the property
     * @param value the value
     */
    default void setProperty(String key, String value) {
    }

    /**
     * Gets the capture (write) file name
     * @param protocolName the name of the protocol
     * @param defValue a default value
     * @return the name of the file or defValue
     */
    default String getCaptureFileName(String protocolName, String defValue) {
        return defValue;
    }

    /**
     * Gets the capture (write) directory
     * @return the capture directory;
     */
    default File getCaptureDir() {
        // Defaults to the current working directory.
        return new File(".");
    }

    /**
     * Gets the capture (read) directory
     * @return the capture directory;
     */
    default File getSimulatorDir() {
        return new File(".");
    }

    /**
     * Get the static bindings
     * @return the binding or null if none
     */
    default Properties getStaticBindings() {
        return new Properties();
    }
}
