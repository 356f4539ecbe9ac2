/*
 * Static checks used around program file transfer. They tell whether an equipment definition,
 * given by reference name, is assigned to a location or to more than one equipment instance, and
 * whether any instance using it requires a change reason. Each check compares against the
 * reference name of a node's DEFINITION attribute.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.List;

public class ProgramFileTransferSupport {


    /**
     * Throws `CJRuntimeException` for a location outside category 8192; otherwise compares the
     * name with the location's definition reference name.
     */
    public static boolean isEquipmentAssigned( String equipment, CoreNode location )
        throws CJException
    {
        if( !location.isInCategory( 8192 ))  {
            throw new CJRuntimeException("Invalid node type to download programs");
        }
        return equipment.equals( location.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getReferenceName());
    }

    /**
     * Stops at the second matching instance, so zero or one match gives false. Any instance
     * outside category 8192 makes `isEquipmentAssigned` throw.
     */
    public static boolean isEquipmentMultiplyAssigned(String equipment, CoreNode location)
        throws CJException{
        int assignmentCount = 0;

        List<CoreEquipmentNode> allEquipList = CoreEquipmentNode.getAllEquipmentInstances(location.getSession());

        for (CoreEquipmentNode equipmentNode : allEquipList) {
            if (isEquipmentAssigned(equipment, equipmentNode)) {
                assignmentCount++;
                if (assignmentCount > 1) {  // check for multiple assignments
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checked only when the session's current location is an equipment node; otherwise the result
     * is false.
     */
    public static boolean requiresChangeReason(CoreNode equipment, CoreDataSession session) throws CJException
    {
        if (session.getUserSession().getCurrentLocation() instanceof CoreEquipmentNode)
        {
            // One assignment requiring a change reason is enough
            List<CoreEquipmentNode> allEquipList = CoreEquipmentNode.getAllEquipmentInstances(session);
            for (CoreEquipmentNode equipmentNode : allEquipList)
            {
                if (ProgramFileTransferSupport.isEquipmentAssigned(equipment.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getReferenceName(), equipmentNode))
                {
                    if (equipmentNode.getRequiresChangeReason())
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * A location in category 4194304 is used as the definition itself; any other location uses its
     * DEFINITION node. More than one instance of that definition gives true.
     */
    public static boolean isDeviceMultiplyAssigned(CoreEquipmentNode location) throws CJException{


        CoreEquipmentNode oldDef;
        if (location.isInCategory(4194304)) {
            oldDef = location;
        } else {
            oldDef = (CoreEquipmentNode) location.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        }

        // count assignments of the definition
        List<CoreEquipmentNode> instances = CoreEquipmentNode.getEquipmentInstances(oldDef);
        return instances.size() > 1;
    }


}
