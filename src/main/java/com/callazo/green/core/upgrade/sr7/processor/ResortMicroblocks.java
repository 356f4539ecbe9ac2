/*
 * Runs ResortDefinition's fixupDefinition on each node passed in, using a new ResortDefinition
 * each time and null as the second argument.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.ResortDefinition;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class ResortMicroblocks implements Processor
{

    @Override
    public void execute(CoreNode node)
    {
        ResortDefinition resortDefinition = new ResortDefinition();
        try
        {
            resortDefinition.fixupDefinition((CoreEquipmentNode) node, null);
        }
        catch (Exception e)
        {
            // Any exception is rethrown as UpgradeFailedException with only its message, including
            // the ClassCastException raised when the node is not a CoreEquipmentNode.
            throw new UpgradeFailedException("Resorting definiton failed: " + e.getMessage());
        }
    }
}
