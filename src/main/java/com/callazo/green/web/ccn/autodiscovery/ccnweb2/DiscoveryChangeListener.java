/*
 * Callback interface with two methods that each receive a CcnDiscoveredDevice: change and delete.
 */
package com.callazo.green.web.ccn.autodiscovery.ccnweb2;

import com.callazo.green.ccn.discovery.CcnDiscoveredDevice;

public interface DiscoveryChangeListener {
    void change(CcnDiscoveredDevice device);
    void delete(CcnDiscoveredDevice device);
}
