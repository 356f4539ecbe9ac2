package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.CoreNodeLocationInternal;

/**
 * Checks tree membership of the node behind a {@link Location}.
 */
public class LocationUtility
{
    /**
     * @param location the location to check
     * @param treeBits the treeBits to compare
     * @return true if the node at the given location is in the given tree
     * @see com.callazo.green.addonsupport.access.Location
     * @see com.callazo.green.directaccess.CoreNodeLocationInternal#getNode(CoreDataSession)
     * @see com.callazo.green.core.data.CoreNode#isInTree(int)
     */
    public boolean isInTree(Location location, int treeBits)
    {
        // The location must be a CoreNodeLocationInternal, or this throws ClassCastException.
        CoreNodeLocationInternal locInt = (CoreNodeLocationInternal) location;
        CoreDataSession session = null;
        try
        {
            // A fresh session is opened on each call and closed in finally, even when the lookup
            // throws.
            session = CoreDataSession.open();
            CoreNode node = locInt.getNode(session);
            return node.isInTree(treeBits);
        }
        catch (CoreDatabaseException e)
        {
            // Database failures are turned into an unchecked exception, so callers never see
            // CoreDatabaseException.
            throw new SystemRuntimeException("Unexpected Exception: ", e);
        }
        finally
        {
            if(session!=null)
                session.close();
        }
    }
}
