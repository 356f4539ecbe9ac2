/*
 * Fixup for equipment definitions on server revision 10 and later: each definition whose node type
 * is 205 and that is CCN gets a clone of the /defs/core/~crtablelink node placed under it.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixup;

/**
 * Clones the CCN table link under each CCN equipment definition
 */
public class CcnTableLink implements EquipmentDefinitionFixup {
    public boolean isValid(int serverRevision) {
        return serverRevision >= 10;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context unused) throws Exception {
        if (eqDef.getNodeType() != 205 || !eqDef.isCcn())
            return;
        CoreNode linkClone = eqDef.getSession().getExpectedNode("/defs/core/~crtablelink");
        linkClone.clone(eqDef);
    }
}
