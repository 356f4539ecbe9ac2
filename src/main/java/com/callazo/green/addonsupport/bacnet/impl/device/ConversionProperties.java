/*
 * Adapts a DeviceObjectProperties to the IBACnetDeviceProperties interface, so code written
 * against that protocol interface can read and write the device object's properties. Setters wrap
 * plain strings and numbers in BACnetString, BACnetUnsigned or BACnetEnumerated before storing
 * them, and getters unwrap stored values with getValue or asInt. All state lives in the wrapped
 * properties object. A few members return fixed values instead, and two getters turn stored counts
 * into small code numbers rather than returning them raw.
 */
package com.callazo.green.addonsupport.bacnet.impl.device;

import com.callazo.green.addonsupport.bacnet.api.device.DeviceObjectProperties;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.comm.bacnet.protocol.IBACnetDeviceProperties;

public class ConversionProperties implements IBACnetDeviceProperties {
    /**
     * Every setter writes straight through to this object and every getter reads from it, so
     * changes made to it elsewhere show up here at once.
     */
    private final DeviceObjectProperties properties;

    public ConversionProperties(DeviceObjectProperties properties) {
        this.properties = properties;
    }


    @Override
    public void setDesc(String newDesc) {
        properties.setDescription(new BACnetString(newDesc));
    }

    @Override
    public void setVendorName(String newVendorName) {
        properties.setVendorName(new BACnetString(newVendorName));
    }

    @Override
    public void setModelName(String newModelName) {
        properties.setModelName(new BACnetString(newModelName));
    }

    @Override
    public void setSoftwareVersion(String newSoftwareVersion) {
        properties.setApplicationSoftwareVersion(new BACnetString(newSoftwareVersion));
    }

    @Override
    public void setFirmwareRevision(String newFirmwareRevision) {
        properties.setFirmwareRevision(new BACnetString(newFirmwareRevision));
    }

    @Override
    public void setDatabaseRevision(int newDatabaseRevision) {
        properties.setDatabaseRevision(new BACnetUnsigned(newDatabaseRevision));
    }

    @Override
    public void setApduTimeout(int timeout) {
        properties.setApduTimeout(new BACnetUnsigned(timeout));
    }

    @Override
    public void setNumberOfApduRetries(int retries) {
        properties.setApduRetries(new BACnetUnsigned(retries));
    }

    @Override
    public void setApduSegmentTimeout(int timeout) {
        properties.setApduSegmentTimeout(new BACnetUnsigned(timeout));
    }

    @Override
    public void setSegmentationSupported(int supported) {
        properties.setSegmentationSupported(new BACnetEnumerated(supported));
    }

    /**
     * Writes the same property as setMaxApduLengthAccepted, with the short widened into an
     * unsigned value.
     */
    @Override
    public void setMaxAPDU(short max) {
        properties.setApduLengthAccepted(new BACnetUnsigned(max));
    }

    /**
     * Stores the raw segment count. getMaxSegments returns it unchanged, while
     * getMaxSegmentsAccepted returns its encoded form.
     */
    public void setMaxSegments(int max) {
        properties.setMaxSegmentsAccepted(new BACnetUnsigned(max));
    }

    @Override
    public void setSerialNumber(String sn) {
        properties.setSerialNumber(new BACnetString(sn));
    }

    /**
     * getDeviceStatus still reads the system status from the wrapped properties, so a value passed
     * here never shows up there.
     */
    public void setDeviceStatus(int value) {
        // intentionally does nothing
    }

    @Override
    public void setProtocolRevision(int revision) {
        properties.setProtocolRevision(new BACnetUnsigned(revision));
    }

    /**
     * These three property-id arrays and getLocale return fixed empty or zero results and never
     * consult the wrapped properties.
     */
    public int[] getRequiredPropidArray() {
        return new int[0];
    }

    public int[] getOptionalPropidArray() {
        return new int[0];
    }

    public int[] getRestartPropertiesArray() {
        return new int[0];
    }

    public int getLocale() {
        return 0;
    }

    public int getInstance() {
        return properties.getObjectIdentifier().getInstance();
    }

