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
 * Stand-in part: the layout of an event record in the station's buffer is not shown anywhere in
 * this tree, so parse refuses with a CMnetException instead of guessing it.
 */
public class CMnetEventContainer extends CMnetContainer
{
    private static final String NOT_AVAILABLE = "The CMnet event record layout is not available in this build (it is not part of this source tree)";

    /** The record the caller is working on (set by the caller after parse). */
    public EventData currentData;

    public CMnetEventContainer(int site, int gateway)
    {
        super(site, gateway, -1, -1, -1, -1);
    }

    /**
     * Stand-in: refuses, see the class comment.
     */
    public EventData parse(CMnetBuffer buffer) throws CommException
    {
        throw new CMnetException(NOT_AVAILABLE, CMnetException.INVALID_RESPONSE);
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
