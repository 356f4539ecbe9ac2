/*
 * Deletes every child of /defs/gcps that no child of /defs/equipment references through its
 * DEFINITION attribute, keeping /defs/gcps/phantom in every case. It starts from the list of all
 * GCP nodes and removes each referenced GCP and the phantom. It then deletes the GCPs that remain
 * and commits, all within a temporary session that is closed on every path.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

public class DeleteUnusedGcpsStep implements Step
{
    @Override
    public void execute()
    {
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Deleting GCPs that are not in use");

        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open(1);
            // Candidates for deletion. Entries are removed from this list as they are found to be
            // in use.
            List allGCPs = tmpSession.getExpectedNode("/defs/gcps").getChildren();

            List allDefns = tmpSession.getExpectedNode("/defs/equipment").getChildren();
            Iterator it = allDefns.iterator();
            while (it.hasNext())
            {
                CoreNode defn = (CoreNode) it.next();
                CoreNode gcp = defn.getCoreNodeAttribute(CoreNode.DEFINITION);
                // List.remove drops the first match and ignores nodes not in the list, so a GCP
                // shared by several definitions is handled correctly.
                allGCPs.remove(gcp);
            }
            // Also keep the phantom GCP.
            CoreNode phantom = tmpSession.getExpectedNode("/defs/gcps/phantom");
            allGCPs.remove(phantom);
            // The commit happens only when something was deleted. Otherwise the session is closed
            // with no changes.
            if (!allGCPs.isEmpty())
            {
                Iterator iterator = allGCPs.iterator();
                while (iterator.hasNext())
                {
                    CoreNode gcpNode = (CoreNode) iterator.next();
                    gcpNode.delete();
                }
                tmpSession.commit();
            }
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot delete unused GCPs: " + e.getMessage(), e);
        }
        finally
        {
            // Closed on success and on failure alike.
            if (tmpSession != null) tmpSession.close();
        }
    }
}
