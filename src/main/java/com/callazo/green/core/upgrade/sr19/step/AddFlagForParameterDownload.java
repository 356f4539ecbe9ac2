/*
 * Runs as an upgrade step that walks every node in the download queue. For each node whose task
 * mask carries the parameters flag, it marks the target as needing its parameters written, but
 * only when that target is BACnet equipment that supports downloads. All changes happen in one
 * data session opened from the upgrade context's user session, and that session is committed once
 * after the loop. A database failure aborts the upgrade with an UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr19.step;

import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.Task;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

/**
 * For every queued download task that includes parameters, flags the target BACnet equipment
 * (if it supports downloads) as needing its parameters written.
 */
public class AddFlagForParameterDownload implements Step
{
    @Override
    public void execute()
    {
        final UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();

        try (CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
            List<CoreNode> allDownloadTasks = DownloadQueueManager.getInstance().getAllDownloadTasks(session);

            Iterator<CoreNode> iter = allDownloadTasks.iterator();
            while (iter.hasNext())
            {
                CoreNode child = iter.next();

                // The task attribute falls back to an empty string, so a node without one is still
                // passed to the masker instead of failing here.
                DownloadTaskMasker dlTm = new DownloadTaskMasker(child.getAttribute(CoreNode.TASK, ""));
                if (dlTm.hasTaskFlag(Task.DO_PARAMETERS))
                {
                    try
                    {
                        CoreNode node = child.getCoreNodeAttribute(CoreNode.TARGET);
                        // The instanceof test guards the cast below. Targets of any other node
                        // type, and equipment that does not support downloads, are left unchanged.
                        if (node instanceof CoreBACnetEquipmentNode && ((CoreBACnetEquipmentNode) node).supportsDownloads())
                        {
                            CoreBACnetEquipmentNode bequNode = (CoreBACnetEquipmentNode) node;
                            bequNode.setParNeedsWriting(true);
                        }
                    } catch (CoreNotFoundException e)
                    {
                        // task has no target; skip it
                    }
                }
            }
            // The commit runs once, after every queued task has been examined, so all flags set in
            // the loop are saved together.
            session.commit();
        } catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Exception removing 'display-name_xx' from internal router or gateway.  Reason: " + e.getMessage());
        }
    }
}
