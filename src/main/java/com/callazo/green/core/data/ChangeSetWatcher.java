package com.callazo.green.core.data;

/**
 * Told before and after a set of change notifications is delivered to the watchers of a
 * ChangeWatchContext, so it can batch its work.
 */
public interface ChangeSetWatcher
{
    public void preChanges();

    /**
     * Paired with preChanges; batched work is finished here.
     */
    public void postChanges();
}
