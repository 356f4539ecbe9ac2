/*
 * Serves one BACnet schedule object. It answers property reads by encoding values into a packet,
 * applies property writes by decoding them, and works out the present value from the effective
 * period, the default, the seven-day weekly schedule and the exception list. The data type code in
 * dataType (1, 2 or 9) controls how each scheduled value is encoded and decoded. It is loaded from
 * and saved to Properties under SCH.<instance> keys. The nested classes encode and decode their
 * parts through the shared static encodeTimeValuePairs and decodeTimeValuePairs helpers. The
 * constructor must fill the seven weekly slots before any weekly read, write or present-value
 * call, because those calls address the slots by position.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.objects.structures.BACnetCalendarEntry;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The object identifier and the Properties keys both come from the instance number passed to the
 * constructor. Keys take the form SCH.<instance>.<field>, for example SCH.3.data_type for instance
 * 3.
 */
public class ScheduleObject implements BACnetObjectEx, ISaveRestoreObject {
    /**
     * Both fields stay -1 until the constructor assigns them.
     */
    private int objid = -1;
    private int instance = -1;
    private String name = "Schedule";
    ObjectHelper oh;
    private String desc = "Schedule Object";
    // data type codes: 1 = boolean, 2 = unsigned (multi-state), 9 = enumerated (binary)
    private int dataType = 9;
    private String profile_name = "Profile Name";
    /**
     * Null means the schedule has no default value. A null default is encoded as a BACnet Null,
     * and getPresentValue returns null when no time-value entry has passed yet.
     */
    private Integer schedule_default = null;
    private Boolean out_of_service = Boolean.FALSE;
    /**
     * Reported as stored; it changes only through restore decoding.
     */
    private int priority_for_writing = 16;
    /**
     * Encoded as a four-bit bit string; a restore replaces the whole array with the decoded bits.
     */
    private byte[] status_flags = {0, 0, 0, 4};
    private int reliability = 0;
    /**
     * A write to the references property clears and rebuilds this list. On a read, the entries are
     * encoded one after another with no surrounding tags.
     */
    private List<DeviceObjectPropertyReference> deviceObjectPropRefList = new ArrayList<DeviceObjectPropertyReference>();
    /**
     * Together with endDate this bounds the effective period: getPresentValue looks at the
     * schedules only when startDate is before now and endDate is after now; otherwise the default
     * stands.
     */
    private CJDateContent startDate = new CJDateContent(1990, 1, 1, -1);
    private CJDateContent endDate = new CJDateContent();

    @Override
    public void loadProperties(Properties prop) {
        name = prop.getProperty(this.getShortName() + "." + instance
                + ".name", name);
        String dataTypestr = prop.getProperty(this.getShortName() + "." + instance
                + ".data_type", "binary");
        dataType = this.getDataTypeFromString(dataTypestr);
    }

    /**
     * Maps the stored text to a type code. Null or "binary" gives 9 and "boolean" gives 1. Any
     * other string, including "multi-state" or a misspelling, gives 2.
     */
    private int getDataTypeFromString(String str) {
        if (str == null) {
            return 9;
        }
        if (str.equals("binary")) {
            return 9;
        }
        if (str.equals("boolean")) {
            return 1;
        }
        return 2;
    }

    @Override
    public void restoreObject(Properties prop) {
        String dataTypeStr = prop.getProperty(
                this.getShortName() + "." + instance + ".data_type", "binary");
        this.dataType = getDataTypeFromString(dataTypeStr);
        oh.restoreObjectHelper(prop);
    }

    @Override
    public void saveObject(Properties prop) {
        switch (dataType) {
            case 1:
                prop.setProperty(this.getShortName() + "." + instance
                        + ".data_type", "boolean");
                break;
            case 2:
                prop.setProperty(this.getShortName() + "." + instance
                        + ".data_type", "multi-state");
                break;
            case 9:
            default:
                prop.setProperty(this.getShortName() + "." + instance
                        + ".data_type", "binary");
                break;
        }
        oh.saveObjectHelper(prop);
    }

