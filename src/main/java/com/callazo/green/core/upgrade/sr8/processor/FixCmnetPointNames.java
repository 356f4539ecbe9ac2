/*
 * Passes each equipment node to CMnetPointNames.fixUpCMnetPointNames and traces the node's path
 * when general tracing is on. Any CJException from the fix-up is rethrown as
 * UpgradeFailedException with the cause attached. The node must be a CoreEquipmentNode.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.fixup.CMnetPointNames;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class FixCmnetPointNames implements Processor
{
    private static final CJTrace trace = new CJTrace(FixCmnetPointNames.class);

    @Override
    public void execute(CoreNode node)
    {
        try
        {
            if (trace.general) trace.info("Fixing up equipment " + node.getFullPath());
            CMnetPointNames.fixUpCMnetPointNames((CoreEquipmentNode) node);
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot upgrade CMnet point display names: " + e.getMessage(), e);
        }
    }
}
