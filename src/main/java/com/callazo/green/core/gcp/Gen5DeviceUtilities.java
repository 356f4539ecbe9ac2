/*
 * Runs memory and parameter downloads to a device over one connection and supports related device
 * operations. A memory download goes through these steps in order: validation, an optional
 * firmware step, a serial number refresh, a driver parameter download, then a control-program
 * payload written to a device file object. While the payload is processed, status strings arrive
 * from a listener into a bounded queue, which the download thread polls until a completion message
 * appears. Parameter downloads go through separate data sessions with a request monitor and a
 * timeout, after which parameter flags are cleared and par stamps synced. Warm and cold start and
 * critical parameter upload with audit logging are also handled here.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.DownloadInfoHelper;
import com.callazo.green.core.download.NetworkProgress;
import com.callazo.green.core.download.NetworkResults;
import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.gen5.J5DefinitionFile;
import com.callazo.green.core.download.impl.gen5.J5DirectiveInfo;
import com.callazo.green.core.download.impl.gen5.J5InstanceInfo;
import com.callazo.green.core.download.impl.gen5.J5PayloadGenerator;
import com.callazo.green.core.download.impl.gen5.J5PayloadInfo;
import com.callazo.green.core.download.impl.gen5.payload.PayloadSerializer;
import com.callazo.green.core.field.EquipmentSourceFile;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.ParameterUploadException;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommand;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for working with Gen5 devices.<br>
 */
public class Gen5DeviceUtilities extends BACnetDeviceUtilities {

    /**
     * Used only for queue-insertion failures; all other diagnostics go through the trace object,
     * whose general, verbose, detail and on flags gate each message.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Gen5DeviceUtilities.class);
    private static final CJTrace trace = new CJTrace(Gen5DeviceUtilities.class);

    /**
     * Limits each single poll of the status queue, not the whole payload wait, so a device that
     * keeps sending messages at least every 30000 ms by default can run longer overall.
     */
    private static final TuningProperty memoryDownloadTimeoutInMillis
            = TuningProperty
            .createTimeout("gen5util.memorydownload.timeout", 30000);

    /**
     * Bounds how long the request monitor is waited on after parameter writes are queued; the
     * default is 60000 ms.
     */
    private static final TuningProperty parameterDownloadTimeoutInMillis
            = TuningProperty
            .createTimeout("gen5util.parameterdownload.timeout", 60000);

    /**
     * Status message prefixes tested by parseDownloadStatusMessage; the value after each prefix is
     * read by substring at the prefix length, so each prefix must match the device text exactly.
     */
    private static final String DOWNLOAD_COMPLETE_MESSAGE_START = "memory_download_timestamp=";
    private static final String CONTROL_PROGRAM_MESSAGE_START = "cp_instance=";
    private static final String PAR_STAMP_START = "par_stamp=";
    private static final String DOWNLOAD_ERROR_MESSAGE_START = "download_error=";
    /**
     * Filled by processDownloadStatus on the listener's thread and drained by
     * handleDownloadPayloads; with capacity 100, put blocks the listener once 100 unread messages
     * are pending.
     */
    private final BlockingQueue<String> downloadStatusQueue = new LinkedBlockingQueue<>(100);

    /**
     * Kept so the status listener can be registered and removed for the same connection and so
     * verifyEquipments can build an MpxDeviceUtilities on it.
     */
    private final Connection connection;
    private final DownloadProgressReporter progress;

    /**
     * Creates a new Gen5DeviceUtilities using the given connection.<br>
     * @param conn a communication connection
     * @param progress a download progress reporter
     */
    public Gen5DeviceUtilities(Connection conn, DownloadProgressReporter progress) {
        // The superclass receives a communications wrapper built on the same connection, which is
        // what later getDeviceCommunication calls go through.
        super(new MpxDeviceCommunications(conn), progress);
        this.connection = conn;
        this.progress = progress;
    }

    /**
     * Creates a new Gen5DeviceUtilities using the given connection and a default progress reporter.<br>
     * @param conn a communication connection
     */
    Gen5DeviceUtilities(Connection conn) {
        // Package-private shortcut that supplies a fresh NetworkProgress as reporter.
        this(conn, new NetworkProgress());
    }


    /**
     * Executes a full Gen5 memory download <b>without performing the firmware step</b>.
     *
     * @param node the device node for which to perform the download
     * @throws BACnetDownloadException if anything goes wrong that prevents a successful download
     */
    @Override
    public void downloadMemoryNoFirmware(CoreNode node) throws BACnetDownloadException
    {
        // Passes null results, so FWEX commands carry a null version and the driver parameter
        // download records an empty operator name.
        downloadMemory_internal(node, true, null);
    }

    /**
     * Executes a full Gen5 memory download.
     *
     * @param deviceNode the device node for which to perform the download
     * @param results the object to load with results data
     * @throws Gen5Exception if anything goes wrong that prevents a successful download
     */
    @Override
    public void downloadMemory(CoreNode deviceNode, NetworkResults.NodeResults results) throws Gen5Exception
    {
         // Firmware is skipped here only when the download.skip_firmware diagnostic property is
         // set.
         downloadMemory_internal(deviceNode, skipFirmwareDownload, results);
    }

    // diagnostic switches, normally false
    private static final boolean skipDriverPars = CJProduct.getBooleanProperty("download.skip_driver_pars", false);
    /**
     * Both switches are read once when the class loads, so changing the properties needs a restart
     * to take effect.
     */
    private static final boolean skipFirmwareDownload = CJProduct.getBooleanProperty("download.skip_firmware", false);

    /**
     * Counts the operations of the memory download so the reporter can size its progress; the
     * result does not depend on the arguments.
     */
    @Override
    protected int calculateOperations(CoreHWDevice device, String devid, boolean downloadSourceFiles) throws MpxException
    {
        // Starts with one for validation and one more for the payload step; the two driver
        // parameter operations are added only when they are not skipped, then one each for the
        // timestamp step and time sync, giving 6 normally and 4 with driver parameters skipped.
        int operations = 1;

        operations++;
        if (!skipDriverPars)
        {
            ++operations;
            ++operations;
        }
        ++operations;
        ++operations;
        return operations;
    }

