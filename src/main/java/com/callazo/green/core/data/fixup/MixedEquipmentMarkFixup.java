/*
 * From server revision 15 on, sets the MIXED flag on a definition that meets four conditions: it
 * is in categories 256 and 8192, it is not program modeled, and at least one of its category-16640
 * children is a modeled object. Definitions that do not match are left unchanged, and the flag is
 * never cleared here.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreObjectNode;

import java.util.List;

public class MixedEquipmentMarkFixup implements EquipmentDefinitionFixup {

    public boolean isValid(int serverRevision) {
        // Strictly greater than 14, so revision 15 is the first that applies.
        if (serverRevision > 14) return true;
        return false;
    }

    private boolean amIMixedDefinition(CoreEquipmentNode eqDef)
    {
        if (eqDef.isInCategory(256)
            && eqDef.isInCategory(8192)){
            
            if (eqDef.isProgramModeled())
            {
                return false;
            }
            List objectNodes = eqDef.getChildrenByCategory(16640);
            for (int i=0; i< objectNodes.size(); i++)
            {
                CoreObjectNode objNode = (CoreObjectNode) objectNodes.get(i);
                // The first modeled object found decides the result; the remaining objects are not
                // checked.
                if (objNode.isModeledObject())
                {
                    return true;
                }
           }
            return false;
        }
        return false;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {                     
        if (amIMixedDefinition(eqDef))
        {
            eqDef.setBooleanAttribute(CoreNodeConstants.MIXED, true);
        }
    }
}
