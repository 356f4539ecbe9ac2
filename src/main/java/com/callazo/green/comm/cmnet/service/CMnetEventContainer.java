package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;

import java.util.Date;

/**
 * Container of a CMnet request for the event buffers (alarms, trends) of a site and gateway.
 * parse reads one record of the buffer the station returned; currentData holds the record the
 * caller is working on.
 * <p>
 * The tree does not show the layout of the records; it is chosen here to carry exactly what
 * EventData holds. Numbers are hex digits (CMnetBuffer.decodeInteger), a date is the day number
 * and minutes of CMnetUtility.createDate:
 * <pre>
 *   'A' alert:      module(2) fb(2) date(4) time(4) seconds(2) control(2) idLength(2) id
 *                   valueCount(2) values (8 hex digits each, CMnetBuffer.encodeReal)
 *                   control bits: 0x01 return expected, 0x02 return to normal, 0x04 critical
 *   'B' bit alarms: module(2) fb(2) date(4) time(4) seconds(2) alarmBits(4)
 *   'N'             the station holds no more records
 * </pre>
 * The end of the text is the end of the part received: the caller asks again for more. A date of
 * 0 means the station gave none.
 */
public class CMnetEventContainer extends CMnetContainer
{
    /** The record the caller is working on (set by the caller after parse). */
    public EventData currentData;

    public CMnetEventContainer(int site, int gateway)
    {
        // Only site and gateway are given; records name their own module and function block.
        super(site, gateway, -1, -1, -1, -1);
    }

    /**
     * Reads the next record of the buffer (see the class comment).
     * @return the record; dataValid() false at the end of the part received, hasData() false when
     * the station holds no more records
     */
    public EventData parse(CMnetBuffer buffer) throws CommException
    {
        // An empty or missing buffer means the end of the part received, not of the station's
        // records: valid false, data true. The caller asks again.
        if (buffer == null || !buffer.hasMore())
            return new EventData(false, true);
        char kind = buffer.decodeChar();
        // 'N' is the only record that says the station holds no more: valid true, data false.
        if (kind == 'N')
            return new EventData(true, false);
        // Record length depends on the kind. After an unknown kind the rest of the buffer cannot
        // be read, so this throws instead of skipping.
        if (kind != 'A' && kind != 'B')
            throw new CMnetException("Unknown event record '" + kind + "'", CMnetException.INVALID_RESPONSE, getSite(), getGateway(), -1, -1);
        EventData data = new EventData(true, true);
        data.moduleNumber = buffer.decodeInteger(1);
        data.fbNumber = buffer.decodeInteger(1);
        // Time and seconds are read even when the date is 0, so the next fields stay in place.
        int date = buffer.decodeInteger(2);
        int time = buffer.decodeInteger(2);
        int seconds = buffer.decodeInteger(1);
        data.date = date == 0 ? null : CMnetUtility.createDate(date, time, seconds);
        // A bit alarm record ends here. controlByte, alert and the flags keep their false
        // defaults, and alarmId and eventValues stay null.
        if (kind == 'B')
        {
            data.alarmBits = buffer.decodeInteger(2);
            return data;
        }
        int control = buffer.decodeInteger(1);
        // Set for every 'A' record, whatever control bits are set.
        data.controlByte = true;
        data.returnExpected = (control & 0x01) != 0;
        data.returnToNormal = (control & 0x02) != 0;
        data.critical = (control & 0x04) != 0;
        data.alert = true;
        // Two hex digits give the id length, and that many characters follow.
        data.alarmId = buffer.decodeASCII(buffer.decodeInteger(1));
        int values = buffer.decodeInteger(1);
        // The values are kept as raw text, 8 characters each, without decoding. For example, 3
        // values read 24 bytes; a count of FF reads 2040.
        data.eventValues = buffer.readBytes(values * 8);
        return data;
    }

    /**
     * One record of an event buffer: where it comes from (module, function block, alarm id),
     * when, the alarm bits and control byte flags, and the latched event values.
     */
    public static class EventData
    {
        protected boolean valid;
        protected boolean data;
        protected int moduleNumber;
        protected int fbNumber;
        protected String alarmId;
        protected Date date;
        protected int alarmBits;
        protected boolean controlByte;
        protected boolean returnExpected;
        protected boolean returnToNormal;
        protected boolean critical;
        protected boolean alert;
        protected byte[] eventValues;

        /**
         * @param valid false when the end of the part of the buffer received was reached
         * @param data false when the station holds no more records
         */
        public EventData(boolean valid, boolean data)
        {
            // All other fields keep their defaults (0, false, null) until parse fills them.
            this.valid = valid;
            this.data = data;
        }

        /** False when the end of the part of the buffer received was reached. */
        public boolean dataValid() { return valid; }

        /** False when the station holds no more records. */
        public boolean hasData() { return data; }

        public int getModuleNumber() { return moduleNumber; }

        public int getFbNumber() { return fbNumber; }

        /** The alert id, or "TREND" / "STATUS" for those notifications. */
        public String getAlarmId() { return alarmId; }

        public Date getDate() { return date; }

        /** One bit per legacy bit alarm. */
        public int getAlarmBits() { return alarmBits; }

        /** True when the record carries a control byte (the flags below). */
        public boolean isControlByte() { return controlByte; }

        public boolean returnExpected() { return returnExpected; }

        public boolean returnToNormal() { return returnToNormal; }

        public boolean criticalAlarm() { return critical; }

        public boolean isAlertAlarm() { return alert; }

        public byte[] getEventValues() { return eventValues; }

        public String toString()
        {
            return "EventData(module=" + moduleNumber + ", fb=" + fbNumber + ", id=" + alarmId + ", date=" + date + ")";
        }
    }
}
