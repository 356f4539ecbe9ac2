/*
 * Handles nodes of type 233 that the shared CcnCoreHelper reports as IVU integrators by recording
 * the device's CCN element number in the OLD_CCN_ELEMENT integer attribute. Nodes of any other
 * type, and non-integrators, are skipped.
 */
package com.callazo.green.core.upgrade.sr12.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class UpdateIntegrators implements Processor
{
    /**
     * One helper per processor instance, reused for every node it is given.
     */
    private final CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();

    @Override
    public void execute(CoreNode node)
    {
        //check hardware must be a BACnet device
        if(node.getNodeType() != 233)
            return;

        //better be a BACnet object at this point.
        CoreBACnetHWDevice device = (CoreBACnetHWDevice) node;
        if(ccnCoreHelper.isIvuIntegrator(device))
        {
            try
            {
                int element = ccnCoreHelper.getCcnElementNumber(device);
                device.setIntAttribute(CoreNode.OLD_CCN_ELEMENT, element);
            }
            catch(CJException e)
            {
                // A CJException from reading the element number or setting the attribute aborts
                // the upgrade.
                throw new UpgradeFailedException("Unexpected Exception while setting MODEL_NUMBER for embedded CCN gateway", e);
            }
        }
    }
}
