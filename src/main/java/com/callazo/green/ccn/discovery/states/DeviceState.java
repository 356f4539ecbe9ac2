/*
 * Base type for the discovery states a CCN device can be in; each subclass supplies an automatic
 * and a manual resolution step that work through a CcnFieldDataResolver, plus the
 * CcnDiscoveredState it reports.
 */
package com.callazo.green.ccn.discovery.states;

import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;
import com.callazo.green.ccn.discovery.CcnDiscoveredState;
import com.callazo.green.common.CJException;

public abstract class DeviceState {
  private final String name;
  /**
   * Package-private so subclass constructors in this package can replace the UNKNOWN default.
   */
  CcnDiscoveredState discoveredState = CcnDiscoveredState.UNKNOWN;

  public DeviceState(String name) {
    this.name = name;
  }

  abstract public void resolveAutomatically(CcnFieldDataResolver resolver) throws CJException;
  abstract public void resolveManually(CcnDiscoveredDevice bean, CcnFieldDataResolver resolver) throws CJException;

  public CcnDiscoveredState getDiscoveredState() {
    return discoveredState;
  }

  @Override
  public String toString() {
    return name;
  }
}
