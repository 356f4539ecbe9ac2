package com.callazo.green.core.gcp.fwex;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.BACnetDeviceCommunications;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.gcp.IFirmwareDownload;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.gcp.MpxInterimException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.DriverInfoXml;
import com.callazo.green.core.utility.DriverModelInfo;
import com.callazo.green.core.utility.DriverUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class FWEXFirmwareDownloads implements IFirmwareDownload {
    private static final CJTrace trace = new CJTrace(FWEXFirmwareDownloads.class);
    /**
     * The group takes an underscore plus everything after it that starts with a digit, up to the
     * end of the name. For example, "xyz_7-0-1" gives "7-0-1". The possessive quantifier never
     * gives characters back, so the match always runs to the end of the string.
     */
    private static final Pattern firmwareVersionPattern = Pattern.compile("_(\\d.++$)");
    static final String FWEX_BOUNDARY = "107.06.2020";  // this applies to the starting boundary of fwex
    static final String GEN5_BOUNDARY = "106.01.2380";   // this applies to the starting boundary of gen5

    private static final int INSTALLED_MANIFEST = 10;
    private static final int STATUS_MANIFEST = 59;
    private static final int STAGED_MANIFEST = 60;
    private static final boolean VERIFY_BUNDLES_INDIVIDUALLY = true;
    private static final boolean VERIFY_BUNDLES_ON_APPLY = false;
    public static final String DOWNLOAD_MIN_SEGMENTS_VERSION = "download.min_segments_version";

    private CoreHWDevice device;
    private DownloadProgressReporter progress;
    private BACnetDeviceCommunications deviceCommunication;
    boolean needs_restart = false;
    String firmwareRevision = null;
    boolean forceAllBundles = CJProduct.getBooleanProperty("fwex.forceallbundles", false);  // if true, ignore bundle optimization and install ALL bundles.
    private int bundle_retries = CJProduct.getIntProperty("download.bundle_retries", 1);

    private DriverInfo driverInfoCurrent;
    private DriverModelInfo driverInfoFile;
    private static final String STAGED_DOWNLOAD_VERSION_1 = "1";

    public FWEXFirmwareDownloads(CoreHWDevice device, DownloadProgressReporter progress, BACnetDeviceCommunications dc) {
        this.device = device;
        this.progress = progress;
        this.deviceCommunication = dc;

        try {
            // Failures are swallowed. The fields stay null, and getDriverInfoFromFile or
            // getDriverInfoCurrent later throws MissingFile.
            driverInfoCurrent = DriverInfo.create(device);
            driverInfoFile = DriverModelInfo.create(device);
        } catch (Exception ignored) {
        }
    }


    protected FWEXFirmwareDownloads(CoreHWDevice device, DownloadProgressReporter progress, BACnetDeviceCommunications dc, DriverInfo driverInfo, DriverInfoXml driverInfoFromFile) {
        this.device = device;
        this.progress = progress;
        this.deviceCommunication = dc;
        this.driverInfoCurrent = driverInfo;
        this.driverInfoFile = driverInfoFromFile;
    }

    protected void setBundleRetries(int retries) {
        bundle_retries = retries;
    }

    // force all bundles be installed even if the optimization is possible
    public void setForceAllBundles(boolean val) {
        forceAllBundles = val;
    }

    @Override
    public int getDriverOperationsCount() {
        return 1;
    }

    @Override
    public boolean needsRestart() {
        return needs_restart;
    }

    @Override
    public String getDriverVersion() {
        try {
            CoreNode gcp = device.getDriver().findMyGcp();
            String version = gcp.getAttribute(CoreNode.VERSION, "x.x.x");
            // Dashes become dots, so the GCP version can be compared with revisions read from the
            // device.
            version = version.replace("-", ".");
            return version;
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
            trace.error("Could not get GCP from device ", e);
            // If the GCP cannot be found, the result is an empty string, which compareVersions
            // treats as a version that differs.
            return "";
        }
    }

    public String getVersionFromDriverName(String driverName) {
        driverName = CoreEquipmentNode.stripDiscoveredDriverSuffix(driverName.toLowerCase());
        Matcher matcher = firmwareVersionPattern.matcher(driverName);
        // If there is no match, the version is whatever follows the last underscore. If the name
        // has no underscore at all, lastIndexOf returns -1 and the whole name is used. For
        // example, "abc_7-0-1" becomes "7.0.1" after the dash replacement.
        String version = matcher.find() ? matcher.group(1) : driverName.substring(driverName.lastIndexOf('_') + 1);
        return version.replace("-", ".");
    }


    @Override
    public boolean validateDriverFile() throws MpxException {
        validateModelNameMatches();
        validateDeviceProductType();
        validateRamSize();
        return true;
    }

    /*
     *  Validate the driver model name matches what the controller says it is.
     */
    private void validateModelNameMatches() throws MpxException {
        try {
            DriverModelInfo driverInfo = getDriverInfoFromFile();
            if (!driverInfo.hasModels()) {
                if (trace.general)
                    trace.info("Driver does not contain any MODELS, we will assume driver is OK without checking model-name.");
                return; // without models in the driver the validation always passes

            }

            String modelName = deviceCommunication.getBACnetModelName(getDeviceId());

            // model names are looked up for the supported channels and the supported model vendors
            List<String> supportedChannels = CJProduct.getSupportedChannels();
            supportedChannels.addAll(CJProduct.getSupportedModelVendors());

            Map<String, String> modelNameMap = driverInfo.getModelNames(supportedChannels);
            if (trace.detail) trace.info("Driver contains: " + modelNameMap.keySet() + " Looking for: " + modelName);
            if (!modelNameMap.containsKey(modelName)) {
                if (trace.general) trace.error("Model-Name on device does not exist in selected driver.");
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ModelNameNotFoundInDriver, new String[]{modelName});
            }
        } catch (CommDeadException cde) {
            if (trace.general)
                trace.error("Could not communicate to controller while verifying model name.", cde);
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespondDetailed, cde);
        } catch (CJException cje) {
            if (trace.general)
                trace.error("Critical exception while verifying model name.", cje);
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(cje, NetworkFailureDetail.UnexpectedError);
            throw new MpxException(progress.getStage(), failureDetail, cje);
        }
    }

    /**
     * Make sure the device has enough RAM to even run the driver.
     *
     * @throws MpxException
     */
    protected void validateRamSize() throws MpxException {
        // The default is always replaced by the driver's value before the comparison.
        int required_ram_size = 5;
        try {
            DriverModelInfo driverInfo = getDriverInfoFromFile();
            required_ram_size = driverInfo.getMinimumRamRequired();
            int actual_ram_size = deviceCommunication.getBACnetRamSize(getDeviceId());
            if (actual_ram_size < required_ram_size) {
                if (trace.general)
                    trace.error("Not enough RAM in device for this driver.  Driver needs: " + required_ram_size + ". Device claims only: " + actual_ram_size + ".");

                throw new MpxException(progress.getStage(), NetworkFailureDetail.NotEnoughRAM);
            }
        } catch (CJException e) {
            if (trace.general) trace.error("Could not read RAM size out of device " + device, e);
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new MpxException(progress.getStage(), failureDetail, e);
        }
    }

    /**
     * Is the product type of the hardware the same as the supported
     * type of the driver?  If  it is part of compatible-types, it's allowed.
     *
     * @throws MpxException
     */
    protected void validateDeviceProductType() throws MpxException {
        // If reading either value throws, this method throws before the check, so the defaults are
        // never compared.
        String compatibleTypes = " ";
        String product_type = "";

        try {
            DriverModelInfo driverInfo = getDriverInfoFromFile();
            compatibleTypes = driverInfo.getCompatibleTypesValue();
            product_type = String.valueOf(deviceCommunication.getBACnetProductType(getDeviceId()));
        } catch (CJException e) {
            if (trace.general) trace.error("Could not read Product type from device. " + device, e);
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new MpxException(progress.getStage(), failureDetail, e);
        }

        // check to see if product type id is in compatible_product_types value
        if (!compatibleTypes.contains(" " + product_type + " ")) {
            if (trace.general)
                trace.error("Product type (" + product_type + ") not found in compatible_product_types (" + compatibleTypes + ") of driver.");
            throw new MpxException(progress.getStage(), NetworkFailureDetail.WrongProductType);
        }
    }

    @Override
    public String getFirmwareRevision() throws MpxException {
        String devid = getDeviceId();
        try {
            firmwareRevision = deviceCommunication.getBACnetFirmwareRevision(devid, "8:-1");
        } catch (CJException ex) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToGetControllerVersion, ex);
        }
        return firmwareRevision;
    }

    @Override
    public boolean isCriticalStep(String version) {
        return true;
    }

    @Override
    public void coldStartModule(@NotNull final String newPassword) throws MpxException {
        try {
            progress.setStage(NetworkStage.ColdStartModule);
            if (trace.verbose) trace.info("ColdStarting " + device);
            deviceCommunication.reinitModule(getDeviceId(), 0, newPassword);
            // The wait for the module after the cold start is capped at 60 seconds.
            deviceCommunication.waitOnModule(getDeviceId(), "8:-1", 112, new TuningProperty(60 * 1000));
        } catch (CJException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToColdStart);
        }
    }


    private int getActivateChangesDelay() {
        try {
            DriverInfo driverInfo = getDriverInfoCurrent();
            return driverInfo.getActivateChangesTimeout();
        } catch (CoreNotFoundException | MpxException e) {
            // A missing driver info gives a delay of 0.
            return 0;
        }
    }

    @Override
    public void activateChanges() throws MpxException {
        try {
            progress.setStage(NetworkStage.ActivateChanges);
            if (trace.verbose) trace.info("Activate Changes " + device);
            int protocolRevision = deviceCommunication.getDriverUnsignedProperty(getDeviceId(), "8:-1", 139);
            if (trace.verbose) trace.info("Protocol Revision of " + device + " is " + protocolRevision);

            // Activate changes is sent only when the device reports protocol revision 17 or later.
            // Older devices finish without a reinit.
            if (protocolRevision >= 17) {
                int activateChangesDelay = getActivateChangesDelay();
                deviceCommunication.reinitModule(getDeviceId(), 7, activateChangesDelay, "");
                deviceCommunication.waitOnModule(getDeviceId(), "8:-1", 112, new TuningProperty(60 * 1000));
            }
        } catch (CJException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToActivateChanges);
        }
    }

    public enum UpgradeStatus {
        DONE(0x00, "DONE"),
        PREPARE(0x01, "PREPARE"),
        DOWNLOAD(0x02, "DOWNLOAD"),
        APPLY(0x04, "APPLY"),
        ERROR(0x08, "ERROR");

        private int value;
        private String name;

        UpgradeStatus(int v, String text) {
            value = v;
            name = text;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * These helpers need an exact match. The polling loops instead use contains on the raw
         * status text.
         */
        public static boolean isDownload(String text) {
            return text.equals(DOWNLOAD.toString());
        }

        public static boolean isDone(String text) {
            return text.equals(DONE.toString());
        }

        public static boolean isError(String text) {
            return text.equals(ERROR.toString());
        }
    }

    /**
     * This is called when download is not needed to the device.  However, we still clear the memory
     * of the controller and wait for it to be ready again.
     */
    private void firmwareClearMemoryAndWait(String devid, String newVersion) throws MpxException {
        if (trace.general)
            trace.info("Device \"" + device.getPath() + "\" doesn't need firmware upgrade.");
        try {
            progress.addOperations(1);
            progress.beginOperation("Clearing Memory", NetworkStage.ClearMemory);
            sendFwExCommand(devid, FWEXUpgradeCommand.CLEAR_MEMORY, newVersion);
            DriverInfo driverInfo = getDriverInfoCurrent();
            // The defaults, 10 seconds of no status change and 120 seconds of no response, apply
            // when the driver gives no timeouts.
            int apply_wait = driverInfo.getApplyInactivityTimeout(10);
            int apply_noresponse = driverInfo.getApplyNoResponseTimeout(120);
            String result = validateDeviceReady(apply_wait, apply_noresponse, UpgradeStatus.DONE, true);
            // Either DONE or ERROR counts as a finished clear. Any other status throws here.
            if (!UpgradeStatus.isError(result) && !UpgradeStatus.isDone(result))
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerRespondedWithErrorDetail, "Clear Memory Failed.  Upgrade Status is: " + result);
            progress.operationComplete();
        } catch (MpxException e) {
            if (trace.verbose)
                trace.error("Failed to clear memory", e);
            System.out.println("Clear Memory failed ... Does firmware support this yet?");
        }
    }

    @Override
    public void execute(String currentDriverName, @NotNull String firmwareVersion) throws MpxException {
        String stagedDriverName = device.getStagedDownload();
        String driverToDownload = stagedDriverName.isEmpty() ? currentDriverName : stagedDriverName;
        String devid = getDeviceId();
        String newVersion = getVersionFromDriverName(driverToDownload);

        // If the controller already runs the target version, nothing is downloaded, unless all
        // bundles are forced.
        if (!forceAllBundles && compareVersions(firmwareVersion, newVersion)) {
            if (trace.detail)
                trace.info("Current firmware in field is already using version '" + newVersion + "' skipping firmware download");
            firmwareClearMemoryAndWait(devid, newVersion);
            // The files task could have been turned on if this was a multi control program download where the first download turned it on
            // So, make sure we preserve all the other possible tasks and only turn off the files task
            TaskSet tasks = progress.getTasksRemaining();
            // Skipping the files means a pending install is already satisfied, so a memory
            // download is queued in its place. Tasks not touched here are kept as they were.
            if (!tasks.isMemory() && tasks.isInstall())
                progress.taskAdded(Task.DO_MEMORY);
            progress.taskComplete(Task.DO_FILES,Task.DO_INSTALL);
            return;
        }

        try {
            TaskSet tasks = progress.getTasksRemaining();
            // The staged path is chosen either by the device's staged setting or by files or
            // install tasks that are still pending. Either way, the device must also report that
            // it supports staging.
            boolean isStagedDownload = device.hasStagedDownload() || tasks.isFiles() || tasks.isInstall();
            if (device.supportsStagedDownload() && isStagedDownload) {
                doStagedDownload(devid, firmwareVersion, newVersion, driverToDownload);
            } else {
                doOriginalFwexDownload(devid, firmwareVersion, newVersion, driverToDownload);
            }
        } catch (MpxException em) {
            // Developer builds may lack firmware files. In that case the download is skipped
            // instead of failed, and the tasks are left as they were.
            if (em.getFailureDetail() == NetworkFailureDetail.MissingFile && CJProduct.isDeveloper()) {
                if (trace.general)
                    trace.info("Firmware not present to download.  Skipping firmware download for " + driverToDownload + " for developers only");
                System.out.println("Firmware not present to download.  Skipping firmware download for " + driverToDownload);
            } else {
                trace.info("Firmware download failed", em);
                throw em;
            }
        } catch (Exception e) {
            trace.error("Firmware download failed with unexpected error", e);
            System.out.println("Ending Download with " + e.getMessage());
            throw new MpxException(progress.getStage(), NetworkFailureDetail.UnexpectedError, e);
        }
    }

    private void doStagedDownload(String devid, String firmwareVersion, String newVersion, String driverToDownload) throws CJException, MpxException {
        if (trace.general)
            trace.info("Starting staged download to device " + devid + " of driver " + driverToDownload + " to replace version " + firmwareVersion);

        // If the controller firmware version doesn't have Staged Downloads support then we fall back to the original download.
        // However, if this is a staged download with multiple control program downloads then this is an error.
        TaskSet tasks = progress.getTasksRemaining();
        if (!firmwareGetStagingStatus(devid, newVersion)) {
            if (trace.detail)
                trace.info("Current firmware in controller does not support staged downloads, marking for memory download");
            // If a memory download was already requested, it covers files and install, so the
            // standard download runs instead.
            if (tasks.isMemory()) {
                // Fallback to do the original FWEX download and ignore staged download setting
                doOriginalFwexDownload(devid, firmwareVersion, newVersion, driverToDownload);
                return;
            } else {
                // a controller which can't support staged downloads needs a memory download instead
                progress.taskAdded(Task.DO_MEMORY);
                progress.taskComplete(Task.DO_FILES,Task.DO_INSTALL);
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerDoesNotSupportStagedDownload);
            }
        }

        // A memory task implies both the files step and the install step.
        boolean doFiles = tasks.isFiles() || tasks.isMemory(); // may update in later steps
        boolean doInstall = tasks.isInstall() || tasks.isMemory();
        progress.addOperations(1); // get staging status
        if (doFiles)
            progress.addOperations(1); // for getting manifests
        if (doInstall)
            progress.addOperations(2); // for setup staging area and install files

        String msg = buildProgressMessage(firmwareVersion, newVersion);
        progress.beginOperation(msg, NetworkStage.DownloadFirmware_Preprocessing);
        Firmware fw = getFirmwareFromDriverFile(driverToDownload);
        Manifest driverManifest = fw.getManifest();
        // The status manifest is read with up to 20 attempts, 2 seconds apart.
        Manifest statusFieldManifest = firmwareReadManifest(STATUS_MANIFEST, 20);

        if (!doFiles) {
            // An install-only request still needs the files if the staged files differ from the
            // driver or the staged list is unknown.
            if (isManifestMismatch(statusFieldManifest, driverManifest)) {
                progress.addOperations(1);
                if (trace.detail)
                    trace.info("Attempting an install but the files in the device don't match the driver to be installed. Downloading files first.");
                doFiles = true;
            } else {
                if (trace.detail)
                    trace.info("Attempting an install, the files match. No file download needed.");
            }
        }

        if (doFiles) {
            OptimizedDownload downloadBundles = getOptimizedDownloadBundles(fw, statusFieldManifest);
            // If every bundle is already staged, the prepare step and the end-download command are
            // both skipped.
            if (downloadBundles.size() > 0) {
                progress.addOperations(downloadBundles.size());
                firmwarePrepareForStagedDownload(devid, newVersion);
                // The finally block sends END_BACKGROUND_DOWNLOAD even when a bundle fails, so the
                // device is never left in background download mode.
                try {
                    firmwareDownloadBundles(downloadBundles, true);
                } finally {
                    sendFwExCommand(devid, FWEXUpgradeCommand.END_BACKGROUND_DOWNLOAD, "");
                }
            }
            // go one step at a time in updating remaining steps
            TaskSet tasksBefore = progress.getTasksRemaining();
            progress.taskComplete(Task.DO_FILES);
            // the install still has to follow the files download
            if (!doInstall) {
                // Staged files are not active until they are installed, so an install task is
                // always queued after a files-only run.
                progress.taskAdded(Task.DO_INSTALL);
            }
            if (trace.detail)
                trace.info("Tasks updated from " + tasksBefore + " to " + progress.getTasksRemaining());
        }

        if (doInstall) {
            firmwareInstallFiles(devid, newVersion);
            firmwareVerifySuccessfullInstall(newVersion);
            // go one step at a time in updating remaining steps
            TaskSet tasksBefore = progress.getTasksRemaining();
            // Don't update the tasks if memory already added
            if (!tasks.isMemory()) {
                progress.taskAdded(Task.DO_MEMORY);
            }
            progress.taskComplete(Task.DO_INSTALL);
            if (trace.detail)
                trace.info("Tasks updated from " + tasksBefore + " to " + progress.getTasksRemaining());
        }
    }

    /**
     * Do the original fwex download
     *
     * @throws MpxException
     */
    private void doOriginalFwexDownload(String devid, String firmwareVersion, String newVersion, String driverToDownload) throws MpxException {
        if (trace.general)
            trace.info("Starting standard download to device " + devid + " of driver " + driverToDownload + " to replace version " + firmwareVersion);
        // A files-only request can't be done by a standard download, so transition it to an install
        TaskSet tasksRemaining = progress.getTasksRemaining();
        // A standard download cannot stage files without applying them. A files-only request is
        // therefore turned into an install request, and nothing is sent to the device.
        if (tasksRemaining.isFiles() && !tasksRemaining.isInstall() && !tasksRemaining.isMemory()) {
            progress.addOperations(1); // Add operation to say we're transitioning
            progress.taskAdded(Task.DO_INSTALL);
            progress.taskComplete(Task.DO_FILES);
            progress.operationComplete();
            if (trace.general)
                trace.info("Download is flagged to download files only but request is to do a standard download, transitioning to INSTALL download and returning");
            return;
        }
        // The four operations are the manifest read, prepare, apply and verify. Each of them calls
        // operationComplete once.
        progress.addOperations(4);
        String msg = buildProgressMessage(firmwareVersion, newVersion);
        progress.beginOperation(msg, NetworkStage.DownloadFirmware_Preprocessing);
        Firmware fw = getFirmwareFromDriverFile(driverToDownload);
        // The installed manifest is read with a single attempt. If it comes back null, every
        // bundle is downloaded.
        Manifest fieldManifest = firmwareReadManifest(INSTALLED_MANIFEST, 1);
        OptimizedDownload downloadBundles = getOptimizedDownloadBundles(fw, fieldManifest);

        CJTimer timer = new CJTimer();
        progress.addOperations(downloadBundles.size());
        firmwarePrepareForDownload(devid, newVersion);
        firmwareDownloadBundles(downloadBundles, false);
        if (trace.general)
            trace.info("Firmware File Transfer - from: " + firmwareVersion + " to: " + newVersion + " Time: "
                    + timer.elapsed(TimeUnit.SECONDS));

        firmwareApplyFiles(devid, newVersion);
        firmwareVerifySuccessfullInstall(newVersion);

        if (trace.general)
            trace.info("Firmware Apply - from: " + firmwareVersion + " to: " + newVersion + " Time: "
                    + timer.elapsed(TimeUnit.SECONDS));
        // A successful apply always queues a memory download, and it removes whichever of the
        // files and install tasks were pending.
        if (!tasksRemaining.isMemory())
            progress.taskAdded(Task.DO_MEMORY);
        if (tasksRemaining.isFiles())
            progress.taskComplete(Task.DO_FILES);
        if (tasksRemaining.isInstall())
            progress.taskComplete(Task.DO_INSTALL);
        if (trace.detail)
            trace.info("Tasks updated from " + tasksRemaining + " to " + progress.getTasksRemaining());
    }

    @NotNull
    protected Firmware getFirmwareFromDriverFile(String driverName) throws MpxException {
        try {
            DriverModelInfo driverInfo = getDriverInfoFromFile();
            File firmwareFile = getFirmwareFile(driverName);
            String manifestName = driverInfo.getManifestFileName();
            Firmware fw = new Firmware(firmwareFile, manifestName);
            if (trace.detail)
                trace.info("Read firmware from driver file " + driverName + ": " + fw.getManifest().getEntries());
            return fw;
        } catch (CJException e) {
            if (trace.detail)
                trace.error("Failed to read firmware from driver file " + driverName);
            throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, "Missing content in firmware for driver '" + driverName + "'");
        }
    }

    /**
     * @param fieldManifest
     * @param driverManifest
     * @return true if the file manifest and the controller install manifest don't match
     */
    private boolean isManifestMismatch(Manifest fieldManifest, Manifest driverManifest) {

        if(fieldManifest == null)
            return true;

        return (driverManifest.getOptimized(fieldManifest).size() > 0);
    }

    @NotNull
    protected DriverModelInfo getDriverInfoFromFile() throws MpxException {
        if (driverInfoFile == null)
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, "Invalid driver file from disk");
        return driverInfoFile;
    }

    @NotNull
    protected DriverInfo getDriverInfoCurrent() throws MpxException {
        if (driverInfoCurrent == null)
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, "Invalid driver file from core");
        return driverInfoCurrent;
    }

    private void firmwarePrepareForDownload(String devid, String newVersion) throws MpxException {
        DriverInfo driverInfo = getDriverInfoCurrent();
        int ready_wait = driverInfo.getApplyInactivityTimeout(120);
        int noresponse_wait = 30;
        String result = validateDeviceStartupReady(ready_wait, noresponse_wait);
        // A device that asks to resume gets a fresh download, because resuming is not supported.
        if (UpgradeStatus.isDownload(result)) {
            trace.info("Module wants us to resume our download which is not implemented yet.");
            // resuming isn't supported, so continue with a fresh download
        }
        try {
            // This clears any staged download that is still running before a regular PREPARE.
            // Devices without staging report an error here, and that error is ignored.
            sendFwExCommand(devid, FWEXUpgradeCommand.END_BACKGROUND_DOWNLOAD, newVersion);
        } catch (MpxException e) {
            // Returns an error if staged download "isn't currently running" which could be true if the device doesn't support staged downloads
            if (trace.on)
                trace.error("Device " + devid + " probably does not support staged download.  Ignoring failure to 'end staging' before regular download attempt. ", e);
        }
        sendFwExCommand(devid, FWEXUpgradeCommand.PREPARE, newVersion);
        int prepare_wait = driverInfo.getPrepareInactivityTimeout(480);
        // After PREPARE, the device must reach DOWNLOAD. ERROR is not allowed and throws.
        validateDeviceReady(prepare_wait, noresponse_wait, UpgradeStatus.DOWNLOAD, false);
        // Preparing counts as one operation, whatever the device status was at startup.
        progress.operationComplete();
    }

    private void firmwarePrepareForStagedDownload(String devid, String newVersion) throws MpxException {
        sendFwExCommand(devid, FWEXUpgradeCommand.START_BACKGROUND_DOWNLOAD, newVersion);
        progress.operationComplete();
    }

    private OptimizedDownload getOptimizedDownloadBundles(Firmware fw, Manifest manifest) throws MpxException {
        try {
            Manifest optimized = null;
            Manifest driverManifest = fw.getManifest();
            // A null manifest means the device contents are unknown, so the full driver manifest
            // is downloaded.
            if (!forceAllBundles && manifest != null) {
                optimized = driverManifest.getOptimized(manifest);
            } else {
                optimized = driverManifest;
            }
            OptimizedDownload downloadBundles = new OptimizedDownload(fw, optimized);
            if (trace.detail)
                trace.info("Bundles selected: " + optimized.getEntries());
            if (trace.detail)
                trace.info("Optimized to download: " + downloadBundles.size());
            return downloadBundles;
        } catch (CJException ex) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, ex.getMessage());
        }
    }

    private void firmwareDownloadBundles(OptimizedDownload downloadBundles, boolean supportsStagedDownload) throws MpxException {
        try {
            DriverInfo driverInfo = getDriverInfoCurrent();
            boolean send_File_Size = driverInfo.getSendFileSizeWithBundles();
            for (Bundle bundle : downloadBundles.getBundles()) {
                processBundleWithRetries(bundle, send_File_Size, supportsStagedDownload);
            }
        } finally {
            // The bundles are closed whether or not a transfer fails.
            if (downloadBundles != null) {
                downloadBundles.close();
            }
        }
    }

    private void firmwareInstallFiles(String devid, String newVersion) throws MpxException {
        applyOrInstallFiles(devid, newVersion, true);
    }

    private void firmwareApplyFiles(String devid, String newVersion) throws MpxException {
        applyOrInstallFiles(devid, newVersion, false);
    }

    private void applyOrInstallFiles(String devid, String newVersion, boolean staged) throws MpxException {
        progress.beginOperation("Applying changes", NetworkStage.DownloadFirmware_Postprocessing);
        FWEXUpgradeCommand command = FWEXUpgradeCommand.APPLY;
        if (staged) {
            command = FWEXUpgradeCommand.INSTALL;
        }
        sendFwExCommand(devid, command, newVersion);
        DriverInfo driverInfo = getDriverInfoCurrent();
        int apply_wait = driverInfo.getApplyInactivityTimeout(10);
        int apply_noresponse = driverInfo.getApplyNoResponseTimeout(120);

        validateDeviceReady(apply_wait, apply_noresponse, UpgradeStatus.DONE, false);
        progress.operationComplete();
    }

    private void firmwareVerifySuccessfullInstall(String newVersion) throws MpxException {
        progress.beginOperation("Confirm version changed.", NetworkStage.EndDownload);
        // The dead flag is cleared first, because the device may have dropped off the network
        // while it restarted during the apply.
        deviceCommunication.clearDead();
        String newRunningVersion = getFirmwareRevision();
        // The running revision must equal the target exactly; a null or different string fails.
        if (!compareVersions(newVersion, newRunningVersion))
            throw new MpxException(progress.getStage(), NetworkFailureDetail.InvalidControllerVersionAfterDownload, "Expected: " + newVersion + " Received: " + newRunningVersion);

        if (trace.detail)
            trace.info("version '" + newVersion + "' verified in device");
        progress.operationComplete();
    }

    protected void processBundleWithRetries(Bundle bundle, boolean send_File_Size, boolean supportsStagedDownload) throws MpxException {
        if (trace.detail)
            trace.info("downloading bundle " + bundle.getName() + " size=" + (bundle.getSize() / 1000) + " KB");
        progress.beginOperation("Processing " + bundle.getName(), NetworkStage.DownloadFirmware);
        // A setting of exactly 1 means one attempt with no retry loop. Larger values allow that
        // many attempts in total.
        if (bundle_retries != 1) {
            for (int retry = 0; retry < bundle_retries; retry++) {
                try {
                    processBundle(bundle, send_File_Size, supportsStagedDownload); //assume successful when no exception thrown
                    // break out of the retry now that it was successfully downloaded (and now verified on the device)
                    break;
                } catch (MpxException ex) {
                    // The error is rethrown on the last attempt, or right away if the file failed
                    // validation and cannot be recovered, since a retry cannot help.
                    if ((retry + 1 < bundle_retries) && (ex.getFailureDetail() != NetworkFailureDetail.FileFailedToValidateUnrecoverable)) {
                        if (trace.detail)
                            trace.info("retry #" + retry + " when downloading bundle " + bundle.getName() + " last attempt failed with " + ex.getMessage());
                    } else {
                        // stop retrying on the last pass
                        throw ex;
                    }
                }
            }
        } else {
            processBundle(bundle, send_File_Size, supportsStagedDownload);
        }
        progress.operationComplete();
    }

    protected void processBundle(Bundle bundle, boolean send_File_Size, boolean supportsStagedDownload) throws MpxException {
        String objid = BACnet.intToDisplayString(BACnet.makeObjid(BACnet.OBJTYPE_FILE, bundle.getFileNumber()));
        try {
            String devid = getDeviceId();

            // A bundle that is already staged on the device is only re-verified, not sent again.
            if(supportsStagedDownload && bundle.getStatus() == StagedEntryStatus.DOWNLOADED) {
                firmwareVerifyFile(devid, bundle);
                return;
            }

            // Create the file that we'll write data into.
            int bundleSize = bundle.getSize();
            // -1 means the file is created without a declared size. The size is sent only if the
            // driver asks for it.
            int size = -1;
            if (send_File_Size) {
                size = bundleSize;
            }

            // Make sure we don't exceed the max size of the device or the max segment size we can send
            int maxSegSize = deviceCommunication.getMaxRequestSizeForFileAccess(BACnet.stringToInt(devid), bundleSize);

            // Adjust the segment size to what the controller's firmware revision supports
            maxSegSize = verifyFirmwareRevisionStatus(maxSegSize);

            if (trace.general)
                trace.info("Maximum chunk size being used for bundle " + objid + " on device " + devid + " is " + maxSegSize);

            if (supportsStagedDownload) {
                // On the staged path, START_FILE and END_FILE bracket the file write. Both carry
                // "name|value", where the value is the size or -1 at the start and the checksum at
                // the end.
                sendFwExCommand(devid, FWEXUpgradeCommand.START_FILE, bundle.getName() + "|" + size);
            }
            deviceCommunication.createFileObject(device, objid, bundle.getName(), size, null);
            progress.setTotalSteps(bundleSize);

            // Write the file to the device
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream bundleStream = bundle.getStream()) {
                if(supportsStagedDownload) {
                    deviceCommunication.writeFileObject(new DigestInputStream(bundleStream, md5), bundleSize, device, objid, maxSegSize, progress);
                } else {
                    deviceCommunication.writeFileObject(bundleStream, bundleSize, device, objid, maxSegSize, progress);
                }
            } catch (IOException ioe) {
                // A read failure on the local bundle stream is reported as a bad driver, not as a
                // communication fault.
                throw new MpxException(progress.getStage(), NetworkFailureDetail.BadDriver, ioe);
            }

            // and write the modification date
            writeModificationDate(getDeviceId(), objid);

            if(supportsStagedDownload) {
                String md5Checksum = md5ToString(md5);
                sendFwExCommand(devid, FWEXUpgradeCommand.END_FILE, bundle.getName() + "|" + md5Checksum);
                firmwareVerifyFile(devid, bundle);
            }

        } catch (CJException e) {
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            throw new MpxException(progress.getStage(), failureDetail, "Could not create file " + bundle.getFileNumber() + " for bundle " + bundle.getName() + ".  Device error: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.UnexpectedError, "Unable to determine md5, the algorithm is missing");
        }
    }

    /**
     * The caller's segment size is kept only when the controller's major revision is at least 107
     * and the revision is not older than the configured minimum (default "107.00.2400"). In every
     * other case this returns -1 in place of the size.
     */
    int verifyFirmwareRevisionStatus(int maxSegSize) throws MpxException {
        if (firmwareRevision == null) {
            // The revision is read from the device only once and then cached in the field for
            // later bundles.
            firmwareRevision = getFirmwareRevision();
        }
        FWEXGen5FirmwareRevision analysis = new FWEXGen5FirmwareRevision(firmwareRevision);
        if (analysis.getMajorRevision() < 107)
            return -1;

        String min107Version = CJProduct.getProperty(DOWNLOAD_MIN_SEGMENTS_VERSION, "107.00.2400");
        FWEXGen5FirmwareRevision minVersion = new FWEXGen5FirmwareRevision(min107Version);
        // compareTo below zero means the controller revision is earlier than the configured minimum,
        // and that case also yields -1.
        if (minVersion.compareTo(analysis) < 0)
            return -1;

        return maxSegSize;
    }

    public static String md5ToString(MessageDigest md5) {
        return CJIO.byteArrayToString(md5.digest());
    }

    private void firmwareVerifyFile(String devid, Bundle bundle) throws MpxException {
        String bundleName = bundle.getName();
        sendFwExCommand(devid, FWEXUpgradeCommand.VERIFY_FILE, bundleName);
        Entry result = validateFileVerified(devid, bundleName);
        // The device's status string is stored on the bundle whether or not verification
        // succeeded.
        bundle.setStatusStr(result.getStatusStr());
        // Only ERROR throws. Recoverable errors may be retried by processBundleWithRetries;
        // unrecoverable ones end the retries.
        if (result.getStatus() == StagedEntryStatus.ERROR) {
            StagedEntryErrorType errorType = result.getStatusError();
            if (trace.detail)
                trace.info("File validation error type " + errorType);
            if (errorType.isRecoverableError()) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FileFailedToValidateRecoverable, "File '" + bundleName + "' failed to verify: " + result);
            } else {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FileFailedToValidateUnrecoverable, "File '" + bundleName + "' failed to verify: " + result);
            }
        }
    }

    protected void writeModificationDate(String devid, String objid) throws MpxException {
        // we don't set the time based on the local zone we're in, instead we always use GMT.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        // Milliseconds are zeroed, so the stamp has whole-second precision.
        cal.set(Calendar.MILLISECOND, 0);
        CJTimeStamp ts = new CJTimeStamp(cal);
        try {
            deviceCommunication.writeModificationDate(devid, objid, ts);
        } catch (MpxInterimException e) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerRespondedWithErrorDetail, e);
        }
    }

    protected void sendFwExCommand(String devid, FWEXUpgradeCommand val, String version_to) throws MpxException {
        try {
            deviceCommunication.sendFWExCommand(devid, val, version_to);
            if (trace.detail)
                trace.info("Sent " + val + "|" + version_to + " command ");
        } catch (MpxInterimException e) {
            throw new MpxException(progress.getStage(), e.getDetail(), e);
        }
    }

    protected String sendFwExCommandWithResponse(String devid, FWEXUpgradeCommand val, String requestStr) throws MpxException {
        try {
            return deviceCommunication.sendFWExCommandWithResponse(devid, val, requestStr);
        } catch (MpxInterimException e) {
            throw new MpxException(progress.getStage(), e.getDetail(), e);
        }
    }

    protected String validateDeviceStartupReady(int waitTime, int noresponse_wait) throws MpxException {
        if (trace.verbose)
            trace.info("startup ready check waiting for " + UpgradeStatus.DONE
                    + " - waitTime=" + waitTime + "  noresponse_wait=" + noresponse_wait);

        CJTimer timer = createTimer(waitTime);
        CJTimer timer_noresponse = createNoResponseTimer(noresponse_wait);
        String currentValue = "";
        String lastValue = "";
        boolean firstTime = true;
        boolean foundChange = false;

        while (!timer.expired()) {
            currentValue = checkUpgradeStatus();
            // waste time while waiting for device to respond again
            while (currentValue.isEmpty() && !timer_noresponse.expired()) {
                currentValue = checkUpgradeStatus();
                if (currentValue.isEmpty())
                    waitFor(1000); // delay after check to not thrash too much
            }
            if (timer_noresponse.expired()) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespondDetailed, "Controller failed to respond to Upgrade Status request in response timeout of " + noresponse_wait + " seconds.");
            } else {
                timer_noresponse.set(noresponse_wait, TimeUnit.SECONDS);
            }
            // The first reading has nothing earlier to compare against, so a change can only be
            // recorded from the second reading on.
            if (!firstTime) {
                // only match false after first time
                if (!lastValue.equals(currentValue)) {
                    foundChange = true;
                }
            }
            firstTime = false;
            lastValue = currentValue;
            progress.beginOperation(currentValue);
            if (currentValue.contains(UpgradeStatus.DONE.toString()) || currentValue.contains(UpgradeStatus.ERROR.toString())) {
                if (trace.detail) {
                    trace.info("Validate device startup ready result :'" + currentValue + "'");
                }
                return currentValue;
            }
            waitFor(1000);
        }
        // The loop ran out of time. It is treated as a failure only if the device is still in
        // DOWNLOAD and its status changed at least once, meaning some other download is still
        // moving. Any other last status is returned to the caller.
        if (currentValue.contains(UpgradeStatus.DOWNLOAD.toString()) && foundChange) {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespondDetailed, "Upgrade Status failure.  Device appears to be in the middle of a download. Last received status: " + currentValue);
        } else {
            return currentValue; // error will appear in status commands
        }
    }

    private String checkUpgradeStatus() {
        try {
            String status = deviceCommunication.checkUpgradeStatus(device);
            if (trace.verbose)
                trace.info("Check upgrade status='" + status + "'");
            return status;
        } catch (ConnectionException ignore) { // Assume device is still upgrading
            if(trace.verbose)
                trace.info("In checkUpgradeStatus in the exception - not doing anything." + ignore.getMessage());
            return "";
        }
    }

    protected String validateDeviceReady(int waitTime, int noresponse_wait, UpgradeStatus val, boolean allowError) throws MpxException {
        if (trace.verbose)
            trace.info("ready check waiting for " + val
                    + " - waitTime=" + waitTime + "  noresponse_wait=" + noresponse_wait);
        CJTimer timer = createTimer(waitTime);
        CJTimer timer_noresponse = createNoResponseTimer(noresponse_wait);
        // The step total is an upper bound. The loop adds one step per poll and usually finishes
        // before it reaches the total.
        progress.setTotalSteps(waitTime + noresponse_wait);
        String currentValue = "";
        String lastValue = "";
        while (!timer.expired()) {
            currentValue = checkUpgradeStatus();
            // waste time while waiting for device to respond again
            while (currentValue.isEmpty() && !timer_noresponse.expired()) {
                currentValue = checkUpgradeStatus();
                if (currentValue.isEmpty()) {
                    waitFor(500);
                }
            }
            // reset activity timer to wait again to confirm if status is stable
            if (!lastValue.equals(currentValue)) {
                // Every time the status changes, the inactivity timer starts over. So waitTime
                // limits how long the status may stay the same, not the total wait.
                timer.set(waitTime, TimeUnit.SECONDS);
            }
            lastValue = currentValue;

            // update progress steps. Don't expect to use all the steps.
            progress.updateSteps(1);

            // the device is (done or, if allowed, in error)
            if (currentValue.contains(val.toString()) || (currentValue.contains(UpgradeStatus.ERROR.toString()) && allowError)) {
                if (trace.detail)
                    trace.info("Validate device ready with '" + val + "' result :'" + currentValue + "'");
                return currentValue;
            } else if (currentValue.contains(UpgradeStatus.ERROR.toString())) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerRespondedWithErrorDetail, "Upgrade Status Failure: " + currentValue);
            } else if (timer_noresponse.expired()) {
                // response expired, throw the appropriate exception
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespondDetailed, "Controller failed to respond to Upgrade Status request in response timeout of " + noresponse_wait + " seconds.");
            } else {
                // The device answered, so its no-response window starts over.
                timer_noresponse.set(noresponse_wait, TimeUnit.SECONDS);
            }
            waitFor(500);
        }
        throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespondDetailed, "Upgrade Status inactivity timeout. Last received status: " + currentValue);
    }

    protected Entry validateFileVerified(String devid, String bundleName) throws MpxException {
        DriverInfo driverInfo = getDriverInfoCurrent();
        int waitTime = driverInfo.getApplyInactivityTimeout(10);
        int noresponse_wait = driverInfo.getApplyNoResponseTimeout(120);
        if (trace.verbose)
            trace.info("file verified check waitTime=" + waitTime + "  noresponse_wait=" + noresponse_wait);
        CJTimer timer = createTimer(waitTime);
        CJTimer timer_noresponse = createNoResponseTimer(noresponse_wait);
        progress.setTotalSteps(waitTime + noresponse_wait);
        String currentValue = "";
        String lastValue = "";
        while (!timer.expired()) {
            currentValue = sendFwExCommandWithResponse(devid, FWEXUpgradeCommand.GET_FILE_STATUS, bundleName);
            // waste time while waiting for device to respond again
            while (currentValue.isEmpty() && !timer_noresponse.expired()) {
                currentValue = sendFwExCommandWithResponse(devid, FWEXUpgradeCommand.GET_FILE_STATUS, bundleName);
                if (currentValue.isEmpty()) {
                    waitFor(500);
                }
            }
            // reset activity timer to wait again to confirm if status is stable
            if (!lastValue.equals(currentValue)) {
                timer.set(waitTime, TimeUnit.SECONDS);
            }
            lastValue = currentValue;

            // update progress. Don't expect to use all the steps.
            progress.updateSteps(1);
            Entry fileStatusEntry = Entry.parseStatusEntry(currentValue);
            StagedEntryStatus status = fileStatusEntry.getStatus();
            // the device is done validating
            if (status.isValidFile() || status == StagedEntryStatus.ERROR) {
                if (trace.detail)
                    trace.info("Validate file status result :'" + currentValue + "'");
                return fileStatusEntry;
            } else if (timer_noresponse.expired()) {
                // response expired, throw the appropriate exception
                throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespondDetailed, "Controller failed to respond to Verify File request in response timeout of " + noresponse_wait + " seconds.");
            } else {
                timer_noresponse.set(noresponse_wait, TimeUnit.SECONDS);
            }
            waitFor(500);
        }
        throw new MpxException(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespondDetailed, "Verify File inactivity timeout. Last received status: " + currentValue);
    }

    @NotNull
    protected CJTimer createTimer(int waitTime) {
        return new CJTimer(waitTime, TimeUnit.SECONDS);
    }

    @NotNull
    protected CJTimer createNoResponseTimer(int waitTime) {
        return new CJTimer(waitTime, TimeUnit.SECONDS);
    }

    protected void waitFor(int timeout) {
        synchronized (this) {
            try {
                // Each wait lasts the full timeout unless the monitor is notified. An interrupt
                // ends the wait early and is not passed on.
                wait(timeout);
            } catch (InterruptedException e) {
                // no operation
            }
        }
    }

    private boolean firmwareGetStagingStatus(String devid, String newVersion) {
        try {
            String response = deviceCommunication.sendFWExCommandWithResponse(devid, FWEXUpgradeCommand.GET_STAGING_STATUS, newVersion);
            // Staging counts as supported only when the controller answers exactly "1".
            return STAGED_DOWNLOAD_VERSION_1.equals(response);
        } catch (MpxInterimException e) {
            // If the command wasn't rejected by the controller then we probably lost connection mid-command.
            // Having to try again may make it do something similar or the current command may have made it so
            // that calling it again won't work properly. Seems better to show error to user than try again
            return e.getDetail() != NetworkFailureDetail.ControllerRespondedWithErrorDetail;
        }
    }

    private boolean firmwareSetupStagingArea(String devid, Manifest driverManifest, Manifest statusFieldManifest) throws CJException {
        try {
            String deleteEntries;
            if(statusFieldManifest == null) {
                // With no status manifest to compare against, the whole staging area is cleared.
                deleteEntries = "CLEAR";
            } else {
                deleteEntries = statusFieldManifest.getDeletes(driverManifest);
            }
            deviceCommunication.sendFWExCommand(devid, FWEXUpgradeCommand.SETUP_STAGING_AREA, deleteEntries);
            return true;
        } catch (MpxInterimException e) {
            // If the command wasn't rejected by the controller then we probably lost connection mid-command.
            // Having to try again may make it do something similar or the current command may have made it so
            // that calling it again won't work properly. Seems better to show error to user than try again
            return e.getDetail() != NetworkFailureDetail.ControllerRespondedWithErrorDetail;
        }
    }

    /**
     * Read a manifest file from the controller and parse it.
     *
     * @param retries number of retries to attempt
     * @return the parsed manifest, or null if it is empty, unreadable or all bundles are forced
     */
    private Manifest firmwareReadManifest(int manifestInstance, int retries) {

        if(forceAllBundles) {
            // Forcing all bundles skips the device read, and the whole manifest is used.
            return null; // just do a full install because the optimization isn't desired
        }

        String deviceID = getDeviceId();
        String objID = "File:" + manifestInstance;
        try {
            byte[] returnData = readFileWithRetries(deviceID, objID, retries);

            // An empty file is treated like a missing manifest, so every bundle gets downloaded.
            if(returnData.length == 0) {
                if(trace.detail)
                    trace.info("Read manifest from field device " + deviceID + " " + objID + " is empty ");
                return null;
            }

            if (trace.verbose)
                trace.info("Read manifest from field device " + deviceID + " " + objID + ": " + new String(returnData));


            try {
                // The installed manifest and the staged-status manifests have different formats,
                // so each is parsed by its own method.
                if (manifestInstance == INSTALLED_MANIFEST) {
                    return Manifest.createManifest(returnData);
                } else {
                    return Manifest.createStatusManifest(returnData);
                }
            } catch (IllegalArgumentException e) {
                trace.error("Failed to parse manifest from field device " + deviceID + " " + objID + ": " + new String(returnData), e);
            }

            return null;
        } catch (CJException ex) {
            trace.error("Failed to read manifest from field device " + deviceID + " " + objID, ex);
            return null;
        } finally {
            // The manifest-read operation is always marked complete, including when the result is
            // null or the read failed.
            progress.operationComplete();
        }
    }

    private byte[] readFileWithRetries(String deviceID, String objID, int retries) throws CJException {
        int waitTime = 2* 1000;   //ms
        for (int i = 0; i < retries; i++) {
            try {
                return deviceCommunication.readFile(deviceID, objID);
            } catch (CJException e) {
                // The last failed attempt rethrows the device error. Earlier failures wait 2
                // seconds and try again.
                if (i + 1 == retries) {
                    throw e;
                }
                waitFor(waitTime);
                if(trace.detail)
                    trace.info("Retrying read manifest from field device " + deviceID + " " + objID);
            }
        }
        // This line is reached only when retries is zero or negative, because then the loop never
        // runs.
        throw new CJException("Timed out when retrieving file " + objID);
    }

    /**
     * Two nulls count as equal, and one null against a value counts as different.
     */
    private boolean compareVersions(String oldone, String newone) {
        if (oldone == null && newone == null)
            return true;
        if (oldone == null || newone == null)
            return false;

        return oldone.equals(newone);
    }

    private String buildProgressMessage(String oldVersion, String newVersion) {
        // The "{$FOR_DEV}" token is passed through unchanged inside the message text.
        String msg = "Download files {$FOR_DEV}. ";
        if (oldVersion == null) {
            msg += "Version " + newVersion;
        } else {
            if (!compareVersions(oldVersion, newVersion))
                msg += "Replacing version " + oldVersion + " with " + newVersion;
            else
                msg += "Version " + newVersion;
        }
        return msg;
    }

    private File getFirmwareFile(String driverName) throws MpxException {
        // The firmware is expected at <system dir>/drivers/<name>.firmware. If it is missing, it
        // is extracted from <name>.driverx next to it.
        File file = new File(Core.getSystemDirectory(), "drivers" + File.separator + driverName + ".firmware");
        if (!file.exists()) {
            // try to expand driverx file if it's there
            File driverx = new File(file.getParent(), driverName + ".driverx");
            if (driverx.exists()) {
                try {
                    DriverUtility.explodeDriverX(driverx);
                } catch (CJException e) {
                    // A failed extraction is only logged. The second exists check then reports the
                    // missing file.
                    trace.error("Could not expand the " + driverx.getName() + " file. ", e);
                }
            }
            if (!file.exists()) {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.MissingFile, file.getName());
            }
        }
        return file;
    }


    // if the firmware revisions are in sync, then we claim the driver is fully in sync
    @Override
    public boolean driverVersionInSync(CoreBACnetEquipmentNode driverNode) throws CJException {
        // Nodes outside this category are always reported as in sync.
        if(!driverNode.isInCategory(1048576))
            return true; // if we are not a FWEX driver then we {don't care}

        String oldVersion = null;
        try {
            oldVersion = getFirmwareRevision();
        } catch (MpxException e) {
            // If the revision cannot be read, the node is reported as in sync instead of failing.
            return true; // the revision can't be read, so treat it as in sync
        }

        String newVersion = getDriverVersion();

        return compareVersions(oldVersion, newVersion);
    }

    /**
     * Decides whether the driver's version may replace the controller's firmware revision,
     * based on the FWEX_BOUNDARY and GEN5_BOUNDARY revisions.
     */
    @Override
    public boolean canDowngradeWithDriver() {
        // This uses the revision cached by the last getFirmwareRevision call, not a new reading.
        FWEXGen5FirmwareRevision controllerFfr = new FWEXGen5FirmwareRevision(firmwareRevision);
        FWEXGen5FirmwareRevision newFfr = new FWEXGen5FirmwareRevision(getDriverVersion());
        FWEXGen5FirmwareRevision fwexBoundary = new FWEXGen5FirmwareRevision(FWEX_BOUNDARY);
        FWEXGen5FirmwareRevision gen5Boundary = new FWEXGen5FirmwareRevision(GEN5_BOUNDARY);
        // compareTo at or above zero means the boundary is at or above the other revision. So this
        // branch is for controllers at or below FWEX_BOUNDARY.
        if (fwexBoundary.compareTo(controllerFfr) >= 0) {
            //device is fwex
            boolean isGreaterThanFwex = fwexBoundary.compareTo(newFfr) >= 0;
            if (isGreaterThanFwex) {
                // GCP is any fwex
                return true;
            } else {
                // GCP is gen5
                return newFfr.getMajorRevision() == 106 && gen5Boundary.compareTo(newFfr) >= 0;
            }
        } else if (gen5Boundary.compareTo(controllerFfr) >= 0 && controllerFfr.getMajorRevision() == 106) {
            // device is gen5 (some 106 built for fwex)
            if (newFfr.getMajorRevision() == 106)
                // gcp is gen5
                return gen5Boundary.compareTo(newFfr) >= 0;
            else {
                // gcp is fwex
                return fwexBoundary.compareTo(newFfr) >= 0;
            }
        } else if (gen5Boundary.compareTo(controllerFfr) >= 0 && controllerFfr.getMajorRevision() == 107) {
            // device is pre-fwex only gen5
            if (newFfr.getMajorRevision() == 106) {
                // gcp is gen5
                return gen5Boundary.compareTo(newFfr) < 0;
            } else {
                return true;
            }
        }

        // Anything else should fall back
        return IFirmwareDownload.super.canDowngradeWithDriver();
    }


    private String getDeviceId() {
        return device.getDeviceId(false);
    }

}
