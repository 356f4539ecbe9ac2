/*
 * Closes the loaded database, first asking through CloseInteraction whether to save when there are
 * unsaved changes. Nothing happens when no database is loaded. Cancel stops the close, Yes saves
 * and then closes, and No closes without saving.
 */
package com.callazo.green.config.foundation.services;

import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.RunMode;

public class CloseDatabaseEditor
{
    public interface CloseInteraction
    {
        enum SaveResult
        {
            Yes,
            No,
            Cancel
        }

        SaveResult databaseIsModifiedPromptForSave();
    }

    public void close(DatabaseLord databaseLord, DatabaseLord.CloseDatabaseInteraction databaseInteraction, RunMode runMode, CloseInteraction closeInteraction)
    {
        if (!databaseLord.isDatabaseLoaded())
        {
            return;
        }

        if (databaseLord.isModified())
        {
            CloseInteraction.SaveResult result = closeInteraction.databaseIsModifiedPromptForSave();
            if (result == CloseInteraction.SaveResult.Cancel)
            {
                return;
            }
            if (result == CloseInteraction.SaveResult.Yes)
            {
                databaseLord.save(false, databaseInteraction);
            }
        }
        // Reached for an unmodified database and after a Yes or No answer.
        databaseLord.closeDatabase(databaseInteraction, runMode);
    }
}
