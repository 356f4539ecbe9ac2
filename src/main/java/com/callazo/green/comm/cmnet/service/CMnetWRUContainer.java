/*
 * Sends a who-are-you request (code 111) to a site and gateway and decodes the reply into fields
 * that describe the remote unit. These cover its clock, site, network size, IP address, maximum
 * phone number lengths, feature flags, system name, trend number and version text. execute blocks
 * for the time set by the 'connection.validation.timeout' property, not the caller's wait time,
 * and returns the reply buffer. parse must then be called on that buffer before the getters, flag
 * methods and toString report decoded values. parse reads either a fixed legacy layout or a
 * sequence of records tagged with context and length, and then marks the results as present.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.util.Date;

/**
 * A simple class that represents the CMnet WRUCommand
 */
public class CMnetWRUContainer extends CMnetCommandContainer
{
    private final static CJTrace trace = new CJTrace(CMnetWRUContainer.class);

    /**
     * Selects the legacy reply layout in parse and the short form in toString; the constructor
     * sets it false.
     */
    boolean oldVersion = false;
    /**
     * Set by parse; toString appends decoded fields only when it is true.
     */
    boolean resultsExist = false;

    /**
     * The date, time and seconds fields come from context 1 and are combined by getDate through
     * CMnetUtility.createDate.
     */
    int date;
    int time;
    int seconds;
    int wrusite;
    int maxnet;
    /**
     * Four bytes from context 1, printed as a dotted quad with each byte masked to 0..255.
     */
    byte[] ipAddress;
    int maxPhoneSize;
    int maxTrendPhoneSize;
    /**
     * Four bytes from context 1; the four flag methods below test bits of its last byte.
     */
    byte[] info;
    String systemName;
    String trendNumber;

    String langateVersion;


    public Date getDate()
    {
        return CMnetUtility.createDate(date, time, seconds);
    }

    public int getWruSite()
    {
        return wrusite;
    }

    public int getMaxNet()
    {
        return maxnet;
    }

    public byte[] getIpAddress()
    {
        return ipAddress;
    }

    public int getMaxPhoneNoSize()
    {
        return maxPhoneSize;
    }

    public int getMaxTrendPhoneSize()
    {
        return maxTrendPhoneSize;
    }

    public String getSystemName()
    {
        return systemName;
    }

    public String getTrendNumber()
    {
        return trendNumber;
    }

    public String getLangateVersion()
    {
        return langateVersion;
    }

    public boolean bacnetSupport()
    {
        // Bit 0 of info[3]; the next three methods test bits 1, 2 and 3. For example info[3] =
        // 0x05 means BACnet support and grabless retrieval, but not separate trends or an assigned
        // address.
        return (info[3] & 0x01) == (byte) 0x01;
    }

    public boolean separateTrends()
    {
        return (info[3] & 0x02) == (byte) 0x02;
    }

    public boolean grablessRetrieval()
    {
        return (info[3] & 0x04) == (byte) 0x04;
    }

    public boolean usingAssignedIPAddress()
    {
        return (info[3] & 0x08) == (byte) 0x08;
    }

