/*
 * Handles a driver file upload for the device at the session's location. The constructor finds the
 * device and moves the location to its driver node; it then records where the file will go and
 * whether the new definition name matches the one now referenced. determineAction counts devices
 * using the current and new driver and stores the result of lookupActions in actions, which assign
 * and postAssignFailureHandler then read, so it must run before them. assign either only audits a
 * copy, or stages, replaces or reloads drivers on the chosen devices.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DriverUploadFileInfo extends UploadFileInfo {

    private static final CJTrace trace = new CJTrace(DriverUploadFileInfo.class);
    protected String newDefinitionName;
    protected DeviceNodeHelper helper;
    /**
     * Set only when copyOnly is false, so a copy-only upload keeps the default false.
     */
    private boolean staged;

    DriverUploadFileInfo(WebBrowserSession wbs) {
        super(wbs);
    }

    /**
     * When copyOnly is true the device lookup is skipped, so helper stays null and the existing
     * definition name is taken to be the new one.
     */
    DriverUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile,
                         AffectState equipmentToAffect,
                         ConfirmState confirmState,
                         boolean staged, String reason, boolean copyOnly) throws CJException {
        super(wbs);
        this.copyOnly = copyOnly;
        if (!this.copyOnly) {
            this.staged = staged;

            // The cast assumes the node returned by findMyDevice is a CoreHWDevice; any other node
            // type fails here with a ClassCastException.
            CoreHWDevice deviceNode = (CoreHWDevice) currentLocation.findMyDevice();

            helper = new DeviceNodeHelper(deviceNode);
            // Later steps work from this driver node: the definition lookup below and the device
            // search in assign.
            currentLocation = helper.getDriverNode();
            this.auditReason = reason;
            //verify integrity
            if (!((currentLocation.isInCategory(1048576) && currentLocation instanceof CoreEquipmentNode))) {
                // Reached when the driver node is not in category 1048576 or is not a
                // CoreEquipmentNode.
                throw new CJException("Invalid location to be uploading driver");
            }
        }
        this.temporaryUploadedFile = temporaryUploadedFile;
        // For an upload named abc.drv, the target is drivers/abc.drv under the system directory
        // and newDefinitionName is abc.
        this.intendedDestinationFile = new File(Core.getSystemDirectory(), "drivers/" + temporaryUploadedFile.getName());
        newDefinitionName = FileNameUtils.removeExtension(temporaryUploadedFile);


        //what driver are we replacing? are these the same? or are we just creating
        String existingDefinitionName = this.copyOnly ? newDefinitionName : currentLocation.getCoreNodeAttribute(CoreNodeConstants.DEFINITION).getReferenceName();

        // With copyOnly this is always SAME, because both names come from the uploaded file.
        this.newAndExistingDefinitionNamesMatch = newDefinitionName.equals(existingDefinitionName) ? ChangeState.SAME : ChangeState.DIFF;

        //what location design did the user pick to be affected by this change?
        this.locationsToAffect = equipmentToAffect;
        //what is the user's confirmation state? etc
        this.confirmState = confirmState;
        // Existence is captured once at construction and is not checked again later.
        this.destinationFileExistenceState = intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT;

        filter = CJFileType.driver.getHelper();

    }

    @Override
    protected void determineAction() throws CJException {

        //are there devices that currently use the previous definition? newly referenced definition?
        //what is the central file action?
        //what is the core node action?
        ReferenceState defReferenceState = ReferenceState.ZERO;
        if (!copyOnly) {
            // Stays ZERO for copy-only uploads, which also keeps the null helper from being used.
            int currentInstanceCount = helper.findDevicesWithMyDriver().size();
            defReferenceState = ReferenceState.mapReferenceState(currentInstanceCount);
        }

        ReferenceState newDefReferenceState = ReferenceState.ZERO;
        // Devices using the new definition are counted only when it differs from the current one;
        // otherwise they are the same devices already counted above.
        if (newAndExistingDefinitionNamesMatch == ChangeState.DIFF) {
            int newInstanceCount = helper.findDevicesWithDriver(newDefinitionName).size();
            newDefReferenceState = ReferenceState.mapReferenceState(newInstanceCount);
        }
        actions = lookupActions(newAndExistingDefinitionNamesMatch, locationsToAffect,
                defReferenceState,
                newDefReferenceState,
                destinationFileExistenceState, confirmState, copyOnly);


        // The chosen action set is logged only when tracing is on.
        if (trace.on) {
            trace.info("Current upload action state is : " + actions);
        }

    }

    @Override
    protected String assign() throws CJException {

        // A copy-only upload changes no device; it only writes an audit entry and uses an empty
        // reason when none was given.
        if (copyOnly) {
            AuditLog.logCommentWithDetails(wbs.getOperator(), currentLocation, "Uploaded Driver File",
                    Arrays.asList("Copied the driver file " + intendedDestinationFile.getName() + " to the server"), auditReason == null ? "" : auditReason);
            return null;
        }


        CoreHWDevice device = (CoreHWDevice) currentLocation.findMyDevice();

        List<CoreHWDevice> devices;
        //send these to the driver Helper
        helper.setAuditlogInfo(wbs.getOperator(), "Uploaded Driver", auditReason);

        // Only RELOAD_ALL sets this, so those devices are reloaded without their driver reference
        // being replaced.
        boolean reloadOnly = false;

        //determine which devices to actually affect
        switch (actions.getCoreCreateAction()) {
            // CHANGE_CURRENT and RELOAD_ALL both limit the change to this single device; PEERS and
            // ALL widen it through getAffectedDevices.
            case CHANGE_CURRENT:
                devices = getAffectedDevices(device, AffectState.ONE);
                break;
            case CHANGE_PEERS:
                devices = getAffectedDevices(device, AffectState.PEERS);
                break;
            case CHANGE_ALL:
                devices = getAffectedDevices(device, AffectState.ALL);
                break;
            case RELOAD_ALL:
                devices = getAffectedDevices(device, AffectState.ONE);
                reloadOnly = true;
                break;
            default:
                // Any other create action is rejected before any device is touched.
                throw new CJException("Illegal ApplyAction: " + actions.getCoreCreateAction().name());
        }
        //make sure nothing is busy, or freaky interactions could occur
        busyCheck(devices);

        // A staged upload only records the new driver name on the devices and commits the device
        // session; it does not reload the driver.
        if (staged) {
            helper.setStagedDrivers(devices, newDefinitionName);
            device.getSession().commit();
        } else {
            if (!reloadOnly) {
                helper.replaceDrivers(devices, newDefinitionName);
                helper.setAudit(false);
            }
            helper.reloadDriver();
        }
        // Runs after both the staged and the immediate paths, so the driver file helper learns of
        // the new file either way.
        CJFileType.driver.getHelper().notifyOfFileChange();
        return null;

    }

    /**
     * The destination file is removed only when the planned file action was CREATE_NEW_SAME; for
     * every other action the file is left in place.
     */
    @Override
    public void postAssignFailureHandler() {
        //since an error occurred, undo the upload
        if (actions.getNewFileAction() == CopyAction.CREATE_NEW_SAME && intendedDestinationFile.exists()) {
            //undo the upload
            intendedDestinationFile.delete();
        }
    }

    /**
     * ONE, and any value with no case here, yields a fixed-size list holding just the given
     * device.
     */
    public static List<CoreHWDevice> getAffectedDevices(CoreHWDevice deviceToBeChanged, AffectState affects) {
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceToBeChanged);

        switch (affects) {
            case PEERS:
                return deviceHelper.findDevicesWithMyDriverInNetwork();
            case ALL:
                return deviceHelper.findDevicesWithMyDriver();
            case SAME:
                return deviceHelper.findDevicesWithMyType();
            case SAME_PEERS:
                return deviceHelper.findDevicesWithMyTypeInNetwork();
        }
        return Arrays.asList(deviceToBeChanged);
    }
}
