package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.Date;

/**
 * The samples of a CMnet trend buffer (see CMnetOldTrendContainer): the time of the newest
 * sample, the interval between samples and the samples, oldest first (Boolean when digital, else
 * Float).
 * <p>
 * The tree does not show the layout of a trend buffer; it is chosen here to carry what
 * ITrendData gives, in hex digits: the day number, minutes and seconds of the newest sample (4, 4
 * and 2, as CMnetUtility.createDate takes them), the sample interval in seconds (4), the number
 * of samples (4), then the samples: one digit (0 or 1) each when digital, else 8 digits each
 * (CMnetBuffer.encodeReal).
 */
public class CMnetTrendData implements ITrendData
{
    private final boolean digital;
    private Date date;
    private int intervalInSeconds;
    /**
     * Starts empty so that hasData and toString work before parse. The date stays null until parse
     * runs.
     */
    private Object[] samples = new Object[0];

    public CMnetTrendData(boolean digital)
    {
        this.digital = digital;
    }

    public void parse(CMnetBuffer buffer) throws CommException
    {
        // The arguments are byte counts of two hex digits each, so 2, 2 and 1 read the 4, 4 and 2
        // digits laid out above.
        int day = buffer.decodeInteger(2);
        int time = buffer.decodeInteger(2);
        int seconds = buffer.decodeInteger(1);
        date = CMnetUtility.createDate(day, time, seconds);
        intervalInSeconds = buffer.decodeInteger(2);
        // The count sets the array size before any sample is read. A count of 0 leaves no samples,
        // and hasData is then false.
        samples = new Object[buffer.decodeInteger(2)];
        for (int i = 0; i < samples.length; i++)
            samples[i] = digital ? (Object) Boolean.valueOf(buffer.decodeHexDigit() != 0) : (Object) Float.valueOf(buffer.decodeReal(4));
    }

    public int getIntervalInSeconds() { return intervalInSeconds; }

    public boolean hasData() { return samples.length > 0; }

    public Date getDate() { return date; }

    public boolean isDigital() { return digital; }

    public Object[] getSamples() { return samples; }

    public String toString()
    {
        return "CMnetTrendData(" + samples.length + (digital ? " digital" : " analog") + " samples every " + intervalInSeconds + " s to " + date + ")";
    }
}
