/*
 * Sets MODEL_NUMBER to "100ST-2" on the CCN device at the embedded gateway's CCN address, but only
 * when the Embedding feature is supported. The step finds the first network child of type 105 that
 * has a type 599 child, and asks that group for its gateway. It then looks up the single CCN
 * device at address 0 and the gateway's element number. A CcnException from that lookup ends the
 * step quietly without committing; other CJExceptions abort the upgrade.
 */
package com.callazo.green.core.upgrade.sr12.step;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

@SuppressWarnings("unused")
public class UpdatePicTypeForInternalGateway implements Step
{

    private static final String GATEWAY_NOT_FOUND_ERROR = "CCN gateway is not found in the system";

    @Override
    public void execute()
    {
        if(!Feature.Embedding.isSupported()) return;

        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(1);
            CoreCcnGroup onlyCcnGroup = findOnlyCcnGroup(session);
            final CoreCcnHWDevice gateway = findCcnGateway(onlyCcnGroup);
            gateway.setAttribute(CoreNode.MODEL_NUMBER, "100ST-2");
            //noinspection CheckedExceptionClass
            session.commit();
        }
        //no CCN gateway found; nothing to update
        catch(CcnException e){}
        catch(CJException e)
        {
            throw new UpgradeFailedException("Unexpected Exception while setting MODEL_NUMBER for embedded CCN gateway", e);
        }
        finally
        {
            if(session != null)
                session.close();
        }
    }

    public CoreCcnHWDevice findCcnGateway(CoreCcnGroup groupNode) throws CcnException
    {
        try
        {
            CoreBACnetHWDevice ccnGateway = groupNode.findGateway();
            int gatewayElement = new CcnCoreHelper().getCcnElementNumber(ccnGateway);
            // For a gateway with element number 5, the lookup is for devices at [0, 5], and
            // exactly one match is required.
            List<CoreCcnHWDevice> devices = groupNode.findCcnDeviceAtAddress(0, gatewayElement);
            if(devices.isEmpty()) throw new CoreNotFoundException("Device not found");
            if(devices.size() > 1) throw new CoreIntegrityException("There are " + devices.size() + " devices with address [0, " + gatewayElement + "]");
            return devices.get(0);
        }
        catch(CJException e)
        {
            // Logging here keeps a record of the cause, since execute swallows the resulting
            // CcnException.
            CJProduct.logFault(GATEWAY_NOT_FOUND_ERROR, e);
            throw new CcnException(GATEWAY_NOT_FOUND_ERROR, e);
        }

    }

    /**
     * Scans the type 105 children of /trees/network in order and returns a type 599 child of the
     * first one that has any. If none does, CoreNotFoundException is thrown.
     */
    private CoreCcnGroup findOnlyCcnGroup(CoreDataSession session) throws CoreNotFoundException
    {
        CoreNode netRoot = session.getExpectedNode("/trees/network");
        List<CoreNode> sites = netRoot.getChildrenByType((short) 105);
        for(CoreNode site : sites)
        {
            if(site.hasChildrenOfType((short) 599))
                return (CoreCcnGroup)site.getChildByType((short) 599);
        }
        throw new CoreNotFoundException("CCN group is not found in the system");
    }
}
