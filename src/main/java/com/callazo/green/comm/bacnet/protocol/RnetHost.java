/*
 * Pairs a network address with a device object id so a host can be matched by MAC, network or
 * device. Two hosts are equal only when both the device id and the address match, and a host
 * counts as unconfigured when its address is missing or, unless Rnet listening is on, its network
 * is 0.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJIO;

/**
 * Internal wrapper for BACnetAddress objects used to track host devices.
 */
public class RnetHost {
    private BACnetAddress address;
    private int deviceId;

    RnetHost(BACnetAddress addr, int deviceId) {
        this.deviceId = deviceId;
        address = (BACnetAddress) addr.clone();
    }

    public byte[] getMac() {
        return address.getMacAddress();
    }

    public BACnetAddress getAddress() {
        return address;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getNetwork() {
        return address.getNetwork();
    }

    /**
     * deviceId holds a full object id; only its instance part is returned here.
     */
    public int getDeviceInstance() {
        return BACnet.getObjidInstance(deviceId);
    }

    public boolean isMacEqual(byte[] mac) {
        if (address == null) {
            return false;
        }
        byte[] myMac = address.getMacAddress();
        // Two missing MACs match; otherwise lengths and then each byte must agree, so {1,2} and
        // {1,2,0} differ by length.
        if (myMac == null && mac == null) return true;
        if (myMac == null || mac == null) return false;
        if (myMac.length != mac.length) return false;
        for (int i = 0; i < myMac.length; i++) {
            if (myMac[i] != mac[i]) return false;
        }
        return true;
    }

    /**
     * Returns true if we don't know network or mac yet. For purposes of this test,
     * 0 is an invalid network unless Rnet listening is enabled.
     *
     * @return true if unconfigured
     */
    public boolean isUnconfigured() {
        boolean retVal = (address == null) ? true : false;
        if (!CommEnvironment.doesRnetListening())
            retVal = retVal || (address.getNetwork() == 0);
        return retVal;
    }

    /**
     * Returns a string version of this object.
     */
    @Override
    public String toString() {
        StringBuffer tmp = new StringBuffer(10);
        // Writes the network, a colon and the MAC text, then the device id; with no address only
        // the Device part appears.
        if (address != null) {
            int net = address.getNetwork();
            tmp.append(net);
            tmp.append(":");
            byte[] mac = address.getMacAddress();
            tmp.append(mac == null ? "invalid" : CJIO.byteArrayToString(mac));
        }
        tmp.append(" Device=");
        tmp.append(BACnet.intToDisplayString(deviceId));
        return tmp.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof RnetHost) {
            final RnetHost host = (RnetHost) obj;
            return getDeviceId() == host.getDeviceId() && getAddress().equals(host.getAddress());
        }

        return false;
    }
}
