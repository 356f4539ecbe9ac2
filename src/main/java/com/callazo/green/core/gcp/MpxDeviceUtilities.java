/*
 * Builds the files a BACnet controller needs, writes them through the shared deviceCommunication
 * object, and orders the steps of a memory download. downloadMemory_internal is the main path. It
 * preserves BAV/MSV parameter history, optionally downloads firmware, then writes the driver
 * parameter file, the locale and screen files, and each equipment's RP, CP and value-set files. It
 * then writes source files and the index file, warm starts the device, waits for it to be ready,
 * stores the serial number and sets the time. The binary images come from makeRPDefinition, which
 * turns the execution order into a header, a sequence section and an xdata section, and from
 * makeCPInstance, which places each parameter at its access offset in a buffer of PARFILESIZE
 * bytes. Every step sets a stage on the shared progress reporter first, so each thrown
 * MpxException carries the stage where the failure happened.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.builderutils.foundation.serialize.BasicSignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.FileType;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.ccn.CcnLimits;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CJMissingScheduleCategoryException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.data.RevertToDefinitionHelper;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.data.ValueSetMap;
import com.callazo.green.core.download.DownloadInfoHelper;
import com.callazo.green.core.download.NetworkProgress;
import com.callazo.green.core.download.NetworkResults;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.field.TouchViewSourceFile;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Each instance keeps its own progress reporter and communications object, but the Usage held in
 * the static usage field is shared by every instance and is replaced only through setUsage.
 */
public class MpxDeviceUtilities extends BACnetDeviceUtilities {
    private static final CJTrace trace = new CJTrace(MpxDeviceUtilities.class);
        // enter the webapp production-based usage in order to make various decisions
    private static Usage usage = new Usage() {
        @Override
        public boolean isForProduction() {
            return false;
        }
    };

    /**
     * Timeout value for the operation of reinitializing the main mblock into no-application state.
     */
    private final static TuningProperty mainResetTimeout = TuningProperty.createTimeout("mpxutil.downloadmainreset.timeout", 120000);
    /**
     * Timeout value for the network delay proquired for the device to startup after a warmstart.  This applies when if the main
     * mblock has not specified a custom timeout for the post warmstart condition.
     */
    private final static TuningProperty warmStartPostTimeout  = TuningProperty.createTimeout("mpxutil.postdelay.warmstart", 7000);

    /**
     * Reference name at which makeRPDefinition stops writing blocks. While it is null,
     * String.equals(null) is false, so every block in the execution order is written.
     */
    public String terminalMicroblock;

    // locale ids written to the locale file
    private final byte[] SUPPORTED_LOCALE_IDS = {11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

    //  par file numbers, one per value set
    private final int[] DEFAULT_PAR_FILE_NUMBERS = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29};

    /**
     * Parallel to SUPPORTED_LOCALE_IDS: the position of a locale id in that array picks the same
     * position here, so locale 11 maps to file 30 and locale 20 maps to file 39.
     */
    private final int[] DEFAULT_BACVIEW_SCREEN_FILE_NUMBERS = {30, 31, 32, 33, 34, 35, 36, 37, 38, 39};

    //  The active locale selects which BACview screen file number is used.
    private int ACTIVE_LOCALE_ID = 11;

    /**
     * The reporter on which every step sets its stage; MpxExceptions built in this class read that
     * stage when they are created.
     */
    private DownloadProgressReporter progress;
    /**
     * Set by every constructor to the communications object the superclass also holds, so device
     * I/O here and in the superclass goes through one instance.
     */
    MpxDeviceCommunications deviceCommunication;

    /**
     * The caller supplies both collaborators; the same communications object is passed to the
     * superclass and kept here.
     */
    public MpxDeviceUtilities(MpxDeviceCommunications deviceCommunication, DownloadProgressReporter progressObserver) {
        super(deviceCommunication, progressObserver);
        this.deviceCommunication = deviceCommunication;
        this.progress = progressObserver;
    }

    /**
     * Uses a fresh NetworkProgress as the reporter, so no outside observer sees the progress.
     */
    public MpxDeviceUtilities(Connection conn) {
        this(conn, new NetworkProgress());
    }

    /**
     * Builds the communications object from the connection, hands it to the superclass, and reads
     * it back through getDeviceCommunication so both layers refer to the same object.
     */
    public MpxDeviceUtilities(Connection conn, DownloadProgressReporter progress) {
        super(new MpxDeviceCommunications(conn), progress);
        this.progress = progress;
        //noinspection CastToConcreteClass
        this.deviceCommunication = (MpxDeviceCommunications)getDeviceCommunication();
    }

    /**
     * Reads the current firmware revision from the device first, then downloads the boot file for
     * the named driver at that revision without a prior cold start.
     */
    public void downloadMpxBoot(final CoreHWDevice node, String driverName) throws MpxException {
        if (trace.general)
            trace.info("Download MpxBoot started");

        final MpxFirmwareDownloads fd = new MpxFirmwareDownloads(node, progress, deviceCommunication);
        String moduleVersion = fd.getFirmwareRevision();

        fd.downloadMpxFile_internal(driverName, moduleVersion, DriverFileType.BOOTFILE, false);
    }

    /**
     * Checks if the version information stored in the database for the given driver is in sync
     * with the version on the remote device.
     */
    @Override
    public boolean driverVersionInSync(CoreBACnetEquipmentNode driverNode) throws CJException
    {
        // Only nodes in category 1048576 are compared with the device; any other node reports in
        // sync without talking to the device.
        if(!driverNode.isInCategory(1048576))
            return true;    // non driver objects are sync'd by default

        try
        {
            // The comparison is delegated to whichever firmware download strategy the factory
            // builds for this device, so the check and the later download use the same rules.
            final CoreHWDevice device = (CoreHWDevice) driverNode.findMyDevice();
            IFirmwareDownload fw = FirmwareDownloadFactory.create(device, progress, deviceCommunication);

            return fw.driverVersionInSync(driverNode);
        }
        catch (CJException e) {
            // likely a comm. error or an older driver; treat the attachment as valid
            if (trace.on) {
                trace.error("Either a comm. error or driver version 1.10 or older.  Assuming valid attachment.", e);
            }
            // Any CJException from finding the device or comparing versions yields true, so a
            // failed check never blocks the download.
            return true;
        }
    }

    /**
     *
     * @param node - HW Device node
     * @param doPreColdStart - If true, a cold start is done before the download
     * @throws MpxException
     * @throws java.io.FileNotFoundException
     */
    @SuppressWarnings("JavaDoc")
    public void downloadMpxMain(final CoreHWDevice node, String fileName, boolean doPreColdStart) throws MpxException, FileNotFoundException {
        if (trace.general)
            trace.info( "Download MpxMain started" );

        // The stage is set before the firmware object is built, so a failure while reading the
        // revision is reported under InitializeDownload.
        progress.setStage(NetworkStage.InitializeDownload);
        final MpxFirmwareDownloads fd = new MpxFirmwareDownloads(node, progress, deviceCommunication);
        String moduleVersion = fd.getFirmwareRevision();

        fd.downloadMpxFile_internal(fileName, moduleVersion, DriverFileType.MAINFILE, doPreColdStart);
    }

    /**
     * Prepares the device's main file for download, resetting the device into its boot state.
     * @param device the means to find the device's driver version information
     * @throws MpxException if a problem occurrs
     */
    public void resetToBoot(CoreHWDevice device) throws MpxException {
        // Moves the device's main file into download state; the device id is resolved before the
        // try, so only driver info and file preparation failures are wrapped below.
        final String devid = getDeviceId(device);
        try {
            // The object id is "FILE:" plus the driver's main file number, for example "FILE:2"
            // for main file 2, and the device gets up to mainResetTimeout (120000 ms by default)
            // to finish the reset.
            final String objid = "FILE:" + DriverInfo.create(device).getMainFileNumber();
            deviceCommunication.prepareFileForDownload(devid, objid, mainResetTimeout);
        }
        catch (MpxInterimException e) {
            // Interim exceptions are rewrapped with the current stage, keeping their failure
            // detail and cause.
            throw new MpxException(progress.getStage(),e.getDetail(),e.getCause());
        }
        catch (CoreNotFoundException | CJDataValueException e) {
            // Missing driver info or a bad value in it is reported as UnexpectedError, with the
            // original exception as cause.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.UnexpectedError, e);
        }
    }

    /**
     * Chooses between a full rewrite of the parameter file and per-parameter writes, depending on
     * whether the equipment's parameter file needs writing.
     */
    @Override
    public void downloadEquipmentParameters(CoreEquipmentNode equipment) throws MpxException
    {
        // When prepForDownload returns null, nothing is uploaded or downloaded and the method
        // returns without error.
        final CoreHWDevice device = prepForDownload(equipment);
        if(device != null)
        {
            // if the equipment has actually changed, then we're gunna have to touch the
            // whole par file again...
            if(equipment.getParNeedsWriting())
            {
                try
                {
                    // The upload runs under the SaveUploadParameters stage and must succeed before
                    // downloadCP rewrites the file; a failure is mapped to a communications
                    // failure detail and stops before anything is written.
                    progress.setStage(NetworkStage.SaveUploadParameters);
                    uploadUDParameters(equipment);
                }
                catch (CJException e)
                {
                    NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
                    throw new MpxException(progress.getStage(), failureDetail, e);
                }

                // create=false rewrites the existing parameter file object on the device instead
                // of creating it again.
                downloadCP(device, equipment, false);
            }
            else
            {
                // The file is not marked for rewriting, so only the changed parameters may need
                // sending, decided by the threshold in findAndDownloadEquipmentParameters.
                findAndDownloadEquipmentParameters(equipment, device);
            }

            if (trace.detail)
                trace.info( "Download complete" );
        }
    }

    /**
     * Protected, so a subclass can replace the upload step that downloadEquipmentParameters runs
     * before a full parameter rewrite.
     */
    protected void uploadUDParameters(CoreEquipmentNode equipment) throws CJException
    {
        ParameterUpload.uploadUDParametersForDownloadService(equipment);
    }

    /**
     * Copies the equipment's parstamp value into its sync parstamp node.
     */
    public static void updateSyncParstampHelper(CoreBACnetEquipmentNode myEquipment) throws CoreNotFoundException {
        // Throws CoreNotFoundException when either node is missing. Nothing is committed here; the
        // caller's session owns the change, as in clearPflagsAndsyncParstamp.
        BaseNode myParStampNode = myEquipment.findMyParStampNode();
        CoreNode mySyncParStampNode = myEquipment.findMySyncParStampNode();
        mySyncParStampNode.setValueString(myParStampNode.getValueString());
    }

