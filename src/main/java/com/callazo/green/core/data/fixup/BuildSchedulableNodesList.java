/*
 * Rebuilds each equipment definition's schedulable nodes list by delegating to
 * EquipmentDefinitionBuilder.buildSchedulableNodesList, for server revision 6 and later.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;

public class BuildSchedulableNodesList implements EquipmentDefinitionFixup {
    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        EquipmentDefinitionBuilder.buildSchedulableNodesList(eqDef);
    }
}
