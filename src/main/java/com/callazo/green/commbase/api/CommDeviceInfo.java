package com.callazo.green.commbase.api;

/**
 * Device identity; every method has a default, so an empty anonymous implementation is usable.
 */
public interface CommDeviceInfo {

    /**
     * gets a user friendly, mostly for disambiguating multiple devices, name of the device
     *
     * @return the device name
     */
    default  String getDeviceName() {
        // Placeholder name used until a real implementation is installed.
        return "device";
    }

    /**
     * gets the vendor name
     *
     * @return the vendor name
     */
    default String getVendorNameInSystemLanguage() {
        return "";
    }

    /**
     * gets the model name or number as defined by the vendor
     *
     * @return the model name as a String
     */
    default  String getModelName() {
        return "";
    }

    /**
     * gets the software version number as defined by the vendor.
     *
     * @return the software version as a String
     */
    default  String getSoftwareVersion() {
        return "";
    }

    /**
     * gets the vendor ID as defined by the vendor
     *
     * @return the vendor ID as an int
     */
    default int getVendorId() {
        // Zero is the default vendor ID when nothing is configured.
        return 0;
    }

    /**
     * gets a verbose description of the device
     *
     * @return the description as a String
     */
    default String getDeviceDescription() {
        return "";
    }
}
