/*
 * From version 20 on, sets the alarm source display name on each microblock whose node the central
 * value utility recognizes as a central value. All other microblocks are left untouched.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.utility.CentralValueUtil;

public class CentralValueAlarmFixup implements EquipmentDefinitionFixup
{
    @Override
    public boolean isValid(final int versionNumber)
    {
        return versionNumber >= 20;
    }

    @Override
    public void fixupDefinition(final CoreEquipmentNode eqDef, final Context context) throws Exception
    {
        eqDef.getAllMicroblocks().stream()
                .filter((m) -> CentralValueUtil.isCentralValue(m.getNode()))
                .forEach((m) -> CentralValueUtil.setAlarmSourceDisplayName(m.getNode()));
    }
}
