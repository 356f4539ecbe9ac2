/*
 * Creates equipment for a device the database does not yet hold. The automatic path creates and
 * saves it, marks the device EXISTING, tells the user which equipment and control program were
 * created, and reports it as NEW. The manual path creates and saves it and reports it as EXISTING,
 * without changing the device state or sending a message.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.ccn.discovery.CvuDiscoveryContext;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

public class NewDeviceState extends DeviceState {

  public NewDeviceState() {
    super("NEW");
    discoveredState = CcnDiscoveredState.NEW;
  }

  @Override
  public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
    CvuDiscoveryContext context = resolver.getContext();
    CcnDeviceInfo device = resolver.getDevice();

    context.beginTimestamp("createNew", ((" to find or create device ") + device.getCcnAddress()));

    final CoreEquipmentNode eq = resolver.resolveNewEquipment();

    resolver.saveChanges();
    // Set only after saveChanges returns; if saving throws, the device keeps its current state.
    device.setState(CcnDeviceInfo.EXISTING);

    // Expects resolveNewEquipment to return a node; its display path and definition name form the
    // message, sent with null parameters and not added to the log.
    context.getObserver().notifyUser("Created new equipment " + eq.getDisplayPath()
        + " with control program " + eq.getDefinitionName(), null, false);

    context.update(eq, device, CcnDiscoveredState.NEW);
    context.endTimestamp("createNew");
  }

  @Override
  public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException {
    CvuDiscoveryContext context = resolver.getContext();
    
    context.beginTimestamp("resolveNew", (" to create equipment in EXISTING state"));
    
    final CoreEquipmentNode eq = resolver.resolveNewEquipment();
    resolver.saveChanges();

    context.update(eq, resolver.getDevice(), CcnDiscoveredState.EXISTING);
    context.endTimestamp("resolveNew");
  }
}
