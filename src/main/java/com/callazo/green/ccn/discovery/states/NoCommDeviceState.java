/*
 * Handles a device that gave no communication: nothing is resolved or saved. The equipments stored
 * for the device are only reported to the observer as NO_COMM, timed under the processNoComm
 * label.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.ccn.discovery.CvuDiscoveryContext;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

public class NoCommDeviceState extends DeviceState {

  public NoCommDeviceState() {
    super("NO_COMM");
    discoveredState = CcnDiscoveredState.NO_COMM;
  }

  @Override
  public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
    CvuDiscoveryContext context = resolver.getContext();
    CcnDeviceInfo device = resolver.getDevice();      
    
    context.beginTimestamp("processNoComm", " to process NO_COMM state");
    // The reported list is whatever the session holds for the device; an empty list is passed on
    // as is.
    List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
    context.updateObserver(eqs, device, CcnDiscoveredState.NO_COMM);
    context.endTimestamp("processNoComm");
  }

  @Override
  public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException {
    // Nothing!
  }
}
