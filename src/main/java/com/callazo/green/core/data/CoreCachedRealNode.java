/*
 * Read-only real node used as the prime value for equipment without a prime_vars node in its
 * program; setupAttributes links it to that equipment, which then answers equipment and device
 * lookups.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

//--------------------------------------------------------------------------------------------

public class CoreCachedRealNode extends CoreRealNode
{
    public static final int PRIME_PROPERTY_ID = 2013;

    private CoreEquipmentNode myEqNode = null;

//--------------------------------------------------------------------------------------------

    public CoreCachedRealNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

//--------------------------------------------------------------------------------------------

    @Override
    public CoreNode findMyEquipment() throws CoreNotFoundException
    {
        // Fails until setupAttributes has run, and raises CoreNodeDeletedException once the stored
        // equipment is marked for delete.
        if (myEqNode == null)
            throw new CoreNotFoundException("Not associated with an equipment yet");
        else if (myEqNode.getMarkedForDelete())
            throw new CoreNodeDeletedException("Associated equipment has been deleted");
        else
            return myEqNode;
    }

//--------------------------------------------------------------------------------------------

    @Override
    public CoreNode findMyDevice() throws CoreNotFoundException
    {
        return findMyEquipment().findMyDevice();
    }

//--------------------------------------------------------------------------------------------

    void setupAttributes(CoreEquipmentNode eqNode)
    {
        myEqNode = eqNode;
        try
        {
            setFlag(IS_UPLOADED, true);
            setFlag(IS_READ_ONLY, true);
            // Equipment in category 256 gets gen5 access with PRIME_PROPERTY_ID; all other
            // equipment gets CMnet access.
            if (eqNode.isInCategory(256))
                setAttribute(ACCESS, "stat,4,normal,0,0;bfile,-1,?,?,76|g5prop," + PRIME_PROPERTY_ID + ";gen5");
            else
                setAttribute(ACCESS, "stat,0,normal,0,0;cmnet,?,?,?,?,0");
            // Cache access is "rprime;0". A setter failure is dropped after myEqNode has been set.
            setAttribute(CACHE_ACCESS, "rprime;0");
            setHasUserChangedValue(false);
        }
        catch (CJDataValueException e)
        {
        }
    }
}
