/*
 * Upgrade task that, for nodes of type 200 whose GCP_TYPE is "BEQU", builds a GcpFile from the
 * node and copies source file attributes onto it through EquipmentDefinitionBuilder.
 */
package com.callazo.green.core.upgrade.sr15.task;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class UpgradeGcpAttrs implements Task
{
    public boolean isMatch(CoreNode node)
    {
        return node.getNodeType() == 200;
    }

    public void execute(CoreNode gcpNode)
    {
        try
        {
            // A missing GCP_TYPE defaults to "BEQU", and the comparison ignores case, so "bequ"
            // also qualifies.
            String type = gcpNode.getAttribute(CoreNode.GCP_TYPE, "BEQU");
            if (type.equalsIgnoreCase("BEQU")) {
                GcpFile gcpFile = new GcpFile(gcpNode);
                EquipmentDefinitionBuilder.setSourceFileAttrs(gcpFile, gcpNode);
            }
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Error setting source file attributes on GCP definition: " + gcpNode, e);
        }
    }
}
