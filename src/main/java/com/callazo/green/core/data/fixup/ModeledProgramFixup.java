/*
 * Reports itself valid from server revision 8, and its fixupDefinition leaves the definition
 * untouched.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;

/**
 * This fixup is a no-op.
 */
public class ModeledProgramFixup implements EquipmentDefinitionFixup {
    public boolean isValid(int serverRevision) {
        return serverRevision >= 8;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
    }
}
