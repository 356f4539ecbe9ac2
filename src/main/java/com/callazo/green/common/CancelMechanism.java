package com.callazo.green.common;

/**
 * Lets a long operation ask whether the user wants it stopped, and tell that it has stopped.
 */
public interface CancelMechanism
{
    /** Whether the user asked to cancel; the operation checks this between its steps. */
    boolean hasCancelled();

    /** The operation has stopped because of a cancel. */
    void operationHasBeenCanceled();
}
