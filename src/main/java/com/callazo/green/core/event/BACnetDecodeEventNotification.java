package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.util.Calendar;
import java.util.Date;

/**
 * Decodes the service parameters of a BACnet event notification, tags [0] through [12], into a new
 * CoreEventRecord. Tags must be read in this order because the buffer is consumed sequentially.
 * Any CommException gets the partly filled record's text added before it is rethrown.
 */
public class BACnetDecodeEventNotification {
    private static final CJTrace trace = new CJTrace(BACnetDecodeEventNotification.class);

    public static CoreEventRecord decode(ASNBuffer buffer) throws CommException {

        CoreEventRecord record = new CoreEventRecord();
        int processIdentifier = 0;
        int eventType = -1;

        try {

            record.setRecordType( 0 );

            // [0] ProcessIdentifier ::= UnsignedInt, // ( 0..4194303 )
            processIdentifier = buffer.decodeUnsigned( 0 );
            record.setProcessID( processIdentifier );

            // [1] InitiatingDeviceIdentifier ::= ObjectIdentifier
            int devid = buffer.decodeObjectId( 1 );
            record.setDevice( devid );

            // [2] EventObjectIdentifier ::= ObjectIdentifier
            record.setObject( buffer.decodeObjectId( 2 ) );

            // [3] Timestamp ::= CHOICE
            buffer.decodeOpen( 3 );
            Date genTime = null;
            // Only one of the three CHOICE alternatives is expected inside the [3] open/close
            // pair. If none matches, the close tag is read next.
            if (buffer.isContext(0)) {
                // [0] Time
                byte[] time = buffer.decodeTime( 0 );
                // turn the time into a timestamp, using today's date. If the
                // time is greater than the current hour, knock off a day.
                Calendar current = Calendar.getInstance();
                CJTimeStamp ts = new CJTimeStamp( current.getTime() );
                // time[0] is compared with the current hour, so a time with a later hour is taken
                // as yesterday. For example, at 02:00 a received hour of 23 is dated the previous
                // day.
                if (time[0] > ts.getTimeContent().hour) {
                    current.add(Calendar.DATE, -1);
                    ts = new CJTimeStamp( current.getTime() );
                }
                CJDateContent dc = ts.getDateContent();
                // The received time fields replace today's (or yesterday's) time of day. Only the
                // date part of ts is kept.
                CJTimeContent tc = new CJTimeContent( time[0], time[1], time[2], time[3] );
                ts = new CJTimeStamp(dc, tc);
                if (trace.general) {
                    trace.info("Received only the TIME. Generation time created was " + ts.toString() );
                }
                genTime = ts.getDate();
            } else if (buffer.isContext(1)) {
                // [1] SequenceNumber
                buffer.decodeUnsigned( 1 );
                if (trace.general) {
                    trace.info("Sequence number received instead of a time. Current time used. ");
                }
            } else if (buffer.isContext(2)) {
                // [2] DateTime
                CJTimeStamp ts = buffer.decodeDateTime( 2 );
                genTime = ts.getDate();
                if (trace.general) {
                    trace.info("Generation time received was " + ts.toString() );
                }
            }
            // Also reached when the Timestamp choice was a sequence number or matched no
            // alternative. In those cases the generation time is when this decode ran.
            if (genTime == null) {
                genTime = new Date();   // no generation time received, use the current time
            }
            record.setGenerationTime( genTime );
            // get the close tag for the Timestamp
            buffer.decodeClose( 3 );

            // [4] NotificationClass
            if (buffer.isContext(4)) {
                // Tags 4 and 5 are optional. When a tag is absent, the record keeps whatever
                // default CoreEventRecord has.
                record.setNotificationClass( buffer.decodeUnsigned( 4 ) );
            }

            // [5] Priority
            if (buffer.isContext(5)) {
                record.setPriority( buffer.decodeUnsigned( 5 ) );
            }

            // [6] EventType
            eventType = buffer.decodeEnumerated(6);
            record.setEventType( eventType );

            // [7] MessageText
            // a message text that cannot be decoded is replaced by a description of the error
            if (buffer.isContext(7)) {
                try {
                    record.setMessageText( buffer.decodeCharacterString( 7 ) );
                } catch (BACnetErrorException e) {
                    record.setMessageText( "Could not decode message text: " + e.getMessage() );
                }
            }

            // [8] NotifyType
            // what type of notification do we have?
            int notifyType = buffer.decodeEnumerated(8);
            record.setNotifyType( notifyType );

            // [9] AckRequired -- optional
            if (buffer.isContext(9)) {
                record.setFieldAckRequired( buffer.decodeBoolean(9) );
            }

            // [10] FromState -- optional
            if (buffer.isContext(10)) {
                record.setFromState( buffer.decodeEnumerated( 10 ) );
            }

            // [11] ToState -- optional
            if (buffer.isContext(11)) {
                record.setToState( buffer.decodeEnumerated( 11 ) );
            }

            // [12] EventValues -- leave these for later
            if (buffer.isContext(12)) {
                // The raw bytes are stored, starting at tag 12, before skipContext moves past
                // them. This order matters because skipping first would store the wrong data. They
                // are decoded later by getEventValuesNode.
                record.setEventValues( buffer.getData() );
                buffer.skipContext( 12 );
            }

        } catch (CommException ex) {
            if (record != null) {
                ex.addInfo(record.toString());
            }
            throw ex;
        }
        return record;
    }
}
