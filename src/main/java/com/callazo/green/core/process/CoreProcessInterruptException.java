package com.callazo.green.core.process;

/**
 * The running command was interrupted (SIGINT, control-C). Unchecked, so it can leave any command
 * code; the process reports it and ends.
 */
public class CoreProcessInterruptException extends RuntimeException
{
    /**
     * The default message is "interrupted"; unlike the process errors, catch (Exception) catches
     * it.
     */
    public CoreProcessInterruptException()
    {
        super("interrupted");
    }

    public CoreProcessInterruptException(String message)
    {
        super(message);
    }
}
