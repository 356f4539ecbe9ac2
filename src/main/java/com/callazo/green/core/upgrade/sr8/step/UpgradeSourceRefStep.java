/*
 * Re-applies the existing rules of every source tree. It takes each direct child of /trees whose
 * tree type is a source tree and loads that tree's sorted rules through a RuleManager. It then
 * calls applyRules with an empty list as the first argument and those rules as the second.
 * Everything runs in one session opened on the upgrade's user session and committed once at the
 * end.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UpgradeSourceRefStep implements Step
{

    @Override
    public void execute()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(UpgradeUtility.getUpgradeContext().getUserSession(), 1);

            List trees = session.getRoot().evalToNodes("/trees/*");
            Iterator iterator = trees.iterator();
            while (iterator.hasNext())
            {
                CoreNode tree = (CoreNode) iterator.next();
                if(TreeType.isSourceTree(tree.getTreeType()))
                {
                    RuleManager ruleMgr = new RuleManager(tree);
                    List existingRules = ruleMgr.getSortedRulesForTree();
                    // Trees that have no rules are skipped.
                    if(existingRules.size()>0)
                    {
                        ruleMgr.applyRules(Collections.EMPTY_LIST, existingRules);
                    }    
                }
            }
            // A single commit covers all trees. A CJException from any tree skips the commit, so
            // this step commits nothing in that case.
            session.commit();
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot source rules references: " + e.getMessage(), e);
        }
        finally
        {
            // Closed on every path, including failure.
            if (session != null) session.close();
        }
    }
}
