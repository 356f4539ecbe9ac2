package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.event.EventRequestProcessor;

/**
 * Class (no instance) containing static methods relating to
 * support for reason-for change functionality
 */
public class ChangeReasonSupport
{
    /**
     * <p>Determines whether the app should ask for a change reason for the given location.
     * </p><p>
     * We do not ask if security domains are not supported. A node in category 8192 answers with its own
     * requiresChangeReason flag; a node in tree 2 never asks. Otherwise the nodes below the location are
     * walked looking for one in category 8192 that requires a change reason and has alarm sources.
     * </p>
     *
     * @param treeLocationNode the location node
     * @return true if a change reason should be requested
     */
    public static boolean shouldAskForChangeReason(final CoreNode treeLocationNode)
    {
        // Checks run in a fixed order: feature support first, then category 8192 (the node's own
        // flag), then tree 2 (never asks), and finally a walk of the nodes below.
        if (!Feature.SecurityDomains.isSupported())
            return false;

        if (treeLocationNode.isInCategory(8192))
            return treeLocationNode.getRequiresChangeReason();

        if (treeLocationNode.isInTree(2))
            return false;

        ChangeReasonWalker changeReasonWalker = new ChangeReasonWalker();
        try {
            changeReasonWalker.start(treeLocationNode);
            return changeReasonWalker.hasFoundRequiresChangeReason();
        } catch (TreeWalkerException e) {
            // A failure while walking the tree is treated as meaning no reason is required.
            return false;
        }
    }

    private static class ChangeReasonWalker extends TreeWalker
    {
        private boolean foundRequiresChangeReason;

        public ChangeReasonWalker()
        {
            super(true);
            foundRequiresChangeReason = false;
        }

        public boolean hasFoundRequiresChangeReason()
        {
            return foundRequiresChangeReason;
        }

        protected void process(final CoreNode node) throws Exception
        {
            // Stops further work once a match is found; the walk itself is not interrupted.
            if (foundRequiresChangeReason)
                return;
            if (node.isInCategory(8192))
            {
                // Category 8192 nodes are not descended into; other nodes walk only their category
                // 16 children.
                foundRequiresChangeReason = node.getRequiresChangeReason() && hasAlarmsSources(node);
            }
            else
            {
                walkChildrenList(node.getChildrenByCategory(16));
            }
        }
    }
    private static boolean hasAlarmsSources(final CoreNode eqNode)
    {
        try
        {
            // Any failure to read the alarm configuration counts as having no alarm sources.
            return EventRequestProcessor.getEventConfigManager(eqNode).getAlarmSourceCount() > 0;
        }
        catch (CJException e)
        {
            return false;
        }
    }
}
