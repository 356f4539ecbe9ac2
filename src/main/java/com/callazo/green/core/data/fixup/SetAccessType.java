/*
 * Sets the ACCESS_TYPE attribute of each definition from server revision 18 on. Category 524288
 * definitions always get EXEC_6. Others take the value getAccessType reads, with "execb" stored as
 * MPX_1. Then, for category 8192, a modeled classification overrides the value with BACNET and an
 * ALC modeled one overrides it with BACNET_EX.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentClassification;

/*
 * Sets the access Type property on all equipment definitions
 */
public class SetAccessType implements EquipmentDefinitionFixup {

    public boolean isValid(int serverRevision) {
        return serverRevision >= 18;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(524288))
        {
            eqDef.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_EXEC_6.toString());
        }
        else
        {

            try
            {
                String accessType = getAccessType(eqDef);

                // Example: a stored value of "execb" is written as MPX_1, and any other value,
                // such as one read from the GCP attribute, is written unchanged.
                if ("execb".equals(accessType))
                {
                    eqDef.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_MPX_1.toString());
                }
                else
                {
                    eqDef.setAttribute(CoreNode.ACCESS_TYPE, accessType);
                }
            }
            catch (CoreNotFoundException e)
            {
                // access type could not be looked up - fall back to MPX_1
                eqDef.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_MPX_1.toString());
            }

            // This override runs last and replaces whatever was set above, including the fallback
            // from the catch.
            if (eqDef.isInCategory(8192))
            {
                EquipmentClassification classification = eqDef.getEquipmentClassification(false);
                if (classification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED)
                {
                    eqDef.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_BACNET.toString());
                }
                else if (classification == EquipmentClassification.EQUIPMENT_CLASSIFICATION_ALC_MODELED)
                {
                    eqDef.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_BACNET_EX.toString());
                }
            }
        }
    }

    private String getAccessType(CoreEquipmentNode eqDef) throws CoreNotFoundException {
        if (eqDef.isInCategory(8192))
        {
            // Category 8192 reads the value of the access_type equipment info node, and a failed
            // lookup there goes to the caller's MPX_1 fallback.
            return eqDef.getEquipmentInfoNode("access_type").getValueString();
        }
        // Other definitions read the GCP definition's attribute and pass MPX_1 as the default to
        // the two-argument getAttribute.
        return  eqDef.getGCPDefinition().getAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_MPX_1.toString());
    }
}