    /**
     * One exception-schedule entry: a period, time-value pairs and a priority. When period_type is
     * 0, the period is the inline cal_entry. When it is 1, the period is the calendar object
     * identifier in cal_reference.
     */
    public static class BACnetSpecialEvent {
        int period_type = 0;
        //0: new BACnetCalendarEntry
        //1: Calendar Ref
        int cal_reference = -1;
        BACnetCalendarEntry cal_entry = null;
        /**
         * TreeMap keeps the keys in ascending order, so both encoding and getPresentValue walk the
         * entries in time order. A key maps to null when the value was a BACnet Null.
         */
        Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();
        int event_priority = 16;

        public BACnetCalendarEntry getPeriodCalendarEntry() {
            return cal_entry;
        }

        /**
         * Switches to an inline period and discards any previous entry in favour of a new empty
         * one.
         */
        public void setPeriodCalendarEntry() {
            this.period_type = 0;
            this.cal_entry = new BACnetCalendarEntry();
        }

        /**
         * Switches to reference mode. cal_entry is left as it was, but encodeProperty and
         * isEffective do not read it while period_type is 1.
         */
        public void setPeriodCalendarRef(int ref) {
            this.period_type = 1;
            this.cal_reference = ref;
        }

        /**
         * Inline mode requires cal_entry to be non-null, which setPeriodCalendarEntry or
         * decodeProperty ensures. A specific date must match the calendar day, and a range needs
         * its start before and its end after cal. Choice 2 and reference mode both count as
         * effective, and any other choice value does not.
         */
        public boolean isEffective(Calendar cal) {
            if (this.period_type == 0) {
                boolean effective = true;
                switch (cal_entry.choice) {
                    case 0:
                        //calendar entry.
                        if (this.cal_entry.date.getDate().matchesCalendar(cal)) {
                            effective = true;
                        } else {
                            effective = false;
                        }
                        break;
                    case 1:
                        //a date range
                        if (this.cal_entry.range.startDate.getDate().isBefore(cal)
                                && this.cal_entry.range.endDate.getDate().isAfter(cal)) {
                            effective = true;
                        } else {
                            effective = false;
                        }
                        break;
                    case 2:
                        // day of week. this needs to be implemented
                        effective = true;
                        break;
                    default:
                        //something went wrong somewhere.
                        effective = false;
                        break;
                }
                return effective;
            } else {
                // this needs to be implemented.
                return true;
            }
        }

        /**
         * Writes the period first: either an inline calendar entry wrapped in opening and closing
         * context tag 0, or the object identifier under context tag 1. Then come the time-value
         * pairs inside context tag 2 and the priority under context tag 3. The pairs are built in
         * a separate buffer and copied in, with datatype choosing how their values are encoded.
         */
        public void encodeProperty(ASNBuffer abuff, int datatype) throws CommException {
            if (this.period_type == 0) {
                abuff.encodeOpen(0);
                this.cal_entry.encodeProperty(abuff);
                abuff.encodeClose(0);
            } else {
                abuff.encodeObjectId(1, this.cal_reference);
            }
            byte[] data2 = encodeTimeValuePairs(2, this.timeValuePairs, datatype).getData();
            abuff.writeBytes(data2, 0, data2.length);
            abuff.encodeUnsigned(3, this.event_priority);
        }

        /**
         * Mirrors encodeProperty. A leading context tag 0 selects inline mode and context tag 1
         * selects reference mode. Any other tag raises an inconsistent-parameters error before the
         * pairs or the priority are read. The priority tag is required, not optional.
         */
        public void decodeProperty(ASNBuffer abuff) throws CommException {
            if (abuff.isContext(0)) {
                this.period_type = 0;
                this.cal_entry = new BACnetCalendarEntry();
                abuff.decodeOpen(0);
                this.cal_entry.decodeProperty(abuff);
                abuff.decodeClose(0);
            } else {
                if (abuff.isContext(1)) {
                    this.period_type = 1;
                    this.cal_reference = abuff.decodeObjectId(1);
                } else {
                    throw new BACnetErrorException(
                            BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS, "");
                }
            }
            this.timeValuePairs = decodeTimeValuePairs(2, abuff);
            this.event_priority = abuff.decodeUnsigned(3);
        }
    }

    /**
     * One day of the weekly schedule: its time-value pairs wrapped in opening and closing context
     * tag 0.
     */
    public static class BACnetDailySchedule {
        Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();


