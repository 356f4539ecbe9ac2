package com.callazo.green.serviceframework;

/**
 * Wakes the dispatcher of a service: a signal tells it that a request was added or finished, so
 * the queue is worth checking again.
 */
public interface SignalMechanism
{
    /**
     * Records an event for the dispatcher.
     */
    public void signalAndAcquire();

    /**
     * Blocks the dispatcher until an event is recorded, and consumes it.
     */
    public void waitAndRelease() throws InterruptedException;
}
