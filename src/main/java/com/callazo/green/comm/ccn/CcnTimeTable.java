package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

/**
 * The date and time table (type 33) of a CCN device. Block 2 holds the time (hour, minute, day of
 * week with the daylight-saving flag in its high bit), block 3 the date (day, month, year in two
 * digits); the values start after the {@link #HEADER_LENGTH}-byte block header. The value 0xFF
 * in a field means it is not set.
 */
public class CcnTimeTable extends CcnTable
{
    /** Bytes in front of the values of a block. */
    public static final int HEADER_LENGTH = 12;
    public static final int TIME_BLOCK = 2;
    public static final int DATE_BLOCK = 3;

    public CcnTimeTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int element, int instance)
    {
        super(service, header, bus, element, instance);
    }

    /**
     * Reads the device's clock.
     */
    public CJTimeStamp getTimeStamp() throws CJException
    {
        CcnClientHelper helper = service.getClientHelper();
        // Both blocks are read as the date and time table type, whatever this table's header says.
        byte[] time = helper.readTableBlock(bus, element, TYPE_TIME, TIME_BLOCK, instance, null).getData();
        byte[] date = helper.readTableBlock(bus, element, TYPE_TIME, DATE_BLOCK, instance, null).getData();
        // The reply status is dropped before decoding. Math.min keeps copyOfRange from failing on
        // a reply shorter than the status; the resulting empty array is then rejected by decode.
        int status = CcnClientHelper.REPLY_STATUS_LENGTH;
        return decode(java.util.Arrays.copyOfRange(time, Math.min(status, time.length), time.length),
                java.util.Arrays.copyOfRange(date, Math.min(status, date.length), date.length));
    }

    /**
     * Makes a time stamp of the values of the time block and the date block (without the reply
     * status).
     */
    public static CJTimeStamp decode(byte[] time, byte[] date) throws CcnException
    {
        // Each block needs its header plus three value bytes, i.e. at least 15 bytes.
        if (time.length < HEADER_LENGTH + 3 || date.length < HEADER_LENGTH + 3)
            throw new CcnException("CCN time table block too short");
        int hour = time[HEADER_LENGTH] & 0xFF;
        int minute = time[HEADER_LENGTH + 1] & 0xFF;
        int dow = time[HEADER_LENGTH + 2] & 0xFF;
        int day = date[HEADER_LENGTH] & 0xFF;
        int month = date[HEADER_LENGTH + 1] & 0xFF;
        int year = date[HEADER_LENGTH + 2] & 0xFF;

        // A 0xFF field becomes ANY. Seconds are always 0.
        CJTimeContent t = new CJTimeContent(hour == 0xFF ? CJTimeContent.ANY : hour, minute == 0xFF ? CJTimeContent.ANY : minute, 0, 0);
        // The year has two digits counted from 2000, e.g. 24 gives 2024. The high bit of the day
        // of week is the daylight-saving flag and is masked off, e.g. 0x83 gives day 3.
        CJDateContent d = new CJDateContent(year == 0xFF ? CJDateContent.ANY : 2000 + year,
                month == 0xFF ? CJDateContent.ANY : month, day == 0xFF ? CJDateContent.ANY : day,
                dow == 0xFF ? CJDateContent.ANY : dow & 0x7F);
        return new CJTimeStamp(d, t);
    }
}