        public void encodeProperty(ASNBuffer abuff, int datatype) throws CommException {
            byte[] data = encodeTimeValuePairs(0, this.timeValuePairs, datatype).getData();
            abuff.writeBytes(data, 0, data.length);
        }

        public void decodeProperty(ASNBuffer abuff) throws CommException {
            this.timeValuePairs = decodeTimeValuePairs(0, abuff);
        }
    }

    /**
     * -1 marks an absent optional array index or device. The device counts as absent when
     * BACnet.getObjidInstance of devid returns -1.
     */
    public static class DeviceObjectPropertyReference {
        int objid;
        int propid;
        int arrayindex;
        int devid;

        public DeviceObjectPropertyReference(int objid, int propid, int arrayindex, int devid) {
            this.objid = objid;
            this.propid = propid;
            this.arrayindex = arrayindex;
            this.devid = devid;
        }

        /**
         * Writes the object under tag 0 and the property under tag 1. The array index (tag 2) is
         * written only when it is not -1, and the device (tag 3) only when its instance is not -1.
         */
        public void encodeProperty(ASNBuffer abuff) throws CommException {
            abuff.encodeObjectId(0, objid);
            abuff.encodeEnumerated(1, propid);
            if (arrayindex != -1) {
                abuff.encodeUnsigned(2, arrayindex);
            }
            if (BACnet.getObjidInstance(devid) != -1) {
                abuff.encodeObjectId(3, devid);
            }
        }

        /**
         * The fields are reset first so that an optional tag missing from the input leaves -1, not
         * a value left over from an earlier decode.
         */
        public void decodeProperty(ASNBuffer abuff) throws CommException {
            objid = -1;
            propid = -1;
            arrayindex = -1;
            devid = -1;
            objid = abuff.decodeObjectId(0);
            propid = abuff.decodeEnumerated(1);
            if (abuff.isContext(2)) {
                arrayindex = abuff.decodeUnsigned(2);
            }
            if (abuff.isContext(3)) {
                devid = abuff.decodeObjectId(3);
            }
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append(BACnet.intToDisplayString(this.objid) + " with " + BACnetDebug.tsPropid(this.propid));
            if (arrayindex != -1) {
                buf.append(":" + arrayindex);
            }
            if (BACnet.getObjidInstance(this.devid) != -1) {
                buf.append(" on " + BACnet.intToDisplayString(this.devid));
            }
            return buf.toString();
        }

    }


    /**
     * The name gets the instance appended; instance 5 gives "Schedule 5".
     */
    public ScheduleObject(int instance) {
        this.name += " " + instance;
        this.instance = instance;
        objid = BACnet.makeObjid(BACnet.OBJTYPE_SCHEDULE, instance);
        oh = new ObjectHelper(this, this.getShortName(), instance);
        // All seven slots must exist because weekly_schedule is only ever read and replaced by
        // position. With an empty list, set(i, ...) and get(...) would throw. Field initializers
        // run before this body, so the list already exists here even though it is declared further
        // down.
        for (int i = 0; i < 7; i++) {
            this.weekly_schedule.add(new BACnetDailySchedule());
        }
    }

