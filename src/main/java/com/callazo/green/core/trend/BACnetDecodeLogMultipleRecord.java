package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.List;

/**
 * Decode a BACnet TrendLogMultiple record
 */
public class BACnetDecodeLogMultipleRecord
{
    /**
     * <pre>
     * logMultipleRecord ::= SEQUENCE {
     *     timestamp         [0] BACnetDateTime,
     *     log-datum         [1] CHOICE {
     *         log-status    [0] BACnetLogStatus,
     *         list-of-values  [1] SEQUENCE OF {
     *             boolean-value [0] BOOLEAN,
     *             real-value    [1] REAL,
     *             enum-value    [2] ENUMERATED,
     *             uns-value     [3] Unsigned,
     *             int-value     [4] INTEGER,
     *             bit-string    [5] BIT STRING,
     *             null-value    [6] NULL,
     *             failure       [7] BACnetError,
     *             ...
     *         }
     *     },
     *     status-flags      [2] BACnetStatusFlags OPTIONAL, -- Not present if all log data == null
     *     ...
     * }
     * </pre>
     * @param buffer the ASN buffer to read from
     * @return the decoded trend record
     * @throws CommException if something goes wrong reading/decoding from device
     */
    public static CoreTrendRecord decode(ASNBuffer buffer) throws CommException
    {
        // The list is created before the branch but is only attached in the list-of-values branch.
        List<CoreTrendRecord.ValueObject> setOfValues = new ArrayList<CoreTrendRecord.ValueObject>(1);

        CJTimeStamp timestamp = buffer.decodeDateTime(0);
        CoreTrendRecord record = new CoreTrendRecord();

        record.setTimestamp(timestamp.getDate());
        // The CHOICE is wrapped in opening tag 1; every branch must leave the buffer at the
        // matching closing tag.
        buffer.decodeOpen(1); // Inner-CHOICE
        if (buffer.isContext(0))
        {
            record.setValueAsLogStatus((int)buffer.decodeBitStringAsLong(0));   // BitString
        }
        else if (buffer.isContext(1))
        {
            buffer.decodeOpen(1); // list-of-values
            int item = 0;
            // The loop stops at closing tag 1 or at the end of the buffer, so a truncated list
            // returns what was read so far.
            while (!buffer.isClose(1) && buffer.hasMore())
            {
                // Context tags here are taken one lower than in the comment above: 7 is read as
                // failure and 8 as null.
                if (buffer.isContext(0))
                    setOfValues.add(new CoreTrendRecord.ValueObject(buffer.decodeBoolean(0))); // BOOLEAN
                else if (buffer.isContext(1))
                    setOfValues.add(new CoreTrendRecord.ValueObject(CoreTrendRecord.SampleType.Real, buffer.decodeReal(1))); // REAL
                else if (buffer.isContext(2))
                    setOfValues.add(new CoreTrendRecord.ValueObject(CoreTrendRecord.SampleType.Enum, buffer.decodeEnumerated(2))); // ENUMERATED
                else if (buffer.isContext(3))
                    setOfValues.add(new CoreTrendRecord.ValueObject(CoreTrendRecord.SampleType.Unsigned, buffer.decodeUnsigned(3))); // UnSigned
                else if (buffer.isContext(4))
                    setOfValues.add(new CoreTrendRecord.ValueObject(CoreTrendRecord.SampleType.Integer, buffer.decodeInteger(4)));  // INTEGER
                else if (buffer.isContext(5))
                    setOfValues.add(new CoreTrendRecord.ValueObject(CoreTrendRecord.SampleType.Integer, (int)buffer.decodeBitStringAsLong(5)));  // BIT STRING
                else if (buffer.isContext(7))
                    setOfValues.add(new CoreTrendRecord.ValueObject(CoreTrendRecord.SampleType.Failure, buffer.decodeError(7)));  // Failure
                else if (buffer.isContext(8))
                {   // Handled as Null Value.
                    setOfValues.add(new CoreTrendRecord.ValueObject());
                    // skipEncoding moves past the element, so the loop goes on and each position
                    // keeps a null entry.
                    buffer.skipEncoding();
                }
                else
                {   // Unknown value, handling it as Null Value
                    setOfValues.add(new CoreTrendRecord.ValueObject());
                    buffer.skipEncoding();
                }
                // item is counted but never read.
                item ++;
            }
            record.setValueAsList(setOfValues);
            buffer.decodeClose(1);
        }
        else if (buffer.isContext(2))
        {
            record.setValueAsTimeChange(buffer.decodeReal(2)); // time-change (REAL)
        }
        // This closes the outer CHOICE tag 1; the optional status-flags tag after it is not read
        // here.
        buffer.decodeClose(1); // Inner-CHOICE

        return record;
    }
}
