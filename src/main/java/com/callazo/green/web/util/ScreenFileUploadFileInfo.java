/*
 * Places an uploaded screen file in the save directory that matches the current device and file
 * type, then applies it to the devices chosen by the resolved action. The constructor fixes the
 * destination and records whether a file already exists there. determineAction must run before
 * assign: it passes that state and the number of devices already using the destination into
 * lookupActions to set actions. assign reads the chosen create action and sets the screen on each
 * affected device unless only a reload is needed. It then commits, marks the devices using the
 * file, writes a pipe-separated audit entry and signals the file change.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ScreenFileUploadFileInfo extends UploadFileInfo{
    private static final CJTrace trace = new CJTrace(ScreenFileUploadFileInfo.class);
    /**
     * When true, the constructor skips the device lookup and assign skips every device change, so
     * only the audit entry, the commits and the change notification run.
     */
    private boolean copyonly = false;
    ScreenFileUploadFileInfo(WebBrowserSession wbs){
        super(wbs);
    }
    ScreenFileUploadFileInfo(CJFileType fileType, WebBrowserSession wbs, File temporaryUploadedFile,
                             AffectState affects, ConfirmState confirmState, String reason, boolean copyonly)
            throws CJException {
        super(wbs);
        this.auditReason = reason;
        this.copyonly = copyonly;
        // Look up the device for the current location
        if (!copyonly) this.currentLocation = currentLocation.findMyDevice();
        this.temporaryUploadedFile = temporaryUploadedFile;
        // A CoreCMnetHWDevice location accepts only files passing KPD_FILTER. Any other location
        // tries the Bacview, Touchview and S37 filters in that order, so a file matching several
        // goes to the first match's directory, and a file matching none is rejected.
        if (currentLocation instanceof CoreCMnetHWDevice) {
            if (! ScreenFileHelper.KPD_FILTER.accept(temporaryUploadedFile)) {
                throw new CJException("Invalid file type for this device");
            }
            this.intendedDestinationFile = new File(ScreenFileHelper.getKpdSaveDirectory(), temporaryUploadedFile.getName());
        } else if (ScreenFileHelper.BACVIEW_FILTER.accept(temporaryUploadedFile)) {
            this.intendedDestinationFile = new File(ScreenFileHelper.getBacviewSaveDirectory(), temporaryUploadedFile.getName());
        } else if (ScreenFileHelper.TOUCHVIEW_FILTER.accept(temporaryUploadedFile)) {
            this.intendedDestinationFile = new File(ScreenFileHelper.getTouchviewSaveDirectory(), temporaryUploadedFile.getName());
        } else if (ScreenFileHelper.S37_FILTER.accept(temporaryUploadedFile)) {
            this.intendedDestinationFile = new File(ScreenFileHelper.getS37SaveDirectory(), temporaryUploadedFile.getName());
        } else {
            throw new CJException("Invalid file type for this device");
        }
        this.locationsToAffect = affects;
        this.confirmState = confirmState;
        // Computed against the per-type destination; the folder constructor recomputes it after
        // moving the destination.
        this.destinationFileExistenceState = (intendedDestinationFile.exists()? DestFileState.EXISTS: DestFileState.ABSENT);
        this.filter = fileType.getHelper();
    }

    /**
     * folder must not be null. An empty string keeps the per-type destination from the main
     * constructor, while any other value places the file in that subfolder of the screen file
     * default directory, e.g. folder "lobby" and upload "a.scr" give <default>/lobby/a.scr.
     */
    ScreenFileUploadFileInfo(CJFileType fileType, WebBrowserSession wbs, File temporaryUploadedFile,
                             AffectState affects, ConfirmState confirmState, String reason, boolean copyonly, String folder)
            throws CJException {

        this(fileType, wbs, temporaryUploadedFile, affects, confirmState, reason, copyonly);

        // the intendedDestinationFile needs to be reset if a screen folder is set
        if (!folder.isEmpty())
        {
            this.intendedDestinationFile = new File(CJFileType.screenfile.getHelper().getDefaultDirectory(temporaryUploadedFile),folder+"/"+temporaryUploadedFile.getName());
            this.destinationFileExistenceState = (intendedDestinationFile.exists()? DestFileState.EXISTS: DestFileState.ABSENT);
        }
    }
    @Override
    protected void determineAction() throws CJException {
        List<CoreHWDevice> affected = ScreenFileHelper.getDevicesWithScreen(intendedDestinationFile,
                currentLocation.getSession());
        ReferenceState internalReferenceState = ReferenceState.SINGLE; //the file we are uploading is only for this device
        // Maps how many devices getDevicesWithScreen reports for the destination path to a
        // reference state, while the upload itself is always treated as referenced by this device
        // only.
        ReferenceState externalReferenceState = ReferenceState.mapReferenceState(affected.size());

        // The result lands in actions, which assign and postAssignFailureHandler both read.
        actions = lookupActions(ChangeState.DIFF, locationsToAffect,
                internalReferenceState, externalReferenceState, destinationFileExistenceState, confirmState, false);
        if (trace.on) trace.info("Current bacview upload action state is : "+actions);
    }
    @Override
    protected String assign()
            throws CJException {
        //Set the audit log information first
        String auditDetails = "Added screen file "+intendedDestinationFile.getName();
        // The cast below depends on the constructor's findMyDevice lookup, which copy-only mode
        // skips, so all device work stays inside this branch.
        if (! copyonly) {
            //Now apply the screen to the entire selection as necessary
            CoreHWDevice device = (CoreHWDevice) currentLocation;
            DeviceNodeHelper helper = new DeviceNodeHelper(device);
            helper.setAuditlogInfo(wbs.getOperator(), "Uploaded Bacview File", auditReason);

            List<CoreHWDevice> devices;
            boolean reloadOnly = false; //no need to change any screens, only reload
            // Maps the resolved create action to the scope passed to getAffectedDevices, e.g.
            // CHANGE_SAME_PEERS selects devices on this device's network that share its current
            // screen. Any other action is rejected with a CJException before anything is changed.
            switch (actions.getCoreCreateAction()) {
                case CHANGE_CURRENT:
                devices = getAffectedDevices(device, AffectState.ONE); break;
                case CHANGE_PEERS:
                devices = getAffectedDevices(device, AffectState.PEERS); break;
                case CHANGE_ALL:
                devices = getAffectedDevices(device, AffectState.ALL); break;
                case CHANGE_SAME:
                devices = getAffectedDevices(device, AffectState.SAME); break;
                case CHANGE_SAME_PEERS:
                devices = getAffectedDevices(device, AffectState.SAME_PEERS); break;
                case RELOAD_ALL:
                // Only the current device is gathered and setting the screen is skipped, so just
                // the busy check, commit, marking and audit entry follow.
                devices = getAffectedDevices(device, AffectState.ONE); reloadOnly = true; break;
                default:
                    throw new CJException("Illegal ApplyAction: "+actions.getCoreCreateAction().name());
                }

            //check that none of the affected devices is busy before changing them
                busyCheck(devices);
                if (!reloadOnly) {
                    for (CoreHWDevice dev : devices) {
                        DeviceNodeHelper devHelper = new DeviceNodeHelper(dev);
                        devHelper.setAuditlogInfo(wbs.getOperator(), "Uploaded Bacview File", auditReason);
                        devHelper.setBacview(intendedDestinationFile, false);
                    }
                }
            //commit the changes so far to the device subsystem and then update the audit log
            currentLocation.getSession().commit();
            // Each node marked for download adds a pipe-separated segment, so two marked nodes
            // turn the audit text into three entries once getDetailsList splits it.
            List<CoreNode> affected = ScreenFileHelper.markAllDevicesWithScreen(intendedDestinationFile,
                    currentLocation.getSession());
            for (CoreNode node: affected) {
                auditDetails += "|marked "+node.getPath()+" for memory download";
            }
        }
        // Runs in copy-only mode as well, so every upload leaves an audit entry; the overload
        // without a reason is used when auditReason is null.
        logAuditLogInfo(wbs, wbs.getBinder(), "Uploaded Bacview File", auditDetails, auditReason);
        currentLocation.getSession().commit();
        CJFileType.screenfile.getHelper().notifyOfFileChange();
        return null;
    }
    private void logAuditLogInfo(WebBrowserSession wbs, PrimitiveBinder pb, String auditString, String auditDetails,
                                 String reason)
    {
        if (reason != null)
        {
            AuditLog.logCommentWithDetails(wbs.getOperator(), wbs.getCurrentLocation(), auditString,
                    getDetailsList(auditDetails), reason);
        }
        else
            AuditLog.logCommentWithDetails(wbs.getOperator(), wbs.getCurrentLocation(), auditString,
                    getDetailsList(auditDetails));
    }
    /**
     * Splits the audit text on '|' into one entry per segment. Null or empty text gives an empty
     * list, and StringTokenizer drops empty segments, so "a||b" yields [a, b].
     */
    private List getDetailsList(String auditDetails)
    {
        StringTokenizer tokens;
        String token;
        List list = new Vector();

        if (auditDetails == null||auditDetails.equals(""))
            return list;

        tokens = new StringTokenizer(auditDetails, "|");
        try
        {
            int n = tokens.countTokens();
            for (int i = 0; i < n; i++)
            {
                token = tokens.nextToken();
                list.add(token);
            }
        }
        catch (NoSuchElementException ex)
        {
            if (trace.general)
                trace.error("String token not found! Exception: " + ex);
            return list;
        }

        return list;
    }

    @Override
    public void postAssignFailureHandler() {
        // Deletes the destination only when the copy action was CREATE_NEW_SAME and the file
        // exists; for other copy actions the file on disk is left as is.
        if (actions.getNewFileAction()== CopyAction.CREATE_NEW_SAME && intendedDestinationFile.exists())
                intendedDestinationFile.delete();
    }

    /**
     * Returns a list of the devices that are affected directly by the loading of the bacview file to the given
     * device.
     *
     * @param deviceToBeChanged the device the bacview file is loaded to
     * @param affects which devices besides the given one are affected
     * @return a list of devices that are affected by the change
     */
    public static List<CoreHWDevice> getAffectedDevices(CoreHWDevice deviceToBeChanged, AffectState affects) {
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceToBeChanged);
        File currentBacview = deviceHelper.getBacviewFile();
        // ONE and any value not listed here fall to the default and return only the given device.
        switch (affects) {
            case PEERS:
                return deviceHelper.findDevicesWithMyDriverInNetwork();
            case ALL:
                return deviceHelper.findDevicesWithMyDriver();
            case SAME:
                // With no current screen on the device there is nothing to match, so SAME returns
                // just this device; SAME_PEERS does the same.
                if (currentBacview == null) return Arrays.asList(deviceToBeChanged);
                return ScreenFileHelper.getDevicesWithScreen(currentBacview, deviceToBeChanged.getSession());
            case SAME_PEERS:
                if (currentBacview == null) return Arrays.asList(deviceToBeChanged);
                try {
                    List<CoreHWDevice> peerDevices = ScreenFileHelper.getDevicesWithScreen(currentBacview, deviceToBeChanged.getSession());
                    // Keeps only those devices sharing the current screen that lie in this
                    // device's network.
                    return DeviceNodeHelper.filterForNetwork(peerDevices, (CoreNetwork) deviceToBeChanged.findMyNetwork());
                } catch (CoreNotFoundException ex) {
                    //ignore and return default
                }
                // A CoreNotFoundException from the try block falls through from the catch into
                // this case, so SAME_PEERS then returns only the given device.
                default:
                return Arrays.asList(deviceToBeChanged);
        }
    }
}
