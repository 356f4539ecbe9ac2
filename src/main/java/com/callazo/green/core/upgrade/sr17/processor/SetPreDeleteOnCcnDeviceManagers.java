/*
 * Ensures the PRE_DELETE attribute includes the word integrator on each node of type 233 that the
 * CCN helper reports as an integrator and not as an embedded CCN gateway. All other nodes are left
 * untouched.
 */
package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * Sets or appends the "integrator" string to the preDelete attribute for CCN Device Managers.
 *
 */
public class SetPreDeleteOnCcnDeviceManagers implements Processor
{
    /**
     * One helper per processor instance, used for both device checks.
     */
    private final CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();
    
    public void execute(CoreNode node)
    {
        if(node.getNodeType() == 233)
        {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)node;

            if(ccnCoreHelper.isIvuIntegrator(device))
                if(!ccnCoreHelper.isEmbeddedCcnGateway(device))
                {
                    try
                    {
                        if(device.hasAttribute(CoreNode.PRE_DELETE))
                        {
                            String handlerKey = device.getAttribute(CoreNode.PRE_DELETE);
                            // This is a substring test, so the step can be rerun without
                            // duplicating the word. For example, 'foo' becomes 'foo integrator',
                            // while 'foo integrator' stays as it is.
                            if(!handlerKey.contains("integrator"))
                            {
                                handlerKey += " integrator";
                                device.setAttribute(CoreNode.PRE_DELETE, handlerKey);
                            }
                        }
                        else
                            device.setAttribute(CoreNode.PRE_DELETE, "integrator");
                            
                    }
                    catch (CJDataValueException e)
                    {
                        // A failed attribute write aborts the upgrade, reporting the device path
                        // and the original message.
                        throw new UpgradeFailedException("Exception updating CCN Device Manager " + device.getPath() + ".  Reason: " + e.getMessage());
                    }
                }
        }
    }
}
