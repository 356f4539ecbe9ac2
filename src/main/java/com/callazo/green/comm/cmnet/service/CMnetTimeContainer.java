package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

import java.util.Date;
import java.util.TimeZone;

/**
 * Container of a CMnet time synchronization (request 104) of a site and gateway: the time is
 * taken when the request is sent, in the time zone of the site, with or without daylight saving.
 */
public class CMnetTimeContainer extends CMnetCommandContainer
{
    private final TimeZone timeZone;
    private final boolean useDST;

    public CMnetTimeContainer(int site, int gateway, TimeZone timeZone, boolean useDST)
    {
        // A time sync carries only the site and gateway, so the other four arguments of the
        // command container are -1.
        super(site, gateway, -1, -1, -1, -1);
        // A null zone falls back to the JVM default, so getTimeZone and toString never see null.
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        this.useDST = useDST;
    }

    public TimeZone getTimeZone() { return timeZone; }

    public boolean getUseDST() { return useDST; }

    /**
     * @return the offset of the site's local time from UTC at the given time, in ms; without
     * daylight saving only the raw offset
     */
    public int getOffset(Date when)
    {
        // For example, in a zone at UTC-5 with one hour of summer saving, a summer date gives
        // -14400000 with DST and -18000000 without.
        return useDST ? timeZone.getOffset(when.getTime()) : timeZone.getRawOffset();
    }

    /**
     * Sends the time synchronization (request 104) and waits for it.
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        return request(service, waitTime, CMnetServiceRequest.TYPE_TIME_SYNC, "time sync");
    }

    public String toString()
    {
        return " Time Sync Command: " + super.toString() + " tz=" + timeZone.getID() + " dst=" + useDST;
    }
}
