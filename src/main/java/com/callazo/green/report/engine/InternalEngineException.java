package com.callazo.green.report.engine;

/**
 * Unchecked error of the report engine itself (field creation, reflection, misuse of fields).
 */
public class InternalEngineException extends RuntimeException
{
    public InternalEngineException()
    {
        super();
    }

    public InternalEngineException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the cause, for example the reflection error behind a failed field creation.
     */
    public InternalEngineException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
