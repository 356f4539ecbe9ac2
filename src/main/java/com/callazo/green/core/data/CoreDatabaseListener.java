package com.callazo.green.core.data;

/**
 * Told when the core database is opened and closed (see CoreDatabaseServer.addListener); both
 * calls do nothing unless overridden.
 */
public abstract class CoreDatabaseListener
{
    /**
     * The class is abstract but has no abstract methods, so a listener overrides only the calls it
     * needs.
     */
    public void databaseOpen()
    {
    }

    public void databaseClose()
    {
    }
}
