package com.callazo.logicbuilder.foundation.test;

/**
 * Raised by the test harness when a check on a control program fails. The message describes the
 * mismatch that was found.
 */
public class TestFailedError extends Error
{
    /**
     * An Error, not an Exception, so catch (Exception) blocks in the checked code do not swallow
     * it.
     */
    public TestFailedError(String message)
    {
        super(message);
    }

    public TestFailedError(Throwable cause)
    {
        super(cause);
    }
}
