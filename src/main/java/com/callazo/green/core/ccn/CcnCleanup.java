package com.callazo.green.core.ccn;

import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreNode;

public interface CcnCleanup {
    /**
     * Called after a CCN network has been moved.
     * @param oldParent the moved network
     * @param newParent the new parent node
     */
    public void cleanupAfterMove(CoreBACnetNetwork oldParent, CoreNode newParent);
    /**
     * Called after a CCN hardware device has been moved; oldParent is the moved device itself, not
     * its former parent.
     */
    public void cleanupAfterMove(CoreBACnetHWDevice oldParent, CoreNode newParent);
    /**
     * Called with the newly created copy of a device.
     */
    public void cleanupAfterCopy(CoreBACnetHWDevice device);
    /**
     * Runs while the device still exists, so its children can still be read.
     */
    public void cleanupBeforeDelete(CoreBACnetHWDevice device);
    public void cleanupAfterReload(CoreBACnetEquipmentNode equipment);
}