    @Override
    public int getObjid() {
        return objid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int[] getAllPropids() {
        // Required identifiers come first, followed by the optional ones.
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    private String getShortName() {
        return "SCH";
    }

    /**
     * Both arrays are returned by reference, not copied.
     */
    private int[] requiredPropidArray = {PROP_OBJECT_IDENTIFIER,
            PROP_OBJECT_NAME,
            PROP_OBJECT_TYPE,
            PROP_PROPERTY_LIST,
            PROP_PRESENT_VALUE,
            PROP_EFFECTIVE_PERIOD,
            PROP_SCHEDULE_DEFAULT,
            PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES,
            PROP_PRIORITY_FOR_WRITING,
            PROP_STATUS_FLAGS,
            PROP_RELIABILITY,
            PROP_OUT_OF_SERVICE
    };
    private int[] optionalPropidArray = {PROP_DESCRIPTION,
            PROP_WEEKLY_SCHEDULE,
            PROP_EXCEPTION_SCHEDULE,
            PROP_PROFILE_NAME,
            BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION,
            BACnet.PROPID_NEXT_TRANSITION_TIME,
            BACnet.PROPID_SECONDS_REMAINING
    };

    @Override
    public int[] getRequiredPropids() {
        return requiredPropidArray;
    }

    @Override
    public int[] getOptionalPropids() {
        return optionalPropidArray;
    }

    /**
     * Peeks at the next tag without consuming it. Tag type 0 is read as Null and clears the
     * present value. Otherwise the value is decoded according to dataType, and a boolean is stored
     * as 1 or 0.
     */
    private void decodePropertyValue(BACnetPacket packet)
            throws CommException {
        ASNBuffer buf = packet.getAsnBuffer();
        buf.peekTag();
        if (buf.isTagType((byte) 0)) {
            packet.decodeNull(-1);
            this.present_value = null;
        } else {
            switch (dataType) {
                case 2:
                    this.present_value = packet.decodeUnsigned(-1);
                    break;
                case 1:
                    this.present_value = packet.decodeBoolean(-1) ? 1 : 0;
                    break;
                case 9:
                    this.present_value = packet.decodeEnumerated(-1);
                    break;
            }
        }
    }

    /**
     * A null value becomes a BACnet Null; any other value is encoded according to the object's
     * dataType.
     */
    private void encodePropertyValue(BACnetPacket packet, Integer value) throws CommException {
        if (value == null) {
            packet.encodeNull(-1);
        } else {
            encodeDataType(dataType, (ASNBuffer) packet.getBuffer(), value);
        }
    }

    /**
     * For boolean, only 1 encodes as true; 0, 2 or any other integer encodes as false. A type code
     * other than 1, 2 or 9 writes nothing.
     */
    private static void encodeDataType(int dataType, ASNBuffer abuff, int value) throws CommException {
        switch (dataType) {
            case 2:
                abuff.encodeUnsigned(-1, value);
                break;
            case 1:
                abuff.encodeBoolean(-1, (value == 1));
                break;
            case 9:
                abuff.encodeEnumerated(-1, value);
                break;
        }
    }

    private List<BACnetDailySchedule> weekly_schedule = new ArrayList<BACnetDailySchedule>(7);
    /**
     * Entries are kept in list order, and getPresentValue applies them in that order.
     */
    public List<BACnetSpecialEvent> exception_schedule = new ArrayList<BACnetSpecialEvent>();
    private List<String> exception_schedule_description = new ArrayList<String>();
    /**
     * Neither this field nor seconds_remaining is computed here. Both are set only by restore
     * decoding and reported as stored.
     */
    private CJTimeStamp next_transition_time = new CJTimeStamp();
    private int seconds_remaining = 0;
    /**
     * Overwritten on every present-value read, so a value stored by restore lasts only until the
     * next read of the property.
     */
    private Integer present_value = null;


    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, where Sunday is 1. Sunday maps to 7 and Monday to
     * 1, so Monday's schedule sits at weekly_schedule index 0 and Sunday's at index 6.
     */
    int[] bacnetDayOfWeek = {7, 1, 2, 3, 4, 5, 6};

    /**
     * Converts an epoch instant to milliseconds since local midnight, which drops the date part.
     * For example, 13:45:10.250 gives ((13*60+45)*60+10)*1000+250 = 49510250.
     */
    private static long timeOfDay(long millis) {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(millis);
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L
                + c.get(Calendar.SECOND)) * 1000L + c.get(Calendar.MILLISECOND);
    }

    /**
     * Starts from the schedule default. Inside the effective period, it first applies today's
     * weekly entries, then every effective exception event in list order. A later passing entry or
     * event overrides an earlier one, and event_priority is not consulted. Each call stores its
     * result in present_value and returns it.
     */
    private Integer getPresentValue() {
        //the current time
        Calendar now = new GregorianCalendar();
        int dayofweek = now.get(Calendar.DAY_OF_WEEK);
        //find the day of the week
        int bacnetdayofweek = bacnetDayOfWeek[(dayofweek - 1)];
        new CJTimeContent(now.get(Calendar.HOUR), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND) * 100);
        // so we got to first activate the weekly schedule.
        // now we are going to check which subsection is going to be active.
        // the days of the week are stored at indices 0 to 6 (Monday first)
        this.present_value = this.schedule_default;
        // Keeps the weekly result so that it can be restored if the exception events leave a null
        // value.
        Integer weekly_present_value = this.present_value;
        if (this.startDate.isBefore(now) && this.endDate.isAfter(now)) {
            BACnetDailySchedule myday = weekly_schedule.get(bacnetdayofweek - 1);
            // Only the time of day of each key is compared, and the comparison is strict. Example:
            // with 08:00→1 and 17:00→0, at 12:00 only 08:00 has passed, so the value is 1. At
            // exactly 08:00:00.000 neither has passed, so the default remains.
            for (Long t : myday.timeValuePairs.keySet()) {
                if (timeOfDay(now.getTime().getTime()) > timeOfDay(t)) {
                    this.present_value = myday.timeValuePairs.get(t);
                    weekly_present_value = this.present_value;
                }
            }
            // Each effective event can overwrite the weekly value with its own passing entries, so
            // the last effective event in the list wins.
            for (BACnetSpecialEvent sp : this.exception_schedule) {
                if (sp.isEffective(now)) {
                    for (Long t : sp.timeValuePairs.keySet()) {
                        if (timeOfDay(now.getTime().getTime()) > timeOfDay(t)) {
                            this.present_value = sp.timeValuePairs.get(t);
                        }
                    }
                }
            }
            // A null here can come from a Null-valued entry or a null default. In that case the
            // last weekly value is used, which may itself be null.
            if (this.present_value == null) {
                this.present_value = weekly_present_value;
            }
        }
        return this.present_value;
    }

