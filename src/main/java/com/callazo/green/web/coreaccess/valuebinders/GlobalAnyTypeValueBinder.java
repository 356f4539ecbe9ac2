/*
 * Binds the base data type of a BACnet microblock adapter as a selectable value, offering choices
 * from the #CommonUI/supported_any_types set definition node. On construction, an online adapter's
 * subtree is refreshed with MakeFreshWalker, the session is committed if that modified nodes, and
 * then the inconsistent flag is captured. While the flag is set, getValue returns null. A write
 * parses the value as a short, passes it to resetAll and clears the flag.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DisplayBACnetMicroblockAdapter;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class GlobalAnyTypeValueBinder extends ValueBinder implements NoCoreNodeValueBinder, SetDefinitionNodeSupplier
{
    private DisplayBACnetMicroblockAdapter mbadapter;
    private boolean isInconsistent = false;

    public GlobalAnyTypeValueBinder(DisplayBACnetMicroblockAdapter mbadapter)
    {
        this.mbadapter = mbadapter;
        // The refresh runs only when the adapter is online, and any exception from it is
        // swallowed, so construction always goes on to read the flag.
        if (mbadapter.isOnline())
        {
            try
            {
                makeFresh();
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
        // Read after the refresh, so the flag reflects the adapter's state once makeFresh has run.
        isInconsistent = mbadapter.isInconsistent();
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        // Short.parseShort throws NumberFormatException for null, empty or out-of-range text such
        // as "40000"; the flag is then left set, because it is cleared only after resetAll
        // returns.
        mbadapter.resetAll(Short.parseShort(value));
        isInconsistent = false;
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        return isInconsistent ? null : mbadapter.getBaseDataType().toString();
    }

    public void setupAssociation(SingleValuedAssociation assoc)
    {
        assoc.setValueType((short) 9);
        if (mbadapter.isWriteable())
            assoc.setWritable();
    }

    public boolean hasChanged(SingleValuedAssociation assoc, boolean pollForUpdates)
    {
        try
        {
            String value = getValue(assoc);
            // A null value always counts as a change, so an inconsistent binder keeps reporting
            // changes; otherwise the value is compared by equals with the last one.
            return value == null || !value.equals(assoc.getLastValue());
        } catch (CoreExpressionException e)
        {
            return false;
        }
    }

    public CoreNode getSetDefinitionNode(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException
    {
        CoreNode setDefNode = null;
        try {
             // If the path fails to evaluate, the error is shown to the user with code 3000 and
             // null is returned.
             setDefNode = mbadapter.getNode().evalToNode("#CommonUI/supported_any_types");
        }
        catch (CoreExpressionException e)
        {
            mbadapter.getNode().getSession().getUserSession().notifyUserOfError(3000, e.getMessage());
        }
        return setDefNode;
    }

    public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException
    {
        // Supplies no binder; only the set definition node above is provided.
        return null;
    }

    public void commit(SingleValuedAssociation assoc)
    {
        // nothing to do - the value binder saves it..
    }

    private void makeFresh()
    {
        MakeFreshWalker theWalker = new MakeFreshWalker();
        try
        {
            theWalker.start(mbadapter.getNode());
            // The commit happens only when the walk left modified nodes in the session.
            if (mbadapter.getNode().getSession().hasModifiedNode())
            {
                mbadapter.getNode().getSession().commit();
            }
        }
        catch (TreeWalkerException e)
        {
            // Walker failures are reported to the user rather than thrown, so the constructor
            // carries on either way.
            mbadapter.getNode().getSession().getUserSession().notifyUserOfError(3000, e.getMessage());
        }
    }

    public void setupAssociation(Association assoc)
    {
        // Associations of any other kind are left untouched.
        if (assoc instanceof SingleValuedAssociation)
        {
            setupAssociation((SingleValuedAssociation) assoc);
        }
    }

    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        // Callers holding only an Association always see no change; the comparison happens only in
        // the SingleValuedAssociation overload above.
        return false;
    }

    public void commit(Association assoc)
    {
        // nothing to do - the value binder saves it..
    }


    /**
     * Walks a node tree and calls makeFresh with argument 5 on nodes of types 417 and 502,
     * descending into every node's children.
     */
    public static class MakeFreshWalker extends TreeWalker
    {
        @Override
        public void start(CoreNode node) throws TreeWalkerException
        {
            super.start(node);
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            // A ZombieException raised while handling this node ends its processing quietly, with
            // no error reported.
            try
            {
                try
                {
                    // Only node types 417 and 502 are refreshed; all other nodes are simply
                    // descended into.
                    if (node.getNodeType() == 417 || node.getNodeType() == 502)
                    {
                        node.makeFresh(5);
                    }
                } catch (CJException ignore)
                {
                    //  we have a bad object, ignore for now - maybe later we should do something.
                }
                // Children are walked even when this node's makeFresh threw CJException, so one
                // bad node does not stop the rest of the tree.
                walkChildrenList(node.getChildren());
            }
            catch (CoreDataSession.ZombieException ignore)
            {
                //  there is no point in continuing, more zombies will be found
            }
        }

    }

}
