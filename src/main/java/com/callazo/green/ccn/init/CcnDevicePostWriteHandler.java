/*
 * Post-write handler, registered under HANDLER_NAME, that refreshes a BACnet equipment node's
 * control device after a write. A write on a node of type 402 is acted on only when that node is
 * named "bus" or "element", and the update then targets the node's owning equipment. A write on
 * any other node updates that node directly. Nodes that are not CoreBACnetEquipmentNode are left
 * alone.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.ccn.util.CcnDeviceUpdater;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.handler.PostWriteHandler;

public class CcnDevicePostWriteHandler implements PostWriteHandler {
    public static final String HANDLER_NAME = "CcnDevicePostWrite";
    private final CcnDeviceUpdater updater;

    public CcnDevicePostWriteHandler() {
        this(new CcnDeviceUpdater());
    }

    /**
     * Package-private so a different CcnDeviceUpdater can be supplied; the public constructor
     * creates a default one.
     */
    CcnDevicePostWriteHandler(CcnDeviceUpdater updater) {
        this.updater = updater;
    }

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute nodeAttribute, String oldValue, String arg) {
        if (node.getNodeType() == 402) {
            // assume we are operating on an element definition
            final String name = node.getReferenceName();
            if (name.equals("bus") || name.equals("element")) {
                try {
                    updateControlDevice(node.findMyEquipment());
                } catch (CoreNotFoundException e) {
                    // ignore, cannot really do anything anyhow
                }
            }
        } else {
            updateControlDevice(node);
        }
    }

    private void updateControlDevice(CoreNode node) {
        if (node instanceof CoreBACnetEquipmentNode) {
            try {
                updater.updateControlDevice((CoreBACnetEquipmentNode) node);
            } catch (CJException e) {
            }
        }
    }
}