    public CMnetWRUContainer(int site, int gateway)
    {
        super(site, gateway, -1, -1, -1, -1);
        oldVersion = false;
    }

    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append(" WRU Command: ");
        tmp.append(super.toString());
        if (resultsExist)
        {
            if (oldVersion)
            {
                tmp.append(" wrusite=" + wrusite);
                tmp.append(" systemName=" + getSystemName());
                tmp.append(" version=" + getLangateVersion());
            } else
            {
                tmp.append("date: " + date);
                tmp.append(" time=" + time);
                tmp.append(" sec=" + seconds);
                tmp.append(" wrusite=" + wrusite);
                tmp.append(" maxnet=" + maxnet);
                // This branch reads ipAddress and info, so it relies on parse having decoded a
                // context 1 record.
                tmp.append(" ipAddress=" + (ipAddress[0] & 0xff) + "." + (ipAddress[1] & 0xff) + "." + (ipAddress[2] & 0xff) + "." + (ipAddress[3] & 0xff));
                tmp.append(" maxAlarm=" + maxPhoneSize);
                tmp.append(" maxTrend=" + maxTrendPhoneSize);
                tmp.append(" bacnetSupport=" + bacnetSupport());
                tmp.append(" separateTrends=" + separateTrends());
                tmp.append(" grablessRetrieval=" + grablessRetrieval());
                tmp.append(" AssignedIPAddress=" + usingAssignedIPAddress());
                tmp.append(" systemName=" + getSystemName());
                tmp.append(" version=" + getLangateVersion());
            }

        }
        return tmp.toString();
    }

    public CMnetBuffer execute(Service service, TuningParameter notused) throws CommException
    {
        // The passed wait time is ignored; the validation timeout property is used instead.
        int validateConnWaitTime = CJProduct.getIntProperty("connection.validation.timeout", 30000);
        TuningParameter waitTime = new TuningParameter("validationTimeout", validateConnWaitTime);


        // A null service returns null before any request is built.
        if (service == null) return null;
        // 111 = who are you request
        CMnetServiceRequest request = new CMnetServiceRequest(111, 20, (Object) this, null);

        try
        {
            service.doSyncRequest(request, waitTime);

        } catch (CJException e)
        {
            String msg = "Request for WRU (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), (short) 110);
        }
        // The reply buffer is read from the request's argument, which is this container, after the
        // synchronous call returns.
        return (CMnetBuffer) ((CMnetContainer) request.getArgs()).getBuffer();
    }

    public void parse(CMnetBuffer buffer) throws CommException
    {
        if (oldVersion)
        {
            // Legacy layout: the site, the system name and the version are decoded with widths 1,
            // 3 and 2, and the version is stored with an 'Exec ' prefix, so '42' becomes 'Exec
            // 42'.
            wrusite = buffer.decodeInteger(1);
            systemName = buffer.decodeASCII(3);
            String version = buffer.decodeASCII(2);
            langateVersion = "Exec " + version;
        }
        else
        {
            while(buffer.hasMore())
            {
                // Each record starts with a context and a length, both decoded with width 1; the
                // loop stops when the buffer reports no more data.
                int context = buffer.decodeInteger(1);
                int length = buffer.decodeInteger(1);
                // Unknown contexts are traced and their value bytes are skipped using the sent
                // length.
                switch (context)
                {
                    case (1):
                        // Context 1 ignores the sent length and reads fixed widths in this order:
                        // 2+2+1+1+1+4+1+1+4, which totals 17.
                        date = buffer.decodeInteger(2);
                        time = buffer.decodeInteger(2);
                        seconds = buffer.decodeInteger(1);
                        wrusite = buffer.decodeInteger(1);
                        maxnet = buffer.decodeInteger(1);
                        ipAddress = buffer.decodeHexDigits(4);
                        maxPhoneSize = buffer.decodeInteger(1);
                        maxTrendPhoneSize = buffer.decodeInteger(1);
                        info = buffer.decodeHexDigits(4);
                        if (trace.verbose)
                            trace.info("Who are you: date=" + date + " time=" + time + " sec=" + seconds + " wrusite=" + wrusite + " maxnet=" + maxnet + " ipAddress=" + (ipAddress[0] & 0xff) + "." + (ipAddress[1] & 0xff) + "." + (ipAddress[2] & 0xff) + "." + (ipAddress[3] & 0xff ) + ". maxAlarm=" + maxPhoneSize + " maxTrend=" + maxTrendPhoneSize+ " bacnetSupport=" + bacnetSupport() + " separateTrends=" + separateTrends() + " grablessRetrieval=" + grablessRetrieval() + " AssignedIPAddress=" + usingAssignedIPAddress());
                        break;
                    case (2):
                        // Contexts 2, 3 and 4 take their text width from the record's length; a
                        // length of 6, for example, reads six characters.
                        systemName = buffer.decodeASCII(length);
                        if (trace.verbose)
                            trace.info("Who are you: systemName=" + systemName);
                        break;
                    case (3):
                        trendNumber = buffer.decodeASCII(length);
                        if (trace.verbose)
                            trace.info("Who are you: trendNumber=" + trendNumber);
                        break;
                    case (4):
                        langateVersion = buffer.decodeASCII(length);
                        if (trace.verbose)
                            trace.info("Who are you: langateVersion=" + langateVersion);
                        break;
                    default:
                        if (trace.general)
                            trace.info("Don't know the this context (" + context + ")");
                        buffer.decodeASCII(length);
                }
            }
        }
        // Set once either layout finishes, whatever records the new layout contained.
        resultsExist = true;
    }
}
