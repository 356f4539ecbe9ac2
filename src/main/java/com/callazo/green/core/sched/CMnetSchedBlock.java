package com.callazo.green.core.sched;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The occupancy schedule block of a CMnet (legacy) module, as uploaded from it and as the CMnet
 * resolver writes it. The tree does not show its layout; it is chosen here as the plainest that
 * carries a week of occupied periods:
 * <pre>
 *   per period, 5 bytes:  days (bit 0 Monday ... bit 6 Sunday), start and end minute of the day
 *                         (2 bytes each, most significant first; the end is exclusive, 1440 is
 *                         midnight)
 *   end of the block:     0xFF, then the layout number 1 (the "FF01" the shell's decodesched takes)
 * </pre>
 */
public class CMnetSchedBlock
{
    /** Day names in the order of the bits of a period's days. */
    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /**
     * A days byte uses only bits 0-6 (at most 0x7F), so it can never be taken for this end mark.
     */
    private static final int END = 0xFF;
    private static final int LAYOUT = 1;

    /**
     * Static helpers only; never instantiated.
     */
    private CMnetSchedBlock()
    {
    }

    /**
     * @return the periods of the block as text, a line each: the days, then start and end
     * @throws ScheduleException when the block is cut short or has no end
     */
    public static String decodeSchedules(Buffer buffer) throws ScheduleException
    {
        StringBuilder text = new StringBuilder();
        try
        {
            int days;
            // Masked to 0-255 so the comparison with 0xFF does not depend on the sign of the byte
            // read.
            while ((days = buffer.readByte() & 0xFF) != END)
            {
                // Two unsigned bytes give at most 65535, so the cast to int keeps the value.
                int start = (int) buffer.readUnsBytesIntoLong(2, Buffer.Endian.Big);
                int end = (int) buffer.readUnsBytesIntoLong(2, Buffer.Endian.Big);
                for (int d = 0; d < DAYS.length; d++)
                {
                    if ((days & (1 << d)) != 0)
                        text.append(DAYS[d]).append(' ');
                }
                text.append(time(start)).append('-').append(time(end)).append("\r\n");
            }
            int layout = buffer.readByte();
            if (layout != LAYOUT)
                throw new ScheduleException("Unknown CMnet schedule block layout " + layout);
        }
        catch (CommException e)
        {
            // Running out of bytes before the end mark and layout surfaces as a CommException from
            // the buffer.
            throw new ScheduleException("CMnet schedule block is cut short: " + e.getMessage());
        }
        // A block of only FF01 has no periods.
        return text.length() == 0 ? "No occupied periods\r\n" : text.toString();
    }

    /**
     * @param periods each {days, start, end} as the class comment says
     * @return the block
     */
    public static byte[] encodeSchedules(List<int[]> periods)
    {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int[] p : periods)
        {
            block.write(p[0]);
            // write keeps the low 8 bits, so these two writes give the high byte and then the low
            // byte. For example, 1440 = 0x05A0 is written as 0x05, 0xA0.
            block.write(p[1] >> 8);
            block.write(p[1]);
            block.write(p[2] >> 8);
            block.write(p[2]);
        }
        block.write(END);
        block.write(LAYOUT);
        return block.toByteArray();
    }

    private static String time(int minutes)
    {
        // 1440 prints as "24:00", the exclusive end at midnight.
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
}
