/*
 * Holds one outcome of a service-port address assignment: the assigned address, the subnet mask
 * and an error number. The helper treats error number 0 as success, and equals lets two outcomes
 * be compared.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnetAddress;

import java.util.Arrays;

/**
 * BACnetIPServicePortConnectionInfo keeps the assigned IP address, subnet mask, and any error codes
 */
public class BACnetIPServicePortConnectionInfo {
    private BACnetAddress assignedAddress;
    private byte[] subnetMask;
    /**
     * Starts at 0, which the helper reads as success; changed through setErrorCode.
     */
    private int errorNumber = 0;

    BACnetIPServicePortConnectionInfo() {
    }

    BACnetAddress getAssignedAddress() {
        return assignedAddress;
    }

    void setAssignedAddress(BACnetAddress assignedAddress) {
        this.assignedAddress = assignedAddress;
    }

    public byte[] getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(byte[] subnetMask) {
        this.subnetMask = subnetMask;
    }


    public int getErrorNumber() {
        return errorNumber;
    }

    public void setErrorCode(int errorNumber) {
        this.errorNumber = errorNumber;
    }


    @Override
    public boolean equals(Object object) {
        // A null argument fails instanceof, so it returns false.
        if (!(object instanceof BACnetIPServicePortConnectionInfo)) {
            return false;
        }
        BACnetIPServicePortConnectionInfo otherConnInfo = (BACnetIPServicePortConnectionInfo) object;

        // Error numbers must match first. When both sides have an address and a mask, addresses
        // are compared by their toString text and masks byte by byte. Otherwise only whether each
        // field is present is compared. Example: two newly built infos, with error 0 and all
        // fields null, are equal.
        if (errorNumber != otherConnInfo.getErrorNumber()) {
            return false;
        }

        if (assignedAddress != null && subnetMask != null && otherConnInfo.getAssignedAddress() != null && otherConnInfo.getSubnetMask() != null) {
            return assignedAddress.toString().equals(otherConnInfo.getAssignedAddress().toString()) && Arrays.equals(subnetMask, otherConnInfo.getSubnetMask());
        }

        if ((assignedAddress != null && otherConnInfo.getAssignedAddress() == null) || (assignedAddress == null && otherConnInfo.getAssignedAddress() != null)) {
            return false;
        }

        if ((subnetMask != null && otherConnInfo.getSubnetMask() == null) || (subnetMask == null && otherConnInfo.getSubnetMask() != null)) {
            return false;
        }
        return true;
    }
}
