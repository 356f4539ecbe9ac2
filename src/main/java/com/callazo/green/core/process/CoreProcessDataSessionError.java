package com.callazo.green.core.process;

/**
 * The data session of the process failed and the process cannot go on. An Error, so that command code catching exceptions does not
 * swallow it; CoreProcess.run reports it.
 */
public class CoreProcessDataSessionError extends Error
{
    /**
     * Unchecked, so any method may throw it without declaring it.
     */
    public CoreProcessDataSessionError()
    {
        super();
    }

    public CoreProcessDataSessionError(String message)
    {
        super(message);
    }
}
