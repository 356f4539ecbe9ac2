/*
 * Builds a display string for a node's equipment address, picking the format by node type. Node
 * type 302 gives the four SGMP fields joined by commas. For node type 207, CR equipment gives the
 * CCN address UI string, or the device's address display when the control device lookup fails.
 * Other equipment gives the parent's network number and the device address joined by a colon. Any
 * other node type returns an empty string, and writes are ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * This value binder reads Equipment object address. Type of equipment driver
 * is employed to determine how the address is shown. This address is for display purposes
 */
public class EquipmentAddressValueBinder extends ValueBinder {

    public EquipmentAddressValueBinder() {
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
         // The cast assumes every association passed in is a CoreAssociation; any other kind
         // raises a ClassCastException here.
         CoreAssociation coreAssoc = (CoreAssociation) assoc;
         CoreNode next = coreAssoc.getNode();
         String addressString = "";
         try {
             if (next.getNodeType() == 302) {
                 CmnetAddressInfo addressInfo = new CmnetAddressInfo();
                 // getSGMP fills the freshly created info object in place, and the four fields
                 // read below come from it.
                 next.getSGMP(addressInfo);
                 addressString = addressInfo.site + "," + addressInfo.gateway + "," + addressInfo.module + "," + addressInfo.program;
             }
             else if(next.getNodeType() == 207) {
                 CoreEquipmentNode eq = (CoreEquipmentNode) next;
                 if (eq.isCREquipment()) {
                     try {
                         // The returned device is not used; if this throws CJException, the catch
                         // below falls back to the device's own address display.
                         eq.findMyControlDevice();
                         CcnAddress address = new CcnCoreHelper().getCcnAddress(eq);
                         addressString = address.getUIString();
                     }
                     catch (CJException e) {
                     	// Cannot find control device
                         addressString = ((CoreHWDevice) next.evalToNode("~equipment/~device")).getAddressDisplay();
                     }
                 }
                 else {
                     String networkNumber = next.evalToNode("~equipment/~device/~parent").getAttribute(CoreNode.NETWORK_NUMBER);
                     String macAddress = ((CoreHWDevice) next.evalToNode("~equipment/~device")).getAddressDisplay();
                     // For example, network number "5" and address display "0A" give "5:0A".
                     addressString = networkNumber + ":" +macAddress;
                 }
             }
             return addressString;
         }
         catch (CJException e) {
             // Any other CJException is wrapped together with the node path, including one thrown
             // by the fallback inside the inner catch.
             throw new CoreExpressionException("could not find equipment address for "+ next.getPath(), e);
         }
    }

    @Override
    public void setValue(Association assoc, String value) {
    }

}
