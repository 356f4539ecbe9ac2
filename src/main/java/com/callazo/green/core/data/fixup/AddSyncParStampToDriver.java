/*
 * Adds a SYNC_PAR_STAMP child, excluded from auditing and valued "0", under the PROGRAM child of
 * equipment definitions in category 1048832, for server revision 18 and later.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

public class AddSyncParStampToDriver implements EquipmentDefinitionFixup {
    @Override
    public boolean isValid(int serverRevision) {
        return serverRevision >= 18;
    }

    @Override
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {

        if (eqDef.isInCategory(1048832)) {

            CoreNode program = eqDef.getExpectedChild(RefName.PROGRAM);
            // Requiring a PAR_STAMP and no existing SYNC_PAR_STAMP means a second run on the same
            // definition adds nothing.
            if (program.hasChild(RefName.PAR_STAMP) && !program.hasChild(RefName.SYNC_PAR_STAMP)) {
                CoreNode sync_par_stamp = program.createChild((short) 402, RefName.SYNC_PAR_STAMP);
                sync_par_stamp.setFlag(CoreNode.IS_NOT_AUDITED, true);
                sync_par_stamp.setValueString("0");
            }
        }
    }
}
