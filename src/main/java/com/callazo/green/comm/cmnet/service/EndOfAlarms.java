package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJException;

/**
 * Thrown while reading records out of a CMnet event buffer when the station reports that it holds
 * no more alarms at all.
 */
public class EndOfAlarms extends CJException
{
    /**
     * Unlike EndOfBuffer, this ends the reading: nothing more follows.
     */
    public EndOfAlarms(String msg)
    {
        super(msg);
    }
}
