package com.callazo.green.config.controller.test.interactions;

import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.opendatabase.OpenDatabaseEditor;

public class TestOpenDatabaseInteraction implements OpenDatabaseEditor.OpenDatabaseInteraction
{
    /**
     * Throws before any value can be returned, so the caller never gets an answer.
     */
    public boolean informUserNoSystemsAreAvailable()
    {
        throw new RuntimeException("No systems available");
    }

    public void displayMessage(String message)
    {
        // Allow this to pass
    }

    public void informUserLanguagePacksAreMissing(String message)
    {
        throw new RuntimeException("language packs are missing!");
    }

    public void reportError(String message, String title)
    {
        // Only the message is carried into the exception, prefixed with "Error: ". The title is
        // dropped.
        throw new RuntimeException("Error: " + message);
    }

    public void reportInvalidUserNameAndOrPassword(boolean passwordLockout, int lockoutDuration)
    {
        throw new RuntimeException("invalid user name or password");
    }

    /**
     * Returns false without looking at the mismatch details.
     */
    public boolean informUserDatabaseRequiresUpgrade(OpenDatabaseEditor.VersionMismatchInfo versionMismatchInfo)
    {
        return false;
    }

    public boolean promptToOverrideLockedDatabase()
    {
        throw new RuntimeException("The database was unexpected locked.");
    }

    /**
     * The wizard subclass overrides this with a method that does nothing.
     */
    public void notifyDatabaseVersionMismatch(boolean isDowngrade, boolean canUpgradeInPlace,
                                              boolean isSubVersionMismatch, String versionNumber)
    {
        throw new RuntimeException("version mismatch");
    }

    public DatabaseLord.SaveResults promptUserToConfirmSave()
    {
        return DatabaseLord.SaveResults.No;
    }

    public boolean informUserServerPropertiesIsReadOnly()
    {
        // Default false in tests
        return false;
    }
}
