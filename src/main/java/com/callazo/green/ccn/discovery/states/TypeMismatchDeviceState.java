/*
 * Handles a device whose type differs from the stored one. Automatically, a device whose node is
 * gone from the database is switched to NEW and resolved again. Otherwise, only when the device
 * has descendant devices on the network, an equipment is created if none exists, or the existing
 * ones are shown as TYPE_MISMATCH. Manually, the type is fixed if it still differs, and the
 * equipments are reported as NEW.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.ccn.discovery.CvuDiscoveryContext;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

public class TypeMismatchDeviceState extends DeviceState {

  public TypeMismatchDeviceState() {
    super("TYPE_MISMATCH");
    discoveredState = CcnDiscoveredState.TYPE_MISMATCH;
  }

  @Override
  public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
    CvuDiscoveryContext context = resolver.getContext();
    CcnDeviceInfo device = resolver.getDevice();
    context.beginTimestamp("Resolving_type_mismatch_auto", (" resolving type mismatch automatically if possible"));

    try {
      // Called only to test that the device node still exists; the result is unused, and a
      // CoreNotFoundException switches the device to NEW.
      device.getCcnDeviceNode(context.getSession());
    }
    catch (CoreNotFoundException e) {
      //Equipment was removed from database
      device.setState(CcnDeviceInfo.NEW);
      resolver.doAutomaticResolve();
      return;
    }

    // Without descendants nothing is created or reported here; the method only closes its
    // timestamp.
    boolean hasDescendants = device.hasDescendantDevices(context.getCcnNetwork());
    if (hasDescendants) {
      List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
      // Example: with descendants and zero equipments, one new equipment is created and reported
      // as TYPE_MISMATCH; with two equipments, both are reported unchanged as TYPE_MISMATCH.
      if (eqs.isEmpty()) {
          // Automatically create a new equipment
          CoreEquipmentNode equipmentNode = resolver.resolveNewEquipment();
          resolver.saveChanges();
          device.setState(CcnDeviceInfo.TYPE_MISMATCH);
          context.update(equipmentNode, device, CcnDiscoveredState.TYPE_MISMATCH);
      } else {
          context.updateObserver(eqs, device, CcnDiscoveredState.TYPE_MISMATCH);
      }
    }

  context.endTimestamp("Resolving_type_mismatch_auto");
  }

  @Override
  public void resolveManually(CcnDiscoveredDevice discovered, CcnFieldDataResolver resolver) throws CJException {
    CvuDiscoveryContext context = resolver.getContext();
    CcnDeviceInfo device = resolver.getDevice();

    // If the type no longer differs, nothing is changed, but the current equipments are still
    // reported as NEW.
    if(device.hasDifferentType()) {
      CoreEquipmentNode eq = resolver.resolveTypeMismatchAndEquipment();
      resolver.saveChanges();
      // When the resolver returns null, no creation message is sent, but the bean is still set to
      // NEW.
      if(eq != null) {
        context.getObserver().notifyUser("Created new equipment " + eq.getDisplayPath()
          + " with control program " + eq.getDefinitionName(), null, false);
      }
      discovered.setState(CcnDiscoveredState.NEW);
    }
    List<CoreEquipmentNode> eqs = device.getEquipments(context.getSession());
    context.updateObserver(eqs, device, CcnDiscoveredState.NEW);
  }

}
