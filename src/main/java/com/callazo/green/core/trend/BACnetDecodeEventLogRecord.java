package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.event.BACnetDecodeEventNotification;
import com.callazo.green.core.event.CoreEventRecord;

/**
 * Decode a BACnet EventLog record
 */
public class BACnetDecodeEventLogRecord
{
    private static final CJTrace trace = new CJTrace(BACnetDecodeEventLogRecord.class);
    /**
     * <pre>
     *     LogRecord ::= SEQUENCE {
     *         timestamp         [0] BACnetDateTime,
     *         log-datum         [1] CHOICE {
     *             log-status    [0] BACnetLogStatus,
     *             notification  [1] BACnetEventNotificationParameters
     *             time-change   [2] REAL,
     *             status-flags  [3] BACnetStatusFlags,
     * </pre>
     *
     * @param buffer the ASN buffer to read from.
     * @return the decoded trend record.
     * @throws CommException if something goes wrong reading/decoding from device.
     */
    public static CoreTrendRecord decode(ASNBuffer buffer)
            throws CommException
    {
        // Only the CHOICE branches 0 to 2 are decoded; any other tag sets no value, and the
        // closing tag is then read.
        CoreTrendRecord record = new CoreTrendRecord();

        // The timestamp must be decoded before the opening tag 1, because the order follows the
        // LogRecord sequence.
        CJTimeStamp timestamp = buffer.decodeDateTime(0);
        record.setTimestamp(timestamp.getDate());

        buffer.decodeOpen(1);
        if (buffer.isContext(0))
        {
            record.setValueAsLogStatus((int)buffer.decodeBitStringAsLong(0));
        }
        else if (buffer.isContext(1))
        {
            // The notification is wrapped in its own opening and closing tag 1, nested inside the
            // outer tag 1.
            buffer.decodeOpen(1);
            CoreEventRecord eventRecord = BACnetDecodeEventNotification.decode(buffer);
            record.setValueAsEvent(eventRecord);
            buffer.decodeClose(1);
        }
        else if (buffer.isContext(2))
        {
            record.setValueAsTimeChange(buffer.decodeReal(2)); // time-change (REAL)
        }
        // This closes the outer tag 1 opened above, so the buffer is left after the record.
        buffer.decodeClose(1); // Inner-CHOICE

        return record;
    }
}
