package com.callazo.green.core.process;

/**
 * The process was killed (SIGKILL). An Error, so that command code catching exceptions does not
 * swallow it; CoreProcess.run reports it.
 */
public class CoreProcessKillError extends Error
{
    /**
     * Not caught by catch (Exception); only Error or Throwable handlers see it.
     */
    public CoreProcessKillError()
    {
        super();
    }

    public CoreProcessKillError(String message)
    {
        super(message);
    }
}
