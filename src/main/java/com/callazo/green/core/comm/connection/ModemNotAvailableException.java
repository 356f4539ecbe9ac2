package com.callazo.green.core.comm.connection;

/**
 * No modem is free (or the modem manager has not started) for a dial-out.
 */
public class ModemNotAvailableException extends ModemException
{
    /**
     * A ModemException, so handlers of modem failures also catch this.
     */
    public ModemNotAvailableException(String message)
    {
        super(message);
    }
}
