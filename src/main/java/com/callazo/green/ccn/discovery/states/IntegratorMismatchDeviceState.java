/*
 * Fixes an integrator mismatch without user input: the resolver repairs it, the device is marked
 * EXISTING and automatic resolution runs again. To the discovery UI it reports TYPE_MISMATCH.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDeviceInfo;
import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.common.CJException;

public class IntegratorMismatchDeviceState extends DeviceState {

  public IntegratorMismatchDeviceState() {
    super("INTEGRATOR_MISMATCH");
    discoveredState = CcnDiscoveredState.TYPE_MISMATCH;
  }

  @Override
  public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
    resolver.resolveIntegratorMismatch();
    // Set before doAutomaticResolve so that call sees the device as EXISTING.
    resolver.getDevice().setState(CcnDeviceInfo.EXISTING);
    resolver.doAutomaticResolve();
  }

  @Override
  public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException {
    throw new UnsupportedOperationException("Core state IntegratorMismatch is auto-resolved and never involves user input");
  }
}
