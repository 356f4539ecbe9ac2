package com.callazo.green.core.process;

/**
 * The user session of the process was closed while the process ran. An Error, so that command code catching exceptions does not
 * swallow it; CoreProcess.run reports it.
 */
public class CoreProcessClosedError extends Error
{
    /**
     * catch (Exception) does not catch it; catch (Error) or catch (Throwable) does.
     */
    public CoreProcessClosedError()
    {
        super();
    }

    public CoreProcessClosedError(String message)
    {
        super(message);
    }
}
