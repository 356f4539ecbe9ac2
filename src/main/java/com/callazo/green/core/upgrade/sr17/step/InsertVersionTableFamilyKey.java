/*
 * Upgrade step that records the current product family key in the core database, turning a
 * database failure into an upgrade failure.
 */
package com.callazo.green.core.upgrade.sr17.step;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * This step will set the family key for the current product.
 *
 */
public class InsertVersionTableFamilyKey implements Step
{
    @Override
    public void execute()
    {
        try
        {
            CoreDatabaseServer.setCurrentProductFamily();
        }
        catch (CoreDatabaseException e)
        {
            // The database exception is kept as the cause, so the underlying error is not lost.
            throw new UpgradeFailedException("Error setting product family key: ", e);
        }
    }
}
