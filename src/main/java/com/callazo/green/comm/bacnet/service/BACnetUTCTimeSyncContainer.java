package com.callazo.green.comm.bacnet.service;

import java.util.TimeZone;

/**
 * Container for UTCTimeSynchronization: sent to one device, or (device id -1) broadcast on a
 * network, to one MAC address when one is given. The time is taken in UTC.
 */
public class BACnetUTCTimeSyncContainer extends BACnetContainer
{
    /**
     * -1 means no network is set; only the broadcast constructor sets one.
     */
    private int net = -1;
    private byte[] mac;

    public BACnetUTCTimeSyncContainer(String sdevid)
    {
        super(sdevid, sdevid);
    }

    public BACnetUTCTimeSyncContainer(int network, byte[] mac)
    {
        // Device id -1 marks the broadcast form; net and mac then say where it goes.
        setDevid(-1);
        this.net = network;
        this.mac = mac;
    }

    public int getNet() { return net; }

    public byte[] getMac() { return mac; }

    public TimeZone getTimeZone()
    {
        return TimeZone.getTimeZone("UTC");
    }
}