    private void findAndDownloadEquipmentParameters(CoreEquipmentNode equipment, CoreHWDevice device)
        throws MpxException
    {
        // The changed parameters are collected once and used both for the threshold decision and
        // for the per-node writes.
        List<CoreNode> corenodes = getParametersThatNeedWriting(equipment);
        // Partial writes are chosen when the count of changed parameters does not exceed the
        // threshold. With PARFILESIZE 1000 the threshold is 3, so up to 3 changed parameters are
        // written one by one and 4 or more cause a whole-file rewrite.
        boolean doingPartialWrites = corenodes.size() <= getThreshold(equipment);
        // The upload check runs before either path and is told which path follows, because only a
        // full rewrite uploads UD parameters when the parameters are already in sync.
        uploadIfNeeded(equipment, doingPartialWrites);

        if(doingPartialWrites)
        {
            // only need to download pars which have changed
            downloadChangedParameters(device, equipment, corenodes);
        }
        else
        {
            //  Resend whole par file, because the partial writes would not be cost effective
            //  (i.e. too many partial writes)
            downloadCP(device, equipment, false);
        }
    }

    private void uploadIfNeeded(CoreEquipmentNode equipment, boolean doingPartialWrites) throws MpxException
    {
        try
        {
            // Works in its own session opened from the equipment's user session;
            // try-with-resources closes it, and it is never committed here.
            try (CoreDataSession session = CoreDataSession.open(equipment.getSession().getUserSession(), 12))
            {
                CoreBACnetEquipmentNode myEquipment = (CoreBACnetEquipmentNode) session.getCorrespondingCoreNode(equipment);
                try {
                    // VERSION_MISMATCH triggers a full parameter upload; GOOD uploads only UD
                    // parameters, and only before a full rewrite; any other state uploads nothing.
                    ParSyncStatus parState = myEquipment.areParametersInSyncForce(myEquipment);
                    if (parState == ParSyncStatus.VERSION_MISMATCH) {
                        ParameterUpload.uploadParametersForDownloadService(myEquipment);
                    }
                    else {
                        if (parState == ParSyncStatus.GOOD && !doingPartialWrites) {
                            ParameterUpload.uploadUDParametersForDownloadService(myEquipment);
                        }
                    }
                }
                catch (CJException e) {
                    // A CommException cause is used as the root so callers see the communication
                    // error directly, while the failure detail is still derived from the wrapping
                    // exception.
                    final Throwable rootCause = e.getCause() instanceof CommException ? e.getCause() : e;
                    NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
                    throw new MpxException(progress.getStage(), failureDetail, rootCause);
                }
            }
            // NB there are no modifications
        } catch (CoreDatabaseException e) {
            // A database failure while opening the session becomes UnexpectedError, and its cause
            // is not attached.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.UnexpectedError);
        }
    }

    private int getThreshold(CoreEquipmentNode equ) {

        // BACnet packet size
        final int PACKET_SIZE = 400;

        // One partial write per 400-byte packet of the parameter file, plus one. Size 0 gives 1,
        // which the floor below raises to 2; size 1200 gives 1 + 3 = 4.
        int threshold = 1 + (equ.getIntAttribute(CoreNode.PARFILESIZE) / PACKET_SIZE);

        return Math.max(threshold, 2);  // We will always write partially at least 2 when available
    }

    private void downloadChangedParameters(CoreHWDevice device,
                                           CoreEquipmentNode equipment,
                                           List<CoreNode> coreNodes)
        throws MpxException
    {
        progress.beginOperation("Downloading only changed parameter(s) for equipment " +
            equipment.getPath(), NetworkStage.DownloadEquipmentParameters);

        // monitor is assigned only inside the try; a failure to open the session throws from the
        // catch, so the wait below never runs with an unassigned monitor.
        ServiceRequestCountMonitor monitor;
        try (CoreDataSession session = CoreDataSession.open(device.getSession().getUserSession(), 12))
        {
            monitor = new ServiceRequestCountMonitor();
            // The monitor is installed before any downloadNow call so every request issued through
            // this field data session is counted.
            session.getFieldDataSession().setRequestMonitor(monitor);

            for (int i = 0; i < coreNodes.size(); i++)
            {
                // Requests are only issued here; the session closes after the loop, and completion
                // is awaited afterwards through the monitor rather than per node.
                session.getFieldDataSession().downloadNow(coreNodes.get(i));
            }
        }
        catch (CoreDatabaseException cde)
        {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToOpenDatabase, cde);
        }

