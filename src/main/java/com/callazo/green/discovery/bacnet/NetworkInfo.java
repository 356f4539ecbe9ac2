package com.callazo.green.discovery.bacnet;

import com.callazo.green.commbase.api.MediaType;

/**
 * This class is used to determine different settings for a network
 */
public class NetworkInfo {
    private int networkNumber;
    private MediaType mediaType;
    private int portIdentifier;
    private int macAddress;
    private int udpPort;

    /**
     * mediaType must be non-null, since hasMacAddress and hasUDPPort call equals on it.
     */
    public NetworkInfo(int network, MediaType mt, int portId, int mac, int udp) {
        networkNumber = network;
        mediaType = mt;
        portIdentifier = portId;
        macAddress = mac;
        udpPort = udp;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public int getPortIdentifier() {
        return portIdentifier;
    }

    public boolean hasMacAddress() {
        // Only MS/TP and ARCNET networks carry a MAC address here; for other media the mac value
        // is not meaningful.
        return mediaType.equals(MediaType.MS_TP) || mediaType.equals(MediaType.ARCNET);
    }

    public boolean hasUDPPort() {
        return mediaType.equals(MediaType.BACNET_IP);
    }

    /**
     * Returns the MAC as a decimal string, e.g. 5 gives "5", not a hex or byte form.
     */
    public String getMacAddress() {
        return "" + macAddress;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public int getNetworkNumber() {
        return networkNumber;
    }

    public int getMac() {
        return macAddress;
    }

    /** 
     * Method returns true if we have more than data from Who-Is-Router-Response message.
     * @return boolean
     */
    public boolean hasFullRouterInformation() {
        // if we have already set the attributes then this would be true
        return (portIdentifier != 1 || macAddress != 0 || udpPort != 0);
    }
}
