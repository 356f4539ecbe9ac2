/*
 * From version 6 on, definitions in category 524288 have their parstamp flags repaired by the
 * equipment node itself. Any other definition is left unchanged, and only a trace message is
 * written for it.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;

public class CMnetParstampFlags implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(CMnetParstampFlags.class);

    public boolean isValid(final int versionNumber) {
        return (versionNumber >= 6);
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        // The cast to the CMnet equipment node below depends on this check.
        if (!eqDef.isInCategory(524288)) {
            if (trace.general) trace.info("There is nothing to do unless we are on a CMnet equipment/driver definition");
            return;
        }

        ((CoreCMnetEquipmentNode)eqDef).fixUpCMnetParstampFlags();
    }
}
