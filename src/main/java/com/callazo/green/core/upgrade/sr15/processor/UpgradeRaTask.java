/*
 * Upgrade processor that removes surplus child nodes under an RA notification node through
 * RARequestProcessorBase, wrapping a CJException in UpgradeFailedException with the node named in
 * the message.
 */
package com.callazo.green.core.upgrade.sr15.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.repactions.RARequestProcessorBase;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class UpgradeRaTask implements Processor
{

    @Override
    public void execute(CoreNode raNode)
    {
        try
        {
            RARequestProcessorBase.cleanUpExtraNodes(raNode);
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Error cleaning unwanted child nodes under the ra notification: " + raNode, e);
        }
    }
}
