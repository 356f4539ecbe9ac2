/*
 * Answers database status, error, open and new-database callbacks for tests without a user: error
 * reports and prompts about locks, version mismatches or read-only properties throw
 * RuntimeException, so any such condition fails the caller. A save confirmation returns the
 * SaveResults given to the constructor, and the latest status text is kept for reading back
 * through getStatus.
 */
package com.callazo.green.config.controller.test;

import com.callazo.green.config.foundation.DatabaseLord;

public class TestDatabaseInteraction implements DatabaseLord.StatusInteraction, DatabaseLord.DatabaseErrorInteraction, DatabaseLord.OpenDatabaseInteraction, DatabaseLord.NewDatabaseInteraction
{
    private DatabaseLord.SaveResults saveResults;
    private String status;

    /**
     * Returned as given by every save confirmation prompt.
     */
    public TestDatabaseInteraction(DatabaseLord.SaveResults saveResults)
    {
        this.saveResults = saveResults;
    }

    @Override
    public void reportError(String message, String title)
    {
        throw new RuntimeException(message);
    }

    @Override
    public boolean promptToOverrideLockedDatabase()
    {
        // A locked database is never overridden; the prompt fails instead.
        throw new RuntimeException("The database is locked");
    }

    @Override
    public void notifyDatabaseVersionMismatch(boolean hasChangedFromCurrentVersion, boolean mustWarnTheUser, boolean isBeta, String versionString)
    {
        throw new RuntimeException("Database version mismatch!");
    }

    @Override
    public boolean informUserServerPropertiesIsReadOnly()
    {
        throw new RuntimeException("local.properties is read-only!");
    }

    @Override
    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        return saveResults;
    }

    /**
     * Save and close lifecycle hooks deliberately do nothing.
     */
    public void beginningSave()
    {

    }

    public void endingSave()
    {

    }

    public void beginningClose()
    {

    }

    public void endingClose()
    {

    }

    @Override
    public void setIdle()
    {

    }

    @Override
    public void setStatus(String status)
    {
        // Keeps only the latest status; getStatus returns null before the first call.
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }
}
