package com.callazo.green.ccn.discovery.fixup;

import com.callazo.green.common.CJException;

/**
 * Signals a device type mismatch and carries the address of the affected device.
 */
public class DeviceTypeMismatchException extends CJException {
    /**
     * Stored as given, including null.
     */
    private String address;

    public DeviceTypeMismatchException(int errorNumber, String address) {
        super(errorNumber);
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
