package com.callazo.green.config.controller.test.interactions;

import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.newdatabase.NewDatabaseEditor;

public class TestCreateDatabaseInteraction implements NewDatabaseEditor.CreateDatabaseInteraction
{
    private DatabaseLord.SaveResults saveResults;
    private boolean overwriteExistingDatabase;
    private boolean throwExceptionsOnErrors;

    /**
     * Becomes true on the first overwrite prompt and is never cleared.
     */
    private boolean wasPromptedToConfirmOverwrite;

    public TestCreateDatabaseInteraction(boolean overwriteExistingDatabase, DatabaseLord.SaveResults saveResults, boolean throwExceptionsOnErrors)
    {
        this.overwriteExistingDatabase = overwriteExistingDatabase;
        this.saveResults = saveResults;
        this.throwExceptionsOnErrors = throwExceptionsOnErrors;
    }

    public TestCreateDatabaseInteraction()
    {
        this(true, DatabaseLord.SaveResults.No, true);
    }

    public boolean promptUserToConfirmOverwritingExistingDatabase()
    {
        // Will default to true in tests
        wasPromptedToConfirmOverwrite = true;
        return overwriteExistingDatabase;
    }

    public boolean informUserServerPropertiesIsReadOnly()
    {
        // Always answers false.
        return false;
    }

    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        return saveResults;
    }

    public void databaseCreatedAndOpened(String databaseDirectory)
    {
    }

    /**
     * When the flag is off, errors are dropped silently. The title is ignored either way.
     */
    public void reportError(String message, String title)
    {
        if (throwExceptionsOnErrors)
            throw new RuntimeException(message);
    }

}
