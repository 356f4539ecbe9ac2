/*
 * Upgrade task that, for nodes of type 200, sets carrier GCP flags through
 * EquipmentDefinitionBuilder and turns any CJException into an UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr12.task;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class UpgradeGcpFlags implements Task
{
    public void execute(CoreNode equipNode)
    {
        try
        {
            EquipmentDefinitionBuilder.setCarrierGcpFlags(equipNode);
        }
        catch (CJException e)
        {
            // The cause is kept so the builder's own error stays visible to whoever handles the
            // failed upgrade.
            throw new UpgradeFailedException("Error setting flags to indicate equipments generated from picdef library.", e);
        }
    }

    public boolean isMatch(CoreNode equipment)
    {
        return equipment.getNodeType() == 200;
    }
}