        try
        {
            // Waits up to 60000 ms for all counted requests; the p flags and sync parstamp are
            // cleared and copied only after every request has finished.
            if(!monitor.waitForAllDone(60000))
            {
                // Assuming that 1) we must have previously been communicating with the controller
                // 2) if download threads finish, they finish either successfully or as "unable to reach device"
                // Thus a timeout only occurs when monitor()'s onAllFinished() is not called
                // Thus a timeout means the controller is not reachable.
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond);
            }
            clearPflagsAndsyncParstamp(equipment);
        }
        catch (CJException ex)
        {
            // A CJException raised in this block is logged and not rethrown, so the progress
            // operation below is still completed.
            trace.error("Couldn't download changed parameters. " + equipment.getDisplayName());
        }

        progress.operationComplete();
    }

    private void clearPflagsAndsyncParstamp(CoreEquipmentNode equ) {
        try {
            // Uses a separate session so the flag and parstamp changes are committed on their own,
            // and only when some node was actually modified.
            try (CoreDataSession session = CoreDataSession.open(5)) {
                CoreBACnetEquipmentNode mySessionEqu = (CoreBACnetEquipmentNode) session.getCorrespondingCoreNode(equ);
                ParameterUpload.clearPflags(mySessionEqu);
                ParameterUpload.clearParameterFlags(mySessionEqu);
                MpxDeviceUtilities.updateSyncParstampHelper(mySessionEqu);
                if(session.hasModifiedNode())
                    session.commit();
            } catch (CoreDatabaseException e) {
                // Database and tree-walk failures are logged as faults and never thrown, so
                // parameters that were already written are not reported as a failed download.
                CJProduct.logFault("Unexpected failure trying to clear 'p' flags", e);
            }
        } catch (TreeWalkerException twe) {
            CJProduct.logFault( "Unexpected failure trying to clear 'p' flags", twe );
        }
    }

    /**
     * Passing a null version makes the private overload read the controller's current revision
     * from the device.
     */
    protected void downloadFirmware(CoreHWDevice device, NetworkResults.NodeResults nr) throws MpxException
    {
        downloadFirmware(null, device, nr);
    }

    private void downloadFirmware(String version, final CoreHWDevice device, NetworkResults.NodeResults nr) throws MpxException {
        final String devid = getDeviceId(device);
        final String driverName = device.getDriver().getDefinitionName();

        // The factory picks the firmware strategy for this device; validation, downgrade checks,
        // execution and cold start all go through this one object.
        IFirmwareDownload fd = FirmwareDownloadFactory.create(device, progress, deviceCommunication);

        progress.beginOperation("Validate Driver File{$FOR_DEV}", NetworkStage.ValidateDriverFile);
        // The driver file is validated before anything is written; a file that does not match the
        // controller fails with WrongDriverForController.
        if (!fd.validateDriverFile())
            throw new MpxException(progress.getStage(), NetworkFailureDetail.WrongDriverForController);

        if( version == null)
            version = fd.getFirmwareRevision();

        // When the strategy refuses a downgrade, both versions go into the failure message, with
        // "UNKNOWN" standing for a null controller or driver version.
        if( !fd.canDowngradeWithDriver() ) {
            final String controllerVersion = version == null ? "UNKNOWN" : version;
            final String driverVersion = fd.getDriverVersion();
            final String newVersion = driverVersion == null ? "UNKNOWN" : driverVersion;
            throw new MpxException(progress.getStage(), NetworkFailureDetail.DriverNotDowngradable, new String[] {controllerVersion, newVersion});
        }

        progress.operationComplete();

        // Performs the firmware transfer itself with the driver definition name and the
        // controller's version read above.
        fd.execute(driverName, version);

        boolean needs_restart = fd.needsRestart();
        // Old and new versions are recorded in the per-node results only when the caller supplied
        // a results object.
        if (nr != null) {
            nr.setOldVersion(version);
            nr.setNewVersion(fd.getDriverVersion());
        }

        //  Without a restart, refresh the device binding information right away
        if (!needs_restart) {
            try {
                // Without a restart the device keeps running, so its binding information is
                // refreshed at once; a failure here is only logged.
                deviceCommunication.updateBindingInformationAfterDownload(devid);
            } catch (CJException ex) {
                trace.error("Couldn't update device binding information for device " + device.getDisplayName());
            }
        }

        // With the default Usage this always runs when a restart is needed; a Usage that reports
        // production skips the FORMAT cold start.
        if(needs_restart && !usage.isForProduction())
        {
            progress.beginOperation("Reinitialize Module{$DEV}", NetworkStage.ColdStartModule);
            fd.coldStartModule("FORMAT");
            progress.operationComplete();
        }
    }

    /**
     * Static: the new Usage affects every instance, including downloads already in progress that
     * have not yet reached the restart decision.
     */
    public static void setUsage(Usage aUsage) {
        usage = aUsage;
    }

    @Override
    public void downloadMemory(CoreNode node, NetworkResults.NodeResults nr) throws MpxException
    {
        downloadMemory_internal(node, false, nr);
    }

    @Override
    public void downloadMemoryNoFirmware(CoreNode node) throws MpxException {
        downloadMemory_internal(node, true, null);
    }

    private void downloadMemory_internal(CoreNode node, boolean noFirmware, NetworkResults.NodeResults nr) throws MpxException {
        final MpxPermissionHandler downloadPermissionHandler = new MpxPermissionHandler();
        // Validates the node and resolves its hardware device; the same permission handler is
        // later passed to downloadIndexFile.
        final CoreHWDevice device = validateMemoryDownload(node, progress, downloadPermissionHandler);
        // Decided once, so the driver source file, device source files, equipment source files and
        // the index file are either all included or all skipped.
        final boolean downloadSourceFiles = downloadIncludesSourceFiles(device);
        final String devid = getDeviceId(device);

        CoreEquipmentNode driverNode = device.getDriver();

        // Runs before firmware and any file write, and throws if the device's session has a field
        // data session.
        preserveBAVParameterHistory(device);

        //  Download firmware first unless told not to
        if (!noFirmware) {
            // The remaining task set is sampled before and after the firmware download; if no
            // memory task remains afterwards, the method returns without writing any files.
            TaskSet tasksBefore = progress.getTasksRemaining();
            boolean driverCouldChange = !(tasksBefore.isMemory());
            downloadFirmware(device, nr);
            TaskSet tasksAfter = progress.getTasksRemaining();
            if (!tasksAfter.isMemory()) {
                //  No memory download remains to be done
                return;
            }
        }

        if (downloadSourceFiles) {
            downloadDriverSourceFile(device);
        }

        //  For driver level parameters, we download the DEFAULT.PAR file
        downloadDriverPars(device, true, nr);

        // The locale file is written only for drivers that support value-set files, the same
        // condition used for value sets and the active locale below.
        if (driverNode.supportsValueSetFiles())
        {
            downloadLocalesFile(device);
        }
        // The screen file goes after the driver parameters and the locale file, and before
        // equipment files.
        if(hasScreenFile(device))
        {
            downloadBACViewFile(device, driverNode);
        }

        // device source files (e.g. macros)
        if (downloadSourceFiles) {
            downloadDeviceSourceFiles(device, null, 0);
        }

        // Value-set capable devices get PARFILENUM set to 1 before the equipment download begins.
        if (driverNode.supportsValueSetFiles()) {
            int fileNumber = 1;
            device.setIntAttribute(CoreNodeConstants.PARFILENUM, fileNumber);
        }

        // The count of equipment actually written (phantoms and other node types excluded) is
        // later passed to waitOnReadyState.
        int count = downloadEquipments(device, driverNode, downloadSourceFiles);

        if (downloadSourceFiles) {
            progress.setStage(NetworkStage.DownloadIndexSourceFile); // - should be already
            // The index file is written after every source file, driver, device and equipment, has
            // been sent.
            downloadIndexFile(device, downloadPermissionHandler);
        }

        try {
            if(driverNode.supportsValueSetFiles()) {
                //  Set the active locale on every device.
                deviceCommunication.setActiveLocale(devid, 11);
            }
        }
        catch (MpxInterimException e) {
            // The interim exception from setting the active locale is rewrapped with the current
            // stage, keeping its detail and cause.
            throw new MpxException(progress.getStage(),e.getDetail(),e.getCause());
        }

        progress.beginOperation("WarmStart Module{$DEV}");
        // Warm starts with "ZAP", then waits for the device to report ready, using the equipment
        // count and the driver's warm-start poll timeout, which is -1 when driver info is missing.
        warmStartModule(device, "ZAP");
        try {
            deviceCommunication.waitOnReadyState(device, count, getWarmstartPollTimeout(device));
        }
        catch (MpxInterimException e) {
            throw new MpxException(progress.getStage(),e.getDetail(),e.getCause());
        }

        progress.operationComplete();

        try
        {
            // The serial number is read after the restart and committed on the device's session; a
            // failure is logged and does not fail the download.
            String serialNumber = deviceCommunication.getModuleSerialNumber(devid);
            device.setAttribute(CoreNode.SERIAL_NUMBER, serialNumber);
            device.getSession().commit();
        }
        catch (CJException ex)
        {
            trace.error("Couldn't update device serial number in the database for device " + device.getDisplayName());
        }

        progress.beginOperation("Set time on device{$DEV}");
        progress.setStage(NetworkStage.TimeSyncModule);

        // Time is set last, after the device is ready again following the warm start.
        setTime(device);

        progress.operationComplete();

        if(trace.detail)
            trace.info("Download complete");
    }

    @Override
    public void preserveBAVParameterHistory(CoreNode node) throws MpxException {
        progress.setStage( NetworkStage.SavePreservedParameters );
        // Refuses to run when the node's session has a field data session, failing with
        // FieldDatasessionNotSupported.
        if( node.getSession().getFieldDataSession() != null ) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FieldDatasessionNotSupported);
        }

        // Only nodes in category 4096 or 8192 are processed, in two passes: BAV parameters first,
        // then MSV parameters, both with the same criteria object type.
        try {
            // preserve application parameter history
            if( node.isInCategory(4096) || node.isInCategory(8192) ) {
                // run through BAVs
                PreserveHistory myHistory = new PreserveHistory(new BAVParametersOnlyFilter(), new BAVParametersOnlyCriteria() );
                myHistory.performAction( node );

                // run 	through MSVs
                PreserveHistory MsvHistory = new PreserveHistory(new MsvParametersOnlyFilter(), new BAVParametersOnlyCriteria() );
                MsvHistory.performAction( node );
            }
        } catch (CoreDatabaseException e) {
            // Database trouble maps to FailedToPrepareControllerForDownload; a
            // NetworkVisibilityException passes its parameter string as the message argument.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepareControllerForDownload, e);	// assuming that any problem here is a result of the database having trouble
        } catch ( NetworkVisibilityException e ) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.NetworkVisibleNotSet, e.getParameterString() );		// not making the parameter "display path" here
        }
    }

    @Override
    protected void verifySourceFilesFit(CoreHWDevice device) throws MpxException {
        int cal_size;
        int actual_size;

        try {
            // Compares the space the included source files need with the tank size the device
            // reports; a CJException in either step skips the check entirely.
            cal_size = calculateSizeOfSourceFiles(device, getSourceFiles());

            String devidstr = device.getDeviceId();
            actual_size = this.deviceCommunication.readSourceFileTankSize(devidstr);

            if (trace.detail) {
                trace.info("Actual size accepted: " + actual_size);
            }

        } catch (CJException e) {
            if (trace.on) {
                trace.info("Error occurred during source file fit calculation.  Ignoring because probably due to older driver. Error Info: " + e.getMessage());
            }
            return;
        }

        if (actual_size < cal_size) {
            // When either size is 0, the raw required size is reported. Otherwise it is a rounded
            // percentage, for example 1500 required against 1000 available gives 150.
            int percentTooBig = cal_size;
            if (actual_size != 0 && cal_size != 0) {
                percentTooBig = Math.round(((float) cal_size/(float) actual_size) * 100);
            }
            throw new MpxException(progress.getStage(), NetworkFailureDetail.SourceFilesTooLarge, new String[] {String.valueOf(percentTooBig)});
        }
    }

    /**
     * Calculates the size of the source files required.
     *
     * @param device Device
     * @param sourceFiles Source files
     * @return Size of source files
     * @throws CJException If something goes wrong with the calculation
     */
    protected int calculateSizeOfSourceFiles(CoreHWDevice device, final Map<Integer, List<SourceFile>> sourceFiles) throws CJException {
        int cal_size = 0;
        int num_files = 0;
        // Overhead and alignment come from the driver, so the same files can need different space
        // on different drivers.
        final int source_file_overhead = device.getDriver().getSourceFileOverhead();
        final int source_file_alignment = device.getDriver().getSourceFileAlignment();

        final Collection<List<SourceFile>> sourceFileListc = sourceFiles.values();
        for (final List<SourceFile> sourceFileList : sourceFileListc) {
            for (final SourceFile sourceFile : sourceFileList) {
                // num_files counts every file, included or not, and is used only in the trace
                // message.
                num_files++;
                if (MpxDeviceUtilities.shouldBeIncludedInCalculation(sourceFile)) {
                    // Each included file counts its deflated size plus the per-file overhead,
                    // rounded up to the alignment. Deflated 100, overhead 20 and alignment 16 give
                    // 120, remainder 8, padded to 128; alignment 0 disables the rounding.
                    int cal_size1 = sourceFile.getDeflatedSize() + source_file_overhead;

                    // add padding if necessary
                    if (source_file_alignment != 0) {
                        // ensure multiple of source_file_alignment
                        int uneven = cal_size1 % source_file_alignment;

                        if (uneven > 0) {
                            cal_size1 = cal_size1 + source_file_alignment - uneven;       // make even multiple of sfa
                        }
                    }

                    cal_size += cal_size1;
                }
            }
        }
        if (trace.detail) {
            trace.info("Calculated size required: " + cal_size + " for " + num_files + " source files.");
        }

        return cal_size;
    }

    /**
     * Decides per file whether it counts toward the tank size: MARKER counts only for TOUCHVIEW
     * files, FULL_SOURCE counts for every type, and the exclusion flag is checked only on the
     * TOUCHVIEW branch.
     */
    public static boolean shouldBeIncludedInCalculation(SourceFile sourceFile) {
        //  Source files that are touch view and are not excluded from download and have marker, or full source option
        if (( sourceFile.getType() == SourceFile.Type.TOUCHVIEW) &&
            (!sourceFile.isExcludedFromDownload()) &&
            ((sourceFile.getDownloadOption() == CoreHWDevice.DownloadOptionSetting.MARKER) ||
             (sourceFile.getDownloadOption() == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE))) {
            return true;
        }
        //  or source not touch view and with full source option
        else if (sourceFile.getType() != SourceFile.Type.TOUCHVIEW && sourceFile.getDownloadOption() == CoreHWDevice.DownloadOptionSetting.FULL_SOURCE) {
            return true;
        }
        return false;
    }

    private void downloadLocalesFile(CoreHWDevice device) throws MpxException
    {
        // The locale list always goes to file object 9, whatever the driver's file numbering.
        final String objid = "FILE:9";

        progress.beginOperation("Downloading Locale File{$FOR_DEV}", NetworkStage.DownloadLocalesFile);

        // The object is created with the number of locale ids (ten) as its size, then the ids are
        // written with the same 256 argument used for screen images.
        createFile(device, objid, "LOCALE", SUPPORTED_LOCALE_IDS.length);
        deviceCommunication.writeFileObject(SUPPORTED_LOCALE_IDS, device, objid, 256, progress);

        progress.operationComplete();

        if(trace.detail)
            trace.info( "Download LOCALE File complete" );
    }

    private void downloadBACViewFile(CoreHWDevice device, CoreEquipmentNode driverNode) throws MpxException
    {
        // The SCREENFILE attribute holds the screen file path, split below at the last '/'.
        String path = device.getAttribute(CoreNode.SCREENFILE);

        if (trace.general) {
            trace.info("Preparing to download screen file " + path);
        }

        // TouchView screen files are not sent here, and the method returns before a progress
        // operation begins.
        if (path.endsWith(FileType.TOUCHVIEW.extension())) {
            return;
        }

        progress.beginOperation("Download BACview File{$FOR_DEV}", NetworkStage.DownloadScreen);

        String fileName;
        // "screens/main.bacview" gives path "screens" and name "main.bacview"; with no '/',
        // substring(0) keeps the whole value as the name and the path becomes empty.
        int filenameSeparator = path.lastIndexOf('/');

        fileName = path.substring(filenameSeparator +1);

        if ( filenameSeparator < 0 ) {
            path = "";
        } else {
            path = path.substring(0, filenameSeparator);
        }

        int fileExtPos = fileName.lastIndexOf('.');

        // A ".bacview" extension, in any case, goes through the zipped route; any other name gets
        // ".s37" appended unless it already ends in ".s37" or ".S37", so "main" becomes
        // "main.s37".
        if ((fileExtPos != -1) && "bacview".equalsIgnoreCase(fileName.substring(fileExtPos+1))) {
            //  Load a BACview file
            downloadBacviewScreenFile(device, driverNode, path, fileName);
        } else {
            //  Load a min BACview file
            if (!fileName.endsWith(".s37") && !fileName.endsWith(".S37")) {
                fileName = fileName.concat(".s37");
            }
            // The name is used both as the object name and as the file to read, located under path
            // by the overload that takes a file name.
            downloadScreenFile(device, driverNode, fileName, fileName, path);
        }

        progress.operationComplete();
    }

    public File getEmbeddedIntegratorExecutable(final CoreNode device) throws CoreNotFoundException{
        final String fileName;

       try {
            final DriverInfo driverInfo = DriverInfo.create(device);
            // A driver with no driver info returns null here, and also when it has no MAINEXE file
            // name.
            fileName = driverInfo.getDriverFileName(DriverFileType.MAINEXE.nodeName);
        }
        catch (CoreNotFoundException ex) {
            // this isn't really an error, just means the driver has no embedded executable
            return null;
        }

        // The file is placed under the FIRMWARE_DIR environment directory; null is returned when
        // that variable or the file name is missing, and the file's existence is not checked.
        final String firmwareDir = System.getenv("FIRMWARE_DIR");

        if( firmwareDir == null || fileName == null )
            return null;

        return new File(firmwareDir, fileName);
    }

    /**
     * Check whether all programs can attach to the device's driver and have unique base names.  Throw exception on failure.
     */
    @Override
    public void verifyEquipments(CoreBACnetHWDevice device) throws MpxException {
        // Three checks run in order: CCN device and program limits for IVU integrator devices,
        // attachment of every equipment to the driver, and uniqueness of base definition names.
        final List equipment = device.getEquipment(false);

        // if this is an IVU, check the program & device limits and display an appropriate message
        if( new CcnCoreHelper().isIvuIntegrator(device) ) {
            try {
                CcnLimits ccnLimits = new CcnLimits(device);
                // The device limit is checked before the program limit, so when both are exceeded
                // only TooManyCcnPrograms is reported.
                assertCcnDeviceLimit(ccnLimits);
                assertEquipmentLimit(ccnLimits);
            } catch (CcnException e) {
                // limits could not be determined; skip the check
            }
        }

        String failedEquipments = "";
        // A TreeSet drops exact duplicate definition names, so several equipment using one
        // definition never clash; only different names with the same base do.
        Set<String> uniqueDefRefNames = new TreeSet<String>();
        CoreEquipmentNode equipmentNode;
        final CoreEquipmentNode driverNode = device.getDriver();
        for (Iterator iterator = equipment.iterator(); iterator.hasNext();)
        {
            equipmentNode = (CoreEquipmentNode) iterator.next();
            //  Does this driver allow the connection check?
            try {
                // Each equipment that cannot attach is collected into one comma-separated message,
                // and its name is kept out of the uniqueness check.
                equipmentNode.canAttachToDriver(driverNode, 0);
            }
            catch (CJException e) {
                if (trace.general) {
                    trace.error("Equipment (" + equipmentNode + ") not valid in this type device (" + driverNode + ")");
                }
                if (failedEquipments.length() > 0) {
                    failedEquipments += ", ";
                }
                failedEquipments += "\"" + equipmentNode.getDisplayName() + "\" - " + e.getMessage();
                continue;
            }
            uniqueDefRefNames.add(equipmentNode.getDefinitionName());
        }
        if (failedEquipments.length() > 0) {
            // All attachment failures are reported together in one InvalidControlProgramsForDevice
            // exception before the duplicate-name check runs.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidControlProgramsForDevice, new String[]{failedEquipments});
        }

        for (Iterator iterator = uniqueDefRefNames.iterator(); iterator.hasNext();) {
            String refName = (String)iterator.next();
            // Each name is removed before it is compared with the remaining ones, so each pair is
            // compared once and a name is never compared with itself.
            iterator.remove();
            String baseRefName = refName;
            int index = refName.indexOf("#");
            if (index != -1) {
                // The base is the text before the first '#': "AHU#1" and "AHU#2" both give "AHU"
                // and fail with DuplicateControlProgramNames naming both.
                baseRefName = refName.substring(0, index);
            }
            for (final String refNameOther : uniqueDefRefNames) {
                String baseRefNameOther = refNameOther;
                int indexOther = refNameOther.indexOf("#");
                if (indexOther != -1) {
                    baseRefNameOther = refNameOther.substring(0, indexOther);
                }
                if (baseRefName.equals(baseRefNameOther)) {
                    throw new MpxException(progress.getStage(), NetworkFailureDetail.DuplicateControlProgramNames,
                            new String[] { refName, refNameOther });
                }
            }
        }
    }

    private void assertEquipmentLimit(CcnLimits ccnLimits) throws MpxException { // for IVU, check the program limit and display an appropriate message
        // The current count and the limit are passed as message arguments when the program limit
        // is exceeded.
        final SystemLimitsCheckResult.LimitCheck eqCountCheck = ccnLimits.checkEquipmentLimit();
        if( eqCountCheck.isLimitExceeded() ) {
            String[] limits = new String[]{String.valueOf(eqCountCheck.getCount()),
                                           String.valueOf(eqCountCheck.getLimit())};
            throw new MpxException(progress.getStage(), NetworkFailureDetail.TooManyPrograms, limits);
        }
    }

    private void assertCcnDeviceLimit(CcnLimits ccnLimits) throws MpxException { // for IVU, check the device limit and display an appropriate message
        // Same pattern as the program limit, but for the device count, failing with
        // TooManyCcnPrograms.
        final SystemLimitsCheckResult.LimitCheck deviceCountCheck = ccnLimits.checkDeviceLimit();
        if( deviceCountCheck.isLimitExceeded() ) {
            String[] limits = new String[]{String.valueOf(deviceCountCheck.getCount()),
                                           String.valueOf(deviceCountCheck.getLimit())};
            throw new MpxException(progress.getStage(), NetworkFailureDetail.TooManyCcnPrograms, limits);
        }
    }

    /**
     *  Download all of the equipments for the given device node
     */
    private int downloadEquipments(CoreHWDevice device, CoreEquipmentNode driverNode, boolean downloadSource) throws MpxException
    {
        // Counts only equipment actually written; the total is returned for waitOnReadyState after
        // the warm start.
        int count = 0;
        final List equipmentList = device.getEquipment(false);
        for (int i = 0; i < equipmentList.size(); i++)
        {
            CoreEquipmentNode equipment = (CoreEquipmentNode) equipmentList.get(i);
            // Entries of any node type other than 207 are skipped without being counted.
            if ( equipment.getNodeType() != 207 )
            {
                continue;
            }

            if(equipment.isPhantom())
            {
                if(trace.general)
                {
                    trace.info("Skipping over phantom equipment: " + equipment);
                }
                continue;
            }

            CoreDataSession session = null;

            try
            {
                // Each equipment is handled in its own session opened from the device's session;
                // it is committed only if a node changed and closed in finally even when a
                // download throws.
                session = CoreDataSession.open(device.getSession());

                final CoreEquipmentNode myequip = (CoreEquipmentNode) session.getCorrespondingCoreNode(equipment);
                // The program number shapes the file ids: program 3 writes its RP to "FILE:309",
                // its CP to 300 plus the parameter file modulo, and its value sets to "FILE:320"
                // and up.
                final int number = myequip.getProgramNumber();

                downloadRP(device, myequip, number);
                // create=true: the CP object is created on the device before it is written, unlike
                // the rewrite in downloadEquipmentParameters.
                downloadCP(device, myequip, true);   //  Always force the CP file to be written

                if(driverNode.supportsValueSetFiles())
                    downloadVS(device, myequip, number);

                if (downloadSource) {
                    // Equipment source files follow that equipment's RP, CP and value-set files.
                    downloadEquipmentSourceFiles(device, myequip, number);
                }

                count++;  //  Increment count used to reset the device during warm start
                if (session.hasModifiedNode())
                    session.commit();
            }
            catch (CoreDatabaseException e) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToOpenDatabase, e);
            }
            finally {
                if (session != null) {
                    session.close();
                }
            }
        }
        if (trace.detail) {
            trace.info("Download equipments complete");
        }
        return count;
    }

    private void downloadBacviewScreenFile(CoreHWDevice device, CoreEquipmentNode driverNode, String path, String fileName) throws MpxException {

        // The .bacview file is resolved and validated first; its own name then selects which zip
        // entry holds the screen image.
        final File file = getValidatedFile(path, fileName);

        // The entry name is the .bacview base name with ".s37", so "main.bacview" looks for
        // "main.s37" inside the archive.
        String s37Filename = fileName.substring(0, fileName.lastIndexOf('.')) + ".s37";

        InputStream s37InputStream = null;

        SignedZipStreamDataInputter inputter = null;
        try
        {
            FileInputStream inputStream = new FileInputStream (file);

            // Reads the archive through the signed-zip inputter, with both signature callbacks
            // replaced by no-ops in DownloadSignedZipInteraction.
            inputter = new SignedZipStreamDataInputter(new ZipInputStream(inputStream), new DownloadSignedZipInteraction());
            EntryInputStreamInfo entryStream = inputter.getInputStream(s37Filename);
            if (null == entryStream)
            {
                //  If signed file not found, remove signature and retry
                String newEntryName = removeDownloadSignature(s37Filename);
                if (newEntryName != null) {
                    entryStream = inputter.getInputStream(newEntryName);
                }
                if (null == entryStream) {
                    throw new CJException("Screen file: " + s37Filename + " not found in BACView file named: " + fileName +
                                          " Verify 1) BACView file contains screen file and 2) BACView and screen file have the same base name.");
                }
            }
            s37InputStream = entryStream.inputStream;
            // The full path + separator + name is passed as the screen path used in BadScreen
            // messages.
            downloadScreenFile(device, driverNode, s37InputStream, fileName, path + File.separator + fileName);
        }
        catch (NoSuchAlgorithmException e) {
            String corrupt = path + File.separator + fileName;
            throw new MpxException(progress.getStage(), NetworkFailureDetail.BadScreen, corrupt, e);
        } catch (CJException e) {
            if (trace.on) {
                trace.error(e.getMessage(), e);
            }
            String corruptBACviewFileName = path + File.separator + fileName;
            throw new MpxException(progress.getStage(), NetworkFailureDetail.BadScreen, corruptBACviewFileName, e);
        } catch (IOException e) {
            String missingBACviewFileName = path + File.separator + fileName;
            if (trace.on) {
                trace.error("Missing BACview file: " + missingBACviewFileName , e);
            }
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, missingBACviewFileName, e);
        } finally
        {
            // closeQuietly accepts null, so cleanup is correct even when a failure happened before
            // either stream was assigned.
            IOUtils.closeQuietly(s37InputStream);
            IOUtils.closeQuietly(inputter);
        }
    }

    /**
     * Both callbacks are empty, so this class takes no action when signatures are absent or do not
     * match an entry.
     */
    private class DownloadSignedZipInteraction extends BasicSignedZipStreamInputterInteraction {
        public void noSignaturesFound() {
        }

        public void signatureMismatch(String entryName) {
        }
    }

    /**
     * This converts a full file name to a base name by removing
     * the signature text, keeping the extension.
     * <p>
     * Example: ComptSet#IP-DA#MAC-001122334455.tox becomes ComptSet.tox
     * @param fullFileName File name
     * @return Base file name, or null if the name has no signature
     */
    private String removeDownloadSignature(String fullFileName) {
        int indexOfPound = fullFileName.indexOf('#');

        // make sure signature exists
        if (-1 == indexOfPound) {
            // Only names with a '#' are treated as signed; the caller uses null to mean there is
            // nothing to retry.
            return null;
        }

        // The extension is taken from the last '.' and the first '#' lies before it in a signed
        // name: "A#B.s37" gives "A#B", then "A", then "A.s37".
        String extension = getFileNameExtension(fullFileName);
        String fileName = FilenameUtils.removeExtension(fullFileName);

        String baseFileName = fileName.substring(0, indexOfPound);

        return baseFileName + extension;
    }

    /**
     * Extension of a filename. This returns a string starting with the period.
     *
     * @param fileName File name
     * @return Extension of the file name
     */
    public static String getFileNameExtension(String fileName) {
        // The result keeps the dot: "x.tar.gz" gives ".gz", and "README" gives "".
        int indexOfDot = fileName.lastIndexOf('.');

        if (indexOfDot == -1) {
            return "";
        }

        return fileName.substring(indexOfDot, fileName.length());
    }

    @SuppressWarnings({"CastToConcreteClass"})
    @Override
    protected void downloadScreenFile(final CoreHWDevice device, CoreEquipmentNode driverNode, final InputStream inputStream, final String objectName, final String screenPath) throws MpxException
    {
        // File object 6 is used unless the driver supports value-set files; then the active locale
        // picks the number, and locale 11 maps to 30.
        int bacviewScreenFileNumber = 6;
        if (driverNode.supportsValueSetFiles()) {
            bacviewScreenFileNumber = getBACViewScreenFileNumForLocale( ACTIVE_LOCALE_ID );
        }

        final String objid = "FILE:" + bacviewScreenFileNumber;
        byte[] image = new byte[0];

        try
        {
            // The S-record text is parsed completely and turned into the device image before any
            // file object is created.
            final SRecordManager srecordmanager = new SRecordManager(inputStream);
            srecordmanager.readSRecords();
            image = srecordmanager.makeMpxImage();
            srecordmanager.close();
        }
        catch (SRecordException e) {
            // A malformed S-record fails with BadScreen naming the screen path, before anything is
            // written to the device.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.BadScreen, screenPath, e);
        }
        // The object is created with the image length as its size, then written with the 256
        // argument.
        createFile(device, objid, objectName, image.length);
        deviceCommunication.writeFileObject(image, device, objid, 256, progress);
    }

    /**
        Download driver parameters (PAR.PRM) only.
    */
    @Override
    public void downloadDriverParameters(CoreHWDevice device, NetworkResults.NodeResults nr) throws MpxException {
        // false rewrites the current driver parameters through downloadEquipmentParameters,
        // skipping the default parameter set and the value sets.
        downloadDriverPars(device, false, nr);
    }

    private void downloadDriverPars(CoreHWDevice device, boolean downloadDefaultParSet, NetworkResults.NodeResults nr) throws MpxException {
        // Fails with FieldDatasessionNotSupported when the device's session has a field data
        // session.
        if( device.getSession().getFieldDataSession() != null ) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FieldDatasessionNotSupported);
        }

        if(trace.verbose)
            trace.info( "Downloading Module Driver Pars" );

        CoreEquipmentNode driverNode = device.getDriver();

        //  Create an informational string which can be used to identify who requested this driver download
        //  as well as when it was requested
        String downloadByString = DownloadInfoHelper.buildDownloadByString( device, nr != null ? nr.getRequestingOperator().getDisplayName() : "");
        driverNode.setDownloadId(downloadByString);

        try
        {
            // Writes the server revision, or 0 for an unsigned driver, into the driver's rSpare
            // parameter and commits before the parameter image is built from the driver node.
            setMinServerRevision(device);
        }
        catch (CJException e)
        {
            e.addInfo("Can not set minimum driver revision for " +  device);
            final String displayPath = device.getDisplayPath(LanguageManager.getSystemLocale());
            throw new MpxException(progress.getStage(), NetworkFailureDetail.CorruptParameters, displayPath, e);
        }

        if (downloadDefaultParSet) {
            // The default set is rewritten in place (create=false), whether or not anything
            // changed.
            downloadCP(device, driverNode, false);
        } else {
            downloadEquipmentParameters(driverNode);
        }

        // Driver value sets use program number 0, so their ids have no prefix: "FILE:20" and up.
        if (downloadDefaultParSet && driverNode.supportsValueSetFiles()) {
            downloadVS(device, driverNode, 0);
        }
    }

    private void downloadRP(CoreHWDevice device, CoreEquipmentNode equipment, int number) throws MpxException
    {
        progress.beginOperation("Downloading control program for equipment " +
            equipment.getPath(), NetworkStage.DownloadEquipmentProgram);

        if (trace.verbose)
        {
            trace.info( "Downloading RP for " + equipment.getDefinitionName() );
        }

        // The id is the program number followed by the text "09": program 3 gives "FILE:309" and
        // program 12 gives "FILE:1209".
        String objid = "FILE:" + number + "09";
        // The object name drops any '#' signature: "PRG:VAV#sig" becomes "PRG:VAV".
        String name = "PRG:" + equipment.getDefinitionName();

        //  If this name includes a signature, then we strip off the signature
        //  and just download the file unsigned
        int index = name.indexOf("#");
        if (index != -1) {
            if (trace.detail) {
                trace.info("Stripping the download signature to get RP file name for :" + name);
            }
            name = name.substring(0, index);
        }
        // A failure while building the image throws CorruptProgram before the file object is
        // created.
        byte[] contents = makeRPDefinition(equipment);
        downloadNewFile(device, objid, name, contents);

        progress.operationComplete();
    }

    private int getDefaultParFileNum(CoreEquipmentNode equipment)
    {
        int number = equipment.getProgramNumber();
        // Program 3 with modulo 1 gives parameter file 301, which becomes "FILE:301" and
        // "PARS:GCP301" in downloadCP.
        return (number * 100) + equipment.getParFileModulo();
    }

    /**
    * Get the file number for the BACview screen file to load into this locale
    */

    private int getBACViewScreenFileNumForLocale(int localeId) {
        // A locale not in the supported list falls back to the first screen file number, 30.
        for (int i=0; i<SUPPORTED_LOCALE_IDS.length; i++) {
            if (localeId == SUPPORTED_LOCALE_IDS[i]) {
                return DEFAULT_BACVIEW_SCREEN_FILE_NUMBERS[i];
            }
        }
        // not found in the supported list.  Return the first one.
        return DEFAULT_BACVIEW_SCREEN_FILE_NUMBERS[0];
    }

    private void downloadCP(CoreHWDevice device, CoreEquipmentNode equipment, boolean create) throws MpxException
    {
        // Equipment in category 8192 reports DownloadEquipmentParameters; everything else,
        // including drivers, reports DownloadDriverParameters.
        NetworkStage stage = equipment.isInCategory(8192)
            ? NetworkStage.DownloadEquipmentParameters : NetworkStage.DownloadDriverParameters;

        progress.beginOperation("Downloading Parameters for equipment " +
            equipment.getPath(), stage);

        // program_location is updated before the parstamp is set and the session committed, so the
        // written image carries it.
        ensureProgramLocationMatchesDisplayName(equipment);

        int number = getDefaultParFileNum(equipment);

        if(trace.verbose)
            trace.info("Downloading CP for " + equipment);

        final String objid = "FILE:" + number;
        final String name = "PARS:GCP" + number;

        //  Update the parstamp of the equipment
        equipment.setParStamp(equipment);

        // Only for drivers, set the overrideable parameter values into the database
        if (equipment.isInCategory(1048576)) {
            // Only equipment in category 1048576 gets the device's instance override values set
            // before the commit.
            InstanceOverride.setValues(device);
        }

        //  Commit any changes made to the parstamp and nvio values
        equipment.getSession().commit();

        // The image is built after the commit, from the equipment's own session state.
        byte[] contents = makeCPInstance(getDeviceId(device), equipment);
        // create=true creates the object sized to the image first; otherwise the existing object
        // is overwritten.
        if(create)
            downloadNewFile(device, objid, name, contents);
        else
            deviceCommunication.writeFileObject(contents, device, objid, 0, progress);

        // The p flags and sync parstamp are updated in a separate session after the file write
        // returns.
        clearPflagsAndsyncParstamp(equipment);

        progress.operationComplete();
    }

    private void downloadVS(CoreHWDevice device, CoreEquipmentNode equipment, int number) throws MpxException
    {
        if(trace.verbose)
            trace.info("Downloading ValueSets for " + equipment);

        // With no value sets a single default file is written; otherwise one file per value set,
        // numbered 20 + index.
        List<ValueSetMap> valueSets = equipment.getValueSets();
        if(valueSets.isEmpty())
        {
            final int file = DEFAULT_PAR_FILE_NUMBERS[0];
            final String name = "DEFPARS:GCP" + number;

            // for program number 0, nothing is prepended to the file number
            String objid;
            // Ids are concatenated as strings: program 3 gives "FILE:320", and program 0 gives
            // plain "FILE:20".
            if(number != 0 )
                objid = "FILE:" + number + file;
            else
                objid = "FILE:" + file;

            downloadVSHelper(device, equipment, null, objid, name);
        }
        else
        {
            for(int i = 0; i<valueSets.size(); i++)
            {
                // DEFAULT_PAR_FILE_NUMBERS holds ten numbers, one per value-set index 0 to 9;
                // value set 2 of program 3 becomes "FILE:322", named "DEFPARS:GCP3_2".
                final int file =  DEFAULT_PAR_FILE_NUMBERS[ i ];
                final String name = "DEFPARS:GCP" + number + "_" + i;
                String objid;
                if(number != 0 )
                    objid = "FILE:" + number + file;
                else
                    objid = "FILE:" + file;

                downloadVSHelper(device, equipment, null, objid, name);
            }
        }
    }

    private void downloadVSHelper(CoreHWDevice device, CoreEquipmentNode equipment, String vs, String objid, String name) throws MpxException {

        progress.beginOperation("Downloading value set for " +
            equipment.getDisplayPath(), NetworkStage.DownloadEquipmentValueSetFiles);

        // When the driver supports saving last parameters, the equipment's current image is
        // written as is; otherwise a reverted copy is built in a work session.
        if (device.getDriver().supportsSaveLastParameters()) {
            byte[] contents = makeCPInstance(getDeviceId(device), equipment);
            downloadNewFile(device, objid, name, contents);
        } else {
            CoreDataSession session = null;
            try {
                // The work session is never committed, so reverting to the definition and the
                // other edits below affect only the image built here.
                session =  CoreDataSession.open(equipment.getSession());

                CoreEquipmentNode workEq = (CoreEquipmentNode) session.getCorrespondingCoreNode(equipment);

                RevertToDefinitionHelper helper = new RevertToDefinitionHelper(workEq);

                helper.saveState();

                // if vs is null, that means the value set to be activated should already be set in the
                // CoreEquipmentNode
                if (vs != null) {
                    workEq.setValueSet(vs);
                }

                // The revert runs between saveState and restoreState(true) on the work equipment,
                // after the value set named by vs is activated when vs is not null.
                helper.doRevert();
                helper.restoreState(true);

                //  Set the server revision number for these categories
                if (workEq.isInCategory(3145728)) {
                    // Equipment in category 3145728 gets the current server revision in rSpare;
                    // otherwise category 2105344 gets program_location from its display name.
                    CoreNode driverServerRevisionNode = workEq.evalToNode("syspars/mpx_pars/rSpare");
                    driverServerRevisionNode.setValueString(Integer.toString(CJProduct.getServerRevision()));
                }
                //  Otherwise, for these categories, set program/program_location to the display name
                else if (workEq.isInCategory(2105344)) {
                    ensureProgramLocationMatchesDisplayName(workEq);
                }

                //  Preserve the instance number from the equipment being downloaded onto the work equipment
                CoreEquipmentNode eqNode = equipment;
                List objectNodes = eqNode.getAllObjectNodes();

                // Instance numbers are copied from the original equipment's object nodes onto
                // their work copies, so the reverted image keeps the same object instances.
                for (Iterator it = objectNodes.iterator(); it.hasNext();) {
                    CoreObjectNode objectNode = (CoreObjectNode) it.next();
                    CoreObjectNode workObjectNode = (CoreObjectNode) session.getCorrespondingCoreNode(objectNode);
                    workObjectNode.setInstanceNumber(objectNode.getInstanceNumber());
                }

                // The work copy's parstamp is set to "18000" before its image is built.
                workEq.setParStampValue("18000");

                byte[] contents = makeCPInstance(getDeviceId(device), workEq);

                downloadNewFile(device, objid, name, contents);

            } catch (CoreDatabaseException e) {
                // Session failures map to FailedToOpenDatabase; an expression failure while
                // evaluating the rSpare path maps to NoValueSet.
                throw new MpxException(progress.getStage(),NetworkFailureDetail.FailedToOpenDatabase,e);
            } catch (CoreExpressionException e) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.NoValueSet, e);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }
        progress.operationComplete();
    }

    private void downloadEquipmentSourceFiles(CoreHWDevice device, CoreNode equipment, int programNumber) throws MpxException {
        // Differs from downloadDeviceSourceFiles only in the stage set before the shared loop
        // runs.
        progress.setStage(NetworkStage.DownloadEquipmentSourceFiles);
        downloadSourceFiles(device, equipment, programNumber);
    }

    private void downloadDeviceSourceFiles(CoreHWDevice device, CoreNode equipment, int programNumber) throws MpxException {
        // Device-level files use the DownloadScreenSourceFiles stage; callers pass program number
        // 0.
        progress.setStage(NetworkStage.DownloadScreenSourceFiles);
        downloadSourceFiles(device, equipment, programNumber);
    }

    @Override
    protected void prepareForSourceFileDownload(CoreHWDevice device, SourceFile sourceFile, int size, CJTimeStamp fieldTimeStamp) throws MpxException {
        final int objectInstance = sourceFile.getBACnetInstanceNumber();
        // The object id and name both use the file's own BACnet instance number, for example
        // "File:50" and a name ending in ":50" for instance 50.
        final String objid = "File:" + objectInstance;
        final String objName = sourceFile.getType().toString() + ":" + objectInstance;

        // No object is created for a zero or negative size; the timestamp passed along is the
        // field timestamp.
        if (size > 0) {
            createFile(device, objid, objName, size, fieldTimeStamp);
        }
    }

    @SuppressWarnings({"CastToConcreteClass"})
    private void downloadSourceFiles(CoreHWDevice device,  CoreNode equipment, int programNumber) throws MpxException
    {
        // Source files are keyed by program number; a program with no entry downloads nothing
        // here.
        final List<SourceFile> sourceFilesForProgram = getSourceFiles().get(programNumber);

        if (sourceFilesForProgram != null) {
            for (SourceFile sourceFile : sourceFilesForProgram) {
                // driver source files handled elsewhere
                if (sourceFile.getType() != SourceFile.Type.DRIVER) {
                    // user has set the source file exclusion checkbox so ignore one here
                    if (!sourceFile.isExcludedFromDownload()) {
                        downloadUserFile(device, equipment, sourceFile);
                    }
                    // touchview has other stuff to do whether it's excluded or not
                    if (sourceFile.getType() == SourceFile.Type.TOUCHVIEW) {
                        // A TouchView file's access specifiers are written to FILE:41 even when
                        // the file itself is excluded, and each TouchView file in the list
                        // recreates FILE:41.
                        final List<String> accessSpecifiers = ((TouchViewSourceFile) sourceFile).getAccessSpecifiers();
                        downloadFile41(device, accessSpecifiers);
                    }
                }
            }
        }
    }

    private void downloadFile41(CoreHWDevice device, List<String> accessSpecifiers) throws MpxException
    {
        // contents of the touch view file
        // if empty - note that this will result in an empty file(41) to be downloaded marking that this appmblock does not export information

        progress.beginOperation("Downloading " + SourceFile.Type.TOUCHVIEW + " for " + device.getDisplayPath());

        // The specifiers are collected in memory first so the object can be created with its exact
        // byte size.
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        // Each specifier is written as one line with the platform line separator; the flush before
        // data.size() makes the size include every line, and an empty list gives a zero-length
        // file.
        try (final PrintWriter out = new PrintWriter(data)) {
            for (final String accessSpec : accessSpecifiers) {
                out.println(accessSpec);
            }
            out.flush();
            this.createFile(device, "FILE:41", "TOUCHVIEW",  data.size(), null);
            deviceCommunication.writeFileObject(data.toByteArray(), device, "FILE:41", 0, progress);
        }

        progress.operationComplete();
    }

    /**
     * Perform cold start (fresh start) or pre-download reset of a device.
     */
    @Override
    public void coldStartModule(CoreHWDevice device, String password) throws MpxException
    {
        // The cold start goes through the same firmware strategy used for downloads, with the
        // caller's password.
        final IFirmwareDownload fd = FirmwareDownloadFactory.create(device, progress, deviceCommunication);
        fd.coldStartModule(password);
    }

    @Override
    public void warmStartModule(CoreHWDevice device, String password) throws MpxException
    {
        try
        {
            progress.setStage(NetworkStage.WarmStartModule);

            if ( trace.verbose )
            {
                trace.info ("WarmStarting " + device + " with \"" + password + "\"");
            }
            // Uses the driver's warm-start timeout when one is set; otherwise the 7000 ms default
            // plus the driver's extra warm-start delay.
            final int delay = getRestartDelay(device, 1, warmStartPostTimeout);
            // Type 1 requests a warm start, with the delay computed above.
            deviceCommunication.reinitModule(getDeviceId(device), 1, delay, password);
        }
        catch (CJException e)
        {
            // Any CJException becomes FailedToWarmStart, and its cause is not attached.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToWarmStart);
        }
    }

    public static int getWarmstartPollTimeout(CoreNode device) {
        try {
            // -1 is returned when the device has no driver info; the value is passed to
            // waitOnReadyState.
            return DriverInfo.create(device).getWarmstartPollTimeout();
        }
        catch (CoreNotFoundException ex) {
            return -1;
        }
    }

    private void downloadNewFile(CoreHWDevice device, String objid, String name, byte[] contents) throws MpxException
    {
        // The object is created with the exact content length before the contents are written with
        // argument 0.
        createFile(device, objid, name, contents.length);
        deviceCommunication.writeFileObject(contents, device, objid, 0, progress);
    }

    /**
     * Called for each node during GcpWalker.walkInstanceProperties; it writes each qualifying
     * parameter into the shared buffer at its access offset, so the walk order does not matter.
     */
    private static class makeCPInstanceCallback implements GcpWalker.NodeCallback{
        ASNBuffer buffer;
        String device;

        private makeCPInstanceCallback(ASNBuffer buffer, String devid){
            this.buffer = buffer;
            this.device = devid;
        }

        @Override
        public void gcpNodeCallback(CoreNode node) throws CJException
        {
            // skip nodes not marked to download, so the CP file sizes stay valid
            if (!node.getIsDownloaded()) {
                return;
            }

            final AccessSpecifier access = node.getAccess();

            // skip nodes whose access is empty
            if (!access.isGen5AccessType() && node.getAccessString().isEmpty()) {
                return;
            }

            // An invalid access specifier aborts the whole walk with error 4907, naming the node
            // and the specifier.
            if (access.isInvalid()) {
                throw new CJException(4907,
                        "Access specifier for \"" + node + "\" is invalid: " + access);
            }

            // Only BFILE-method specifiers of PAR type are written; any other method or type is
            // skipped silently.
            if (access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_BFILE) {
                return;
            }

            if (access.getTypeAsEnum() != AccessType.ACCESS_TYPE_PAR) {
                return;
            }

            final int offset = access.getOffset();
            final int size = access.getSize();

            final Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();

            // The cursor is moved to the node's offset before writing, and the coder then writes
            // size bytes in the node's encoding for this device id.
            buffer.setWriteCursor(offset);
            final FileCoder coder = FileCoder.getCoder();
            coder.writeFile(node, buffer, size, encoding, device);
        }
    }

    private void setMinServerRevision(CoreHWDevice device) throws CoreNotFoundException
    {
        int revision = 0;
        // The revision is 0 for an unsigned driver, otherwise the current server revision.
        if (this.driverIsSigned(device))
        {
            revision = CJProduct.getServerRevision();
        }

        // Throws CoreNotFoundException if any step of driver/syspars/mpx_pars/rSpare is missing;
        // the device session is committed at once.
        device.getChild("driver").getChild("syspars").getChild("mpx_pars").getChild("rSpare").setValueString(Integer.toString(revision));

        device.getSession().commit();
    }

    /**
     * Protected wrapper that lets subclasses reach the private driver-parameter builder.
     */
    protected byte[] testmakeDriverPars(String devid, CoreHWDevice device, CoreEquipmentNode driverNode) throws MpxException {
        return makeDriverPars(devid, device, driverNode);
    }

    /**
     * Protected wrapper that lets subclasses reach the private CP image builder.
     */
    protected byte[] testmakeCPInstance(String devid, CoreEquipmentNode equipment) throws MpxException {
        return makeCPInstance(devid, equipment);
    }

    private byte[] makeDriverPars(String devid, CoreHWDevice device, CoreEquipmentNode driverNode) throws MpxException
    {
        try
        {
            if(trace.detail)
            {
                trace.info("makeDriverParsInstance for equipment: " + device);
            }

            // Writes the minimum server revision before building the image, so the driver's rSpare
            // value ends up in the returned bytes.
            setMinServerRevision(device);
            return makeCPInstance(devid, driverNode);
        }
        catch (CJException e)
        {
            // Any CJException gets context added and becomes CorruptParameters, naming the
            // device's display path in the system locale.
            e.addInfo("Can not create driver parameters file for " +  device);
            final String displayPath = device.getDisplayPath(LanguageManager.getSystemLocale());
            throw new MpxException(progress.getStage(), NetworkFailureDetail.CorruptParameters, displayPath, e);
        }
    }

    protected boolean driverIsSigned( CoreNode device )
    {
        try
        {
            // Only whether getAutoVersion throws matters; its return value is ignored.
            DriverInfo.create(device).getAutoVersion();
            return true;
        }
        catch ( CJException e )
        {
            return false;
        }
    }

    private byte[] makeCPInstance(String devid, CoreEquipmentNode equipment) throws MpxException
    {
        try
        {
            if(trace.verbose)
            {
                trace.info("makeCPInstance for equipment: " + equipment);
                trace.info("makeCPInstance asnBuffer size: " + equipment.getIntAttribute(CoreNode.PARFILESIZE));
            }

            final int parFileSize = equipment.getIntAttribute(CoreNode.PARFILESIZE);
            // The buffer is created with the equipment's declared parameter file size, and each
            // callback writes at its access offset inside it.
            final ASNBuffer asn = new ASNBuffer(parFileSize);

            if(trace.verbose)
            {
                trace.info("Calling walkInstanceProperties");
            }

            // Every instance property of the equipment passes through the callback; an invalid
            // access specifier stops the walk with a CJException.
            GcpWalker.walkInstanceProperties(equipment, new makeCPInstanceCallback(asn, devid));

            // make sure cursor is at EOF
            asn.setWriteCursor(parFileSize);
            return asn.getData();
        }
        catch (CJException e)
        {
            e.addInfo("Can not make a CP instance for " + equipment);
            final String displayPath = equipment.getDisplayPath(LanguageManager.getSystemLocale());

            // A missing schedule category gets its own failure detail; every other CJException
            // becomes CorruptParameters.
            if(e instanceof CJMissingScheduleCategoryException)
            {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingScheduleCategory, new String[] {displayPath});
            }

            throw new MpxException(progress.getStage(), NetworkFailureDetail.CorruptParameters, displayPath, e);
        }
    }

    private byte[] makeRPDefinition(CoreNode equipment) throws MpxException
    {
        try {
            ByteArrayOutputStream sequenceByteStream = new ByteArrayOutputStream();
            DataOutputStream sequenceDataStream = new DataOutputStream(sequenceByteStream);
            ByteArrayOutputStream xdataByteStream = new ByteArrayOutputStream();
            DataOutputStream xdataDataStream = new DataOutputStream(xdataByteStream);

            // Blocks are written in the execution order GcpWalker returns for the equipment.
            List executionOrder = GcpWalker.getExecutionOrder(equipment);

            int i = 0;
            while (i < executionOrder.size()) {
                CoreNode ref = (CoreNode)executionOrder.get(i);
                // Each entry refers to its block declaration through the TARGET attribute, and
                // that declaration supplies the id, inputs and xdata.
                CoreNode cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);
                // If we hit the terminal microblock, we're done
                // If we don't have this, '\m split' will cause a problem if '\m split' appears in the schedule
                // before the rest of the program
                if ( cbDecl.getReferenceName().equals(terminalMicroblock) ) {
                    if (trace.general) {
                        trace.error("WARNING: sequence terminating on " + terminalMicroblock);
                    }
                    break;
                }
                // A block whose id writeMbid skips still contributes its inputs and xdata.
                writeMbid(cbDecl, sequenceDataStream);
                writeInputList(cbDecl, sequenceDataStream);
                writeXdata(cbDecl, xdataDataStream);
                i++;
            }

            // Don't need the ArrayList anymore now that we've iterated through.
            executionOrder = null;

            // write terminating 0xFFFF
            sequenceDataStream.writeShort(-1);

            // The 18-byte header is one short and four ints. With a 40-byte sequence, including
            // the trailing 0xFFFF, and 10 bytes of xdata, the sequence offset is 18, the xdata
            // offset 58 and the total 68.
            final int headerSize = 18;
            final int sequenceOffset = headerSize;
            final int sequenceSize = sequenceDataStream.size();
            final int xdataOffset = sequenceOffset + sequenceSize;
            final int xdataSize = xdataDataStream.size();
            final int totalSize = xdataOffset + xdataSize;

            ByteArrayOutputStream rpdefByteStream = new ByteArrayOutputStream( totalSize );
            DataOutputStream rpdefDataStream = new DataOutputStream(rpdefByteStream);

            // DataOutputStream writes big-endian: the short 1, then sequence size, sequence
            // offset, xdata size and xdata offset.
            rpdefDataStream.writeShort(1);
            rpdefDataStream.writeInt(sequenceSize);//mecDataSize
            rpdefDataStream.writeInt(sequenceOffset);
            rpdefDataStream.writeInt(xdataSize);
            rpdefDataStream.writeInt(xdataOffset);

            // append main body to header file
            sequenceByteStream.writeTo(rpdefByteStream);
            xdataByteStream.writeTo(rpdefByteStream);

            return rpdefByteStream.toByteArray();
        }
        catch (Exception e) {
            // Any exception while building the image, checked or not, becomes CorruptProgram
            // naming the equipment's display path.
            final String displayPath = equipment.getDisplayPath(LanguageManager.getSystemLocale());
            throw new MpxException(progress.getStage(), NetworkFailureDetail.CorruptProgram, displayPath, e);
        }
    }

    private void writeMbid(CoreNode cbDecl, DataOutputStream data)
        throws CJException, IOException
    {
        try {
            int mbID;

            mbID = getMbid(cbDecl);
            // Tolerated (-1) and modeled (-2) blocks write no id word.
            if (mbID == MPX_TOLERATED_MICROBLOCK || mbID == MPX_MODELED_MICROBLOCK) {
                return;
            }

            // The high bit is set on the id: id 5 is written as 0x8005, and writeShort keeps only
            // the low 16 bits.
            data.writeShort( mbID | 0x8000 );
        }
        catch (CJException ex) {
            // Error 4921 from getMbid is tolerated silently; every other error propagates.
            if (ex.getErrorNumber() == 4921) {
                // Don't write anything into the database, but we need to tolerate
                // situations where we've no driver / ccb definition.
                return;
            }
            throw ex;
        }
    }

    /**
     * Sentinel results of getMbid, negative so they cannot collide with ids read from properties;
     * G5_CORE_MICROBLOCK is returned for any exec name beginning "E5".
     */
    public static final int MPX_TOLERATED_MICROBLOCK = -1;
    public static final int MPX_MODELED_MICROBLOCK = -2;
    public static final int G5_CORE_MICROBLOCK = 1000;

    /**
     * Return the MBID (microblock id) based on the microblock definition
     *
     * @param cbDecl Microblock to search
     * @return the <exec> value.
     * @throws CJException if something goes wrong
     */
    @SuppressWarnings({"CastToConcreteClass"})
    public static int getMbid(CoreNode cbDecl) throws CJException
    {
        CoreNode cbDef = null;

        String mbExecName;

        try {
            // A missing DEFINITION leaves cbDef null, so the catch goes straight to error 4921.
            cbDef = cbDecl.getCoreNodeAttribute(CoreNode.DEFINITION);

            mbExecName = cbDef.getChild("exec").getValueString();
        }
        catch (CoreNotFoundException e)
        {
            if (cbDef != null) {
                final String parentRef =  cbDef.getParent().getReferenceName();
                if (parentRef.equals("cbs")) {
                    //  Don't track this reference if it is a CORE microblock
                    return MPX_TOLERATED_MICROBLOCK;
                }
                else if (parentRef.equals("gen5")) {
                    //  Don't download any Gen5 blocks to BACnet devices
                    return MPX_TOLERATED_MICROBLOCK;
                }
                else if (parentRef.equals("bacnet")) {
                    //  Don't download any BACnet blocks to MPX devices
                    return MPX_MODELED_MICROBLOCK;
                }
            }
            // Reached when the definition is missing, or when it has no exec child and its parent
            // is not cbs, gen5 or bacnet.
            String msg = "Cannot determine \"exec\" mbID for "+ cbDecl;

            if (trace.general)
                trace.error(msg);

            throw new CJException(4921,msg);
        }

        // Exec names starting with "E5" return 1000 without any property lookup.
        if (mbExecName.startsWith("E5")) {
            //  We've got an E5 execb, which is handled as a special case
            return G5_CORE_MICROBLOCK;
        } else {
            // Other names are looked up as the product property "mbid." plus the exec name, so
            // exec "PID" reads mbid.PID; a missing property throws 4908.
            int mbID = CJProduct.getIntProperty("mbid." + mbExecName, -1);

            if (mbID == -1) {
                String msg = "mbid for " + mbExecName + " not found";
                if (trace.general) {
                    trace.error(msg);
                }
                throw new CJException(4908, msg);
            }

            return mbID;
        }
    }

    /**
     * Returns the classification of the microblock node (CCB or ExecB).
     *
     * @param node The microblock profile to be classified.
     * @return The classification of the microblock.
     * @throws CJException If the mblock could not be classified.
     */
    @SuppressWarnings({"CastToConcreteClass", "UnusedDeclaration"})
    public static MblockClassification getMblockClassification(CoreNode node) throws CJException {

        CoreNode parent = null;
        String parentRef = "";

        // Types 3 and 27 recurse into their definition; only type 28 is classified directly, and
        // any other type, or a type 28 under an unmatched parent, throws.
        switch (node.getNodeType()) {

        case 3:
            return getMblockClassification(node.getCoreNodeAttribute(CoreNode.DEFINITION));

        case 27:
            return getMblockClassification(node.getCoreNodeAttribute(CoreNode.DEFINITION));

        case 28:
            parent = node.getParent();

            // A parent of node type 200 makes the block private, whatever the parent's name.
            if (parent.getNodeType() == 200) {
                return MblockClassification.MBLOCK_PRIVATE;
            }

            parentRef = parent.getReferenceName();

            // Under cbs, a block with an exec child is EXECB, otherwise COMMON.
            if (parentRef.equals("cbs")) {
                if (node.hasChild("exec")) {
                    return MblockClassification.MBLOCK_EXECB;
                } else {
                    return MblockClassification.MBLOCK_COMMON;
                }
            }

            // A bacnet parent counts only when its own parent is named modeled; otherwise the
            // cmnet check runs and then the exception.
            if (parentRef.equals("bacnet")) {
                if (parent.getParent().getReferenceName().equals("modeled")) {
                    return MblockClassification.MBLOCK_MODELED;
                }
            }

            if (parentRef.equals("cmnet")) {
                return MblockClassification.MBLOCK_CMNET;
            }
        }

        throw new CJException("Unknown microblock classification for " + node);
    }

    private void writeInputList(CoreNode cbDecl, DataOutputStream data)
        throws CJException
    {
        String string;

        try {
            // A block without an inputs child writes no inputs.
            string = cbDecl.getChild("inputs").getValueString();
        }
        catch (CoreNotFoundException e) {
            return;
        }

        // "3,7,12" writes the shorts 3, 7 and 12. Empty tokens are skipped, so "3,,7" writes two
        // shorts, and a token with a space such as " 7" fails parseInt.
        final StringTokenizer tokens = new StringTokenizer(string, ",");

        while (tokens.hasMoreTokens()) {
            try {
                int input = Integer.parseInt(tokens.nextToken());
                data.writeShort(input);
            }
            catch (NoSuchElementException e) {
                String msg = "tokenizer error with input list: " + cbDecl +
                    " inputs=" + string;

                if (trace.general)
                    trace.error(msg, e);

                // Every failure is logged when general tracing is on and rethrown as a CJException
                // naming the block and the raw input string.
                throw new CJException(msg, e);
            }
            catch (NumberFormatException e) {
                String msg = "number format error with input list: " + cbDecl +
                    " inputs=" + string;

                if (trace.general)
                    trace.error(msg, e);

                throw new CJException(msg, e);
            }
            catch (IOException e) {
                String msg = "write error with input list: " + cbDecl +
                    " inputs=" + string;

                if (trace.general)
                    trace.error(msg, e);

                throw new CJException(msg, e);
            }
        }
    }

    /**
     * This method converts the xdata string from the database to
     * a byte array and appends it to the output stream.
     * Note: if there is no xdata (an empty xdata string or no xdata) then
     * nothing is written out to the stream.
     *
     * @param cbDecl    The <cb> node in the program
     * @param data      The output stream currently holding program information.
     * @throws CJException   An error has occured reading the xdata string.
     * @throws IOException  A write error has occurred.
     */
    private void writeXdata(CoreNode cbDecl, DataOutputStream data)
        throws CJException, IOException
    {
        try {
            final String string = cbDecl.getChild("xdata").getValueString();

            try {
                // The database string is converted to raw bytes; a malformed string throws
                // NumberFormatException, which becomes a CJException below.
                final byte[] bytes = CoreOctetStringNode.stringToByteArray(string);

                // a single zero byte means no xdata.  Don't write anything more to the stream
                if ((bytes.length == 1) && bytes[0] == 0x00) {
                    return;
                }

                // Bytes are appended unchanged and in order; the xdata offset in the header
                // depends on the total length written here.
                for (int i = 0; i<bytes.length; i++) {
                    data.writeByte(bytes[i]);
                }
            }
            catch (NumberFormatException e) {
                String msg = "number format error with xdata: " + string + " for " + cbDecl;

                if (trace.general)
                    trace.error(msg, e);

                throw new CJException(msg, e);
            }
        }
        catch (CoreNotFoundException e) {
            // A block without an xdata child contributes nothing.
            return;
        }
    }

    public boolean isFileSizeEqual(CoreHWDevice node, int fileNumber, int sizeInDb, int tolerance) throws CJException {

        final String objid = "FILE:" + fileNumber;

        String deviceId = getDeviceId(node);
        // The device-reported size of the file object is compared with the size recorded in the
        // database.
        int sizeInDevice = deviceCommunication.getFileSize(deviceId, objid);

        //  Diagnostic logging of size mismatches, enabled by a property
        if (sizeInDevice != sizeInDb && CJProduct.getIntProperty("diagnose.mark.download.issue", 0) == 1) {
            // Mismatches are logged as faults only when the property diagnose.mark.download.issue
            // is 1.
            CJProduct.logFault("File: " + objid + ", device: " + deviceId + ", , sizeInDevice: " + sizeInDevice + ", sizeInDb: " + sizeInDb);
        }

        int diff = sizeInDb - sizeInDevice;

        if (diff < 0) {
            diff = -diff;
        }

        // The absolute difference must be within tolerance: database 500 and device 496 pass with
        // tolerance 4 and fail with tolerance 3.
        boolean ret = diff <= tolerance;
        // A mismatch on file 1 also prints the driver definition name and both sizes to standard
        // output.
        if (fileNumber == 1 && !ret) {
            CoreNode def = node.getDriver().getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            System.out.println("Parameter file size mismatch for driver with definition: " + def.getReferenceName());
            System.out.println("Size in database: " + sizeInDb + ", Size in device: " + sizeInDevice);
        }
        return ret;
    }

    /**
     * Get the delay time for a controller for the time it takes for the controller to complete a request.  If
     * the driver info contains an explicit post-delay amount, then that is used instead.
     *
     * @param type the restart type (0 = cold start, 1 = warm start)
     * @param postDelay the tuning property timeout value to use if the driver info has no post-delay amount
     * @return the delay, in milliseconds
     */
    private int getRestartDelay(CoreHWDevice device, int type, TuningProperty postDelay) {
        // -1 from getPostDelay means no explicit timeout is known, either because driver info is
        // missing or because the driver reports -1; the tuning default plus the extra delay is
        // used then, for example 7000 + 3000 = 10000 ms.
        int delay = getPostDelay(device, type);
        if (delay == -1) {
            delay = postDelay.getValue() + getExtraDelay(device, type);
        }
        return delay;
    }

    /**
     * Looks up the desired driver info setting for pre- and post-delay to obtain the explicit
     * setting.
     *
     * @param type 0 for cold start pre-delay, 1 for warm start post-delay
     * @return the pre- or post- delay for the specified type
     */
    private int getPostDelay(CoreNode device, int type) {
        try {
            final DriverInfo driverInfo = DriverInfo.create(device);
            // Any type other than 1 is treated as a cold start.
            if (type == 1) {
                return driverInfo.getWarmStartTimeout();
            }
            else {
                return driverInfo.getColdStartTimeout();
            }
        }
        catch (CoreNotFoundException e) {
            // -1 tells getRestartDelay to fall back to the tuning property.
            return -1;
        }
    }


    /**
     * Looks up the desired driver info setting for extra pre- and post-delay to obtain the explicit
     * setting.
     *
     * @param type 0 for cold start pre-delay, 1 for warm start post-delay
     * @return the extra pre- or post-delay for the specified type
     */
    private int getExtraDelay(CoreNode device, int type) {
        try {
            if (type == 1) {
                // Missing driver info adds no extra delay, so only the tuning default remains.
                return DriverInfo.create(device).getWarmStartExtraDelay();
            }
            else {
                return DriverInfo.create(device).getColdStartExtraDelay();
            }
        }
        catch (CoreNotFoundException e) {
            return 0;
        }
    }

    protected static String getDeviceId(CoreHWDevice device) {
        // Every device id in this class comes from here except verifySourceFilesFit, which calls
        // the no-argument getDeviceId.
        return device.getDeviceId(false);
    }

    //  Copies the system-locale display name into program/program_location
    private void ensureProgramLocationMatchesDisplayName(CoreEquipmentNode equipment) {
        // Equipment in category 1048576 is left untouched.
        if (equipment.isInCategory(1048576)) {
            return;
        }
        try {
            NodeAttribute attr = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
            String displayNameSystemLocale = equipment.getAttribute(attr, "");
            // An empty system-locale display name leaves program_location unchanged; a missing
            // program child or any other CJException is only logged.
            if (displayNameSystemLocale.length() > 0) {
                equipment.getChild("program").getChild("program_location").setValueString(displayNameSystemLocale);
            }
        } catch (CJException e) {
            if (trace.on) {
                trace.error("Failed to set program/program_location to display-name for control program: " + equipment, e);
            }
        }
    }

    @Override
    protected int calculateOperations(CoreHWDevice device, String devid, boolean downloadSourceFiles) throws MpxException {
        try {
            int sourceOperations = 0;
            // Counts the total progress operations, including source files when
            // downloadSourceFiles is set; a CJException becomes FailedToPrepareMany.
            MpxProgressOperationCollector downloadProgressCalculator = new MpxProgressOperationCollector(devid, device, getSourceFiles(), downloadSourceFiles,true);
            sourceOperations = downloadProgressCalculator.collectTotalProgressOperations();
            return sourceOperations;
        }
        catch (CJException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepareMany, e);
        }
    }

    public static interface Usage
    {
        /**
         * Its only query decides in downloadFirmware whether the FORMAT cold start runs after a
         * firmware download that needs a restart.
         */
        public boolean isForProduction();
    }

    /**
     * The body is empty; running the class does nothing.
     */
    public static void main(String[] args) {
    }
}
