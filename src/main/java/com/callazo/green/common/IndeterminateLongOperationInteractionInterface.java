package com.callazo.green.common;

/**
 * Feedback of a long operation whose amount of work is not known: it reports progress now and
 * then and asks whether the user cancelled.
 */
public interface IndeterminateLongOperationInteractionInterface extends CancelMechanism
{
    /** Some progress has been made. */
    void reportProgress();
}
