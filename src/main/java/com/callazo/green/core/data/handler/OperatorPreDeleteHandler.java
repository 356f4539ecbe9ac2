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
 * PreDeleteHandler that deletes all references to a deleted operator or group in the heirarchy.
 */
public class OperatorPreDeleteHandler implements PreDeleteHandler
{
    private static final CJTrace trace = new CJTrace(OperatorPreDeleteHandler.class);

    public static final String OPERATOR_PRE_DELETE_KEY = "oper";

    public void preDelete(String handlerKey, CoreNode node, String arg)
    {
        // Only node type 16 is handled here; groups arrive through OperGroupPreDeleteHandler.
        if (node.getNodeType() == 16)
            deleteReferencesToOperatorOrGroup(node);
    }

    protected static void deleteReferencesToOperatorOrGroup(CoreNode node)
    {
        // Remove the references to this operator or group to avoid dangling links causing a trap at commit time
        Collection myLinks = node.getSession().linkTable.findLinksTo(node.getFullPath(), (short) 0);
        // Every link pointing at the node is handled; links that fail to evaluate are ignored, but
        // a failure to read IGNORE_ABOVE_SECURITY aborts the delete.
        for (Iterator it = myLinks.iterator(); it.hasNext();)
        {
            LinkTable.LinkData link = (LinkTable.LinkData) it.next();
            try
            {
                CoreNode myRef = node.evalToNode(link.getFrom());
                if (myRef.isInTree(8))
                    myRef.delete(); // this calls the preDelete handlers for this node so recursive referenced references are taken care of
                else
                {
                    // this is a /trees/security user_set or role_set.  Need to handle differently -
                    // we only want to get rid of the user_set or role_set if this is the last of it's kind
                    if  (myRef.getReferenceName().equals("user_group"))
                    {
                        CoreNode set = myRef.getParent();
                        // The set goes only when it has no siblings and its parent is not named
                        // "to".
                        if ((set.getSiblings(false).isEmpty()) && (!set.getParent().getReferenceName().equals("to")))
                        {
                            // we are the only one - but are the any security items...
                            CoreNode secNode = set.getParent().getParent();
                            if (secNode.getReferenceName().equals(RefName.SECURITY.toString()))
                            {
                                boolean ignoreAbove = ((CoreBooleanNode)secNode.getChild(RefName.IGNORE_ABOVE_SECURITY)).getValue();
                                // With ignore-above set, the security node is kept and only the
                                // set is deleted below.
                                if (!ignoreAbove)
                                {
                                    // The owner's HAS_SECURITY attribute is cleared before its
                                    // security node is removed so the flag never outlives the
                                    // node.
                                    secNode.getParent().clearAttribute(CoreNode.HAS_SECURITY);
                                    secNode.delete();
                                    continue;
                                }
                            }
                            else
                            {
                                myRef.delete();
                                continue;
                            }
                        }
                        set.delete();
                    }
                }
            }
            catch (CoreExpressionException e)
            {
                // nothing to do - the link must be bad so this won't get in the way
            }
            catch (CoreDatabaseException e)
            {
                if (trace.general)
                    trace.error("Error deleting reference to operator or group " + node.toString() + " " + e.getMessage());
            }
            catch (CJDataValueException ex)
            {
                String msg = "Couldn't get value for node " + RefName.IGNORE_ABOVE_SECURITY + ": " + ex.getMessage();
                if (trace.general)
                    trace.error(msg);
                // This unchecked exception escapes the loop, so later links are left unprocessed.
                throw new CoreIntegrityException(msg);
            }
        }
 
    }


}
