/*
 * Adds an index on INCIDENT_CLOSED_TIME_ of the event database's EVENT_RECORD table. The work is
 * skipped when ICLOSED_TIME_IDX already exists, so a rerun does nothing.
 */
package com.callazo.green.core.upgrade.sr11.step;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 *  Adds all indexes that are not neatly wrapped up in the other infrastructure.
 */
@SuppressWarnings("unused")
public class UpdateDbIndexesStep implements Step
{
    @Override
    public void execute()
    {
        if(CoreDatabaseServer.getEventDB().hasIndex("ICLOSED_TIME_IDX", "EVENT_RECORD"))
            return;

        // Reported before the create statement because the index build can run long on a large
        // table.
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Adding table index for event records. This may take a while ...");
        try
        {
            CoreDatabaseServer.getEventDB().executeUpdate("CREATE INDEX ICLOSED_TIME_IDX ON EVENT_RECORD(INCIDENT_CLOSED_TIME_)");
        }
        catch(DatabaseException e)
        {
            // Wrapping the failure aborts the upgrade rather than letting it continue without the
            // index.
            throw new UpgradeFailedException("Error adding index to event database.", e);
        }
    }
}
