/*
 * Upgrade task that, once per run, brings the site references of custom source trees up to date.
 * Trees whose type lies in a set range get a site-reference to each type 105 child of
 * /trees/network, while other custom source trees have their type 3 children tidied.
 */
package com.callazo.green.core.upgrade.sr15.task;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

/**
 * Runs once, on the first node it is given; execute uses that node only for its session and absolute paths.
 */
public class AddSiteReferences implements Task

{
    /**
     * Set on the first call to execute, after which isMatch rejects every node.
     */
    private boolean executed;

    @Override
    public boolean isMatch(CoreNode node)
    {
        return !executed;
    }

    @Override
    public void execute(CoreNode treesNode)
    {
        // Set before any work, so a failure below does not let a later node trigger a second
        // attempt.
        executed = true;
        try
        {
            List<CoreNode> sites = treesNode.evalToNode("/trees/network").getChildrenByType((short) 105);
            List sourceTrees = TreeType.getTrees(1073741040, treesNode.getSession());
            for(Iterator it = sourceTrees.iterator(); it.hasNext();)
            {
                // Tree types from 1048576 through 536870912 inclusive take the new-tree path;
                // every other type returned takes the else path.
                CoreNode sourceTree = (CoreNode)it.next();

                //Handle adding site references for new custom source trees
                if (sourceTree.getTreeType() >= 1048576 && sourceTree.getTreeType() <= 536870912)
                {
                    for (CoreNode site : sites)
                    {
                        CoreReferenceNode.createReferenceNode(sourceTree, site, "site-reference");
                    }
                }
                else //handle removing targets of "type site" references for pre-existing custom source trees
                {
                    List<CoreNode> siteRefs = sourceTree.getChildrenByType((short) 3);
                    for (CoreNode siteRef : siteRefs)
                    {
                        try
                        {
                            // A type 3 child whose target is a site (type 105) has its TREES
                            // attribute cleared, and one whose TARGET cannot be resolved is
                            // deleted.
                            CoreNode target = siteRef.getCoreNodeAttribute(CoreNode.TARGET);
                            if (target.getNodeType() == 105)
                            {
                                siteRef.clearAttribute(CoreNode.TREES);
                            }
                        }
                        catch (CoreNotFoundException e)
                        {
                            siteRef.delete();
                        }
                    }
                }
            }
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Error creating Site references for new custom source tress: ", e);
        }
    }
}
