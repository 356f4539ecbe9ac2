/*
 * Fixup that wires the CCN handlers into CR equipment definitions in category 4202496. The
 * definition itself gets the device post-write and pre-delete handler names. The "bus" and
 * "element" children of its type-608 child get the value post-write handler name.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixup;

public class CcnEquipmentDefinitionFixup implements EquipmentDefinitionFixup {

    public boolean isValid(int serverRevision) {
        return true;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {

        if (eqDef.isInCategory(4202496) && eqDef.isCREquipment())
        {
            eqDef.setAttribute(CoreNode.DEVICE_POST_WRITE, CcnDevicePostWriteHandler.HANDLER_NAME);
            eqDef.setAttribute(CoreNode.PRE_DELETE, CcnEquipmentPreDeleteHandler.HANDLER_NAME);

            try
            {
                // If the type-608 child or a named child is missing, the CJException is caught and
                // ignored. The definition-level attributes set above stay in place, and if "bus"
                // is missing, "element" is not marked either.
                final CoreNode ccnDevice = eqDef.getChildByType((short) 608);

                final CoreNode bus = ccnDevice.getExpectedChild("bus");
                bus.setAttribute(CoreNode.VALUE_POST_WRITE, CcnDevicePostWriteHandler.HANDLER_NAME);

                final CoreNode element = ccnDevice.getExpectedChild("element");
                element.setAttribute(CoreNode.VALUE_POST_WRITE, CcnDevicePostWriteHandler.HANDLER_NAME);
            }
            catch (CJException ignore)
            {
                // change not important.
            }
        }
    }
}
