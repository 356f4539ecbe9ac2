package com.callazo.green.commissioningtree.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;

import java.util.List;

/**
 * This class will walk the object tree being deleted at the object passed to the start() method.  Each node will be
 * examined in order and the appropriate handler will be called based on its type.  Actions performed include:
 * - Deleting a Control program
 * - Deleting a device and optionally its control programs
 * - Deleting a node that can have device descendants, after its devices
 */
public class DeleteNetworkNode {
    /**
     * When true, control programs are deleted along with their device. When false they are kept,
     * except on IP CCN integrators.
     */
    boolean deleteEquipmentWithDevice;

    /**
     * Only the audit log transaction is started here. Auditing on the session is then switched
     * off, so only the details added during the delete are logged.
     */
    public void deleteWithAudit(CoreNode toDelete) throws CJException {
        startAudit(toDelete, "Configuring System");
        delete(toDelete);
    }

    public void delete(CoreNode toDelete) throws CJException {
        // Any node in category 1048576 is refused before anything is deleted.
        if (toDelete.isInCategory(1048576)) {
            throw new CJException("you cannot delete the driver");
        }

        if (toDelete instanceof CoreEquipmentNode) {
            if (Feature.DeleteControlDevice.isSupported()) {
                // Runs before the equipment itself is deleted, so the device still lists this
                // equipment and the count of 1 identifies the last one.
                deleteDeviceIfLastEquipmentIsBeingDeleted(toDelete);
            }
            deleteEquipmentInternal((CoreEquipmentNode) toDelete);
        } else {
            walker.start(toDelete);
        }
    }

    /**
     * Finds the device the equipment belongs to and deletes it when this
     * equipment is its only one, unless the device can have device
     * descendants.  If there is no device ancestor, this method does nothing.
     *
     * @param node equipment node
     */
    private void deleteDeviceIfLastEquipmentIsBeingDeleted(CoreNode node) {
        try {
            // findMyDevice throwing CJException means there is no device ancestor, which is caught
            // below. A non-CoreHWDevice result would throw ClassCastException instead.
            CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
            boolean isRouter = canHaveDeviceDescendants(device.getNodeType());
            if (!isRouter) {
                List<CoreEquipmentNode> equipmentNodes = device.getEquipment(false);
                // Only a device with exactly this one equipment node is removed. Routers are never
                // removed here.
                if (equipmentNodes.size() == 1) {
                    addAuditDetail(device, "Deleting controller");
                    device.delete();
                }
            }
        } catch (CJException e) {
            // no ancestor instance of CoreHWDevice found so this is okay.
        }
    }

    public DeleteNetworkNode() {
        // Programs are preserved with their device only when the PreserveControlPrograms feature
        // is supported.
        this.deleteEquipmentWithDevice = !Feature.PreserveControlPrograms.isSupported();
    }

    public DeleteNetworkNode(boolean deleteWithDevice) {
        this.deleteEquipmentWithDevice = deleteWithDevice;
    }

    private void deleteDeviceInternal(CoreHWDevice device) throws CJException {
        // IP CCN integrators always lose their equipment with them, regardless of the flag.
        if (deleteEquipmentWithDevice || isCcnDevice(device)) {
            List<CoreEquipmentNode> equipmentNodes = device.getEquipment(false);
            for (CoreEquipmentNode equipmentNode : equipmentNodes) {
                deleteEquipmentInternal(equipmentNode);
            }
        }
        addAuditDetail(device, "Deleting controller");
        device.delete();
    }

    private boolean isCcnDevice(CoreHWDevice device) {
        return device instanceof CoreBACnetHWDevice && isIvuIntegrator((CoreBACnetHWDevice) device);
    }

    private boolean isIvuIntegrator(CoreBACnetHWDevice deviceNode) {
        // Only node type 233 or PSM devices qualify, and they must also support CCN and be IP
        // devices.
        if (!(deviceNode.getNodeType() == 233
                || deviceNode.isPSM())) {
            return false;
        }

        return deviceNode.supportsCCN() && deviceNode.isIPDevice();
    }

    TreeWalker walker = new TreeWalker(true) {
        protected void process(CoreNode coreNode) throws Exception {
            if (coreNode instanceof CoreHWDevice) {
                // Equipment children are walked before the device is deleted, so they are handled
                // while still attached.
                walkChildrenList(coreNode.getChildrenByCategory(32768));  // process equipment first
                deleteDeviceInternal((CoreHWDevice) coreNode);
            } else if (coreNode instanceof CoreEquipmentNode) {
                // Equipment reached on its own is kept when programs are preserved.
                if (deleteEquipmentWithDevice) {
                    deleteEquipmentInternal((CoreEquipmentNode) coreNode);
                }
            } else if(canHaveDeviceDescendants(coreNode.getNodeType())) {
                // Devices are walked before the container node is deleted, so each device gets its
                // own equipment handling and audit detail.
                walkChildrenList(coreNode.getChildrenByCategory(32));   // process devices first
                coreNode.delete();
            }
        }
    };

    private void deleteEquipmentInternal(CoreEquipmentNode equipmentNode) throws CJException {
        addAuditDetail(equipmentNode, "Deleting control program");
        equipmentNode.delete();
    }

    /**
     * These node types can hold devices beneath them and are treated as routers.
     */
    boolean canHaveDeviceDescendants(int nodeType) {
        return (nodeType == 233 ||
                nodeType == 231 ||
                nodeType == 305 ||
                nodeType == 202 ||
                nodeType == 300);
    }

    private void startAudit(CoreNode toDelete, String summary) {
        AuditLog auditLog = AuditLog.beginTransaction(toDelete.getSession().getOperator(), null, summary);
        toDelete.getSession().setAuditLog(auditLog);
        toDelete.getSession().setAuditEnabled(false);
    }

    private void addAuditDetail(CoreNode coreNode, String action) {
        // Without an audit log, for example when delete() is called without deleteWithAudit, no
        // detail is recorded.
        if (coreNode.getSession().getAuditLog() != null) {
            coreNode.getSession().getAuditLog().addDetail(action + " - " + coreNode.getDisplayPath());
        }
    }
}
