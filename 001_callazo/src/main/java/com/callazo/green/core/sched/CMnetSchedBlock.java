package com.callazo.green.core.sched;

import com.callazo.green.commbase.Buffer;

/**
 * Decoder of a CMnet (legacy) schedule block as uploaded from a module. Stand-in: the block
 * layout is not known from this code, so decoding is refused instead of guessed.
 */
public class CMnetSchedBlock
{
    private CMnetSchedBlock()
    {
    }

    /**
     * @return the schedules of the block as text
     * @throws ScheduleException always: the block layout is unknown
     */
    public static String decodeSchedules(Buffer buffer) throws ScheduleException
    {
        throw new ScheduleException("Decoding CMnet schedule blocks is not supported (" + (buffer == null ? 0 : buffer.getData().length) + " bytes)");
    }
}
