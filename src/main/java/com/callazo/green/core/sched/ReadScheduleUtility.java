/*
 * Reads a BACnet object's weekly schedule, exception schedule and exception description array
 * properties through RPUtility and renders each as CRLF-separated text. readModuleSchedules drives
 * the three reads, and every decode method consumes entries from the same ASNBuffer cursor, so the
 * methods must be called in the order the values are encoded. decodeExceptionSchedule calls
 * decodeCalendarEntry and decodeTimeValue, and decodeWeeklySchedule calls decodeTimeValue.
 * Failures while reading or decoding the exception sections are swallowed, so the text gathered up
 * to that point is still returned.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RPUtility;

/**
 * Reads the schedule properties of a BACnet object and decodes them into readable text.
 */
public class ReadScheduleUtility {
    /**
     * Used only by decodeWeeklySchedule, and only when general tracing is enabled.
     */
    private static final CJTrace trace = new CJTrace(ReadScheduleUtility.class);

    /**
     * All members are static, so no instances are needed.
     */
    private ReadScheduleUtility() {}


    /**
     * A failure reading the weekly property propagates as CJException, while failures in the
     * exception or description sections only end that section.
     */
    public static String readModuleSchedules(SchedCommContext commContext, String devid, String objid) throws CJException
    {
        StringBuilder longString = new StringBuilder();
        longString.append("WeeklySchedules: \r\n");
        ASNBuffer weeklybuffer = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_WEEKLY_SCHEDULE);
        // Days are numbered 1 to 7 in the output. If the buffer runs out early, fewer "Day #"
        // headings appear, and any entry after the seventh is not read.
        for (int i = 1; i < 8; i++) {
            if (weeklybuffer.hasMore()) {
                longString.append("Day #").append(i).append("\r\n");
                longString.append(decodeWeeklySchedule(weeklybuffer)).append("\r\n");
            }
        }