    @Override
    public int getPublicVendorIdentifier() {
        return properties.getVendorIdentifier().asInt();
    }

    /**
     * Returns a constant rather than anything read from the wrapped properties.
     */
    public int getPrivateVendorIdentifier() {
        return 24;
    }

    /**
     * Returns the raw accepted APDU length narrowed to a short, so a stored value above 32767
     * wraps. getMaxApduLengthAccepted gives the coded form instead.
     */
    @Override
    public short getMaxApdu() {
        return (short)properties.getApduLengthAccepted().asInt();
    }

    @Override
    public int getSegmentationSupported() {
        return properties.getSegmentationSupported().asInt();
    }

    @Override
    public int getMaxSegments() {
        return properties.getMaxSegmentsAccepted().asInt();
    }

    @Override
    public int getApduTimeout() {
        return properties.getApduTimeout().asInt();
    }

    @Override
    public int getApduSegmentTimeout() {
        return properties.getApduSegmentTimeout().asInt();
    }

    @Override
    public int getNumberOfApduRetries() {
        return properties.getApduRetries().asInt();
    }

    @Override
    public int getProtocolRevision() {
        return properties.getProtocolRevision().asInt();
    }


    @Override
    public String getSerialNumber() {
        return properties.getSerialNumber().getValue();
    }

    @Override
    public String getModelName() {
        return properties.getModelName().getValue();
    }

    @Override
    public String getDescription() {
        return properties.getDescription().getValue();
    }

    @Override
    public String getVendorName() {
        return properties.getVendorName().getValue();
    }

    /**
     * Reads the system status property, which setDeviceStatus never writes.
     */
    @Override
    public int getDeviceStatus() {
        return properties.getSystemStatus().asInt();
    }

    @Override
    public String getSoftwareVersion() {
        return properties.getApplicationSoftwareVersion().getValue();
    }

    @Override
    public String getFirmwareRevision() {
        return properties.getFirmwareRevision().getValue();
    }

    @Override
    public int getProtocolVersion() {
        return properties.getProtocolVersion().asInt();
    }

    @Override
    public int getDatabaseRevision() {
        return properties.getDatabaseRevision().asInt();
    }

    public String getObjectName() {
        return properties.getObjectName().getValue();
    }

    public void setObjectName(String name) {
        properties.setObjectName(new BACnetString(name));
    }

    public void setMaxApduLengthAccepted(int apduAccepted) {
        properties.setApduLengthAccepted(new BACnetUnsigned(apduAccepted));
    }

    @Override
    public void setMaxSegmentsAccepted(int segmentsAccepted) {
        properties.setMaxSegmentsAccepted(new BACnetUnsigned(segmentsAccepted));
    }

    // encodes the accepted APDU length as its BACnet max-APDU code
    public short getMaxApduLengthAccepted() {
        // Thresholds run from largest down, so the first match wins. For example, 1476 or more
        // gives 5, 600 falls to the 480 band and gives 3, and anything under 128, including 0,
        // gives 0.
        int maxApdu = properties.getApduLengthAccepted().asInt();

        if (maxApdu >= 1476)
            return 5;
        else if (maxApdu >= 1024)
            return 4;
        else if (maxApdu >= 480)
            return 3;
        else if (maxApdu >= 206)
            return 2;
        else if (maxApdu >= 128)
            return 1;
        else
            return 0;
    }

    public int getMaxSegmentsAccepted() {
        // Counts of 255 or more map to 0, and the bands below count down as the count halves. For
        // example, 64 to 254 gives 6, 10 gives 3, and anything under 4, including 0, gives 1.
        int maxSegs = properties.getMaxSegmentsAccepted().asInt();

        if (maxSegs >= 255)
            return 0;
        else if (maxSegs >= 64)
            return 6;
        else if (maxSegs >= 32)
            return 5;
        else if (maxSegs >= 16)
            return 4;
        else if (maxSegs >= 8)
            return 3;
        else if (maxSegs >= 4)
            return 2;
        else
            return 1;
    }

    // same effect as setSerialNumber
    public void setALCSerialNumber(String value) {
        properties.setSerialNumber(new BACnetString(value));
    }
}
