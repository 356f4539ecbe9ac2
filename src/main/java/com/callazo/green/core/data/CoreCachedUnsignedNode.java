/*
 * Unsigned color node created by CoreCMnetEquipmentNode.findMyColor for equipment without a colr
 * node in the tree. setupAttributes links it to that equipment, which then answers equipment and
 * device lookups.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

//--------------------------------------------------------------------------------------------

public class CoreCachedUnsignedNode extends CoreUnsignedNode
{
    private CoreEquipmentNode myEqNode = null;

//--------------------------------------------------------------------------------------------

    public CoreCachedUnsignedNode(CoreDataSession session, DbNodeData data)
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
            // Unlike the enumerated and real cached nodes, this one is not flagged read-only. A
            // setter failure is dropped after myEqNode has been set.
            setFlag(IS_UPLOADED, true);
            setAttribute(ACCESS, "stat,1,normal,0,0;cmnet,?,?,?,?,4");
            setAttribute(CACHE_ACCESS, "color");
            setAttribute(DEFINITION, "$dbcd/cjcolors");
            setHasUserChangedValue(false);
        }
        catch (CJDataValueException e)
        {
        }
    }
}