        longString.append("ExceptionSchedules: \r\n");
        ASNBuffer exceptionbuffer = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_EXCEPTION_SCHEDULE);
        // A decode error ends the exception list here, but entries already appended stay in the
        // result.
        try {
            while (exceptionbuffer.hasMore())
                longString.append(decodeExceptionSchedule(exceptionbuffer));
        } catch (CJException ignored) {
        }

        longString.append("ExceptionSchedule Descriptions: \r\n");
        try {
            ASNBuffer exceptionDescriptionBuffer;
            // fall back to the alternate description property if the first one can't be read
            try {
                exceptionDescriptionBuffer = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION);
            } catch (CJException e) {
                // If this fallback read also fails, the outer catch skips the description section
                // entirely.
                exceptionDescriptionBuffer = RPUtility.readArrayProperty(commContext, devid, objid, BACnet.PROPID_EXCEPTION_SCHEDULE_DESC_OLD);
            }
            while (exceptionDescriptionBuffer.hasMore())
                longString.append(decodeExceptionScheduleDescriptions(exceptionDescriptionBuffer));

        } catch (CJException ignored) {
        }
        return longString.toString();
    }


    /**
     * Consumes one character string per call. A null or exhausted buffer yields an empty string.
     */
    static String decodeExceptionScheduleDescriptions(ASNBuffer buffer) throws CJException {
        StringBuilder longString = new StringBuilder();
        if (buffer != null && buffer.hasMore()) {
            String description = buffer.decodeCharacterString(-1);
            longString.append(description).append("\r\n");
            return longString.toString();
        } else
            return "";
    }

    /**
     * One entry is either a calendar entry inside open/close tag 0 or an object id under context
     * tag 1, followed by the daily schedule in tag 2 and the priority in context tag 3. If neither
     * tag 0 nor tag 1 is present, nothing is written for the date part and decoding continues at
     * tag 2.
     */
    static String decodeExceptionSchedule(ASNBuffer buffer) throws CJException {
        StringBuilder longString = new StringBuilder();
        if (buffer != null && buffer.hasMore()) {
            if (buffer.isContext(0)) {// ArraySchedDate
                buffer.decodeOpen(0);
                longString.append(decodeCalendarEntry(buffer)).append("\r\n");
                buffer.decodeClose(0);
            } else // ArraySchedObject
                if (buffer.isContext(1)) {
                int objid = buffer.decodeObjectId(1);
                longString.append(" ObjId=").append(BACnetDebug.tsObjid(objid)).append("\r\n");
            }
            buffer.decodeOpen(2); // dailySched
            // Each decodeTimeValue call consumes one time and one value, so the loop ends exactly
            // at the closing tag.
            while (!buffer.isClose(2)) { // timeValue is a Sequence
                longString.append(" TimeValue: ").append(decodeTimeValue(buffer)).append("\r\n");
            }
            buffer.decodeClose(2);
            int priority = buffer.decodeUnsigned(3);
            longString.append(" priority = ").append(priority).append("\r\n");
            return longString.toString();
        } else {
            return "";
        }
    }


    // Decode the Daily Schedule - Array of CHOICE(time SEQUENCE, null) entities.
    //   If the chunk is corrupt the error is logged and the text decoded so far is returned.
    static String decodeWeeklySchedule(ASNBuffer buffer) throws CJException {
        StringBuilder longString = new StringBuilder();
        try {
            // i numbers the entries from 1, giving lines such as "TimeValue(1) ...". Only
            // BACnetException is caught; other CJException types reach the caller.
            buffer.decodeOpen(0);
            int i=0;
            while (!buffer.isClose(0)) {
                i++;
                longString.append("TimeValue(").append(i).append(") ");
                longString.append(decodeTimeValue(buffer)).append("\r\n");
            }
            buffer.decodeClose(0);
        } catch (BACnetException e) {
            if (trace.general) trace.error("BACnetException: " + e);
        }
        return longString.toString();
    }

    /**
     * Reads a time and then one value whose tag type selects the decoder. A boolean becomes 1 or 0
     * and NULL becomes -1, which prints as "null". For example, time bytes 8,30,0,0 followed by
     * enumerated 1 give "8:30:0:0 change to 1". The bytes are printed without zero padding.
     */
    static String decodeTimeValue(ASNBuffer buffer) throws CJException {
        StringBuilder longString = new StringBuilder();
        byte[] time = buffer.decodeTime(-1);
        int value = 0;
        if (buffer.isTagType((byte) 9)) { // enumerated
            value = buffer.decodeEnumerated(-1);
        } else if (buffer.isTagType((byte) 2)) { // unsigned
            value = buffer.decodeUnsigned(-1);
        } else if (buffer.isTagType((byte) 1)) { // boolean
            value = buffer.decodeBoolean(-1) ? 1 : 0;
        } else if (buffer.isTagType((byte) 0)) { // NULL record
            value = -1;// indicates a null value set for a transition in the daily schedule
            buffer.decodeNull(-1); // decode and skip the NULL
        } else { // DataType not handled!
            // An unhandled type is skipped so the cursor stays aligned. value stays 0, so the text
            // still ends with "change to 0" after the message.
            buffer.skipEncoding();
            longString.append("DataType for value not handled.  Was: " + BACnetDebug.tsTagType(buffer.getTagType()) + ".  Expected ENUM, UNS, or NULL\r\n");
        }
        longString.append(time[0]).append(":").append(time[1]).append(":").append(time[2]).append(":").append(time[3]).append(" change to ");
        longString.append(value==-1 ? "null": Integer.toString(value));
        return longString.toString();
    }

    /**
     * Converts raw date bytes to text through CJDateContent.
     */
    private static String showDate(byte[] date)
    {
        CJDateContent dc = new CJDateContent();
        dc.fromASN(date);
        return dc.toString();
    }

    /**
     * The tag picks the choice: 0 is a single date, 1 is a date range, 2 is a week-and-day octet
     * string, and 14 is a date range plus a day bit string. Any other tag consumes nothing and
     * returns an empty string.
     */
    static String decodeCalendarEntry(ASNBuffer buffer) throws CJException {
        StringBuilder longString = new StringBuilder();
        if (buffer.isContext(0))
        {
            byte[] date = buffer.decodeDate(0);
            longString.append("Date: ").append(showDate(date));
        }
        else
            if (buffer.isContext(1))
            {
                buffer.decodeOpen(1);
                longString.append(decodeDateRange(buffer));
                buffer.decodeClose(1);
            }
            else
                if (buffer.isContext(2))
                {
                    longString.append(decodeWeekNDay(2, buffer));
                }
                else
                    if (buffer.isContext(14))
                    {
                        buffer.decodeOpen(14);
                        longString.append(decodeDateRange(buffer));
                        longString.append(" Days(MTWTFSS):");
                        longString.append(buffer.decodeBitStringIntoString(-1));
                        buffer.decodeClose(14);
                    }
        return longString.toString();
    }

    static String decodeDateRange(ASNBuffer buffer) throws CJException {
        StringBuilder longString = new StringBuilder();
        // The start date and end date are encoded back to back, so they are read in that order.
        byte[] startDate = buffer.decodeDate(-1);
        byte[] endDate = buffer.decodeDate(-1);
        longString.append("startDate=").append(showDate(startDate));
        longString.append(" endDate=").append(showDate(endDate));
        return longString.toString();
    }

    static String decodeWeekNDay(int context, ASNBuffer buffer) throws CJException {
        StringBuilder longString = new StringBuilder();
        // Only the first three octets are printed, as month, week of month and day of week. A
        // shorter string throws ArrayIndexOutOfBoundsException.
        byte[] weekNDay = buffer.decodeOctetString(context);
        longString.append("wild: month=").append(weekNDay[0]).append(" weekOfMonth=").append(weekNDay[1]).append(
                " dayOfWeek=").append(weekNDay[2]);
        return longString.toString();
    }


}
