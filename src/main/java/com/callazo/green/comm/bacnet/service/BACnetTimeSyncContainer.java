package com.callazo.green.comm.bacnet.service;

import java.util.Date;
import java.util.TimeZone;

/**
 * Container for TimeSynchronization (local time): sent to one device, or (device id -1)
 * broadcast on a network, to one MAC address when one is given. The time sent is the local time
 * of the given time zone, with or without daylight saving time.
 */
public class BACnetTimeSyncContainer extends BACnetContainer
{
    private int net = -1;
    private byte[] mac;
    private final TimeZone timezone;
    private final boolean useDST;

    public BACnetTimeSyncContainer(String sdevid, TimeZone timezone, boolean useDST)
    {
        // The device id stands in the object position as well.
        super(sdevid, sdevid);
        this.timezone = timezone;
        this.useDST = useDST;
    }

    public BACnetTimeSyncContainer(int network, byte[] mac, TimeZone timezone, boolean useDST)
    {
        // Device id -1 marks a broadcast on network. With a null mac, it goes to the whole network
        // rather than one address.
        setDevid(-1);
        this.net = network;
        this.mac = mac;
        this.timezone = timezone;
        this.useDST = useDST;
    }

    public int getNet() { return net; }

    public byte[] getMac() { return mac; }

    public boolean isUseDST() { return useDST; }

    /**
     * @return the time zone of the time sent; without daylight saving time, a zone with the
     * standard offset only
     */
    public TimeZone getTimeZone()
    {
        // A null zone means the JVM default zone, looked up on every call.
        TimeZone tz = timezone == null ? TimeZone.getDefault() : timezone;
        if (useDST || !tz.useDaylightTime())
            return tz;
        // A SimpleTimeZone built from the raw offset has no daylight rules. A zone at +1 standard
        // and +2 in summer then always gives +1. The ID stays the same.
        return new java.util.SimpleTimeZone(tz.getRawOffset(), tz.getID());
    }

    /**
     * @return whether daylight saving time is in effect now in the zone of the time sent
     */
    public boolean isDaylightSavingsNow()
    {
        // With useDST false and a zone that has daylight time, this is always false, because the
        // zone returned has no daylight rules.
        return getTimeZone().inDaylightTime(new Date());
    }
}
