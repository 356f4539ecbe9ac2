package com.callazo.green.core.data.handler;

/**
 * Work a data session does once its changes have been committed.
 */
public interface OnCommitHandler
{
    /**
     * Takes no arguments; a handler keeps what it needs in its own fields.
     */
    public void doWork();
}
