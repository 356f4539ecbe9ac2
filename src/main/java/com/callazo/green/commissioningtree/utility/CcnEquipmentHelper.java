/*
 * Assigns a piece of equipment to a CCN address on a site's CCN network and returns the hardware
 * device node for the device manager that now holds it. assignToCcnDevice first makes sure the
 * site's network exists and checks the address through validateCcnAddress, so a bad address throws
 * before anything is changed. It then records the address on the equipment, finds the device
 * manager that serves that address, attaches the equipment, and converts that manager into a core
 * device node.
 */
package com.callazo.green.commissioningtree.utility;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.EquipmentValidationException;

public class CcnEquipmentHelper {

    public CoreBACnetHWDevice assignToCcnDevice(CcnAddress ccnAddress, CoreEquipmentNode eqNode, CoreSiteNode siteNode)
            throws CcnException, EquipmentValidationException, CoreNotFoundException {
        CcnFactory factory = CcnFactory.instance();

        CcnNetwork ccnNetwork = factory.createCcnNetworkCreator(siteNode).ensureCcnNetwork();

        validateCcnAddress(ccnAddress, ccnNetwork);

        /**
         * Update the CCN Address of the equipment; failures here are ignored
         */
        try {
            CcnEquipment ccnEq = factory.createCcnEquipment(eqNode);
            ccnEq.setCcnAddress(ccnAddress);
        } catch (CcnException ce) {
            //nothing
        }

        // Find the DeviceManager to which this equipment will be attached.
        CcnDeviceManager dm = ccnNetwork.findDeviceManagerFor(ccnAddress);
        if (dm == null) {
            throw new CcnException("Can't find device manager for " + ccnAddress);
        }

        // The cast requires a BACnet equipment node; any other type throws ClassCastException
        // here, after the address has already been set above.
        dm.attachEquipment((CoreBACnetEquipmentNode) eqNode);

        return factory.createCcnCoreNodeResolver().toCoreBACnetHWDevice(dm);
    }

    public void validateCcnAddress(CcnAddress ccnAddress, CcnNetwork ccnNetwork) throws CcnException, CoreNotFoundException {
        // Bus and element must each lie in 0..239 inclusive, so for example bus 240 or element -1
        // is rejected before the gateway is consulted.
        if ((ccnAddress.getBus() < 0 || ccnAddress.getBus() > 239)
                || (ccnAddress.getElement() < 0 || ccnAddress.getElement() > 239)) {
            throw new CcnException("Not a valid CCN Address");
        }

        final CcnGateway gateway = ccnNetwork.getGateway();
        // A gateway that cannot act as a device manager is reported as missing.
        if (!gateway.isCcnDeviceManager()) {
            throw new CoreNotFoundException("CCN gateway is not found in system");
        }

        // The gateway's own element number is passed to the address check, so the address is
        // judged relative to the gateway.
        final int ccnID = gateway.toCcnDeviceManager().getElementNumber();
        if (ccnAddress.isInvalidCcnAddress(ccnID)) {
            throw new CcnException("CCN address " + ccnAddress.getUIString() + " is invalid.");
        }
    }

}
