/*
 * Decides whether a node qualifies for automatic download by finding the device that owns it and
 * applying rules for hardware devices. Task-level checks accept every task, and node-level checks
 * go through isAutoDownloadableNode. The walker and tasks rules in this package reach it through
 * isAllowed(CoreNode), which is callable from within the same package.
 */
package com.callazo.green.ccn.discovery.autodownload;

import com.callazo.green.ccn.util.CcnCoreNodeAdapter;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.impl.collectors.DownloadableTasksRule;

public class AutoDownloadableDeviceRule extends DownloadableTasksRule {
    private final CcnCoreNodeAdapter ccnAdapter = new CcnCoreNodeAdapter();

    @Override
    public boolean isAllowed(NetworkTask task) {
        // Every task passes at this level, so any narrowing happens per node.
        return true;
    }

    @Override
    protected boolean isAllowed(CoreNode node) {
        return isAutoDownloadableNode(node);
    }

    /**
     * Returns false when the owning device can't be found or isn't a BACnet hardware device. A
     * device without an embedded router is judged by the adapter's integrator check, and one with
     * an embedded router passes only when isAOpen is true.
     */
    public boolean isAutoDownloadableNode(CoreNode node) {
        try {
            // findMyDevice can throw CoreNotFoundException, which the catch below turns into
            // false.
            CoreNode device = node.findMyDevice();

            if(!(device instanceof CoreBACnetHWDevice))
                return false;

            CoreBACnetHWDevice hwDev = (CoreBACnetHWDevice)device;

            /* exclude internal IvuOpenRouter objects on hw devices that aren't Embedded A tiers
             */
            if(!hwDev.isEmbeddedIvuOpenRouter())
                return ccnAdapter.isIvuIntegrator(hwDev);
            // Reached only for hardware devices that report an embedded router.
            if(isAOpen())
                return true;

            // otherwise skip objects installed on a hardware device
            System.out.println("Excluding internal router from autodownload: this is not an embedded platform");
            return false;
        } catch(CoreNotFoundException ignored) { }
        return false;
    }

    /**
     * @return boolean indicating if this server is an embedded A tier
     */
    protected boolean isAOpen() {
        // This is a protected instance wrapper around a static product check, so a subclass can
        // override the answer.
        return CJProduct.isAOpen();
    }
}
