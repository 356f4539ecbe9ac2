/*
 * Resolves a device already known to the database by checking for differences in a fixed order. On
 * the first difference found it switches to the matching mismatch state. Only a device with no
 * such difference gets its settings updated, saved and reported as EXISTING.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;

import java.util.List;

public class ExistingDeviceState extends DeviceState {

  public ExistingDeviceState() {
    super("EXISTING");
    discoveredState = CcnDiscoveredState.EXISTING;
  }

  @Override
  public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
    CcnDeviceInfo device = resolver.getDevice();
    // Created fresh on each call because the rule keeps flags between its checks.
    VersionMismatchRule versionRule = new VersionMismatchRule();
    if (device.hasDifferentType()) {
      device.setState(CcnDeviceInfo.TYPE_MISMATCH);
      resolver.doAutomaticResolve();
    } else if(device.isBACnetPartMissing(resolver.getCcnNetwork())
        || device.hasBeenReplacedByALCModule()) {
        device.setState(CcnDeviceInfo.INTEGRATOR_MISMATCH);
        resolver.doAutomaticResolve();
    } else {
      // try IP address
      resolver.resolveIpSettings();
      if(device.hasDifferentModel()) {
        // Runs the model-mismatch state directly without setting the device state first; that
        // state sets MODEL_MISMATCH or EXISTING itself.
        CcnDeviceInfo.MODEL_MISMATCH.resolveAutomatically(resolver);
        return;
      }
      // Reached only when the model matches, so a device whose model and version both differ is
      // handled as a model mismatch.
      if(versionRule.isMismatchDetected(device, resolver.getContext().getSession())) {
        device.setState(CcnDeviceInfo.VERSION_MISMATCH);
        resolver.doAutomaticResolve();
        return;
      }
      resolver.resolveMissingModelNumber();
      List<CoreEquipmentNode> eqs = resolver.resolveUnattachedEquipments();
      // The save comes after both resolutions, so their changes are stored before the observer
      // sees the equipments.
      resolver.saveChanges();
      resolver.getContext().updateObserver(eqs, device, CcnDiscoveredState.EXISTING);
    }
  }

  @Override
  public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException {
    // Nothing!
  }
}
