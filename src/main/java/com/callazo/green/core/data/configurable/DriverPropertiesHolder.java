/*
 * Mutable holder for driver capability settings. Auto device id support defaults to false and its
 * scheme description to null. DHCP support also defaults to false, and its setter stores into
 * supportsDHCP although the parameter is named for dynamic addressing.
 */
package com.callazo.green.core.data.configurable;

public class DriverPropertiesHolder {
    private boolean supportsAutoDeviceId = false;
    private String autoDeviceIdSchemeDescription;
    private boolean supportsDHCP;

    public boolean isSupportsAutoDeviceId() {
        return supportsAutoDeviceId;
    }

    public void setSupportsAutoDeviceId(boolean supportsAutoDeviceId) {
        this.supportsAutoDeviceId = supportsAutoDeviceId;
    }

    public String getAutoDeviceIdSchemeDescription() {
        return autoDeviceIdSchemeDescription;
    }

    public void setAutoDeviceIdSchemeDescription(String autoDeviceIdSchemeDescription) {
        this.autoDeviceIdSchemeDescription = autoDeviceIdSchemeDescription;
    }

    public boolean getSupportsDHCP() {
        return supportsDHCP;
    }

    public void setSupportsDHCP(boolean supportsDynamicAddressing) {
        supportsDHCP = supportsDynamicAddressing;
    }
}
