package com.callazo.green.core.comm.connection;

/**
 * A modem failed to initialise, dial, answer or hang up.
 */
public class ModemException extends ConnectionException
{
    public ModemException(String message)
    {
        super(message);
    }

    /**
     * The error number goes to ConnectionException along with the message.
     */
    public ModemException(int errorNumber, String message)
    {
        super(errorNumber, message);
    }
}
