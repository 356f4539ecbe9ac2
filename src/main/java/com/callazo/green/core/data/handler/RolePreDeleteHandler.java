package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;

import java.util.Collection;
import java.util.Iterator;

/**
 * PreDeleteHandler that deletes all /trees/security references to a deleted /trees/opers/roles node
 */
public class RolePreDeleteHandler implements PreDeleteHandler
{
    private static final CJTrace trace = new CJTrace(RolePreDeleteHandler.class);

    public static final String ROLE_PRE_DELETE_KEY = "role";

    public void preDelete(String handlerKey, CoreNode node, String arg)
    {
        // Only node type 18 is handled.
        if (node.getNodeType() == 18)
        {
            // Remove the references to this role to avoid dangling links causing a trap at commit time
            Collection myLinks = node.getSession().linkTable.findLinksTo(node.getFullPath(), (short) 0);
            for (Iterator it = myLinks.iterator(); it.hasNext();)
            {
                LinkTable.LinkData link = (LinkTable.LinkData) it.next();
                try
                {
                    CoreNode myRef = node.evalToNode(link.getFrom());
                    if (myRef.isInTree(8))
                        myRef.delete(); // this calls the preDelete handlers for this node so recursive referenced references are taken care of
                    else // this is a /trees/security user_set or role_set
                    {
                        // this is a /trees/security user_set or role_set.  Need to handle differently -
                        // we only want to get rid of the references to role or the user_set or role_set if this is the last of it's kind
                        CoreNode set = myRef.getParent().getParent();
                        CoreNode secNode = set.getParent().getParent();
                        if (secNode.getReferenceName().equals(RefName.SECURITY.toString()))
                        {
                            // Other role references remain in the set, so only this one is
                            // removed.
                            if (!myRef.getSiblings(false).isEmpty())
                            {
                                myRef.delete();
                                continue;
                            }
                            // we are the only one - but are the any security items...
                            boolean ignoreAbove = ((CoreBooleanNode)secNode.getChild(RefName.IGNORE_ABOVE_SECURITY)).getValue();
                            // The whole security node is removed only when this set is the last
                            // one and ignore-above is off; otherwise just the set goes.
                            if (set.getSiblings(false).isEmpty() && !ignoreAbove)
                            {
                                secNode.getParent().setFlag(CoreNode.HAS_SECURITY, false);
                                secNode.delete();
                                continue;
                            }
                            set.delete();
                        }
                    }
                }
                catch (CoreExpressionException e)
                {
                    // nothing to do - the link must be bad so this won't get in the way
                }
                catch (CoreDatabaseException ex)
                {
                        if (trace.general)
                            trace.error("Error deleting reference to role " + node.toString() + " " + ex.getMessage());
                }
                catch (CJDataValueException ex)
                {
                    String msg = "Couldn't get value for node " + RefName.IGNORE_ABOVE_SECURITY + ": " + ex.getMessage();
                    if (trace.general)
                        trace.error(msg);
                    throw new CoreIntegrityException(msg);
                }
            }
        }

    }
}
