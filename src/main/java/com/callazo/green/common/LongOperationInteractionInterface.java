package com.callazo.green.common;

/**
 * Feedback of a long operation whose amount of work is known: the operation adds the number of
 * steps it will take, reports each step done, and asks now and then whether the user cancelled.
 */
public interface LongOperationInteractionInterface extends CancelMechanism
{
    /** Adds steps to the total the operation will report. */
    void addSteps(int numberOfSteps);

    /** One step of the work is done. */
    void stepComplete();

    /** The operation has finished (successfully or not). */
    void endingOperation();
}
