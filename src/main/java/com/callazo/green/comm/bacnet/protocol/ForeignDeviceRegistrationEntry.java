/*
 * Holds one foreign device table entry: the raw address-and-port bytes, the requested
 * time-to-live, and an absolute expiry in epoch seconds from which the remaining time is computed
 * on demand.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;

import java.time.Instant;

public class ForeignDeviceRegistrationEntry
{
    static final int GRACE_PERIOD = 30;
    static final int MAX_TIME_TO_LIVE = 65535 - GRACE_PERIOD;
    byte[] addressAndPort;
    long timeToLive;
    long currentExpirationTime;

    public ForeignDeviceRegistrationEntry(byte[] addressAndPort, long ttl, long currentExpirationTime)
    {
        this.addressAndPort= addressAndPort;
        this.timeToLive = ttl;
        this.currentExpirationTime = currentExpirationTime;
    }

    public ForeignDeviceRegistrationEntry(byte[] addressAndPort, long ttl)
    {
        // Expiry is now plus the time-to-live capped at 65505, plus the 30-second grace period;
        // ttl 100 expires in 130 seconds and ttl 70000 in 65535.
        this(addressAndPort, ttl, Instant.now().getEpochSecond() + ((ttl > MAX_TIME_TO_LIVE) ? MAX_TIME_TO_LIVE:ttl) + GRACE_PERIOD);
    }

    public byte[] getAddressAndPort()
    {
        return addressAndPort;
    }

    public long getTimeToLive()
    {
        return timeToLive;
    }

    public long getRemainingTimeToLive()
    {
        // Clamped at zero once the expiry has passed.
        long timeRemaining =  currentExpirationTime - Instant.now().getEpochSecond();
        if (timeRemaining < 0)
            timeRemaining = 0;
       return timeRemaining;
    }

    /**
     * Compares byte by byte; two nulls count as equal, while one null or differing lengths count
     * as unequal.
     */
    public boolean isMacComponentEqual(byte[] mac)
    {
        if (this.addressAndPort == null && mac == null)
            return true;
        else if (this.addressAndPort == null || mac == null)
            return false;
        if (this.addressAndPort.length != mac.length)
            return false;
        for (int i = 0; i < this.addressAndPort.length; i++) {
            if (this.addressAndPort[i] != mac[i])
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        if(this.getAddressAndPort() != null)
            s.append(CJIO.byteArrayToString(this.getAddressAndPort()));
        return s.toString();
    }
}
