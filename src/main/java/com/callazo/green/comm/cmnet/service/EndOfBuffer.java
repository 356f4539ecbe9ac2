package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJException;

/**
 * Thrown while reading records out of a CMnet event buffer when the part of the buffer received
 * holds no more records (more may follow in the next request).
 */
public class EndOfBuffer extends CJException
{
    /**
     * Unlike EndOfAlarms, the next part may still be requested.
     */
    public EndOfBuffer(String msg)
    {
        super(msg);
    }
}
