package com.callazo.green.comm.ccn;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * A request to the CCN client service. The type is one of the TYPE_ constants, the argument is
 * usually a {@link CcnContainer}.
 */
public class CcnServiceRequest extends CJServiceRequest
{
    /** Read a table block; the argument is a CcnContainer, the result a CcnBuffer. */
    public static final int TYPE_READ_BLOCK = 100;
    /** Write a table block; the argument is a CcnContainer holding the block. */
    public static final int TYPE_WRITE_BLOCK = 101;

    /**
     * The type is one of the TYPE_ constants; the arguments and the callback go to the base
     * request unchanged.
     */
    public CcnServiceRequest(int type, int priority, Object args, CJServiceCallback callback)
    {
        super(type, priority, args, callback);
    }
}
