/*
 * Callback for discovery progress: one call when a device's data changes, another when a worker
 * moves from one phase to another.
 */
package com.callazo.green.discovery.bacnet.progress;

import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;

public interface DiscoveryObserver
{
    void changed(DeviceData deviceData);
    void phased(Phase oldPhase, Phase newPhase, Discovery source);
}
