/*
 * Resolves a version mismatch. Automatically, the resolver returns at most one resolved equipment.
 * After saving, that one is reported as EQ_DEF_MISMATCH and all others as EXISTING, and the device
 * becomes EXISTING. Manually, the resolver fixes model or version differences, and the bean moves
 * to EXISTING only if the version now matches. Its changed flags are then cleared and it is pushed
 * to the observer.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.ccn.discovery.CvuDiscoveryContext;
import com.callazo.green.ccn.discovery.StandardCcnDiscoveredDevice;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

public class VersionMismatchDeviceState extends DeviceState {

  public VersionMismatchDeviceState() {
    super("VERSION_MISMATCH");
    discoveredState = CcnDiscoveredState.EQ_DEF_MISMATCH;
  }

  @Override
  public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
    CvuDiscoveryContext context = resolver.getContext();
    CcnDeviceInfo device = resolver.getDevice();
    // Read before resolving so the list holds every equipment; the resolved one is removed below
    // so it is not reported twice.
    List<CoreEquipmentNode> unresolvedEq = device.getEquipments(context.getSession());
    CoreEquipmentNode resolvedEq = resolver.resolveVersionMismatch();

    resolver.saveChanges();
    if (resolvedEq != null) {
      // Example: with equipments A and B and B returned by the resolver, B is reported
      // EQ_DEF_MISMATCH and A EXISTING; a null result reports both as EXISTING.
      unresolvedEq.remove(resolvedEq);
      context.update(resolvedEq, device, CcnDiscoveredState.EQ_DEF_MISMATCH);
    }

    for (CoreEquipmentNode eq : unresolvedEq)
      context.update(eq, device, CcnDiscoveredState.EXISTING);
    device.setState(CcnDeviceInfo.EXISTING);
  }

  @Override
  public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException {
    CvuDiscoveryContext context = resolver.getContext();
    CcnDeviceInfo device = resolver.getDevice();
    resolver.resolveModelOrVersionMismatches();
    if (!device.hasDifferentVersion()) {
      bean.setState(CcnDiscoveredState.EXISTING);
    }
    ((StandardCcnDiscoveredDevice) bean).clearChangedFlags();
    context.getObserver().update(bean);
  }
}