    /**
     * Executes a Gen5 memory download for the device the given node belongs to.
     *
     * @param deviceNode the node to download
     * @param noFirmware true to skip the firmware step
     * @param results the results object to load with descriptive data
     * @throws Gen5Exception if anything goes wrong that prevents a successful download
     */
    public void downloadMemory_internal(CoreNode deviceNode, boolean noFirmware, NetworkResults.NodeResults results) throws Gen5Exception
    {
        // Steps run in a fixed order: the driver parameters must be on the device before the
        // payload, and the completion command is sent only after time is set.
        if (trace.general) trace.info("Download Gen5 initiated");

        // A fresh handler per download, so permission state from one run does not carry over to
        // another.
        MpxPermissionHandler downloadPermissionHandler = new MpxPermissionHandler();

        CoreHWDevice device;
        try
        {
            device = validateMemoryDownload(deviceNode, progress, downloadPermissionHandler);
        }
        catch (MpxException e)
        {
            // Validation failures are always reported under the ValidateDownload stage, keeping
            // the detail and parameters of the original exception.
            throw new Gen5Exception(NetworkStage.ValidateDownload, e.getFailureDetail(), e.getDetailParams());
        }

        String devid = getDeviceId(device);

        // With firmware enabled, the firmware step can finish the whole job: if no memory task
        // remains afterwards, the serial number, payload, time and completion steps are all
        // skipped.
        if (!noFirmware)
        {
            downloadFirmware(device, results);

            TaskSet tasks = progress.getTasksRemaining();

            if (!tasks.isMemory())
            {
                //All done. Skip the rest of the steps
                return;
            }
        }

        try
        {
            // Get the serial number from the module and put it into the database in case it changed
            String serialNumber = getDeviceCommunication().getModuleSerialNumber(devid, 0x174);
            // Stored and committed right away so a changed module serial number is kept even if a
            // later step fails.
            device.setAttribute(CoreNode.SERIAL_NUMBER, serialNumber);
            device.getSession().commit();
        }
        catch (CJException e)
        {
            // A failed serial number read or commit is only logged; the download continues.
            trace.error("Couldn't update device serial number in the database for device " + device.getDisplayName());
        }

        // Sent before the driver parameters are downloaded and only if the driver says it supports
        // that notification.
        sendStartDriverCpDownloadMessage(device, results);

        // Forcing all parameters marks the driver as needing every parameter written, so the
        // driver receives a full set, not only changed values.
        if (!skipDriverPars)
            downloadDriverParameters_helper(device, true, results);

        // Waits for the device to confirm the payload before continuing; a timeout or reported
        // error ends the download with an exception.
        handleDownloadPayloads(device);

        // Any memory download timestamp already saved from a payload status message is replaced
        // here by the index file's modification time, so this value wins when driver parameters
        // are not skipped.
        if (!skipDriverPars)
        {
            // Now, retrieve the modification date for the index file and store that as memory download_timestamp
            try
            {
                progress.beginOperation("Retrieve modification date", NetworkStage.DownloadIndexSourceFile);
                String timestamp = getIndexFileModificationDate(device);
                saveMemoryDownloadTimestamp(device, timestamp);
            }
            catch (CJException e)
            {
                // Failures here are printed and ignored, leaving whatever timestamp was saved
                // before.
                e.printStackTrace();
            }
            finally
            {
                // In finally so the operation count stays balanced whether or not the read
                // succeeds.
                progress.operationComplete();
            }
        }

        progress.beginOperation("Set time on device{$DEV}");
        progress.setStage(NetworkStage.TimeSyncModule);
        setTime(device);
        progress.operationComplete();

        // The completion command is sent even when no results object exists; the version is then
        // null.
        sendDownloadCompleteMessage(device, results);

        // Marks both memory and parameter tasks done, since the memory download also covered the
        // driver parameters.
        progress.taskComplete(Task.DO_MEMORY, Task.DO_PARAMETERS);

        if (trace.general) trace.info("Memory download completed for " + deviceNode.getPath());
    }

    /**
     * Returns without sending anything when the driver lacks the start-notification capability.
     */
    private void sendStartDriverCpDownloadMessage(CoreHWDevice device, NetworkResults.NodeResults results) {
        if (!device.getDriver().supportsDriverCpDownloadCpt22Notification()) return;
        sendFwexCommand(device, results, FWEXUpgradeCommand.START_DRIVER_CP_DOWNLOAD);
    }

    private void sendDownloadCompleteMessage(CoreHWDevice device, NetworkResults.NodeResults results) {
        sendFwexCommand(device, results, FWEXUpgradeCommand.DONE);
    }

    /**
     * Sends one FWEX command with the new version from results, or null when no results object is
     * given.
     */
    private void sendFwexCommand(CoreHWDevice device, NetworkResults.NodeResults results, FWEXUpgradeCommand command) {
        try {
            String devid = getDeviceId(device);
            String version = results != null ? results.getNewVersion() : null;
            getDeviceCommunication().sendFWExCommand(devid, command, version);
        }
        catch (MpxInterimException e) {
            // command not supported; ignored
        }
    }

    /**
     * Returns the modification date in String for the  index file which contains a list of source files deployed for the J5 device.
     * @param device device to query
     * @return modification time as a string
     * @throws CJException when something goes wrong.
     */
    private String getIndexFileModificationDate(CoreHWDevice device) throws CJException {

        // Reads the modification date property of the index file object over a fresh connection
        // session and returns it as epoch milliseconds in decimal text.
        String deviceID = device.getDeviceId(false);

        ConnectionSession cs = ConnectionManager.connectTo(device);
        Connection conn = cs.getConnection();
        ASNBuffer buff = RPUtility.readProperty(conn, deviceID, "FILE:94", BACnet.PROPID_MODIFICATION_DATE, -1, false);
        CJTimeStamp ts = buff.decodeDateTime(-1);
        CJDateContent dc = ts.getDateContent();
        CJTimeContent tc = ts.getTimeContent();
        // The decoded date and time are taken as GMT; the month is reduced by one because Calendar
        // months start at zero, so a decoded month of 3 becomes index 2.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.set(dc.year, dc.month-1, dc.day, tc.hour, tc.minute, tc.second);
        // Milliseconds are zeroed so the result reflects only the decoded seconds and not the
        // current clock.
        cal.set(Calendar.MILLISECOND, 0);
        return "" + cal.getTimeInMillis();
    }

