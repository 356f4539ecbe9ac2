package com.callazo.green.ccn.init;

import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.handler.PreDeleteHandler;

/**
 * Detaches CCN equipment from its control device before deletion.
 */
public class CcnEquipmentPreDeleteHandler implements PreDeleteHandler {
    public static final String HANDLER_NAME = "CcnEquipmentPreDelete";

    /**
     * Non-equipment nodes and equipment without a control device are left untouched.
     */
    public void preDelete(String handlerKey, CoreNode node, String arg) {
        if (node instanceof CoreEquipmentNode) {
            try {
                final CoreEquipmentNode equipmentNode = ((CoreEquipmentNode) node);
                if (equipmentNode.hasAttribute(CoreNode.CONTROL_DEVICE))
                {
                    // The control device is read before detaching, since detaching may remove the
                    // attribute that points to it.
                    final CoreHWDevice cachedControlDevice = (CoreHWDevice) equipmentNode.getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);

                    //Detach from the control device before checking whether it is still shared.
                    equipmentNode.detachFromControlDevice(cachedControlDevice,true);

                    //If we do not have any CR Equipments attached to this control device anymore, we should delete it
                    // unless its a gateway.
                    if(!cachedControlDevice.hasChildrenOfType((short) 71) &&
                            !((CoreCcnHWDevice)cachedControlDevice).isGateway())
                    {
                        cachedControlDevice.delete();
                    }
                }
            } catch (CoreDatabaseException e) {
                // Database failures are rethrown unchecked so the delete is aborted rather than
                // left half done.
                throw new CoreIntegrityException(e);
            }

        }
    }
}
