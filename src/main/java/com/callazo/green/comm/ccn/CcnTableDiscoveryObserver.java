package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

/**
 * Receives the progress of a scan of the tables of a CCN device, and tells the scan whether it
 * has been cancelled.
 */
public interface CcnTableDiscoveryObserver
{
    /** The scan starts. */
    void start();

    /** The scan is about to read a table: what is its type in hex, a comma, then what else names it. */
    void attempt(String what);

    /** The named table was read. */
    void update(String changedSubject) throws CJException;

    /** Reading from the device at the address failed. */
    default void failed(Object address, String message)
    {
    }

    /** The scan has ended. */
    void complete();

    /**
     * Sets whether the scan is cancelled. The scan asks hasCancelled whether to stop.
     */
    void setCancelled(boolean cancelled);

    /** Returns true if the scan should stop. */
    boolean hasCancelled();

    /** The scan stopped because it was cancelled. */
    void operationHasBeenCanceled();
}
