/*
 * Wraps a CoreNode so action-set code can resolve relative locations and query privileges, owner
 * and session at that node.
 */
package com.callazo.green.web.actionset;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;

/**
 * A utility class that retrieves whatever configuration elements are required to provide ActionSets with the necessary
 * configuration context for execution
 */
public class ActionLocation
{
    CoreNode node;

    public ActionLocation(CoreNode node)
    {
        this.node = node;
    }

    /**
     * Evaluates path against this node and wraps the result. A CoreExpressionException propagates
     * to the caller, and ActionInstance callers treat it as no facets or no match.
     */
    public ActionLocation findLocation(String path) throws CoreExpressionException
    {
        return new ActionLocation(node.evalToNode(path));
    }

    public CoreNode getNode()
    {
        return node;
    }
    
    public boolean hasViewPrivilege()
    {
    	return node.hasViewPriv();
    }

    public boolean hasPrivilege(int priv)
    {
        if(priv == 0)
        {
            //Everyone/Anyone has this privilege.
            return true;
        }
        else
        {
            // Any nonzero privilege is delegated to the node's functional-privilege check.
            return node.hasFuncPriv(priv);
        }
    }

    public UserSession getUserSession()
    {
        return node.getSession().getUserSession();
    }

    public String getPath()
    {
        return node.getPath();
    }

    public LocationReference getLocationReference()
    {
        return LocationReferenceFactory.fromNode(node);
    }

    public String getOwner()
    {
        return node.getAttribute(CoreNode.OWNER);
    }

    @Override
    public String toString()
    {
        return getPath();
    }
}
