package com.callazo.green.comm.ccn;

/**
 * Thrown when a CCN device answers a request with a negative acknowledgement, e.g. when the table
 * asked for does not exist in the device.
 */
public class NackException extends CcnException
{
    public NackException(String msg)
    {
        super(msg);
    }

    /**
     * Carries the device's reason code with the message; it is handed to CcnException unchanged.
     */
    public NackException(String msg, int reason)
    {
        super(msg, reason);
    }
}
