/*
 * Upgrade task that picks nodes of type 200 and has EquipmentDefinitionBuilder ensure their
 * classification, passing true as the second argument.
 */
package com.callazo.green.core.upgrade.sr12.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.upgrade.Task;

public class EnsureClassification implements Task
{
    public void execute(CoreNode equipmentNode)
    {
        EquipmentDefinitionBuilder.ensureClassification(equipmentNode, true);
    }

    public boolean isMatch(CoreNode equipment)
    {
        return equipment.getNodeType() == 200;
    }
}
