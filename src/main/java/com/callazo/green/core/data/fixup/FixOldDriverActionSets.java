/*
 * From version 6 on, converts action sets in category 1048576 definitions with
 * convertActionSet19To20, walking the definition tree. Walker failures are traced and logged to
 * the session rather than rethrown.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

public class FixOldDriverActionSets implements EquipmentDefinitionFixup
{
    private static final CJTrace trace = new CJTrace(FixOldDriverActionSets.class);

    public boolean isValid(final int versionNumber)
    {
         return (versionNumber>=6);
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        try
        {
            if(eqDef.isInCategory(1048576))
            {
                TreeWalker eqDefWalker = new OldDriverActionSetFixer();
                eqDefWalker.start(eqDef);
            }
        }
        catch (TreeWalkerException ex)
        {
            // The cause's message is appended right after the text, with no separator.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            String msg = "Cannot convert old action set for " + eqDef.getFullPath();
            if(trace.on)
                trace.error(msg, cause);
            eqDef.getSession().logError(0, msg + cause.getMessage());
        }
    }

    static private class OldDriverActionSetFixer extends TreeWalker
    {

        private OldDriverActionSetFixer() { super(false); }

        protected void process(CoreNode node) throws Exception
        {
            // Only nodes in category 32 or 1048576 are converted and descended into. The subtree
            // below any other node is never visited, so action sets below such nodes are left
            // alone.
            if(node.isInCategory(32) || node.isInCategory(1048576))
            {
                ActionSetFileManager.convertActionSet19To20(node, false);
                walkChildrenList(node.getChildren()); //Need to walk to check for notification class children.
            }
        }
    }
}
