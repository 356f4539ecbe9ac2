package com.callazo.green.core.proxy;

/**
 * The settings and input of a synchronization of operators, groups and roles from another server
 * (see ProxyManager.createSyncContext).
 */
public interface SyncContext extends PasteContext
{
    /**
     * Rules that decide what the synchronization may change.
     */
    public SyncRules getSyncRules();
}
