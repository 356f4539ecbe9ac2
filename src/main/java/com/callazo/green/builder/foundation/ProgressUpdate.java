package com.callazo.green.builder.foundation;

/**
 * Receives progress updates for a lengthy operation.
 */
public interface ProgressUpdate
{
    /**
     * Called with each progress update of a lengthy operation.
     */
    public void update(LengthyOperationProgressUpdate update);
}
