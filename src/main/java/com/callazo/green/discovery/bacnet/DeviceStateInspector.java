/*
 * Decides a DiscoveryState for one field device by comparing what the database holds for it with
 * what the device reports, and records each compared value on the ALCDevice. scanDevice runs a
 * fixed chain of checks: clipping lock, fresh download state, communication, source-file support,
 * upload permission, memory-download timestamp, then serial number and model name; the first check
 * that settles the case returns. The MatchRule constants do the comparisons, and the two BACnet
 * properties in deviceProperties are read together and cached in bacnetProps for this inspector.
 * Exceptions from any step become error states, and progress is fast-forwarded on every exit.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.SingleDeviceProgress;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.field.FileObjectNotFoundException;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.NoPermissionsException;
import com.callazo.green.core.field.SourceFileUploader;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.ui.FieldStatusChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceStateInspector {
    private static final CJTrace trace = new CJTrace(DeviceStateInspector.class);

    /**
     * Static and shared by every inspector; the same PropertyData instances are the keys of the
     * map readPropertyMult returns, so getModelName and getDeviceSerialNumber look their values up
     * by these objects.
     */
    static List<BACnetMultiplePropertyContainer.PropertyData> deviceProperties = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
    static BACnetMultiplePropertyContainer.PropertyData alcDeviceSerialNumberData = new BACnetMultiplePropertyContainer.PropertyData(4153, -1, -1);
    static BACnetMultiplePropertyContainer.PropertyData modelNameData = new BACnetMultiplePropertyContainer.PropertyData(70, -1, -1);

    static { // properties read from the device in a single read-property-multiple request
        deviceProperties.add(alcDeviceSerialNumberData);
        deviceProperties.add(modelNameData);
    }

    /**
     * DEEP changes two things: isDeviceUnsupported builds a SourceFileUploader instead of checking
     * for the index file, and a memory mismatch goes through checkSerialNumber, which also reads
     * and records the model name.
     */
    enum Type {SHALLOW, DEEP}

    private Connection connection;
    private Type scanType;
    private SingleDeviceProgress progress;
    private CoreHWDevice devNode;
    /**
     * When set, createFieldStatusChecker checks only this equipment instead of the whole device.
     */
    private CoreEquipmentNode restrictToThisEquipment;
    private ALCDevice device;

    /**
     * Each rule compares the database device with the scanned device; the first two also store
     * both compared values on the ALCDevice as a side effect.
     */
    private enum MatchRule {
        MEMORY_DOWNLOAD_TIMESTAMP {
            @Override
            boolean isMatch(CoreHWDevice devNode, ALCDevice device) throws CJException {
                String dbTimeStamp = devNode.getAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP);
                // Read from the index source file; if that file is missing this throws
                // FileObjectNotFoundException, as hasIndexFile relies on.
                long fieldTimeStamp = IndexSourceFile.uploadDownloadTimeStamp(devNode);

                String fieldTimeStampStr = Long.toString(fieldTimeStamp);
                device.memoryDownloadTime.setMemoryDownloadTime(dbTimeStamp, fieldTimeStampStr);

                // The comparison is textual, so a database value "12345" matches a field timestamp
                // of 12345, and a null database value is always a mismatch.
                if (dbTimeStamp != null && dbTimeStamp.equals(fieldTimeStampStr)) return true;

                return false;
            }
        },
        DEVICE_SERIAL_NUMBER {
            @Override
            boolean isMatch(CoreHWDevice devNode, ALCDevice device) throws CommException, CJException {
                // Casts without checking, so this rule needs a CoreBACnetHWDevice; for embedded
                // routers it returns before any serial values are recorded on the device.
                if (((CoreBACnetHWDevice)devNode).isEmbeddedIvuOpenRouter()) return true; // Ignore serial number discrepancies for embedded routers

                String serialNumberInField = device.devSerialNumber;
                String serialNumberInDb = devNode.getAttribute(CoreNode.SERIAL_NUMBER);
                device.serialNumber.setSerialNumber(serialNumberInDb, serialNumberInField);

                if (serialNumberInDb == null) return true; // NOT YET UPLOADED
                // A database serial with no serial read from the field counts as a mismatch.
                if (serialNumberInField == null) return false;
                return (serialNumberInField.equals(serialNumberInDb));
            }
        },
        NUMBER_OF_LOGIC {
            @Override
            boolean isMatch(CoreHWDevice devNode, ALCDevice device) {
                // True when the device has at least one equipment node; the scanned device is not
                // consulted.
                return devNode.getEquipment(false).size() > 0;
            }
        },
        ;

        /**
         * @param devNode  - device from db
         * @param device   - device scanned from field
         * @return whether they are "matching"
         * @throws CommException on a communication failure
         */
        abstract boolean isMatch(CoreHWDevice devNode, ALCDevice device) throws CommException, CJException;
    }

    /**
     * Cleared only by isDeviceUnsupported on NoPermissionsException, which makes scanDevice return
     * NO_UPLOAD_PERMISSION.
     */
    private boolean isUploadable = true;
    /**
     * Starts true and is set false only in isDeviceUnsupported, when the index file is missing or
     * FileObjectNotFoundException is thrown; scanDevice reads it to decide whether to mark for
     * memory download.
     */
    boolean hasSourceFiles = true;
    /**
     * Filled on the first getModelName or getDeviceSerialNumber call; if the read returns an empty
     * map, the next call reads again.
     */
    private Map<BACnetMultiplePropertyContainer.PropertyData, Object> bacnetProps = new HashMap<BACnetMultiplePropertyContainer.PropertyData, Object>();


    public DeviceStateInspector(Type type, Connection connection, SingleDeviceProgress progress, CoreHWDevice devNode, ALCDevice device) {
        scanType = type;
        this.connection = connection;
        this.progress = progress;
        this.devNode = devNode;
        this.device = device;
    }

    public CoreEquipmentNode getEquipmentRestriction() {
        return restrictToThisEquipment;
    }

    public void setEquipmentRestriction(CoreEquipmentNode checkThisEquipmentOnly) {
        restrictToThisEquipment = checkThisEquipmentOnly;
    }


    DiscoveryState scanDevice() {
        FieldStatusChecker checker = createFieldStatusChecker();

        try {
            // A held clipping lock takes precedence over every other state.
            if (isProcessingClipping())
                return DiscoveryState.PROCESSING_CLIPPING;

            // An active download, upload or queued task is reported as it is, before any
            // communication test.
            final DiscoveryState downloadState = checker.getFreshDownloadStateForDevice();
            if (downloadState == DiscoveryState.DOWNLOADING || downloadState == DiscoveryState.UPLOADING || downloadState == DiscoveryState.QUEUED) {
                return downloadState;
            }

            // Without a communication path, the checker's own status is the result.
            if (!checker.isCommunicationPossible())
                return checker.getStatus();

            // This call also sets hasSourceFiles and isUploadable, which the following steps read,
            // so it has to run before them.
            if (isDeviceUnsupported()) {
                // could be unsupported, could be missing the files
                if (!hasSourceFiles && deviceShouldHaveSource())
                    markForMemoryDownload();
                // A device with a known serial number that supports source-file downloads but
                // lacks its index file has just been marked for memory download; either way the
                // field checker decides the state.
                return checkDeviceStatus(checker);
            }
            if (!isUploadable)
                return DiscoveryState.NO_UPLOAD_PERMISSION;

            // Matching timestamps hand the decision to the equipment-level field check.
            if (isMemorySame())
                return (checkDeviceStatus(checker));

            if (scanType == Type.DEEP) {// deep scan also compares device type and serial number
                DiscoveryState state = checkSerialNumber();
                // checkSerialNumber still runs when memory download is disabled, so type and
                // serial values get recorded, but its result is replaced.
                return isMemoryDownloadDisabled() ? DiscoveryState.MISMATCH_UPLOAD_ONLY_DEVICE : state;
            }

            if (isMemoryDownloadDisabled()) return DiscoveryState.MISMATCH_UPLOAD_ONLY_DEVICE;

            // Uploaded with the same serial gives MISMATCH_DOWNLOAD_ONLY if marked, else
            // MISMATCH_MEMORY; a different serial gives MISMATCH_MODULE_REPLACED; not uploaded
            // gives MISMATCH_UPLOAD_ONLY, except an internal router in Field Assistant, which is
            // UNSUPPORTED.
            if (isUploaded()) {
                if (isSerialNumberSame())
                    if (isMarkedForMemoryDownload())
                        return DiscoveryState.MISMATCH_DOWNLOAD_ONLY;
                    else
                        return DiscoveryState.MISMATCH_MEMORY;
                else
                    return DiscoveryState.MISMATCH_MODULE_REPLACED;
            } else {
                // internal routers are not supported in Field Assistant
                if ((CJProduct.getProduct() == CJProduct.Product.FIELDASSISTANT) && isInternalRouter())
                    return DiscoveryState.UNSUPPORTED;
                return (DiscoveryState.MISMATCH_UPLOAD_ONLY);
            }
        } catch (CommException e) {
            if (trace.on) trace.error("CommException during scan: ", e);
            // Communication and connection failures both end in getSpecificNoCommError, which
            // prefers the checker's specific status over NO_COMM.
            return getSpecificNoCommError(checker, e);
        } catch (ConnectionException e) {
            if (trace.on) trace.error("ConnectionException during scan: ", e);
            return getSpecificNoCommError(checker, e);
        }  catch (CJException e) {
            if (trace.on) trace.error("CJException during scan: ", e);
            device.setError("Discovery_Scan_Failed", e.getMessage());
            return DiscoveryState.ERROR;
        }  catch (Throwable e) {
            // Any other throwable gets a fixed message and is not traced.
            device.setError("Discovery_Scan_Failed", "Connection Failed.");
            return DiscoveryState.ERROR;
        }
         finally {
            // Runs on every exit, early returns included.
            progress.fastForward();
        }
    }

    private boolean isMemoryDownloadDisabled() {
        // Only BACnet devices can report memory download as disabled; other devices give false.
        if (devNode instanceof CoreBACnetHWDevice) {
            return devNode.isMemoryDownloadDisabled();
        }
        return false;
    }

    private boolean isInternalRouter() {
        // Compares the model name stored in the database, ignoring case; a null attribute gives
        // false.
        return "iVu Open Internal Router".equalsIgnoreCase(devNode.getAttribute(CoreNode.MODEL_NAME));
    }

    /**
     * @return true if the device supports source file downloads and has a known serial number
     */
    private boolean deviceShouldHaveSource() {
        if (!devNode.supportsSourceFileDownloads())
            return false;
        final String serialNumber = devNode.getAttribute(CoreNode.SERIAL_NUMBER);
        return serialNumber != null && serialNumber.length() > 0;
    }

    private DiscoveryState getSpecificNoCommError(FieldStatusChecker checker, CJException e) {
        final DiscoveryState status = checker.getStatus();
        // These four statuses already explain the lost communication, so they are returned without
        // recording an error.
        if (status == DiscoveryState.MODULE_OFFLINE ||
                status == DiscoveryState.MODULE_DISABLED ||
                status == DiscoveryState.NO_CONNECTION ||
                status == DiscoveryState.FAILED_CONNECTION) {
            return status;
        }

        device.setError("Discovery_Scan_Failed", e.getMessage());

        if (trace.on) trace.error("Error found during scan, leading to NO COMM BANNER. ", e);
        return DiscoveryState.NO_COMM;
    }

    private DiscoveryState checkDeviceStatus(FieldStatusChecker checker) throws CJException {
        // A device never uploaded is NEW without any field check.
        if (devNode.isNotUploaded()) return DiscoveryState.NEW;
        // The checker runs before its mismatch list, schedule flag and status are read.
        checker.checkField();
        for (Long mismatch : checker.getMismatchedEquipment()) {
            device.addMismatchedEquipment(mismatch);
        }
        device.setScheduleDownloadNeeded(checker.isScheduleDownloadNeeded());
        DiscoveryState state = checker.getStatus();
        // An ERROR from the checker is reported as MISMATCH_DOWNLOAD_ONLY.
        if (state == DiscoveryState.ERROR)
            state = DiscoveryState.MISMATCH_DOWNLOAD_ONLY;

        // A confirmed device with no equipment is BLANK_MODULE unless its node type is 233, and
        // then the staged-download check is skipped.
        if(state == DiscoveryState.CONFIRMED && devNode.getEquipment(false).size() == 0 && devNode.getNodeType() != 233)
            return DiscoveryState.BLANK_MODULE;
        if(state == DiscoveryState.CONFIRMED)
            state = checkStagedDownloadStatus(state);

        return state;
    }

    private DiscoveryState checkStagedDownloadStatus(DiscoveryState state){
        final String staged = devNode.getStagedDownload();
        // Calls isEmpty directly, so getStagedDownload is expected to return a non-null string; a
        // staged download whose task set is neither install nor files keeps the given state.
        if(!staged.isEmpty()) {
            final TaskSet tasks = devNode.getMarkedTaskSet();
            if(tasks.isInstall())
                return DiscoveryState.STAGED_DOWNLOAD_INSTALL;
            else if(tasks.isFiles())
                return DiscoveryState.STAGED_DOWNLOAD_FILES;
        }

        return state;

    }

    private DiscoveryState checkSerialNumber() throws CommException, CJException {
        // records the device type from the database and the module on the scanned device
        isDeviceTypeSame();
        // Upload status alone picks MISMATCH_UPLOAD_ONLY; the serial comparison only separates
        // MISMATCH_MEMORY from MISMATCH_MODULE_REPLACED for uploaded devices.
        if (isSerialNumberSame()) {
            if (isUploaded())
                return DiscoveryState.MISMATCH_MEMORY;
            else
                return DiscoveryState.MISMATCH_UPLOAD_ONLY;
        } else {
            if (isUploaded()) {
                return DiscoveryState.MISMATCH_MODULE_REPLACED;
            } else
                return DiscoveryState.MISMATCH_UPLOAD_ONLY;
        }
    }

    protected boolean isProcessingClipping() {
        return ProxyManager.isClippingLocked();
    }

    protected boolean isUploaded() {
        return !devNode.isNotUploaded();
    }

    protected boolean isMemorySame() throws CommException, CJException {
        return MatchRule.MEMORY_DOWNLOAD_TIMESTAMP.isMatch(devNode, device);
    }

    protected boolean isSerialNumberSame() throws CommException, CJException {
        // Reads from the device, or from the cached properties, before the rule compares.
        device.devSerialNumber = getDeviceSerialNumber();
        boolean isSame = MatchRule.DEVICE_SERIAL_NUMBER.isMatch(devNode, device);
        if(!isSame){
            try
            {
                // A serial mismatch resets the static binding's valid state; a failure here is
                // printed and does not change the result.
                StaticBindingUtility.resetBindingValidState(devNode);
            }
            catch(CJException ex)
            {
                System.out.println("Could not reset our binding for : " + devNode + " Error: " + ex.getMessage());
            }
        }
        return isSame;
    }   


    private boolean hasEquipments() throws CommException, CJException {
        return MatchRule.NUMBER_OF_LOGIC.isMatch(devNode, device);
    }

    protected boolean isMarkedForMemoryDownload() {
        return devNode.isMarkedForMemoryDownload();
    }

    protected boolean hasIndexFile() throws CJException {
        try {
            // Only a missing file means false; any other CJException propagates to the caller.
            IndexSourceFile.uploadDownloadTimeStamp(devNode);
        } catch (FileObjectNotFoundException e) {
            return false;
        }
        return true;
    }

    protected void markForMemoryDownload() {

        devNode.markForMemoryDownload();
        // The mark is committed at once through the node's session.
        devNode.getSession().commit();
    }

    protected FieldStatusChecker createFieldStatusChecker() {
        if (restrictToThisEquipment == null)
            return new FieldStatusChecker(devNode);
        else
            return new FieldStatusChecker(restrictToThisEquipment);
    }

    private boolean isDeviceUnsupported() throws CJException {
        SourceFileUploader uploader = null;
        try {
            // Discovered-only nodes and nodes without download support are unsupported before any
            // file is checked.
            if (isUnsupportedModeled())
                return true;
            if (scanType == Type.DEEP) {
                uploader = new SourceFileUploader(devNode);
                return false;
            } else {
                hasSourceFiles = hasIndexFile();
                return !hasSourceFiles;
            }
        } catch (FileObjectNotFoundException e) {
            hasSourceFiles = false;
            return true;
        } catch (NoPermissionsException e) {
            // Lacking permission is not reported as unsupported; scanDevice returns
            // NO_UPLOAD_PERMISSION next.
            isUploadable = false;
            device.setNoPermission(e.getMarker());
            return false;
        } finally {
            // The uploader is non-null only if its constructor succeeded, so a deep scan hands it
            // to the device even though the try block has already returned.
            if (uploader != null)
                device.setSourceFiles(uploader);

        }
    }

    private boolean isUnsupportedModeled() {
        return devNode.isDiscovered() || !devNode.supportsDownloads();
    }

    private boolean isDeviceTypeSame() throws CommException, CJException {
        String typeInDb = devNode.getAttribute(CoreNode.MODEL_NAME);
        String typeInModule = getModelName();
        device.deviceType.setDeviceType(typeInDb, typeInModule);

        // Two nulls count as the same type; a database value with no module value does not.
        if (typeInDb == null) return (typeInModule == null);
        return (typeInDb.equals(typeInModule));
    }

    private String getModelName() throws CJException {
        if(bacnetProps.isEmpty()) {
            // One request fetches both properties, so whichever getter runs first also fills the
            // value for the other.
            bacnetProps = readPropertyMult(deviceProperties, devNode, device.getDeviceInstance());
        }
        Object value = bacnetProps.get(modelNameData);
        // A missing or non-string value gives null.
        if(value != null && value instanceof String) {
            return (String) value;
        }
        return null;
    }

    private String getDeviceSerialNumber() throws CJException {
        if(bacnetProps.isEmpty()) {
            bacnetProps = readPropertyMult(deviceProperties, devNode, device.getDeviceInstance());
        }
        Object value = bacnetProps.get(alcDeviceSerialNumberData);
        if(value != null && value instanceof String) {
            return (String) value;
        }
        return null;
    }

    static String getBacnetProperty(CoreHWDevice device, int propertyId) throws CommException, CJException {
        ASNBuffer buf = getPropertyHelper(device, propertyId);
        // Connects to the device, reads one property with RPUtility and decodes the buffer into a
        // string.
        return buf.decodeAnyIntoString(-1);
    }

    static String getDeviceSerialNumber(CoreHWDevice device) throws CJException {
        // Single-property path for the same property id used in alcDeviceSerialNumberData.
        return getBacnetProperty(device, 4153);
    }

    private static ASNBuffer getPropertyHelper(CoreHWDevice device, int propertyId) throws CJException {
        String deviceID = device.getDeviceId(false);
        ConnectionSession cs = ConnectionManager.connectTo(device);
        Connection conn = cs.getConnection();
        ASNBuffer buffer = RPUtility.readProperty(conn, deviceID, deviceID, propertyId, -1);
        return buffer;
    }

    static Map<BACnetMultiplePropertyContainer.PropertyData, Object> readPropertyMult(List<BACnetMultiplePropertyContainer.PropertyData> property, CoreNode node, String deviceID) throws CJException {
        deviceID = "8:" + deviceID;
        ConnectionSession cs = ConnectionManager.connectTo(node);
        Connection conn = cs.getConnection();
        // Returns values keyed by the PropertyData entries passed in.
        return RPMUtility.readPropertyMult(conn, deviceID, "8:-1", property, true);
    }
}
