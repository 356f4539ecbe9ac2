package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJTimeStamp;

import java.util.Date;

/**
 * Container for AcknowledgeAlarm: the process id of the acknowledging process, the event state
 * acknowledged, the time stamp of the event, who acknowledges, when, and the character set of
 * that name.
 */
public class BACnetAckAlarmContainer extends BACnetContainer
{
    private final int processIdentifier;
    private final int eventState;
    private final Date timeStamp;
    private final String source;
    private final Date timeOfAck;
    /**
     * Character set of source.
     */
    private final byte charEncoding;

    public BACnetAckAlarmContainer(String sdevid, String sobjid, int processIdentifier, int eventState,
                                   Date timeStamp, String source, Date timeOfAck, byte charEncoding)
    {
        super(sdevid, sobjid);
        this.processIdentifier = processIdentifier;
        this.eventState = eventState;
        this.timeStamp = timeStamp;
        this.source = source;
        this.timeOfAck = timeOfAck;
        this.charEncoding = charEncoding;
    }

    public int getProcessIdentifier() { return processIdentifier; }

    public int getEventState() { return eventState; }

    /**
     * Each call wraps the stored Date in a new CJTimeStamp; the constructor keeps the Date as it
     * was handed in, without a copy.
     */
    public CJTimeStamp getTimeStamp() { return new CJTimeStamp(timeStamp); }

    public String getSource() { return source; }

    public CJTimeStamp getTimeOfAck() { return new CJTimeStamp(timeOfAck); }

    public byte getCharEncoding() { return charEncoding; }
}
