/*
 * Checks each blob master for a next-blob-dbid counter that is at or below the highest unique part
 * already used by a blob or delta blob descendant. It does the work on the master's counterpart in
 * a session opened from the master's own session, and closes that session in finally. When the
 * counter is too low, the master's path is reported in red under a header printed once per task
 * instance, and the counter is raised and committed at once. For masters in category 4202496, each
 * equipment instance that has its own counter is checked the same way.
 */
package com.callazo.green.core.upgrade.sr8.task;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FindImportProblems implements Task
{
    /**
     * Set once the red header has been printed, so later bad nodes add only their path line; it is
     * read and written only inside synchronized(this).
     */
    private boolean reportedHeader;

    @Override
    public boolean isMatch(CoreNode node)
    {
        return node.getIsBlobMaster();
    }

    @Override
    public void execute(CoreNode master)
    {
        CoreDataSession session = null;
        try
        {
            // The new session is opened from the master's own session, and the checks run on the
            // corresponding node in it.
            session = CoreDataSession.open(master.getSession());
            CoreNode workMaster = session.getCorrespondingCoreNode(master);

            checkMaster(workMaster);

            if (workMaster.isInCategory(4202496))
            {
                List<CoreEquipmentNode> instances = CoreEquipmentNode.getEquipmentInstances(workMaster);
                for (CoreNode inst : instances)
                {
                    // Only instances that carry their own counter are checked, because checkMaster
                    // reads that attribute as an int.
                    if (inst.hasAttribute(CoreNode.NEXT_BLOB_DBID))
                        checkMaster(inst);
                }
            }
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Unexpected Exception: " + e.getMessage(), e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    private void checkMaster(CoreNode master)
    {
        try
        {
            long maxBlobChildDbid = getMaxDescendantDbid(master, -1);

            // The maximum is taken over decoded unique parts, so delta and plain children share one scale;
            // delta unique parts are stored inverted and are flipped back with the sign bit
            // cleared to compare with the counter.
            int uniquePart = (int)CoreDbid.getUniquePartOfComputedDbid(maxBlobChildDbid);
            if (CoreDbid.isDeltaBlobDbid(maxBlobChildDbid))
                uniquePart = 0x7FFFFFFF & (~uniquePart);

            // Equality also counts as a problem: if the highest unique part is 12 and the counter
            // is 12, the next blob would reuse 12, so the counter becomes 13; a counter of 13
            // passes.
            if (uniquePart >= master.getIntAttribute(CoreNode.NEXT_BLOB_DBID))
            {
                // The header check-and-set and the path line are emitted as one unit, so the
                // header stays single and comes first even if execute runs on several threads.
                synchronized (this)
                {
                    if (!reportedHeader)
                    {
                        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("The following nodes may have corrupt data caused by importing partial XML. \"Save Status\" and send this to Tech Support", Color.RED);
                        reportedHeader = true;
                    }
                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    " + master.getPath(), Color.RED);
                }

                // Raise the next blob dbid above the highest existing blob child
                master.setIntAttribute(CoreNode.NEXT_BLOB_DBID, uniquePart + 1);
                // Commits each raised counter immediately through the session that owns this node.
                master.getSession().commit();
            }
        }
            catch (CoreDatabaseException e)
            {
                // Database failures end the upgrade, with the original exception kept as the
                // cause.
                throw new UpgradeFailedException(e.getMessage(), e);
            }
    }

    /**
     * Depth-first dbid with the highest unique part over every blob or delta blob descendant; maxDbid is threaded
     * through so one pass covers the whole subtree. Pass -1 to start.
     */
    private static long getMaxDescendantDbid(CoreNode parent, long maxDbid)
            throws CoreDatabaseException
        {
            List children = parent.getChildren();
            // The comparison below uses a strict greater-than, so when two dbids tie, the one
            // visited first is kept; the reversal decides which one that is.
            Collections.reverse(children);
            for (Iterator it = children.iterator(); it.hasNext();)
            {
                BaseNode child = (BaseNode)it.next();

                // Recursion comes before the child's own test, so blob descendants under non-blob
                // children are still counted.
                maxDbid = getMaxDescendantDbid((CoreNode)child, maxDbid);


                if (((CoreNode)child).getIsBlobChild() || ((CoreNode)child).getIsDeltaBlobChild())
                {
                    // -1 is the no-result sentinel and is replaced by the first blob child without
                    // being decoded.
                    if (maxDbid == -1 || getComparableUniquePart(child.getDbid()) > getComparableUniquePart(maxDbid))
                        maxDbid = child.getDbid();
                }
            }

            return maxDbid;
        }

    /**
     * Applies the same decoding as checkMaster so delta and plain dbids compare on one scale; for
     * example, a delta unique part stored as 0xFFFFFFFA flips to 5, and the mask keeps the result
     * non-negative.
     */
    private static int getComparableUniquePart(long dbid)
    {
        int uniquePart = (int)CoreDbid.getUniquePartOfComputedDbid(dbid);
        if (CoreDbid.isDeltaBlobDbid(dbid))
            uniquePart = 0x7FFFFFFF & (~uniquePart);
        return uniquePart;
    }
}
