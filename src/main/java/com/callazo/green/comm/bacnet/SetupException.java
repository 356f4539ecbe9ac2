package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;

/**
 * Failure of a setup step done over a module's serial access port (see SetupManager).
 */
public class SetupException extends CJException
{
    public SetupException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the port, I/O or protocol exception that made the step fail as the cause.
     */
    public SetupException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
