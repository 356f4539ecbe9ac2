package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;

/**
 * Decode a BACnet LogRecord
 */
public class BACnetDecodeLogRecord
{
    /**
     * LogRecord ::= SEQUENCE {
     *     timestamp         [0] BACnetDateTime,
     *     log-datum         [1] CHOICE {
     *         log-status    [0] BACnetLogStatus,
     *         boolean-value [1] BOOLEAN,
     *         real-value    [2] REAL,
     *         enum-value    [3] ENUMERATED,
     *         uns-value     [4] Unsigned,
     *         int-value     [5] INTEGER,
     *         bit-string    [6] BIT STRING,
     *         null-value    [7] NULL,
     *         failure       [8] BACnetError,
     *         time-change   [9] REAL,
     *         ...
     *     },
     *     status-flags      [2] BACnetStatusFlags OPTIONAL, -- Not present if all log data == null
     *     ...
     * }
     * @param buffer the ASN buffer to read from.
     * @return the decoded trend record.
     * @throws com.callazo.green.commbase.api.CommException if something goes wrong reading/decoding from device.
     */
    public static CoreTrendRecord decode(ASNBuffer buffer) throws CommException
    {
        // The timestamp is checked before storing because a Date cannot hold wildcard fields.
        CoreTrendRecord record = new CoreTrendRecord();

        // Wildcard (ANY) time fields cannot be recorded, so they are replaced with zero.
        CJTimeStamp timestamp = buffer.decodeDateTime(0);
        if (timestamp.hasANYFields())
        {
            // A copy of the original time is kept only for the fault message.
            CJTimeStamp oldTimestamp = new CJTimeStamp();
            byte[] date = timestamp.getDateAsASN();
            byte[] time = timestamp.getTimeAsASN();
            oldTimestamp.fromASN(date, time);
            // The loop runs over the date length but indexes time, so both arrays must be the same
            // length; only time wildcards (-1) become 0.
            for (int i = 0; i < date.length; i++)
            {
                if (time[i] == -1)
                    time[i] = 0;
            }
            timestamp.fromASN(date, time);
            CJProduct.logFault("Trend Log contains ANY time which is invalid.  Cannot accurately record to historian. Was: " + oldTimestamp +
                    " changed to " + timestamp);
        }

        record.setTimestamp(timestamp.getDate());

        buffer.decodeOpen(1); // Inner-CHOICE
        // Real is tested first, probably as the most common kind; the order of the tests does not
        // change the result.
        if (buffer.isContext(2))
        {
            record.setValueAsReal(buffer.decodeReal(2));
        }
        else if (buffer.isContext(1))
        {
            record.setValueAsBoolean(buffer.decodeBoolean(1));
        }
        else if (buffer.isContext(3))
        {
            record.setValueAsEnum(buffer.decodeEnumerated(3));
        }
        else if (buffer.isContext(4))
        {
            record.setValueAsUns(buffer.decodeUnsigned(4));
        }
        else if (buffer.isContext(5))
        {
            record.setValueAsInt(buffer.decodeInteger(5));
        }
        else if (buffer.isContext(6))
        {
            record.setValueAsInt((int)buffer.decodeBitStringAsLong(6));
        }
        else if (buffer.isContext(0))
        {
            record.setValueAsLogStatus((int)buffer.decodeBitStringAsLong(0));   // BitString
        }
        else if (buffer.isContext(8))
        {   // Failure value
            record.setValueAsFailure(buffer.decodeError(8));
        }
        else if (buffer.isContext(9))
        {   // Time change value
            record.setValueAsTimeChange(buffer.decodeReal(9));
        }
        else if (buffer.isContext(10))
        {   // Null log record
            record.setValueAsNull();
            buffer.skipEncoding();
        }
        else //TODO: We need to see if we really want to default to NULL.
        {   // Null log record
            record.setValueAsNull();
            buffer.skipEncoding();
        }

        buffer.decodeClose(1); // Inner-CHOICE



        // return any status flags
        if (buffer.isContext(2))
        {
            record.setStatusFlags((int)buffer.decodeBitStringAsLong(2));
        }

        return record;
    }
}
