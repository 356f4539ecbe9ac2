/*
 * Describes one notification destination: the days and time window in which it applies, the
 * recipient, a process identifier, whether notifications are confirmed, and a transitions bit
 * string. encode writes these seven fields in a fixed order into a new 50-byte buffer, and decode
 * reads them back in the same order, so both must change together. isInEffect checks a moment
 * against the day mask and the time window.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetRecipient;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeContent;

import java.util.Date;

public class BACnetDestination
{
    // Defaults
    private byte[] daysofweek = new byte[]{1,1,1,1,1,1,1};
    private CJTimeContent fromTime = new CJTimeContent(-1, -1, -1, -1);
    private CJTimeContent toTime = new CJTimeContent(-1, -1, -1, -1);
    private BACnetRecipient recipient = new BACnetRecipient(BACnet.stringToInt("8:-1"));
    private int processIdentifier = 1;
    private boolean issueConfirmedNotifications = true;
    private byte[] transitions = new byte[]{0,0,0};

    public ASNBuffer encode() throws CommException
    {
        ASNBuffer buffer = new ASNBuffer(50);

        buffer.encodeBitString(-1, daysofweek, 7);
        buffer.encodeTime(-1, fromTime.toASN(), 4);
        buffer.encodeTime(-1, toTime.toASN(), 4);
        recipient.encode(buffer);
        buffer.encodeUnsigned(-1,processIdentifier);
        buffer.encodeBoolean(-1, issueConfirmedNotifications);
        buffer.encodeBitString(-1, transitions, 3);

        return buffer;
    }


    public static BACnetDestination decode(ASNBuffer buffer) throws CommException
    {
        BACnetDestination d = new BACnetDestination();
        // The days mask is kept as decoded, and isInEffect indexes it by weekday, so it expects at
        // least seven entries.
        d.daysofweek = buffer.decodeBitString(-1);
        d.fromTime = CJTimeContent.bytesToTimeContent(buffer.decodeTime(-1));
        d.toTime = CJTimeContent.bytesToTimeContent(buffer.decodeTime(-1));
        d.recipient = BACnetRecipient.decode(buffer);
        d.processIdentifier = buffer.decodeUnsigned(-1);
        d.issueConfirmedNotifications = buffer.decodeBoolean(-1);
        d.transitions = buffer.decodeBitString(-1);

        return d;
    }

    public boolean isInEffect(Date now)
    {
        // Map Java's Sunday-first day numbering to a Monday-first index.
        int normalizeDay = now.getDay()-1;
        // Date.getDay gives 0 for Sunday, so Monday becomes index 0, and Sunday, shifted to -1,
        // wraps to index 6.
        if(normalizeDay < 0) normalizeDay = 6;

        // A day is enabled only when its byte is exactly 1; the default mask enables all seven
        // days.
        if(daysofweek[normalizeDay] != 1) return false;

        CJTimeContent tc = new CJTimeContent(now.getHours(), now.getMinutes(), now.getSeconds(), now.getSeconds());

        // If there are wildcards then lets say yes.
        if(fromTime.hasANYField() || toTime.hasANYField())
            return true;

        // In effect when the current time lies within [fromTime, toTime].
        return !tc.isBefore(fromTime) && !toTime.isBefore(tc);

    }


    public boolean getIssueConfirmedNotifications() { return issueConfirmedNotifications; }
    public int getProcessIdentifier() { return processIdentifier; }
    public BACnetRecipient getRecipient() { return recipient; }
}
