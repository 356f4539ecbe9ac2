/*
 * Holds one calendar entry as a choice among a single date, a date range, a week-and-day pattern,
 * or a range paired with a days-of-week bit string, and encodes or decodes whichever field the
 * choice number selects. Decoding checks the next context tag to pick the choice and builds fresh
 * date or range objects, so the fields not chosen keep their prior values.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class BACnetCalendarEntry
{
    public int choice;
    public BACnetDate date;
    public BACnetDateRange range;
    public byte[] weeknday;
    public byte[] daysofweek;

    public BACnetCalendarEntry()
    {
        choice = 0;
    }


    public void encodeProperty(ASNBuffer buf) throws CommException
    {
        // Only choices 0, 1, 2 and 14 write anything; any other choice value leaves the buffer
        // untouched, and the field the chosen case reads must be set first.
        switch(choice)
        {
            case 0:
                buf.encodeDate(0, date.getDate().toASN(), 4);
                break;
            case 1:
                buf.encodeOpen(1);
                range.encodeProperty(buf);
                buf.encodeClose(1);
                break;
            case 2:
                buf.encodeOctetString(2, weeknday, 3);
                break;
            case 14:
                buf.encodeOpen(14);
                range.encodeProperty(buf);
                buf.encodeBitString(-1, daysofweek, 7);
                buf.encodeClose(14);
                break;
        }
    }


    public void decodeProperty(ASNBuffer buf) throws CommException
    {
        if(buf.isContext(0))
        {
            choice = 0;
            date = new BACnetDate(buf.decodeDate(0));
        }
        else if(buf.isContext(1))
        {
            choice = 1;
            range = new BACnetDateRange();
            buf.decodeOpen(1);
            range.decodeProperty(buf);
            buf.decodeClose(1);
        }
        else if(buf.isContext(2))
        {
            choice = 2;
            weeknday = buf.decodeOctetString(2);
        }
        else if(buf.isContext(14))
        {
            choice = 14;
            range = new BACnetDateRange();
            buf.decodeOpen(14);
            range.decodeProperty(buf);
            daysofweek = buf.decodeBitString(-1);
            buf.decodeClose(14);
        }
    }

}
