/*
 * Holds routing data for a target reached through its service port: home address, device instance,
 * service-port network and an error code. Fields stay null or zero until set, and
 * setServicePortNetwork has package access, so only same-package code can fill the network.
 */
package com.callazo.green.comm.bacnet.protocol;

/**
 * The object holds the routing information about a target and its service port.
 */
public class ALCServicePortRoutingInfo {
    private BACnetAddress homeAddr;
    private int deviceId;
    private int servicePortNetwork;
    private int errorCode;

    public BACnetAddress getHomeAddress() {
        return homeAddr;
    }

    public void setHomeAddr(BACnetAddress addr) {
        homeAddr = addr;
    }

    public int getDeviceInstance() {
        return deviceId;
    }

    public void setDeviceInstance(int deviceInstance) {
        deviceId = deviceInstance;
    }

    void setServicePortNetwork(int servicePortNetwork) {
        this.servicePortNetwork = servicePortNetwork;
    }

    public int getServicePortNetwork() {
        return servicePortNetwork;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