    /**
     * Downloads control programs from the device payload file (if supported).
     * <ul>
     *     <li> If the driver supports payload download, wait for the success message.
     *     <li>  If the driver does not support payload download, continue on.
     * </ul>
     * @param deviceNode device node of the target device
     * @throws Gen5Exception when something goes wrong.
     */
    private void handleDownloadPayloads(CoreHWDevice deviceNode) throws Gen5Exception {
        // This operation is completed in both branches: in the finally block when a payload is
        // sent, or directly when the driver offers no payload instance.
        progress.beginOperation("Payload Download {$FOR_DEV}", NetworkStage.DownloadEquipmentProgram);

        // A value of -1 means the driver provides no payload instance, in which case the whole
        // payload step is skipped.
        int downloadPayloadInstance = getDownloadPayloadInstance(deviceNode);
        if (downloadPayloadInstance != -1) { // J5 device will provide a file instance for downloading control programs
            int deviceId = getDevice(deviceNode).getDeviceNumber();
            // The listener is registered before the payload is written so that status messages
            // sent quickly by the device are not missed.
            Gen5DownloadStatus.addDownloadStatusListener(deviceId, this::processDownloadStatus, connection);
            CJTimer downloadTimer = new CJTimer();

            // Starts empty so the loop runs at least once; it then holds the last message seen, or
            // null after a timeout.
            String downloadStatusMessage = "";
            try {
                // generate the payload and write it to the device's payload file
                downloadPayload(deviceNode, downloadPayloadInstance);

                // For J5 devices we must wait until the message to complete the memory download is sent.
                while (!downloadStatusMessage.startsWith(DOWNLOAD_COMPLETE_MESSAGE_START)) {
                    // Each poll waits up to the tuning timeout; messages that are neither errors
                    // nor completion are handled and the loop keeps waiting.
                    downloadStatusMessage = downloadStatusQueue.poll(memoryDownloadTimeoutInMillis.getValue(), TimeUnit.MILLISECONDS);
                    if (trace.on) trace.info("downloading control programs payload: status = " + downloadStatusMessage);

                    if (downloadStatusMessage == null) { // true if it times out
                        if (trace.on) trace.error("Memory download was not successful for device - " + deviceNode.getPath() + ". Timeout waiting on download.");
                        throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.ControllerDownloadTimeout);
                    }
                    // A download_error message makes this throw and ends the loop; a cp_instance
                    // message saves a par stamp; the completion message saves the timestamp and
                    // ends the loop.
                    parseDownloadStatusMessage(deviceNode, downloadStatusMessage);
                }
            } catch (InterruptedException e){
                if(trace.general) trace.info("Thread interrupted while waiting on download");
                // The interrupt flag is restored before the exception is thrown so callers higher
                // up can still see the interruption.
                Thread.currentThread().interrupt();
                throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.UnexpectedError);
            } finally {
                // The listener is always removed, also on timeout or error, so a later download on
                // the same connection does not feed this object's queue.
                Gen5DownloadStatus.removeDownloadStatusListener(deviceId, connection);
                progress.operationComplete();
                // The elapsed time is traced only when the wait did not end in a timeout.
                if (downloadStatusMessage != null && trace.on) {
                    trace.info("Downloading control programs to J5 device took - " + downloadTimer.elapsed(TimeUnit.SECONDS) + "s");
                }
            }
        } else {
            progress.operationComplete();
        }
    }

    /**
     * Validates the driver file against the device, refuses downgrades the driver does not allow,
     * runs the firmware transfer, then refreshes the device instance and binding data.
     */
    private void downloadFirmware(CoreHWDevice device, NetworkResults.NodeResults nr) throws Gen5Exception
    {
        String devid = getDeviceId(device);
        String driverName = device.getDriver().getDefinitionName();

        // A new firmware helper is created for each call; it shares this object's progress
        // reporter and communications.
        IFirmwareDownload fd = FirmwareDownloadFactory.create(device, progress, getDeviceCommunication());

        progress.beginOperation("Validate Driver File{$FOR_DEV}", NetworkStage.ValidateDriverFile);
        try
        {
            // A driver file that does not match the controller stops the download with
            // WrongDriverForController.
            if (!fd.validateDriverFile())
            {
                throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.WrongDriverForController);
            }

            // Read before the transfer, so it holds the revision that was on the device and is
            // later reported as the old version.
            String version = fd.getFirmwareRevision();
            if (!fd.canDowngradeWithDriver())
            {
                throw new MpxException(progress.getStage(), NetworkFailureDetail.DriverNotDowngradable,
                        new String[] {version, fd.getDriverVersion()});
            }
            // The validation operation is completed only when both checks pass.
            progress.operationComplete();

            fd.execute(driverName, version);

            boolean needs_restart = fd.needsRestart();

            try {
                // Failures writing the device instance are ignored so that the firmware result is
                // not lost.
                getDeviceCommunication().writeDeviceInstance(devid);
            }
            catch (CJException e) {
                //intentionally ignored
            }

            // The old version is the revision read before the transfer and the new version is the
            // driver's version.
            if (null != nr) {
                nr.setOldVersion(version);
                nr.setNewVersion(fd.getDriverVersion());
            }
            // Binding information is refreshed only when no restart is needed; on failure the
            // communications layer's dead state is cleared and the download goes on.
            if (!needs_restart)
            {
                try {
                    getDeviceCommunication().updateBindingInformationAfterDownload(devid);
                }
                catch (CJException ex) {
                    trace.error("Couldn't update device binding information for device " + device.getDisplayName());
                    getDeviceCommunication().clearDead();
                }
            }
        }
        catch (MpxException e)
        {
            // Wraps MpxException into Gen5Exception with the current stage, keeping the original
            // as cause.
            throw new Gen5Exception(progress.getStage(), e.getFailureDetail(), e);
        }
    }

    /**
     * Validate permissions and verify that the download is possible using the state of the database and
     * any checks on the device that are necessary.
     * <p>
     * Override this method to perform any special handling for pre-download tests and throw an {@link MpxException}
     * to indicate that the download should be canceled.
     *
     * @param node the passed in node
     * @param progress reporter for the download
     * @param downloadPermissionHandler permission handler to use when evaluating for download
     * @return the device object
     * @throws MpxException if the download cannot be performed
     */
    @Override
    public CoreHWDevice validateMemoryDownload(CoreNode node, DownloadProgressReporter progress, MpxPermissionHandler downloadPermissionHandler) throws MpxException
    {
        // Downloads run only in a session without a field data session; otherwise
        // FieldDatasessionNotSupported is raised before any progress is recorded.
        if (node.getSession().getFieldDataSession() != null)
        {
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FieldDatasessionNotSupported);
        }

        CoreHWDevice device;
        try
        {
            device = (CoreHWDevice)node.findMyDevice();
        }
        catch (CoreNotFoundException e)
        {
            String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());
            // A node that has no device above it is reported with its display path in the system
            // locale.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
        }
        // The operation total is registered before the first operation begins so the reporter
        // knows the full count from the start.
        int operations = calculateOperations(device, getDeviceId(device), false);

        progress.addOperations(operations);
        progress.setStage(NetworkStage.ValidateDownload);
        progress.beginOperation("Validate download", NetworkStage.ValidateDownload);

        // Checks run in this order and the first failure ends validation; the validation operation
        // is completed only if every check passes.
        checkPermissions(downloadPermissionHandler, device);
        verifyRouterConfiguration(device);

        // Don't allow download for equipments which are not supported for a given device
        verifyEquipments((CoreBACnetHWDevice)device);
        verifyDeviceNetwork(device);
        progress.operationComplete();

        return device;
    }

    protected static String getDeviceId(CoreHWDevice device)
    {
        // Passes false to the device's getDeviceId; the other getDeviceId call on a device in this
        // class uses the no-argument form.
        return device.getDeviceId(false);
    }

    private void downloadPayload(CoreNode deviceNode, int downloadPayloadInstance) throws Gen5Exception {
        progress.setStage(NetworkStage.DownloadEquipmentProgram);
        // Adds the four operations that generatePayload and downloadPayloadContents complete, two
        // each.
        setNumberOfDownloadOperations();

        progress.beginOperation("Downloading device " + deviceNode.getDisplayPath(LanguageManager.getSystemLocale()));
        // The whole payload is built in memory first, then handed over as one byte array.
        ByteArrayOutputStream payloadOutputStream = generatePayload(deviceNode);

        downloadPayloadContents(deviceNode, payloadOutputStream.toByteArray(), downloadPayloadInstance);
    }

    /**
     * Validate the existence and type of the equipment definition via the referenced source file
     *
     * @param device device object to validate
     * @throws MpxException when device validation fails
     */
    @Override
    public void verifyEquipments(CoreBACnetHWDevice device) throws MpxException {
        // Runs the inherited checks, then the source file check for each distinct definition, then
        // the MpxDeviceUtilities checks on the same connection; the first failure stops the chain.
        super.verifyEquipments(device);
        validateEquipmentSignature(device);

        MpxDeviceUtilities mpxDeviceUtilities = new MpxDeviceUtilities(connection);
        mpxDeviceUtilities.verifyEquipments(device);
    }

    /**
     * Listener callback run on the listener's thread; it blocks while the queue is full.
     */
    private void processDownloadStatus(String message) {
        try {
            downloadStatusQueue.put(message);
        } catch (InterruptedException e) {
            // If interrupted while waiting for space, the message is dropped and only logged, so
            // the download thread may then wait until its poll times out.
            LOGGER.error("Error in adding download status message to the queue. Message={}", message);
        }
    }

    /**
     * Parse the download status message to know the outcome of the memory download
     *
     * <ul>
     *     <li> If there is an error saving the control program instances on an equipment, throw Gen5Exception
     *     <li> If a control program instance reports its par stamp, set the sync par stamp and clear pflags
     *     <li> Once the complete memory download is completed, save the timestamp
     * </ul>
     *
     * @param deviceNode The device where the control program is downloaded
     * @param message The download status message received from CPT. This message can either be a download error or a
     *                download complete message that has the control program parstamp or memory download timestamp.
     * @throws Gen5Exception When there is a download error, parsing error or there is a DB exception
     */
    private void parseDownloadStatusMessage(CoreNode deviceNode, String message) throws Gen5Exception {
        // Messages with none of the three prefixes are ignored, and the waiting loop keeps
        // polling.
        if (trace.general) trace.info("Download status message received: " + message);
        if (message.startsWith(DOWNLOAD_ERROR_MESSAGE_START)) {
            parseDownloadError(message);
        } else if (message.startsWith(CONTROL_PROGRAM_MESSAGE_START)) {
            parseAndSaveControlProgramParstamp(deviceNode, message);
        } else if (message.startsWith(DOWNLOAD_COMPLETE_MESSAGE_START)) {
            parseAndSaveMemoryDownloadTimestamp(deviceNode, message);
        }
    }

    private void parseDownloadError(String message) throws Gen5Exception {
        // Takes the text after the prefix, so download_error=xyz is reported as xyz in the
        // failure.
        String errorMesssage = message.substring(DOWNLOAD_ERROR_MESSAGE_START.length());
        throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.ControlProgramInstallError, errorMesssage);
    }

    private void parseAndSaveControlProgramParstamp(CoreNode deviceNode, String message) throws Gen5Exception {
        // Expects cp_instance=<int>,par_stamp=<long>; the limit of 2 keeps any further commas in
        // the second part.
        String[] parts = message.split(",", 2);
        // A message without a comma is logged as malformed and skipped rather than failing the
        // download.
        if (parts.length != 2) {
            LOGGER.warn("Malformed Gen5 download status message received: {}", message);
            return;
        }

        try {
            // Each number is read by cutting off its prefix length, so
            // cp_instance=3,par_stamp=1234 gives instance 3 and stamp 1234; the second part's
            // prefix text itself is not compared.
            int  cpInstance = Integer.parseInt(parts[0].substring(CONTROL_PROGRAM_MESSAGE_START.length()));
            long parstamp = Long.parseLong(parts[1].substring(PAR_STAMP_START.length()));
            saveSyncParstampAndClearPflags(deviceNode, cpInstance, parstamp);
        } catch (NumberFormatException e) {
            if (trace.on) trace.error("Error parsing control program par stamp into long.  Message: " + message, e);
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.UnexpectedError, e.getCause());
        }
    }

    private void parseAndSaveMemoryDownloadTimestamp(CoreNode deviceNode, String message) throws Gen5Exception {
        // The value is parsed and turned back into text, so memory_download_timestamp=0042 is
        // stored as 42, and any non-number fails the download.
        String memoryDownloadTimestampString = message.substring(DOWNLOAD_COMPLETE_MESSAGE_START.length());
        long memoryDownloadTimestamp = 0;
        try {
            memoryDownloadTimestamp = Long.parseLong(memoryDownloadTimestampString);
        } catch (NumberFormatException e) {
            if (trace.on) trace.error("Error parsing memory download timestamp into long.  Message: " + message, e);
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.UnexpectedError, e.getCause());
        }
        saveMemoryDownloadTimestamp(deviceNode, String.valueOf(memoryDownloadTimestamp));
    }

    /**
     * Records a par stamp reported by the device for the equipment with the given program number,
     * then clears that equipment's parameter flags.
     */
    private void saveSyncParstampAndClearPflags(CoreNode deviceNode, int cpInstance, long parstamp) throws Gen5Exception {
        try {
            CoreBACnetEquipmentNode equipmentNode = (CoreBACnetEquipmentNode) getDevice(deviceNode).getEquipmentByProgramNumber(cpInstance);
            CoreNode parstampNode = equipmentNode.findMyParStampNode();
            CoreNode synParStampNode = equipmentNode.findMySyncParStampNode();
            // The stored par stamp value is set to 0 while the reported stamp goes into its
            // transient value and into the sync par stamp, so the two nodes record the same device
            // stamp.
            parstampNode.setValueString("0");
            parstampNode.setTransientValueString(Long.toString(parstamp));
            synParStampNode.setValueString(Long.toString(parstamp));
            if (trace.general) trace.info("sync_par_stamp is set to " + parstamp + " for cpInstance=" + cpInstance + "; path=" + equipmentNode.getPath());
            // The changes made here are committed inside clearPflags, and only when the session
            // reports modifications.
            clearPflags(equipmentNode);
        } catch (CJException e) {
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.UnexpectedError, e.getCause());
        }
    }

    /**
     * Clears both flag kinds on the equipment within its own session; TreeWalkerException passes
     * to the caller.
     */
    private void clearPflags(CoreBACnetEquipmentNode equipmentNode) throws TreeWalkerException {
        ParameterUpload.clearPflags(equipmentNode);
        ParameterUpload.clearParameterFlags(equipmentNode);

        // Commits only when something changed, which avoids an empty commit.
        if (equipmentNode.getSession().hasModifiedNode())
            equipmentNode.getSession().commit();
    }

    private void saveMemoryDownloadTimestamp(CoreNode deviceNode, String memoryDownloadTimeStamp) throws Gen5Exception {
        try {
            // Committed at once, so the timestamp stays even if a later download step fails.
            deviceNode.setAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP, memoryDownloadTimeStamp);
            deviceNode.getSession().commit();
            if (trace.general) trace.info("memory_download_timestamp is set to " + memoryDownloadTimeStamp + " for device " + deviceNode.getPath());
        } catch (CJException e) {
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.UnexpectedError, e.getCause());
        }
    }

    private void setNumberOfDownloadOperations() {
        // Two operations are completed in generatePayload and two in downloadPayloadContents.
        progress.addOperations(4);
    }

    /**
     * Creates a complete BACnet File Payload output stream.
     *
     * @param node The device node for which to generate the BACnet payload
     * @return The complete BACnet payload output stream
     * @throws Gen5Exception if anything goes wrong generating the payload
     */
    @NotNull
    public ByteArrayOutputStream generatePayload(CoreNode node) throws Gen5Exception {
        if (trace.general) trace.info("Gathering Control Program data to be downloaded");

        // Sets the stage first so that a failure in generation is reported under
        // DownloadEquipmentProgram.
        progress.setStage(NetworkStage.DownloadEquipmentProgram);
        progress.beginOperation("Prepare Control Programs for Download");

        try {

            // Generating the BACnet payload content based on the current config of the controller
            J5PayloadGenerator payloadGenerator = new J5PayloadGenerator();
            // Builds a payload for complete replacement from the node's current configuration, not
            // a difference against the device.
            J5PayloadInfo payloadInfo = payloadGenerator.generatePayloadForCompleteReplacement(node);

            if (trace.verbose) {
                extractVerbosePayloadTraceInfo(payloadInfo);
            }

            progress.operationComplete();
            progress.beginOperation("Queue Control Programs for Download");

            // Here we generate the full body of the BACnet File object to be written to the controller
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing a ByteArrayOutputStream has no effect on its contents, so the stream can
            // still be returned after the try block.
            try (OutputStream outputStream = byteArrayOutputStream) {
                new PayloadSerializer().writePayload(payloadInfo, outputStream);
                if (trace.verbose) {
                    trace.info("The Control Program data (size: " + byteArrayOutputStream.size()
                            + ") is queued for download");
                }
            }

            progress.operationComplete();
            return byteArrayOutputStream;
        } catch (IOException e) {
            // Serialization failures are reported as FailedToPrepare with the node's display path
            // in the system locale.
            String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());
            if (trace.on) trace.error("Failed to gather Control Program data for downloading to " + displayPath, e);
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.FailedToPrepare, displayPath, e);
        }
    }

    /**
     * Lists definition file paths, instance numbers with reference names, and directives; it is
     * called only when verbose trace is on.
     */
    private void extractVerbosePayloadTraceInfo(J5PayloadInfo payloadInfo) {
        trace.info("Equipment Definitions:");
        for (J5DefinitionFile equipmentFile : payloadInfo.getDownloadInfo().getEquipmentDefinitions()) {
            trace.info("   " + equipmentFile.getFilePath());
        }

        trace.info("Equipment Instances:");
        for (J5InstanceInfo equipmentInstance : payloadInfo.getDownloadInfo().getEquipmentInstances()) {
            trace.info("   " + equipmentInstance.getInstanceNumber()
                    + " - "
                    + equipmentInstance.getReferenceName());
        }

        trace.info("Directives:");
        for (J5DirectiveInfo directiveInfo : payloadInfo.getDirectivesList()) {
            trace.info("   " + directiveInfo.toString());
        }
    }

    /**
     * Writes the payload to the file object named File:<instance> in three writes: an empty write,
     * the full data, then another empty write.
     */
    private void downloadPayloadContents(CoreNode node, byte[] payloadData, int downloadPayloadInstance) throws Gen5Exception {
        progress.beginOperation("Download Control Programs", NetworkStage.DownloadEquipmentProgram);
        if (trace.general) trace.info("Download Control Programs");

        CoreHWDevice device = getDevice(node);
        String objectId = "File:" + downloadPayloadInstance;
        // The segment size depends on the device number and the payload length; the two empty
        // writes pass a segment size of 0.
        int maxSegSize = getDeviceCommunication().getMaxRequestSizeForFileAccess(BACnet.stringToInt(device.getDeviceId()), payloadData.length);

        try {
            if (trace.verbose) {
                trace.info("Sending the Control Program data via BACnet AtomicWriteFile");
            }

            // 1. prepare J5 controller for writing a control program payload by sending a BACnet file object with zero length
            getDeviceCommunication().writeFileObject(new byte[0], device, objectId, 0, progress);

            // 2. byte array of the full control program payload is written
            getDeviceCommunication().writeFileObject(payloadData, device, objectId, maxSegSize, progress);
            progress.operationComplete();

            // 3. send an end of download indicator
            if (trace.verbose) {
                trace.info("Sending End of Download Indicator");
            }
            progress.beginOperation("Send End of Download Indicator");
            // The second zero-length write follows the data write and serves as the
            // end-of-download indicator.
            getDeviceCommunication().writeFileObject(new byte[0], device, objectId, 0, progress);
            progress.operationComplete();
        } catch (MpxException e) {
            if (trace.on) trace.error("Failed to download Control Programs", e);
            // Keeps the stage reported by the failed write rather than the reporter's current
            // stage.
            throw new Gen5Exception(e.getFailureStage(), e.getFailureDetail(), e);
        }
    }

    /**
     * Returns -1 when driver information cannot be read, which makes handleDownloadPayloads skip
     * the payload step.
     */
    private int getDownloadPayloadInstance(CoreNode node) {
        try {
            return DriverInfo.create(node).getDownloadPayloadInstance();
        } catch (CoreDatabaseException | CJDataValueException e) {
            if (trace.general) trace.info("Driver does not support downloading of payload", e);
        }
        return -1;
    }

    /**
     * Throws ControlProgramNotAttached instead of returning when the node has no device above it.
     */
    private CoreHWDevice getDevice(CoreNode node) throws Gen5Exception {
        try {
            return (CoreHWDevice)node.findMyDevice();
        } catch (CoreNotFoundException e) {
            String displayPath = node.getDisplayPath(LanguageManager.getSystemLocale());
            if (trace.on) trace.error("Failed to find the device node " + displayPath, e);
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.ControlProgramNotAttached, displayPath, e);
        }
    }

    /**
     * The list of parameters needing writing is taken before uploadIfNeeded runs, so values pulled
     * from the field during upload do not change which parameters are sent.
     */
    private void findAndDownloadNeedWriteEquipmentParameters(CoreEquipmentNode equipment, CoreHWDevice device) throws Gen5Exception {
        List<CoreNode> coreNodes = getParametersThatNeedWriting(equipment);
        uploadIfNeeded(equipment);
        downloadParameterList(device, equipment, coreNodes, "Downloading only changed parameter(s) for ");
    }

    /**
     * Collects parameters to download by walking the equipment tree; the walker itself chooses
     * which children to visit.
     */
    private List<CoreNode> getAllParameters(CoreEquipmentNode equipmentNode) {
        final List<CoreNode> allPars = new ArrayList<>();

        try {
            TreeWalker walker = new TreeWalker(true) {
                @Override
                protected void process(CoreNode node) throws Exception {
                    // A node is taken only if it is downloaded, has a Gen5 access type, is not
                    // momentary and is not invisible.
                    if (node.getIsDownloaded() && node.getAccess().isGen5AccessType()  && !node.getIsMomentary() && !node.getIsInvisible())  {
                        allPars.add(node);
                    }

                    // Children of invisible nodes are never visited, so a whole hidden subtree is
                    // excluded.
                    if (!node.getIsInvisible()) {
                        walkChildrenList(node.getChildren());
                    }
                }
            };

            walker.start(equipmentNode);
        } catch (TreeWalkerException twe) {
            // A walk failure is logged and the parameters found so far are still returned.
            CJProduct.logFault("Unexpected exception find all parameters", twe);
        }

        return allPars;
    }

    private void findAndDownloadAllEquipmentParameters(CoreEquipmentNode equipment, CoreHWDevice device) throws Gen5Exception {
        // When the model name is ofvi, compared without case, the uploads are skipped; a missing
        // model name defaults to empty and uploads run.
        if (!device.getAttribute(CoreNode.MODEL_NAME, "").equalsIgnoreCase("ofvi")) {
            try {
                progress.setStage(NetworkStage.SaveUploadParameters);
                // Critical communication parameters are uploaded only for equipment in category
                // 1048576, before the upload for download service.
                if (equipment.isInCategory(1048576)) {
                    uploadCriticalParamsForHomeNetwork(equipment);
                }

                ParameterUpload.uploadUDParametersForDownloadService(equipment);
            } catch (CJException e) {
                //Pass through CommExceptions as their causes; for all other CJExceptions, use the exception itself
                Throwable rootCause = e;
                // When the failure wraps a CommException, that cause becomes the root of the
                // Gen5Exception; the failure detail is still derived from the outer exception.
                if (e.getCause() instanceof CommException) {
                    rootCause = e.getCause();
                }

                NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
                throw new Gen5Exception(progress.getStage(), failureDetail, rootCause);
            }
        }

        // Sends every qualifying parameter, not only those marked as needing writing.
        List<CoreNode> allPars = getAllParameters(equipment);
        downloadParameterList(device, equipment, allPars, "Downloading all parameters for ");
    }


    /**
     * Check if driver/equipment parameters need uploading via checksum matching
     * If so, use the standard upload process
     */
    private void uploadIfNeeded(CoreEquipmentNode equipment) throws Gen5Exception {
        // Opens a separate session so the sync check and uploads work on their own copy of the
        // equipment.
        progress.setStage(NetworkStage.SaveUploadParameters);

        try {
            try (CoreDataSession session = CoreDataSession.open(equipment.getSession().getUserSession(), 12)) {
                CoreBACnetEquipmentNode myEquipment = (CoreBACnetEquipmentNode) session.getCorrespondingCoreNode(equipment);
                try {
                    // VERSION_MISMATCH runs the full upload, GOOD runs the critical and
                    // download-service uploads, and any other status uploads nothing.
                    ParSyncStatus parState = myEquipment.areParametersInSyncForce(myEquipment);

                    if (parState == ParSyncStatus.VERSION_MISMATCH) {
                        // use the standard upload process
                        ParameterUpload.uploadParametersForDownloadService(myEquipment);
                    } else if (parState == ParSyncStatus.GOOD) {
                        if (myEquipment.isInCategory(1048576)) {
                            uploadCriticalParamsForHomeNetwork(myEquipment);
                        }

                        ParameterUpload.uploadUDParametersForDownloadService(myEquipment);
                    }
                } catch (CJException e) {
                    //Pass through CommExceptions as their causes; for all other CJExceptions, use the exception itself
                    Throwable rootCause = e;
                    if (e.getCause() instanceof CommException) {
                        rootCause = e.getCause();
                    }

                    NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
                    throw new Gen5Exception(progress.getStage(), failureDetail, rootCause);
                }
            }
        } catch (CoreDatabaseException e) {
            // Failure to open or close the session is reported as UnexpectedError without the
            // cause.
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.UnexpectedError);
        }
    }


    /*
     * Uploads the driver's critical communication parameters from the field and records
     * the changed values in the audit log.
     */
    private void uploadCriticalParamsForHomeNetwork(CoreEquipmentNode driver) throws CJException {

        // Both are created inside the try so finally can close whichever were opened, the audit
        // log first and the session last.
        CoreDataSession myCoreDataSession = null;
        AuditLog auditLog = null;
        try {
            String uploadingMsg = "Preparing to upload critical communication parameters from the field";
            if (trace.general) trace.info(uploadingMsg + " for: " + driver);

            UserSession userSession = driver.getSession().getUserSession();
            // Works on the matching node in a new session so the upload commits separately from
            // the caller's session.
            myCoreDataSession = CoreDataSession.open(userSession, 37);
            CoreEquipmentNode newNode = (CoreEquipmentNode) myCoreDataSession.getCorrespondingCoreNode(driver);
            auditLog = AuditLog.beginTransaction(userSession.getOperator(), newNode, uploadingMsg, "");
            myCoreDataSession.setAuditLog(auditLog);

            List<String> paramUploadList = uploadCriticalParamsForHomeNetworkHelper(newNode, myCoreDataSession);

            // The field data session is closed before the commit.
            if (myCoreDataSession.hasFieldDataSession())
                myCoreDataSession.closeFieldDataSession();

            myCoreDataSession.commit();
            if (paramUploadList.isEmpty()) {
                auditLog.addDetail("Parameter upload completed.  There were no parameter differences to upload from the field.");
            } else {
                // Each entry can hold several lines; it is split on CR and LF so every line
                // becomes its own audit detail.
                for (String detail:paramUploadList) {
                    String newLine = "\r\n";
                    StringTokenizer tokens =
                            new StringTokenizer(detail, newLine);
                    int n = tokens.countTokens();
                    for (int i = 0; i < n; i++) {
                        String token = tokens.nextToken();
                        auditLog.addDetail(token);
                    }
                }
            }
            if (trace.general) trace.info("Critical commm parameter upload was successful.");

        } catch(ParameterUploadException | CommException e) {
            if (trace.general) trace.error("Parameter upload failed. ", e);
            // Upload and communication exceptions pass through unchanged; any other exception
            // becomes a CJException with code 4023 and its message.
            throw e;
        } catch (Exception ex) {
            if (trace.general) trace.error("Parameter upload failed. ", ex);
            throw new CJException(4023, ex.getMessage());
        } finally {
            if (auditLog != null) {
                auditLog.close();
            }

            if (myCoreDataSession != null) {
                myCoreDataSession.close();
            }
        }
    }

    private List<String> uploadCriticalParamsForHomeNetworkHelper(CoreEquipmentNode driver, CoreDataSession coreDataSession) throws CJException {
        // Saves three field session settings, switches them for the upload, and restores them in
        // finally whether or not the upload succeeds.
        coreDataSession.useFieldDataSession();
        FieldDataSession fds = coreDataSession.getFieldDataSession();
        boolean original_doUrlTranslation = fds.doesUrlTranslation();
        boolean orig_useRFM = fds.getUseReadFileMultiple();
        boolean orig_prefresh = fds.getUsePrefresh();

        fds.setDoUrlTranslation(true);
        fds.setUseReadFileMultiple(true);
        fds.setUseFrefresh(false);

        // Access is deferred so the uploads are queued, then waited for together.
        fds.deferAccess();
        try {
            List<String> uploadList = new ArrayList<>();
            List<CoreNode> uploadedNodes =
                    (new Gen5CriticalParameters().findCriticalUploadNodesForHomeNetwork(driver));

            if (!uploadedNodes.isEmpty()) {
                for (CoreNode uploadedNode : uploadedNodes) {
                    // Queues an upload for each critical node at parameter upload priority.
                    fds.doUpload(uploadedNode, false, false, FieldPriority.PARUPLOAD.intValue());
                }
                // Blocks until the deferred parameter upload requests finish.
                coreDataSession.getDeferredNodesIgnoreBusy(-1L, true, true, FieldPriority.PARUPLOAD); // wait for completion
                Locale locale = driver.getSession().getOperator().getUserLocale();
                PropertyResource propertyResource = new PropertyResource(locale, "StaticText");
                // Change messages use the operator's locale for the changed_from and to words.
                for (CoreNode uploadedNode : uploadedNodes) {
                    formatAndAddToListIfChanged(uploadedNode, driver, propertyResource, uploadList);
                }
            }
            return uploadList;
        }
        finally {
            fds.setDoUrlTranslation(original_doUrlTranslation);
            fds.setUseReadFileMultiple(orig_useRFM);
            fds.setUseFrefresh(orig_prefresh);
        }
    }

    private void formatAndAddToListIfChanged(CoreNode node, CoreNode baseNode, PropertyResource pr, List<String> detailsList) {
        // The old value is the database canonical value with exp: URLs normalized; the new value
        // is the canonical value after upload.
        String oldValue = getCanonical(node, true);
        String newValue = getCanonical(node, false);

        String showNewValue = (newValue == null) ? "" : newValue;
        String showOldValue = (oldValue == null) ? "" : oldValue;

        // When the values differ, the node is updated even if it is not audited; only the message
        // depends on the audit flag.
        if (!compareValues(oldValue, newValue)) {
            String theNode = node.getRelativePath(baseNode);
            // With old 1 and new 2 the message reads relative path, changed-from word, quoted 1,
            // to word, quoted 2.
            String msg = theNode + " " + pr.lookup("changed_from") + " " +
                    "\"" + showOldValue + "\"" + " " + pr.lookup("to") + " " + "\"" + showNewValue + "\"";
            setValueOnNode(node, newValue);
            String newLine = "\r\n";

            if(!node.getFlag(CoreNodeConstants.IS_NOT_AUDITED)){
                // Each entry ends with CR LF, which the caller later splits on.
                detailsList.add(msg+newLine);
            }
        }
    }

    /**
     * Treats null and null as equal and a null old value as equal to an empty new value; a null
     * old with non-empty new, or a non-null old with null new, count as changed.
     */
    private boolean compareValues(String oldValue, String newValue) {
        if (oldValue == null && newValue == null) {
            return true;
        }

        if (oldValue == null && newValue.length() == 0) {
            return true;
        }

        if (oldValue == null) return false;

        return oldValue.equals(newValue);
    }

    private void setValueOnNode(CoreNode node, String val) {
        // Writes the value with source code 10 and clears the tools-locked attribute so the field
        // value can be used.
        node.setValueString(val, 10);
        node.clearAttribute(CoreNode.TOOLS_LOCKED);
    }

    /**
     * Returns null when the value cannot be read, so a failure on both sides compares as equal and
     * nothing is written.
     */
    private String getCanonical(CoreNode node, boolean wantReal) {
        try {
            if (wantReal) {
                String value = node.getDbCanonicalValueString();
                return cannonicalizeExpUrl(node, value);
            }

            return node.getCanonicalValueString();
        } catch (CJException ex) {
            if (trace.detail)
                trace.error("Cannot get canonical value string for node " + node + ": " + ex);
            return null;
        }
    }

    /**
     * Only values starting with exp: are normalized; if translation fails, the original value is
     * returned unchanged.
     */
    private String cannonicalizeExpUrl(CoreNode node, String value) {
        if (value != null && value.startsWith("exp:")) {
            try {
                String fieldNormalizedURL = FileCoder.getFieldNormalizedURL(node, value, false);
                return FileCoder.translateStringToUrl(node, fieldNormalizedURL);
            } catch (CJException ignored) {
            }
        }

        return value;
    }

    @Override
    public void downloadEquipmentParameters(CoreEquipmentNode equipment) throws BACnetDownloadException
    {
        // getDevice throws when no device is found, so a missing device ends the call here.
        CoreHWDevice device = getDevice(equipment);
        if (device != null) {
            // Sends all parameters only when the equipment is marked as needing writing and its
            // driver is not unsynchronized; otherwise only changed ones are sent after any upload.
            if (equipment.getParNeedsWriting() && ! equipment.isDriverUnsynchronized()) {
                findAndDownloadAllEquipmentParameters(equipment, device);
            } else {
                findAndDownloadNeedWriteEquipmentParameters(equipment, device);
            }
        }

        // The unsynchronized mark is cleared after the download, and the session is committed only
        // if something changed.
        equipment.clearUnsynchronized();
        if (equipment.getSession().hasModifiedNode())
            equipment.getSession().commit();
    }

    @Override
    public void downloadDriverParameters(CoreHWDevice device, NetworkResults.NodeResults results) throws Gen5Exception
    {
        // Does not force all parameters, so only changed driver parameters are sent unless the
        // driver is already marked.
        downloadDriverParameters_helper(device, false, results);
    }


    /**
     * Perform actions required on the driver as part of a parameter download
     * This includes
     * 1. set pars needing writing on the driver (if forced)
     * 2. applying overrides
     * 3. download the parameters to the controller
     * 4. clear pflags on the equipment
     * 5. activate changes on the driver
     *
     * @throws Gen5Exception if anything goes wrong during the download
     */
    private void downloadDriverParameters_helper(CoreHWDevice device, boolean forceAllPars, NetworkResults.NodeResults results) throws Gen5Exception {
        // Devices with memory download disabled receive only override values; the normal path with
        // upload, full download and activation is skipped.
        if (device.isMemoryDownloadDisabled()) {
            if (trace.detail)
                trace.info("Driver Parameter download, special OFVI handling, apply override parameters only.");

            downloadDriverOverrideParametersOnly(device);
        } else {
            if (trace.detail) trace.info("Driver Parameter download, apply overrides.");

            // General handling of all controllers except OFVIs
            // mark all driver parameters as needing download when forced
            CoreEquipmentNode driver = device.getDriver();
            // Marks the driver as needing writing so downloadEquipmentParameters takes the
            // all-parameters path.
            if (forceAllPars)
                driver.setParNeedsWriting(true);

            InstanceOverride.setValues(device);

            // The requesting operator's display name goes into the download-by text; without
            // results an empty name is used.
            String downloadByString = DownloadInfoHelper.buildDownloadByString(device,
                    results != null ? results.getRequestingOperator().getDisplayName() : "");
            driver.setDownloadId(downloadByString);
            // Committed before the download so the override values and download id are saved
            // first.
            if (driver.isModified())
                driver.getSession().commit();

            if (trace.detail) trace.info("Driver Parameter download, download parameters.");

            try {
                downloadEquipmentParameters(driver);
            } catch (BACnetDownloadException e) {
                throw new Gen5Exception(progress.getStage(), e.getFailureDetail(), e);
            }

            // Runs in its own session after the download so the flags and sync stamp reflect the
            // new state.
            clearPflagsAndsyncParstamp(driver);

            try {
                IFirmwareDownload fd = FirmwareDownloadFactory.create(device, progress, getDeviceCommunication());
                // Activation comes last so the device applies the parameters already written.
                fd.activateChanges();
            } catch (MpxException e) {
                throw new Gen5Exception(progress.getStage(), e.getFailureDetail(), e);
            }
        }
    }

    /**
     * Only download overrides on driver. For use on special OFVI download of pars process
     * @throws Gen5Exception if the database session cannot be opened
     */
    public void downloadDriverOverrideParametersOnly(final CoreHWDevice device) throws Gen5Exception {
        // Set override values, wait for download response, clear pflags and parstamp
        final ServiceRequestCountMonitor monitor;

        // Session 13 has download marks ignored so only the override values set here are written,
        // and its monitor counts the requests they create.
        try (CoreDataSession session = CoreDataSession.open(device.getSession().getUserSession(), 13);) {
            monitor = new ServiceRequestCountMonitor();
            session.getFieldDataSession().setRequestMonitor(monitor);
            session.getFieldDataSession().setIgnoreDownloadMarks(true);
            CoreNode deviceInSession = session.getCorrespondingCoreNode(device);
            InstanceOverride.setValues(deviceInSession);
            // The session closes at the end of the try, then the wait below runs against the
            // monitor.
            session.commit();
        } catch (CoreDatabaseException cde) {
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.FailedToOpenDatabase, cde);
        }

        try {
            // If the requests do not finish within the parameter timeout, the device is treated as
            // not responding.
            if (!monitor.waitForAllDone(parameterDownloadTimeoutInMillis.getValue()))
                throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond);

            clearPflagsAndsyncParstamp(device.getDriver());
        } catch (CJException ex) {
            // Wait and clear failures are only logged here, so the method still completes the
            // operation.
            CJProduct.logFault("downloadDriverParameters wait failed", ex);
        }
        progress.operationComplete();
    }

    private void downloadParameterList(CoreHWDevice device, CoreEquipmentNode equipment, List<CoreNode> coreNodes, String statePrefix) throws Gen5Exception {
        // Equipment in category 8192 is reported as equipment parameters, everything else as
        // driver parameters.
        NetworkStage stage = equipment.isInCategory(8192) ? NetworkStage.DownloadEquipmentParameters : NetworkStage.DownloadDriverParameters;
        progress.beginOperation(statePrefix + equipment.getPath(), stage);
        final ServiceRequestCountMonitor monitor;


        // Download the parameters through a field data session
        try (CoreDataSession session = CoreDataSession.open(device.getSession().getUserSession(), 12);) {
            monitor = new ServiceRequestCountMonitor();
            session.getFieldDataSession().setRequestMonitor(monitor);
            // Queues the writes; the monitor attached to the session tracks them after the session
            // closes.
            session.getFieldDataSession().downloadNow(coreNodes);
        } catch (CoreDatabaseException cde) {
            throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.FailedToOpenDatabase, cde);
        }

        //Wait, then clear the pflags and sync parstamps
        try {
            // Flags and stamps are cleared only after every write is confirmed within the timeout.
            if (!monitor.waitForAllDone(parameterDownloadTimeoutInMillis.getValue()))
                throw new Gen5Exception(progress.getStage(), NetworkFailureDetail.ControllerFailedToRespond);

            clearPflagsAndsyncParstamp(equipment);
        } catch (CJException ex) {
            CJProduct.logFault("downloadParameterList wait failed", ex);

            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(ex);
            // Communication failures are mapped to a detail and reported under the stage chosen
            // above, not the reporter's current stage.
            throw new Gen5Exception(stage, failureDetail, ex.getMessage());
        }

        // The operation is completed only on success; failures leave it to the caller's error
        // handling.
        progress.operationComplete();
    }

    private void updateSyncParstampHelper(CoreBACnetEquipmentNode myEquipment) throws CoreNotFoundException {
        BaseNode myParStampNode = myEquipment.findMyParStampNode();
        CoreNode mySyncParStampNode = myEquipment.findMySyncParStampNode();

        try {
            // The par stamp is refreshed with flag value 19, then copied into the sync par stamp
            // so both agree.
            int flags = 19;
            myParStampNode.makeFresh(flags);
            mySyncParStampNode.setValueString(myParStampNode.getValueString());
        } catch (CJException e) {}
    }

    /**
     * Uses its own session so its commit does not include the caller's unsaved changes; all
     * failures are logged, never thrown.
     */
    private void clearPflagsAndsyncParstamp(CoreEquipmentNode equ) {
        // Clear the Parameter upload flags
        try {
            try (CoreDataSession session = CoreDataSession.open(13)) {
                CoreBACnetEquipmentNode mySessionEqu = (CoreBACnetEquipmentNode)session.getCorrespondingCoreNode(equ);
                ParameterUpload.clearPflags(mySessionEqu);
                ParameterUpload.clearParameterFlags(mySessionEqu);
                updateSyncParstampHelper(mySessionEqu);

                // Commits only when flags or stamps actually changed.
                if (session.hasModifiedNode())
                    session.commit();
            } catch (CoreDatabaseException e) {
                CJProduct.logFault("Unexpected failure trying to clear 'p' flags", e);
            }
        } catch (TreeWalkerException twe) {
            CJProduct.logFault("Unexpected failure trying to clear 'p' flags", twe);
        }
    }

    public void activateChangesOnDriverUpload(CoreEquipmentNode equipment) throws CJException {
        // Only equipment in category 1048576 triggers activation; its parent is taken as the
        // device.
        if (equipment.isInCategory(1048576)) {
            try {
                CoreHWDevice device;
                device = (CoreHWDevice) equipment.getParent();
                IFirmwareDownload fd = FirmwareDownloadFactory.create(device, progress, getDeviceCommunication());
                fd.activateChanges();
            } catch (MpxException e) {
                // Activation failures are wrapped as CJException with the original as cause.
                throw new CJException("Failed to activate changes", e);
            }
        }
    }

    @Override
    public void coldStartModule(CoreHWDevice device, String password) throws MpxException
    {
        // Delegates to the firmware helper, which does the restart with the given password.
        IFirmwareDownload fd = FirmwareDownloadFactory.create(device, progress, getDeviceCommunication());
        fd.coldStartModule(password);
    }

    /**
     * Fallback warm start delay of 120000 ms, used when driver info has no value.
     */
    private static final TuningProperty warmStartPostTimeout
            = TuningProperty
            .createTimeout("genutil.postdelay.warmstart", 120000);

    @Override
    public void warmStartModule(CoreHWDevice device, String password) throws MpxException
    {
        try
        {
            // The stage is set first so a failure is reported as WarmStartModule.
            progress.setStage(NetworkStage.WarmStartModule);
            if (trace.verbose) trace.info("WarmStarting " + device);
            // Type 1 selects the warm start timeout from driver info, falling back to the tuning
            // property.
            int delay = getRestartDelay(device, 1, warmStartPostTimeout);
            getDeviceCommunication().reinitModule(getDeviceId(device), 1, delay, password);
        }
        catch (CJException e)
        {
            // Any restart failure becomes FailedToWarmStart.
            throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToWarmStart);
        }
    }

    /**
     * Type 1 returns the warm start timeout, any other type the cold start timeout, and -1 when no
     * driver info is found.
     */
    private int getPostDelay(CoreNode device, int type)
    {
        try {
            DriverInfo driverInfo = DriverInfo.create(device);
            if (type == 1)
                return driverInfo.getWarmStartTimeout();
            else
                return driverInfo.getColdStartTimeout();
        }
        catch (CoreNotFoundException e) {
            return -1;
        }
    }

    private int getRestartDelay(CoreHWDevice device, int type, TuningProperty postDelay)
    {
        // A driver info value of -1, or missing driver info, falls back to the tuning value, so
        // with no driver info a warm start waits 120000 ms.
        int delay = getPostDelay(device, type);
        if (delay == -1)
            delay = postDelay.getValue();
        return delay;
    }


    private void validateEquipmentSignature(CoreBACnetHWDevice device) throws MpxException {
        // Duplicate definition names keep the first equipment found, so each definition's source
        // file is checked only once; the map gives no fixed order of checks.
        Collection<CoreEquipmentNode> uniqueCoreEquipmentNodes = device.getEquipment(false).stream()
                .collect(Collectors.toConcurrentMap(CoreEquipmentNode::getDefinitionName, Function.identity(), (p, q) -> p)).values();

        for (CoreEquipmentNode coreEquipmentNode : uniqueCoreEquipmentNodes) {
            try {
                SourceFile equipmentSourceFile = EquipmentSourceFile.createEquipmentSourceFile(coreEquipmentNode);
                equipmentSourceFile.validateForDownload();
            } catch (CJException ex) {
                // The first invalid source file stops the loop and is reported as FailedToPrepare
                // with its definition name.
                throw new MpxException(progress.getStage(), NetworkFailureDetail.FailedToPrepare, coreEquipmentNode.getDefinitionName(), ex);
            }
        }
    }
}
