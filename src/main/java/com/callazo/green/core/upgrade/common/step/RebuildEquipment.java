/*
 * Rebuilds each non-phantom equipment definition that has instances and deletes each one that has
 * none, reporting each by reference name. execute can first remount the /defs/cbs root at a
 * location from the remount child. It then lists all equipment and device definitions, sorts them
 * by reference name, and hands each to doRebuild, either inline in its own session or as a
 * RebuildEq job on the upgrade executor. Without a remount, a user-data marker keyed on this class
 * lets only the first such step in an upgrade do the work.
 */
package com.callazo.green.core.upgrade.common.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

public class RebuildEquipment implements Step
{
    /**
     * Null when the element has no remount child, which also makes the step a generic rebuild that
     * runs at most once per upgrade.
     */
    private String remountLocation;
    private boolean multithread;
    private boolean legacyOnly;

    public RebuildEquipment(Element sourceElem)
    {
        remountLocation = sourceElem.getChildTextTrim("remount");
        multithread = sourceElem.getAttributeValue("multithread", "").equals("true");
    }

    @Override
    public void execute()
    {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();

        if (remountLocation == null)
        {
            // Prevent multiple generic rebuilds in the same upgrade
            Object alreadyDone = uCtx.putUserData(RebuildEquipment.class, "Generic Rebuild Already Done");
            if (alreadyDone != null)
                return;
        }

        String reportMessage = "Rebuilding control programs: ";
        uCtx.getReporter().reportMessage(reportMessage);

        CoreNode cbsNode = null;
        if (remountLocation != null)
        {
            // The cbs root is remounted before any session opens, so the definitions read below
            // come from the remount location; it is set back from its MOUNT attribute after the
            // try.
            cbsNode = CoreDataSession.getRootSession().getExpectedNode("/defs/cbs");
            ((RootNode)cbsNode).temporarilyReMount(remountLocation);
        }

        try
        {
            try (CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
            {
                List<CoreEquipmentNode> eqDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
                // Sorting by reference name makes the report lines come out alphabetically when
                // run single-threaded.
                Collections.sort(eqDefs, new Comparator<CoreNode>()
                {
                    @Override
                    public int compare(CoreNode cn1, CoreNode cn2)
                    {
                        return cn1.getReferenceName().compareTo(cn2.getReferenceName());
                    }
                });

                for (CoreEquipmentNode eqDef : eqDefs)
                {
                    // Cancellation is checked once per definition; returning here skips the
                    // executor wait and the outer commit.
                    if (uCtx.upgradeCancelRequested())
                        return;

                    // Progress is reported before the phantom check, so skipped phantom
                    // definitions still advance it.
                    uCtx.getReporter().reportProgress();
                    if (eqDef.isPhantom())
                        continue;

                    if (multithread)
                    {
                        uCtx.executorSubmit(new RebuildEq(eqDef));
                    }
                    else
                    {
                        // Each definition gets its own work session and commit, so one rebuild's
                        // changes are committed before the next one starts.
                        try (CoreDataSession workSession = CoreDataSession.open(uCtx.getUserSession(), 1))
                        {
                            doRebuild((CoreEquipmentNode)workSession.getCorrespondingCoreNode(eqDef));
                            workSession.commit();
                        }
                    }
                }
                // Waits for the submitted RebuildEq jobs so their work is done before the outer
                // session commits.
                uCtx.executorWait();
                session.commit();
            }
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Unexpected Exception: " + e.getMessage(), e);
        }
        if (cbsNode != null)
            ((RootNode)cbsNode).temporarilyReMount(cbsNode.getAttribute(CoreNode.MOUNT));
    }

    /**
     * Rebuilds only the first instance, after classifying its GCP definition node, since that
     * rebuild applies to the shared definition. A definition without instances is instead removed
     * if unused. Either failure is rethrown as UpgradeFailedException.
     */
    private static void doRebuild(CoreEquipmentNode eqDef)
    {
        List<CoreEquipmentNode> eqInstances = CoreEquipmentNode.getEquipmentInstances(eqDef);
        final int instCount = eqInstances.size();
        if (instCount > 0)
        {
            // Picks the singular form only for exactly one instance: 1 gives "(1 instance)" and 3
            // gives "(3 instances)".
            String instCountStr = instCount + (instCount > 1 ? " instances" : " instance");
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    " + eqDef.getReferenceName() + " (" + instCountStr + ")");

            try
            {
                CoreEquipmentNode eq = eqInstances.get(0);
                CoreNode gcpNode = eq.getGCPDefinition();
                EquipmentDefinitionBuilder.ensureClassification(gcpNode, false);  // common handling for grouped sequences
                eq.rebuildDefinitionForUpgrade();
            }
            catch (Exception e)
            {
                throw new UpgradeFailedException("Error rebuilding control program: " + e.getMessage(), e);
            }
        }
        else
        {
            try
            {
                UpgradeUtility.getUpgradeContext().getReporter().reportMessage("    " + eqDef.getReferenceName() + " (0 instances - deleting)");
                EquipmentDefinitionBuilder.removeDefinitionIfUnused(eqDef);
            }
            catch (CoreDatabaseException e)
            {
                throw new UpgradeFailedException("Error deleting unused definition '" + eqDef.getReferenceName() + "': " + e.getMessage(), e);
            }
        }
    }

    /**
     * This task runner gets the eqDef in its own session and then calls doRebuild
     */
    private static class RebuildEq implements Runnable
    {
        CoreEquipmentNode eqDef;

        RebuildEq(CoreEquipmentNode eqDef)
        {
            this.eqDef = eqDef;
        }

        @Override
        public void run()
        {
            // A job that starts after a cancel request does nothing.
            if (UpgradeUtility.getUpgradeContext().upgradeCancelRequested())
                return;
            try
            {
                // The session is opened from the definition's own session, and the node is fetched
                // again through it, so the rebuild's changes are made and committed there.
                try (CoreDataSession session = CoreDataSession.open(eqDef.getSession()))
                {
                    CoreEquipmentNode workingEqDef = (CoreEquipmentNode)session.getCorrespondingCoreNode(eqDef);
                    RebuildEquipment.doRebuild(workingEqDef);
                    session.commit();
                    UpgradeUtility.getUpgradeContext().getReporter().reportProgress();
                }
            }
            catch (CoreDatabaseException e)
            {
                throw new UpgradeFailedException("Unexpected Exception: " + e.getMessage(), e);
            }
        }
    }
}
