/*
 * Equipment-definition fixup that marks the belement node under the CCN address-device parameters
 * of driver definitions in category 5242880 with the CcnDriverElementPostWriteHandler name, so
 * writes to that value trigger it.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixup;

public class CcnDriverDefinitionFixup implements EquipmentDefinitionFixup {
    /**
     * Applies regardless of server revision.
     */
    public boolean isValid(int serverRevision) {
        return true;
    }

    public void fixupDefinition(CoreEquipmentNode driverDef, Context context) throws Exception {

        if (driverDef.isInCategory(5242880))
        {
            try
            {
                // Definitions lacking this path raise CoreExpressionException and are left
                // unchanged.
                CoreNode bElementNode = driverDef.evalToNode("ipdpars/ipd_ccn_mem/ccnpars/addrdevice/belement");
                bElementNode.setAttribute(CoreNode.VALUE_POST_WRITE, CcnDriverElementPostWriteHandler.HANDLER_NAME);
            }
            catch(CoreExpressionException ceex)
            {
                //ignore - Only CCN drivers will have these nodes
            }


        }
    }
}
