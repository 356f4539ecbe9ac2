package com.callazo.green.core.process;

/**
 * The process was told to quit (SIGQUIT) or a command gave up with a fatal error. An Error, so that command code catching exceptions does not
 * swallow it; CoreProcess.run reports it.
 */
public class CoreProcessQuitError extends Error
{
    /**
     * Unchecked like the other process errors, so it needs no throws clause.
     */
    public CoreProcessQuitError()
    {
        super();
    }

    public CoreProcessQuitError(String message)
    {
        super(message);
    }
}
