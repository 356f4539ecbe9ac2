/*
 * Models a CCN device by its bus and element numbers, which are stored in the NETWORK_NUMBER and
 * MAC_ADDRESS attributes and combined into a CcnAddress. getEquipment gathers the targets of the
 * device's type-71 children, optionally adding its DRIVER child. isGateway uses
 * findIntegratorMatching to find the site's integrator at this device's address and returns that
 * integrator's gateway flag.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.ccn.CcnCoreHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The core implementation of a CCN device
 */
public class CoreCcnHWDevice extends CoreHWDevice {

    public CoreCcnHWDevice(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    @Override
    public String getDeviceType(boolean forDisplay)
    {
        return "ccn";
    }


    @Override
    public List<CoreEquipmentNode> getEquipment(boolean includeDriver) {
        // Only children of node type 71 are followed, each through its TARGET attribute.
        List<CoreNode> ctrlLinks = getChildrenByType((short) 71);
        List<CoreEquipmentNode> equipments = new ArrayList<CoreEquipmentNode>(ctrlLinks.size());
        for (CoreNode link : ctrlLinks) {
            try {
                // A link whose target cannot be found is left out, so the list may be shorter than
                // ctrlLinks.
                equipments.add((CoreEquipmentNode)link.getCoreNodeAttribute(TARGET));
            } catch (CoreNotFoundException e) {
                // skip links without a target
            }
        }
        // The driver always comes after any linked equipment.
        if(includeDriver) {
            equipments.add((CoreEquipmentNode)getExpectedChild(RefName.DRIVER));
        }
        return equipments;
    }

    // for CCN devices, the mac_address attribute is used to store the element ccn_number
    public int getElementNumber() {
        return getIntAttribute(MAC_ADDRESS);
    }

    public void setElementNumber(int value) {
        setIntAttribute(MAC_ADDRESS, value);
    }

    public int getBusNumber() {
        // Gives -1 when the bus attribute is absent, so an unset bus matches only a query for bus
        // -1.
        return getIntAttribute(NETWORK_NUMBER, -1);
    }

    public void setBusNumber(int value){
        setIntAttribute(NETWORK_NUMBER, value);
    }

    public boolean isRouter() {
        return getNodeType() == 601;
    }

    public String getModelNumber() {
        return getAttribute(MODEL_NUMBER, "");
    }

    public boolean isMarkedForDiscovery() {
        return getBooleanAttribute(NEEDS_DISCOVERY, false);
    }

    public CcnAddress getCcnAddress() {
        // Bus comes first and element second, matching the order used by findCcnDeviceAtAddress.
        return new CcnAddress(getBusNumber(), getElementNumber());
    }

    @Override
    public CoreHWDevice getCacheDevice() {
        return null;
    }

    public boolean isGateway() {
        try {
            // If the lookup returns null or throws a CJException, the result is false rather than
            // an error.
            CoreBACnetHWDevice ivuIntegrator = findIntegratorMatching(findMySite(), getCcnAddress());
            if (ivuIntegrator == null)
                return false;

            return ivuIntegrator.isCCNGateway();
        } catch (CJException e) {
            // fall through
            return false;
        }
    }

    public CoreBACnetHWDevice findIntegratorMatching(CoreNode siteNode, CcnAddress ccnAddress) throws CoreNotFoundException
    {
        // search the ip network and return the CoreBACnetHWDevice for which CcnAddress matches
        CoreNode ipNet = siteNode.getChildByType((short) 202);

        List<CoreBACnetHWDevice> integrators = (List<CoreBACnetHWDevice>) (List) ipNet.getChildrenByCategory(4352);
        // Integrators are checked in list order, and the first match is returned.
        for (CoreBACnetHWDevice router : integrators) {
            if (new CcnCoreHelper().isIvuIntegrator(router))
                try {
                    // Each integrator's address is built with bus 0 and its own element number.
                    // For example, a device at (0, 5) is compared with (0, e) for each
                    // integrator's element number e. An integrator whose element number cannot be
                    // read is skipped.
                    if (ccnAddress.equals(new CcnAddress(0, new CcnCoreHelper().getCcnElementNumber(router))))
                        return router;
                } catch (CJException e) {
                    // fall through
                }
        }
        // Reached only when no integrator matched.
        throw new CoreNotFoundException("No CCN device at address " + ccnAddress
                + " in group " + getPath());
    }

}