    @Override
    public void encodeProperty(BACnetPacket packet, int propid, int index)
            throws CommException {
        switch (propid) {
            case PROP_OBJECT_IDENTIFIER:
                packet.encodeObjectId(-1, objid);
                break;
            case PROP_OBJECT_NAME:
                packet.encodeCharacterString(-1, name, (byte) 0);
                break;
            case PROP_OBJECT_TYPE:
                packet.encodeEnumerated(-1, 17);
                break;
            case PROP_PROPERTY_LIST:
                // Returns straight away, so the not-an-array check at the end never runs for the
                // property list.
                oh.encodePropertyListProperty(packet, index);
                return;
            case PROP_PRESENT_VALUE:
                encodePropertyValue(packet, this.getPresentValue());
                break;
            case PROP_DESCRIPTION:
                packet.encodeCharacterString(-1, this.desc, (byte) 0);
                break;
            case PROP_EFFECTIVE_PERIOD:
                // Start date, then end date, with no enclosing tags; the write path reads them
                // back in the same order.
                packet.encodeDate(-1, startDate.toASN(), (byte) 4);
                packet.encodeDate(-1, endDate.toASN(), (byte) 4);
                break;
            case PROP_SCHEDULE_DEFAULT:
                encodePropertyValue(packet, this.schedule_default);
                break;
            case PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES:
                for (DeviceObjectPropertyReference dopr : deviceObjectPropRefList) {
                    dopr.encodeProperty((ASNBuffer) packet.getBuffer());
                }
                break;
            case PROP_PRIORITY_FOR_WRITING:
                packet.encodeUnsigned(-1, priority_for_writing);
                break;
            case PROP_STATUS_FLAGS:
                packet.encodeBitString(-1, this.status_flags, 4);
                break;
            case PROP_RELIABILITY:
                packet.encodeEnumerated(-1, this.reliability);
                break;
            case PROP_OUT_OF_SERVICE:
                packet.encodeBoolean(-1, this.out_of_service);
                break;
            case BACnet.PROPID_NEXT_TRANSITION_TIME:
                packet.encodeDateTime(-1, this.next_transition_time);
                break;
            case PROP_WEEKLY_SCHEDULE:
                // Index 0 reports the fixed length of 7, and -1 encodes all seven days in order.
                if (index == 0) {
                    packet.encodeUnsigned(-1, 7);
                } else if (index == -1) {
                    for (BACnetDailySchedule dls : weekly_schedule) {
                        dls.encodeProperty((ASNBuffer) packet.getBuffer(), dataType);
                    }
                } else {
                    // Valid indexes run from 1 to 7, mapping to list positions 0 to 6.
                    if (index < 1 || index > weekly_schedule.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    BACnetDailySchedule dls = weekly_schedule.get(index - 1);
                    dls.encodeProperty((ASNBuffer) packet.getBuffer(), dataType);
                }
                break;
            case BACnet.PROPID_SECONDS_REMAINING:
                packet.encodeUnsigned(-1, this.seconds_remaining);
                break;
            case PROP_PROFILE_NAME:
                packet.encodeCharacterString(-1, this.profile_name, (byte) 0);
                break;
            case PROP_EXCEPTION_SCHEDULE:
                // Unlike the weekly schedule, this length follows the current list size, and it is
                // 0 when the list is empty.
                if (index == 0) {
                    packet.encodeUnsigned(-1, this.exception_schedule.size());
                } else if (index == -1) {
                    for (BACnetSpecialEvent se : exception_schedule) {
                        se.encodeProperty((ASNBuffer) packet.getBuffer(), dataType);
                    }
                } else {
                    if (index < 1 || index > exception_schedule.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    BACnetSpecialEvent se = exception_schedule.get(index - 1);
                    se.encodeProperty((ASNBuffer) packet.getBuffer(), dataType);
                }
                break;
            case BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION:
                // Index 0 gives the number of descriptions, -1 writes every string, and an index
                // from 1 to size writes one string.
                if (index == 0) {
                    packet.encodeUnsigned(-1, this.exception_schedule_description.size());
                } else if (index == -1) {
                    for (String ex : this.exception_schedule_description) {
                        packet.encodeCharacterString(-1, ex, (byte) 0);
                    }
                } else {
                    if (index < 1 || index > exception_schedule_description.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    packet.encodeCharacterString(-1, this.exception_schedule_description.get(index - 1), (byte) 0);
                }
                break;
            default:
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                        BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null,
                        -1,
                        this.objid, propid, index, -1);
        }
        // The check runs after the value has already been encoded into the packet. Any index other
        // than -1 on a non-array property raises property-is-not-an-array.
        if (index != -1 && notArrayProperty(propid)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null,
                    -1,
                    this.objid, propid, index, -1);
        }

    }

    /**
     * Writes opening context tag pspan, then for each key in ascending order a time followed by
     * its value, then the closing tag. Null values become a BACnet Null, and the others are
     * encoded as datatype directs. The buffer is created with a capacity of 100.
     */
    private static ASNBuffer encodeTimeValuePairs(int pspan, Map<Long, Integer> timeValuePairs, int datatype) throws CommException {
        ASNBuffer buf = new ASNBuffer(100);
        buf.encodeOpen(pspan);
        for (Long l : timeValuePairs.keySet()) {
            long time = l;
            Integer value = timeValuePairs.get(time);
            // Only the time portion of this timestamp is encoded, so the date part of the key is
            // lost on the wire.
            CJTimeStamp ts = new CJTimeStamp(new Date(time));
            buf.encodeTime(-1, ts.getTimeAsASN(), 4);

            if (value == null) {
                buf.encodeNull(-1);
            } else {
                encodeDataType(datatype, buf, value);
            }
        }
        buf.encodeClose(pspan);
        return buf;
    }

    /**
     * Reads time-value pairs until closing tag pspan. Each time is placed on today's date, so that
     * every decoded key is an epoch instant on the same day and the TreeMap orders them by time of
     * day.
     */
    private static Map<Long, Integer> decodeTimeValuePairs(int pspan, ASNBuffer abuff) throws CommException {
        Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();
        CJTimeStamp ts = new CJTimeStamp(new Date());
        CJDateContent dc = new CJDateContent(ts.getDateContent());
        abuff.decodeOpen(pspan);
        while (!abuff.isClose(pspan)) {
            byte[] time = abuff.decodeTime(-1);
            CJTimeContent tc = CJTimeContent.bytesToTimeContent(time);
            CJTimeStamp tsmy = new CJTimeStamp(dc, tc);
            long longtime = tsmy.getDate().getTime();
            abuff.peekTag();
            // The value's own tag decides how it is read, whatever the object's dataType: 0 is
            // Null, 9 is enumerated, 1 is boolean (stored as 1 or 0), and any other tag is read as
            // unsigned.
            if (abuff.getTagType() != 0) {
                int value = 0;
                if (abuff.getTagType() == 9) {
                    value = abuff.decodeEnumerated(-1);
                } else if (abuff.getTagType() == 1) {
                    value = (abuff.decodeBoolean(-1)) ? 1 : 0;
                } else {
                    value = abuff.decodeUnsigned(-1);
                }
                // If a time appears twice, the later value replaces the earlier one under the same
                // key.
                timeValuePairs.put(longtime, value);
            } else {//it is null
                abuff.decodeNull(-1);
                timeValuePairs.put(longtime, null);
            }
        }
        abuff.decodeClose(pspan);
        return timeValuePairs;
    }

    @Override
    public void decodePropertyRestore(BACnetPacket packet, int propid)
            throws CommException {
        try {
            decodeProperty(packet, propid, -1, -1);
        } catch (CommException comm) {
            decodePropertyForRestore(packet, propid);
        }
    }

    /**
     * Handles properties that the write path rejects. Object type and identifier are accepted but
     * left unchanged.
     */
    private void decodePropertyForRestore(BACnetPacket packet, int propid) throws CommException {
        switch (propid) {
            case PROP_OBJECT_TYPE:
            case PROP_OBJECT_IDENTIFIER:
                //read-only, nothing to restore
                break;
            case PROP_PRESENT_VALUE:
                this.decodePropertyValue(packet);
                break;
            case PROP_RELIABILITY:
                this.reliability = packet.decodeEnumerated(-1);
                break;
            case PROP_OUT_OF_SERVICE:
                this.out_of_service = packet.decodeBoolean(-1);
                break;
            case PROP_STATUS_FLAGS:
                this.status_flags = packet.decodeBitString(-1);
                break;
            case PROP_PRIORITY_FOR_WRITING:
                this.priority_for_writing = packet.decodeUnsigned(-1);
                break;
            case BACnet.PROPID_SECONDS_REMAINING:
                this.seconds_remaining = packet.decodeUnsigned(-1);
                break;
            case BACnet.PROPID_NEXT_TRANSITION_TIME:
                this.next_transition_time = packet.getAsnBuffer().decodeDateTime(-1);
                break;
            case PROP_PROFILE_NAME:
                this.profile_name = packet.decodeCharacterString(-1);
                break;
            default:
                // Any other property is skipped after printing a message, and no error is raised.
                System.out.println("Property " + propid + " does not support restore at this time. ");
                break;
        }
    }

    @Override
    public void decodeProperty(BACnetPacket packet,
                               int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_DESCRIPTION:
                this.desc = packet.decodeCharacterString(-1);
                break;
            case PROP_OBJECT_NAME:
                this.name = packet.decodeCharacterString(-1);
                break;
            case PROP_EFFECTIVE_PERIOD:
                // Start date first, then end date, matching the order used in encodeProperty.
                this.startDate.fromASN(packet.decodeDate(-1));
                this.endDate.fromASN(packet.decodeDate(-1));
                break;
            case PROP_WEEKLY_SCHEDULE:
                // Writing the length of the weekly schedule is rejected because that array always
                // has seven entries.
                if (index == 0) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
                } else if (index == -1) {
                    int i = 0;
                    // Replaces days in order from index 0 and stops after seven, at closing tag 3,
                    // or at the end of the packet. Days after the last one supplied keep their
                    // previous schedule.
                    while (packet.hasMore() && !packet.isClose(3) && i < 7) {
                        BACnetDailySchedule dls = new BACnetDailySchedule();
                        dls.decodeProperty(packet.getAsnBuffer());
                        weekly_schedule.set(i, dls);
                        i++;
                    }
                } else {
                    if (index < 1 || index > weekly_schedule.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    BACnetDailySchedule dls = new BACnetDailySchedule();
                    dls.decodeProperty(packet.getAsnBuffer());
                    weekly_schedule.set(index - 1, dls);
                }
                break;
            case PROP_LIST_OF_OBJECT_PROPERTY_REFERENCES:
                // The whole list is replaced, and an empty value leaves it empty.
                deviceObjectPropRefList.clear();
                while (packet.hasMore() && !packet.isClose(3)) {
                    DeviceObjectPropertyReference dopr = new DeviceObjectPropertyReference(-1, -1, -1, -1);
                    dopr.decodeProperty(packet.getAsnBuffer());
                    deviceObjectPropRefList.add(dopr);
                }
                break;
            case PROP_SCHEDULE_DEFAULT:
                // The value's tag decides the decoding, not dataType: 2 is unsigned, 9 is
                // enumerated, 0 is Null and clears the default, and 1 is boolean stored as 1 or 0.
                // Any other tag is rejected as an unsupported data type.
                packet.peekByte();
                if (packet.isTagType((byte) 2)) {
                    this.schedule_default = packet.decodeUnsigned(-1);
                } else if (packet.isTagType((byte) 9)) {
                    this.schedule_default = packet.decodeEnumerated(-1);
                } else if (packet.isTagType((byte) 0)) {
                    packet.decodeNull(-1);
                    this.schedule_default = null;
                } else if (packet.isTagType((byte) 1)) {
                    this.schedule_default = packet.decodeBoolean(-1) ? 1 : 0;
                } else {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_DATATYPE_NOT_SUPPORTED,
                            null);
                }
                break;
            case BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION:
                // Writing the length discards all existing text and fills the list with that many
                // empty strings; for example, 3 gives three empty strings.
                if (index == 0) {
                    int size = packet.decodeUnsigned(-1);
                    exception_schedule_description.clear();
                    for (int i = 0; i < size; i++) {
                        this.exception_schedule_description.add("");
                    }
                } else if (index == -1) {
                    exception_schedule_description.clear();
                    while (packet.hasMore() && !packet.isClose(3)) {
                        String s = packet.decodeCharacterString(-1);
                        this.exception_schedule_description.add(s);
                    }
                } else {
                    if (index < 1 || index > exception_schedule_description.size()) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    String s = packet.decodeCharacterString(-1);
                    this.exception_schedule_description.set(index - 1, s);
                }
                break;
            case PROP_EXCEPTION_SCHEDULE:
                // Writing the length replaces every event with a fresh default one, in inline mode
                // with no calendar entry.
                if (index == 0) {
                    int size = packet.decodeUnsigned(-1);
                    exception_schedule.clear();
                    for (int i = 0; i < size; i++) {
                        exception_schedule.add(new BACnetSpecialEvent());
                    }
                } else if (index == -1) {
                    exception_schedule.clear();
                    while (packet.hasMore() && !packet.isClose(3)) {
                        BACnetSpecialEvent se = new BACnetSpecialEvent();
                        se.decodeProperty(packet.getAsnBuffer());
                        exception_schedule.add(se);
                    }
                } else {
                    // Index size+1 is accepted so that a write can append. For example, with 2
                    // events, index 3 adds a placeholder at position 2, which the decoded event
                    // then replaces.
                    if (index < 1 || index > exception_schedule.size() + 1) {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    if (index > exception_schedule.size()) {
                        exception_schedule.add(new BACnetSpecialEvent());
                    }
                    BACnetSpecialEvent se = new BACnetSpecialEvent();
                    se.decodeProperty(packet.getAsnBuffer());
                    exception_schedule.set(index - 1, se);
                }
                break;
            default:
                // When the helper reports the property as supported, it exists but is not writable
                // here, which gives write access denied; otherwise it is reported as an unknown
                // property.
                if (oh.propertySupported(propid)) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null,
                            -1,
                            this.objid, propid, index, -1);
                } else {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "",
                            -1,
                            this.objid, propid, index, -1);
                }
        }
        // This runs only after a successful decode, so the value has already been applied before a
        // bad index is reported.
        if (index != -1 && notArrayProperty(propid)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null,
                    -1,
                    this.objid, propid, index, -1);
        }
    }

    /**
     * Only the weekly schedule, exception schedule and exception schedule description accept an
     * array index.
     */
    private boolean notArrayProperty(int propid) {
        switch (propid) {
            case PROP_WEEKLY_SCHEDULE:
            case PROP_EXCEPTION_SCHEDULE:
            case BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void decodeAddListElement(BACnetPacket packet, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null,
                -1,
                this.objid, propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket packet, int propid, int index) throws CommException {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null,
                -1,
                this.objid, propid, index, -1);
    }

    @Override
    public String tsProperty(int propid, int index) {
        switch (propid) {
            case PROP_OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objid);
            case PROP_OBJECT_NAME:
                return name;
            case PROP_OBJECT_TYPE:
                return "schedule";
            case PROP_PROFILE_NAME:
                return "profile name";
            case PROP_DESCRIPTION:
                return desc;
            default:
                return "(unknown property)";
        }
    }
}
