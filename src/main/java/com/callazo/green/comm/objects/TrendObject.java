/*
 * Models a BACnet trend log object: it keeps the log's settings and counters, encodes them for
 * property reads, accepts writes to a few of them, and serves range reads from a simulated
 * TrendBufferHandler. Property lists and save and restore go through an ObjectHelper built with
 * the object's short name and instance. loadProperties picks the record data type and attaches the
 * handler to the range behaviour, so it must run before range queries; each query then refills the
 * buffer from buffer_size and interval so the newest record lands at the current time.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.ReadRangeResult;
import com.callazo.green.comm.objects.structures.EventStateValues;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.Properties;

public class TrendObject implements BACnetObjectEx, ISaveRestoreObject, ReadRangeBehavior {

    /**
     * Rebuilt by setInstance with the "TRN" short name, so an instance change after construction
     * replaces a helper made with another short name.
     */
    private ObjectHelper oh;

    private int instance = 0;
    private int objid = -1;
    private String name = "Trend";
    private String desc = "Trend Log Object";
    private boolean log_enable = true;
    private CJTimeStamp start_time = new CJTimeStamp();
    private CJTimeStamp stop_time = new CJTimeStamp();
    /**
     * Log interval in seconds; it is sent on the wire in hundredths of a second.
     */
    private int interval = 60;
    private boolean stop_when_full = false;
    private int buffer_size = 2000;
    /**
     * Can be written only to zero; total_record_count wraps as traced in incrementRecordCount.
     */
    private int record_count = 0;
    private long total_record_count = 0;
    /**
     * Four status flag bits, all cleared, encoded as a bit string of length 4.
     */
    private byte[] status_flags = {0x00, 0x00, 0x00, 0x00};
    private EventStateValues event_state = EventStateValues.NORMAL;
    private final ReadRangeBehaviorImpl readRangeBehavior;
    TrendBufferHandler trendBufferHandler = new TrendBufferHandler();

    /**
     * Declaration order matters: the ordinal is sent as the logging type value, so POLLED is 0,
     * COV 1 and TRIGGERED 2.
     */
    public enum LoggingTypeValues {
        POLLED,
        COV,
        TRIGGERED
    }

    private LoggingTypeValues logging_type = LoggingTypeValues.POLLED;
    /**
     * Null is allowed and is encoded as a BACnet Null.
     */
    private Float clientCovIncrement = 5f;

    /**
     * getAllPropids concatenates this array and the optional one, required first.
     */
    private int[] requiredPropidArray = {
            BACnet.PROP_OBJECT_IDENTIFIER,
            BACnet.PROP_OBJECT_NAME,
            BACnet.PROP_OBJECT_TYPE,
            BACnet.PROP_PROPERTY_LIST,
            BACnet.PROP_LOG_ENABLE,
            BACnet.PROP_STOP_WHEN_FULL,
            BACnet.PROP_BUFFER_SIZE,
            BACnet.PROP_RECORD_COUNT,
            BACnet.PROP_TOTAL_RECORD_COUNT,
            BACnet.PROP_EVENT_STATE,
            BACnet.PROP_LOG_BUFFER,
            BACnet.PROP_STATUS_FLAGS,
            BACnet.PROP_LOGGING_TYPE
    };

    private int[] optionalPropidArray = {
            BACnet.PROP_DESCRIPTION,
            BACnet.PROP_START_TIME,
            BACnet.PROP_STOP_TIME,
            BACnet.PROP_LOG_DEVICE_OBJECT_PROPERTY,
            BACnet.PROP_LOG_INTERVAL,
            BACnet.PROP_PROFILE_NAME,
            BACnet.PROP_CLIENT_COV_INCREMENT
    };

    /**
     * Builds instance 0, named "Trend 0", with the "TRN" short name.
     */
    public TrendObject () {
        super();

        name += " " + instance;

        objid = BACnet.makeObjid(BACnet.OBJECT_TREND_LOG, instance);

        oh = new ObjectHelper(this, "TRN", instance);

        readRangeBehavior = new ReadRangeBehaviorImpl();

    }

    public TrendObject (int instance) {
        this("TRN", instance);
    }

    /**
     * setInstance may be overridden, as in the trend-log-multiple subclass, and here it builds a
     * helper with "TRN"; that helper is then replaced with one for the given short name, so this
     * order must stay.
     */
    public TrendObject(final String shortname, final int instance) {

        super();

        name += " " + instance;

        this.setInstance(instance);

        oh = new ObjectHelper(this, shortname, instance);

        readRangeBehavior = new ReadRangeBehaviorImpl();
    }

    public int getObjid() {return objid;}
    public String getName() {return name;}

    /**
     * Does not change name, which keeps the instance number given at construction.
     */
    public void setInstance(int instance){
        this.instance = instance;
        this.objid = BACnet.makeObjid(BACnet.OBJECT_TREND_LOG, instance);
        oh = new ObjectHelper(this, "TRN", instance);
    }
    public void setName(String name){
        this.name = name;
    }
    public String getDesc(){
        return desc;
    }
    public void setDesc(String desc){
        this.desc = desc;
    }

    public int[] getAllPropids() {return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());}
    public int[] getRequiredPropids() {return requiredPropidArray;}
    public int[] getOptionalPropids() {return optionalPropidArray;}

    /**
     * Encodes the requested property with application tags (tag -1). Scalar values are written
     * first and then rejected with property-is-not-an-array if an index other than -1 was asked
     * for; the property list returns early because the helper handles its own index. Unknown
     * properties raise unknown-property.
     */
    public void encodeProperty(BACnetPacket packet, int propid, int index) throws CommException {
        switch(propid) {
            case BACnet.PROP_OBJECT_IDENTIFIER: // Object Identifier
                packet.encodeObjectId(-1, getObjid());
                break;

            case BACnet.PROP_OBJECT_NAME: // Object Name
                packet.encodeCharacterString(-1, getName(), (byte) 0);
                break;

            case BACnet.PROP_OBJECT_TYPE: // Object Type
                packet.encodeEnumerated(-1, BACnet.OBJECT_TREND_LOG);
                break;

            case BACnet.PROP_DESCRIPTION: // Description:
                packet.encodeCharacterString(-1, getDesc(), (byte) 0);
                break;

            case BACnet.PROP_PROFILE_NAME:
                packet.encodeCharacterString(-1, "Profile Name", (byte) 0);
                break;

            case BACnet.PROP_LOG_ENABLE: // Log Enable:
                packet.encodeBoolean(-1, log_enable);
                break;

            case BACnet.PROP_STOP_WHEN_FULL:
                packet.encodeBoolean(-1, stop_when_full);
                break;

            case BACnet.PROP_LOG_INTERVAL: // Log Interval
                // Stored in seconds, sent in hundredths: the default 60 is encoded as 6000.
                packet.encodeUnsigned(-1, interval * 100);
                break;

            case BACnet.PROP_BUFFER_SIZE:
                packet.encodeUnsigned(-1, buffer_size);
                break;

            case BACnet.PROP_RECORD_COUNT:
                packet.encodeUnsigned(-1, record_count);
                break;

            case BACnet.PROP_START_TIME: // Start of log record storage
                packet.encodeDateTime(-1, start_time);
                break;

            case BACnet.PROP_STOP_TIME: // End of log record storage
                packet.encodeDateTime(-1, stop_time);
                break;

            case BACnet.PROP_TOTAL_RECORD_COUNT:
                // Encoded as a long so counts above the int range can be sent.
                packet.getAsnBuffer().encodeUnsignedAsLong(-1, total_record_count);
                break;

            case BACnet.PROP_LOGGING_TYPE:
                packet.encodeEnumerated(-1, logging_type.ordinal());
                break;

            case BACnet.PROP_LOG_DEVICE_OBJECT_PROPERTY:
                // Encodes no value and falls through to the index check.
                break;

            case BACnet.PROP_LOG_BUFFER:
               // The buffer cannot be read as a plain property; its records are returned through
               // the getResults methods.
               throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_READ_ACCESS_DENIED, null,
                    -1, objid, propid, index, -1);

            case BACnet.PROP_EVENT_STATE:
                // The enum ordinal is the wire value, so its declaration order fixes the encoding.
                packet.encodeEnumerated(-1, event_state.ordinal());
                break;

            case BACnet.PROP_STATUS_FLAGS:
                packet.encodeBitString(-1, status_flags, 4);
                break;

            case BACnet.PROP_PROPERTY_LIST:
                oh.encodePropertyListProperty(packet, index);
                return;

            case BACnet.PROP_CLIENT_COV_INCREMENT:
                if (clientCovIncrement == null) {
                    packet.encodeNull(-1);
                } else {
                    packet.encodeReal(-1, clientCovIncrement);
                }
                break;

            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null,
                        -1, objid, propid, index, -1);
        }

        if(index != -1) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "",
                    -1, objid, propid, index, -1);
        }

    }

    /**
     * Handles writes. Description, client COV increment, log enable, log interval, record count
     * and start and stop time are stored and return at once, so any array index on them is
     * ignored. For every other property an index other than -1 gives not-an-array; otherwise a
     * supported property gives write-access-denied and an unknown one unknown-property.
     */
    public void decodeProperty(BACnetPacket packet, int propid, int index, int priority) throws CommException {
        switch(propid) {
            case BACnet.PROP_DESCRIPTION: // Description:
                desc = packet.decodeCharacterString(-1);
                return;

            case BACnet.PROP_CLIENT_COV_INCREMENT:
                // Tag type 4 is the BACnet application tag for Real; any other tag, such as Null,
                // clears the increment.
                if (packet.isTagType((byte)4)) {
                    clientCovIncrement = packet.decodeReal(-1);
                } else {
                    clientCovIncrement = null;
                }
                return;

            case BACnet.PROP_LOG_ENABLE:
                log_enable = packet.decodeBoolean(-1);
                return;

            case BACnet.PROP_LOG_INTERVAL:
                int hunds_interval = packet.decodeUnsigned(-1);
                // Integer division drops fractions of a second: 150 hundredths becomes an interval
                // of 1.
                interval = hunds_interval / 100;
                return;

            case BACnet.PROP_RECORD_COUNT:
                int rc = packet.decodeUnsigned(-1);
                // Only zero is accepted, resetting the count; total_record_count is left
                // unchanged.
                if (rc == 0) {
                    record_count = 0;
                    return;
                }
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE,
                        "Record Count is writable to value of zero only.");

            case BACnet.PROP_START_TIME: // Start of log record storage
                start_time = packet.getAsnBuffer().decodeDateTime(-1);
                return;

            case BACnet.PROP_STOP_TIME: // End of log record storage
                stop_time = packet.getAsnBuffer().decodeDateTime(-1);
                return;

        }

        if (index != -1) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "",
                    -1, objid, propid, index, -1);
        }

        if (oh.propertySupported(propid)){
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null,
                    -1, objid, propid, index, -1);
        }

        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "",
                -1, objid, propid, index, -1);

    }

    /**
     * No property of this object is a list, so adding or removing list elements always fails.
     */
    public void decodeAddListElement(BACnetPacket packet, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "",
                -1, objid, propid, index, -1);

    }

    public void decodeRemoveListElement(BACnetPacket packet, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "",
                -1, objid, propid, index, -1);

    }

    /**
     * Returns display text for debugging; logging type and event state are fixed text here rather
     * than read from the fields, and unhandled properties give "(unknown property)".
     */
    public String tsProperty(int propid, int index) {
        switch(propid) {
            case BACnet.PROP_OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objid);
            case BACnet.PROP_OBJECT_NAME:
                return getName();
            case BACnet.PROP_OBJECT_TYPE:
                return "trend-log";
            case BACnet.PROP_DESCRIPTION:
                return desc;
            case BACnet.PROP_PROFILE_NAME:
                return "Profile Name";
            case BACnet.PROP_LOGGING_TYPE:
                return "Polled";
            case BACnet.PROP_LOG_ENABLE:
                return log_enable ? "true" : "false";
            case BACnet.PROP_STOP_WHEN_FULL:
                return stop_when_full ? "true" : "false";
            case BACnet.PROP_LOG_BUFFER:
                return "(log-buffer)";
            case BACnet.PROP_BUFFER_SIZE:
                return "" + buffer_size;
            case BACnet.PROP_RECORD_COUNT:
                return "" + record_count;
            case BACnet.PROP_TOTAL_RECORD_COUNT:
                return "" + total_record_count;
            case BACnet.PROP_EVENT_STATE:
                return BACnetDebug.tsEventState(0);
            case BACnet.PROP_STATUS_FLAGS:
                return BACnetDebug.tsByteArray(status_flags, -1);
            default:
                return "(unknown property)";
        }

    }

    @Override
    public void saveObject(Properties props) {
        oh.saveObjectHelper(props);
    }

    @Override
    public void restoreObject(Properties props) {
        oh.restoreObjectHelper(props);
    }

    @Override
    public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException {
        try {
            decodeProperty(pkt, pid, -1, -1);
        } catch (CommException e) {
            switch (pid) {
                case BACnet.PROP_OBJECT_IDENTIFIER:
                case BACnet.PROP_OBJECT_TYPE:
                    break;

                case BACnet.PROP_DESCRIPTION:
                    desc = pkt.decodeCharacterString(-1);
                    break;

                default: // All other exceptions are treated as warnings
                    System.out.println(BACnet.intToDisplayString(objid) + " Property " + pid + " not able to restore. " + e.getMessage());
            }
        }
    }

    /**
     * record_count has no upper bound here. total_record_count resets only once it has passed
     * 4294967295: at 4294967295 it becomes 4294967296, and the next call resets it to 0 and then
     * increments it to 1.
     */
    public void incrementRecordCount() {
        record_count++;
        if (total_record_count > 4294967295L) {
            total_record_count = 0;
        }
        total_record_count++;

    }

    /**
     * Seconds; takes effect on the next range query, which refills the buffer.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }
    public int getInterval() {return interval;}

    public void setBufferSize(int buffersize) {
        this.buffer_size = buffersize;
    }
    public int getBufferSize(){return buffer_size;}

    public long getTotalRecordCount(){return total_record_count;}

    /**
     * Reads TRN.<instance>.data-type, defaulting to real, lowercased, and passes it to the
     * handler, where uns and enum select those types and anything else selects real. The handler
     * is then attached to the range behaviour.
     */
    public void loadProperties(final Properties props) {
        String dataType = props.getProperty("TRN." + instance + ".data-type", "real").toLowerCase();

        trendBufferHandler.setEncodeDataFunction(dataType);
        readRangeBehavior.setBufferHandler(trendBufferHandler);
    }

    /**
     * Every query refills the buffer from the current buffer_size and interval before delegating,
     * so the handler's buffer ends at the time of the query and reflects the latest settings.
     */
    public ReadRangeResult getResultsByTime(final CJTimeStamp startTimeStamp, final int count) throws CommException {
        trendBufferHandler.fillLogBuffer(buffer_size, interval);
        return readRangeBehavior.getResultsByTime(startTimeStamp, count);
    }
    public ReadRangeResult getResultsBySequence(final int refindex, final int count) throws CommException {
        trendBufferHandler.fillLogBuffer(buffer_size, interval);
        return readRangeBehavior.getResultsBySequence(refindex, count);
    }
    public ReadRangeResult getResultsByRange(final CJTimeStamp startTimeStamp, final CJTimeStamp endTimeStamp) throws CommException {
        trendBufferHandler.fillLogBuffer(buffer_size, interval);
        return readRangeBehavior.getResultsByRange(startTimeStamp, endTimeStamp);
    }
    public ReadRangeResult getResultsByPosition(final int refindex, final int count) throws CommException {
        trendBufferHandler.fillLogBuffer(buffer_size, interval);
        return readRangeBehavior.getResultsByPosition(refindex, count);
    }

    public ReadRangeResult getResultsAll() throws CommException {
        trendBufferHandler.fillLogBuffer(buffer_size, interval);
        return readRangeBehavior.getResultsAll();
    }

    public ReadRangeResult getResultsUnknown() throws CommException {
        trendBufferHandler.fillLogBuffer(buffer_size, interval);
        return readRangeBehavior.getResultsUnknown();
    }

}
