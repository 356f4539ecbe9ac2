/*
 * Works out whether a node's equipment parameters match the field device and, the first time this
 * instance sees each piece of equipment, acts on the result. A version mismatch leads to an
 * automatic parameter upload or a parameter-mismatch download mark. A GFB mismatch notifies the
 * user and marks a memory download. A good BACnet node whose DPS and SPS differ is marked for a
 * parameter download. The handledEquipment set is the only state, so each checker instance acts on
 * a given piece of equipment at most once and a fresh instance will act on it again.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.ui.UserSession;

import java.util.HashSet;
import java.util.Set;

public class ParSyncStatusChecker {
    private static final CJTrace trace = new CJTrace(ParSyncStatusChecker.class);

    /**
     * Equipment already acted on by this instance; entries are never removed, so the set only
     * grows for the checker's lifetime.
     */
    private Set<CoreNode> handledEquipment = new HashSet<>();

    /**
     * Determines the parameter sync status of the given node's equipment against the field device.
     * The first time a piece of equipment is checked, it is marked for upload or download as its
     * status requires.
     *
     * @param node the CoreNode to check
     *
     * @return ParSyncStatus representing the parameter sync status of the given node.
     */
    public ParSyncStatus checkNodeAgainstField(CoreNode node)
    {
        // Returning before any lookup means nothing is marked or queued while there is no
        // connection manager.
        if(!ConnectionManager.isInitialized())
            return ParSyncStatus.UNKNOWN;
        try {
            ParSyncStatus parameterState = ParSyncStatus.GOOD;
            // Only CoreNotFoundException is caught below, so a result that is not a
            // CoreEquipmentNode ends in an uncaught ClassCastException.
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node.findMyEquipment();
            // Equipment that cannot be in mismatch keeps GOOD, is never added to handledEquipment
            // and never triggers any marking.
            if(DeviceEquipmentStatusList.canBeInMismatch(eqNode)) {
                if (DeviceEquipmentStatusList.isInMismatch(eqNode))
                    parameterState = ParSyncStatus.VERSION_MISMATCH;
                else {
                    // Delegates the per-node comparison to the equipment; the result may be any
                    // ParSyncStatus, which handleMismatchStates then dispatches on.
                    parameterState= eqNode.areParametersInSync(node);
                }
                // only handle each piece of equipment once
                boolean added = handledEquipment.add(eqNode);
                // HashSet.add returns false for equipment already present, so later nodes of the
                // same equipment still get a status but cause no second mark or upload.
                if(added)
                    handleMismatchStates(parameterState, eqNode);
            }
            return parameterState;
        } catch (CoreNotFoundException ex) {
            // Lookup failures are logged and reported as UNKNOWN rather than propagated; a fault
            // is logged as well only when diagnose.mark.download.issue is set to exactly 1
            // (default 0).
            if(trace.general) trace.error("Error finding equipment in checkNodeAgainstField() :" + ex.getMessage());
            if(CJProduct.getIntProperty("diagnose.mark.download.issue", 0) == 1)
                CJProduct.logFault("Error finding equipment in checkNodeAgainstField() :", ex);
            return ParSyncStatus.UNKNOWN;
        }
    }

    /**
     * Chooses the follow-up action from the status; any status other than the three handled
     * branches does nothing.
     */
    private void handleMismatchStates(ParSyncStatus parameterState, CoreEquipmentNode eqNode) {
        if (parameterState == ParSyncStatus.VERSION_MISMATCH)
        {
            if(trace.detail) trace.info("Version mismatch for " + eqNode);

            //Do not mark an eqNode that is marked read only for auto upload
            if(DeviceEquipmentStatusList.getStatus(eqNode) == DeviceEquipmentStatus.READ_ONLY_U)
            {
                if(trace.detail) trace.info("Marked for U, skipping auto upload.");
                return;
            }
            else
                handleParMismatchState(eqNode);
        }
        else if(parameterState == ParSyncStatus.GFB_MISMATCH) {
            if(trace.detail) trace.info("GFB Parameter mismatch for " + eqNode);
            // The user is told before the memory download mark is made, through the session that
            // owns the equipment.
            UserSession user = eqNode.getSession().getUserSession();
            user.notifyUser(4013, "This device has been marked for memory download.");
            FieldUtility.markAndAddToDownload(eqNode, TaskSet.MEMORY);
        }
        else if (parameterState == ParSyncStatus.GOOD && eqNode instanceof CoreBACnetEquipmentNode && DeviceEquipmentStatusList.isStatusGood(eqNode) && !((CoreBACnetEquipmentNode)eqNode).isDPSandSPSinSync()) {
            // A GOOD result alone does nothing; only BACnet equipment with a good status list
            // entry and out-of-sync DPS and SPS gets a parameter download mark.
            FieldUtility.markForParamDownload(eqNode);
        }

    }

    /**
     * With automatic upload on, the equipment is marked and then uploaded; an upload failure is
     * only logged and the mark stays. With it off, the equipment is only marked, and only under
     * the conditions below.
     */
    private void handleParMismatchState(CoreEquipmentNode eqNode) {
        boolean doMark=false;
        if(autoParameterUpload())
        {
            try {
                FieldUtility.markAndAddToDownload(eqNode, TaskSet.PARAM_MISMATCH);
                ParameterUpload.uploadParametersUsingDownloadService(eqNode, false);
            } catch (IllegalNetworkTaskException e) {
                if(trace.general) trace.error("Exception thrown by uploadParametersUsingDownloadService "+e.getMessage());
            }
        }
        else {

            // Equipment in this category with a good status is always marked; any other equipment
            // is marked only when the status list does not currently report a mismatch.
            if (eqNode.isInCategory(524288) && DeviceEquipmentStatusList.isStatusGood(eqNode)) doMark = true;
            else doMark = !DeviceEquipmentStatusList.isInMismatch(eqNode);

            if (doMark) FieldUtility.markAndAddToDownload(eqNode, TaskSet.PARAM_MISMATCH);
        }
    }

    /**
     * Reads the system automatic_parameter_upload flag; a missing attribute defaults to false, and
     * a database error is also treated as false, so an unreadable configuration never triggers
     * uploads.
     */
    public boolean autoParameterUpload()
    {
        try {
            return CoreDataSession.getBooleanAttribute("/trees/config/system/automatic_parameter_upload", CoreNode.VALUE, false);
        } catch (CoreDatabaseException e) {
            return false;
        }
    }

}
