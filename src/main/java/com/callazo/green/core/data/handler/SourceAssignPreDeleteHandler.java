/*
 * Before a node is deleted, this undoes the rules of source-tree nodes that link to it. Links
 * ending at the node are fetched from the session's link table, and each link's from-path is
 * evaluated to a node. Rules are unapplied only for source-tree nodes where neither the parent nor
 * that parent's target node is marked for pre-delete. Failures are traced or skipped per link, so
 * one bad link does not stop the others.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SourceAssignPreDeleteHandler implements PreDeleteHandler
{
    private static final CJTrace trace = new CJTrace(SourceAssignPreDeleteHandler.class);
    public static final String SOURCE_ASSIGN_PRE_DELETE_KEY = "sourceassign";

    public void preDelete(String handlerKey, CoreNode childNode, String arg)
    {
        // Only links of the given link kind that end at this node's full path are collected. An
        // empty collection makes the method do nothing.
        Collection myLinks = childNode.getSession().linkTable.findLinksTo(childNode.getFullPath(), (short) 3);

        Iterator it = myLinks.iterator();
        while (it.hasNext())
        {
            LinkTable.LinkData linkData = (LinkTable.LinkData) it.next();
            try
            {
                // A link whose from-path no longer evaluates throws CoreExpressionException, and
                // the outer catch skips that link.
                CoreNode linkedFromNode = childNode.evalToNode(linkData.getFrom());
                if (TreeType.isSourceTree(linkedFromNode.getTreeType()))
                {
                    CoreNode parentSourceTreeNode = linkedFromNode.getParent();
                    // When the source-tree parent is already marked for pre-delete, nothing is
                    // unapplied for this link.
                    if(!((BaseNode)parentSourceTreeNode).getMarkedPreDelete())
                    {
                        try
                        {
                            // A missing target is reported as CoreNotFoundException and traced.
                            // Tracing happens only when trace is on, and the loop continues either
                            // way.
                            CoreNode parentNode = parentSourceTreeNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
                            if(!((BaseNode)parentNode).getMarkedPreDelete())
                            {
                                RuleManager ruleMgr = new RuleManager(linkedFromNode);
                                List rules = ruleMgr.getSortedRulesForTree();
                                ruleMgr.unapplyRules(linkedFromNode, rules);
                            }
                        }
                        catch (CoreNotFoundException e)
                        {
                            if (trace.on) trace.error(e.getMessage());
                        }
                        catch (CJException e)
                        {
                            if (trace.on) trace.error(e.getMessage());
                        }
                    }
                }
            }
            catch (CoreExpressionException e)
            {
                continue;
            }
        }
    }

}
