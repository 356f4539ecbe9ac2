/*
 * Sets the not-audited flag on the custom reports under the node's reports child. A tree walker
 * starts at each report, and its process step sets the flag and hands the node's children to
 * walkChildrenList. Nodes without a reports child are skipped, and a CJException stops the
 * upgrade.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

public class SetReportAttribute implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        if (node.hasChild(RefName.REPORTS))
        {
            try
            {
                final CoreNode tildeReports = node.getChild(RefName.REPORTS);
                final List<CoreNode> customReports = CoreNodeUtility.sort(tildeReports.getChildren());

                for (CoreNode customReport : customReports)
                    myTreeWalker.start(customReport);
            } catch(CJException e)
           {
               throw new UpgradeFailedException(e.getMessage(), e); // something is corrupt
           }
        }
    }

    // Marks every node in a custom report tree as not audited
    TreeWalker myTreeWalker = new TreeWalker()
    {
        @Override
        protected void process(CoreNode node) throws Exception
        {
            // The attribute is written only when it is not already true, so nodes that are already
            // marked are not rewritten; their children are walked either way.
            if (!node.getBooleanAttribute(CoreNode.IS_NOT_AUDITED))
                node.setBooleanAttribute(CoreNode.IS_NOT_AUDITED, true);
            walkChildrenList(node.getChildren());
        }
    };

    
}
