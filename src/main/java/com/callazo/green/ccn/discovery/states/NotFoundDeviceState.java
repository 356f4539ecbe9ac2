/*
 * Marks a device that discovery did not find; both resolution steps do nothing and the state
 * reports UNKNOWN.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.common.CJException;

public class NotFoundDeviceState extends DeviceState {

  public NotFoundDeviceState() {
    super("NOT_FOUND");
    discoveredState = CcnDiscoveredState.UNKNOWN;
  }

  @Override
  public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException {
    // nothing to resolve
  }

  @Override
  public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException {
    // nothing to resolve
  }
}
