/*
 * Uploads one discovered BACnet controller into the database. It builds an ALCDevice record from
 * the stored hardware node, checks whether the device may be uploaded, and then does one of two
 * things. If the device's download timestamp differs from the stored one, it runs a full memory
 * upload: source files, driver, one equipment per program, views, parameters and schedules.
 * Otherwise it only refreshes parameters and schedules that are out of sync. Results are reported
 * by setting flags or errors on the ALCDevice, not by throwing. Progress is kept in a
 * SingleDeviceProgress whose named steps are registered by getDeviceProgress and advanced by name
 * through setCurrentStep.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.Feature;
import com.callazo.green.common.service.CJServiceRequestCancelledException;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.bacnet.discovery.SingleDeviceProgress;
import com.callazo.green.core.bacnet.discovery.StepProgress;
import com.callazo.green.core.bacnet.discovery.UrlTranslator;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ParSyncStatus;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.field.FileObjectNotFoundException;
import com.callazo.green.core.field.IndexSourceFile;
import com.callazo.green.core.field.NoPermissionsException;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.field.SourceFileUploader;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.sched.ModeledReadScheduleUtility;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.PrefixedTraceFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single-use uploader for one device address. The package constructs it, may call
 * getDeviceProgress, sets a cancel mechanism, calls uploadDevice, and finally calls cleanUp to
 * close the data session it was given.
 */
public class DeviceUploader
{
    private static final CJTrace trace = new CJTrace(DeviceUploader.class);

    /**
     * Fallback model name that counts as a device with TPI support when no device definition
     * matches the model.
     */
    private static final String IVU_OPEN_LINK_MODEL_NAME = "iVu Open Link";

    /**
     * Session passed in by the creator; cleanUp closes it together with its audit log.
     */
    private CoreDataSession session = null;
    private NetworkBuilder builder;
    /**
     * Created lazily by getSourceFileUploader and then reused, so the progress steps and the later
     * file upload work against the same instance.
     */
    private SourceFileUploader uploader;
    private ALCDevice device;
    private CoreHWDevice devNode;
    private SingleDeviceProgress myProgress;

    /**
     * Display names for upload phases. getTotalSteps counts these eleven constants; the progress
     * steps themselves are registered under their own literal strings in getDeviceProgress.
     */
    public enum UPLOAD_STEPS {
        UPLOAD_DRIVER("Upload Driver"), UPLOAD_BACVIEW("Upload BACView"), ASSIGN_BACVIEW("Assign BACView"),
        INSTANTIATE_DRIVER("Instantiate Driver"),
        SET_MEMORY_DOWNLOAD_TIMESTAMP("Set Memory Download Timestamp"),
        UPLOAD_EQUIPMENT("Upload Equipment"), UPLOAD_VIEW("Upload View"), CREATE_EQUIPMENT("Create Equipment"),
        ASSIGN_VIEW("Assign View"), UPLOAD_PARAMETERS("Upload Parameters for Equipment"), UPLOAD_SCHEDULES("Upload Schedules for Equipment");

        private String name;

        UPLOAD_STEPS(String name) {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * Filled once by getDeviceProgress and then handed to myProgress as a block after the
     * uploader's own file steps.
     */
    private List<StepProgress> mySteps = new ArrayList<StepProgress>();
    /**
     * Must be set before uploadDevice reaches the program loop or uploadParameters, because both
     * call hasCancelled on it without a null check.
     */
    private CancelMechanism cancelThisUpload;

    /**
     * Product capabilities are read once, when the class loads, and stay fixed for every upload.
     */
    private static final boolean doesUploadSchedule = CJProduct.doesUploadSchedules();
    private static final boolean doesInstanceOverrides = CJProduct.doesInstanceOverrides();
    private static final boolean doesAutoTimeSyncs = CJProduct.doesAutoTimesyncs();
    protected PrefixedTraceFacade tracer;

    /**
     * Timing probes are opened and closed in pairs by key; each helper below wraps its work in one
     * such pair.
     */
    private PerformanceData perfData;

    /**
     * The device must already exist in the builder's network, because createALCDevice throws a
     * CJException for an unknown address, which aborts construction.
     */
    DeviceUploader(CoreDataSession session, NetworkBuilder builder, DeviceAddress addr) throws CJException
    {
        this.session = session;
        CoreHWDevice devNode = builder.findDevice(addr);
        device = createALCDevice(devNode, addr);
        this.devNode = devNode;
        this.builder = builder;
        // Points the builder's audit entries at this device before any builder call changes the
        // database.
        this.builder.setAuditLocation(this.devNode);
        tracer = new PrefixedTraceFacade("Upload device "+addr.toString(),  trace);
        perfData= new PerformanceData(tracer);
        myProgress = new SingleDeviceProgress(this.devNode);
    }

    ALCDevice getDevice()
    {
        return device;
    }

    void setCancelMechanism(CancelMechanism cancelThisUpload) {
        this.cancelThisUpload = cancelThisUpload;
    }

    /**
     * Copies identity and addressing details from the stored node into a new ALCDevice, so the
     * later upload steps work from one in-memory record.
     */
    private ALCDevice createALCDevice(CoreHWDevice devNode, DeviceAddress address) throws CJException{
        if (devNode != null){
            ALCDevice device = ALCDevice.create(devNode.isAccessTypeGen5(), address.getNetwork(), address.getInstance());
            device.dbid = devNode.getDbid();
            if (devNode.getNodeType() == 233)
                device.isRouter = true;
            CoreNetwork netNode = (CoreNetwork) devNode.getParent();
            // Only checked when assertions are enabled; a parent that is not a CoreNetwork fails
            // earlier, at the cast.
            assert netNode != null;
            device.mediaType = netNode.getMediaType();
            // 47808 is the standard BACnet/IP UDP port, passed as the port to use when the MAC
            // address is taken from the node.
            device.macAddress = DynamicBindingUtility.extractMacAddress(devNode, device.mediaType, 47808);
            device.vendorId = devNode.getIntAttribute(CoreNodeConstants.VENDOR_ID, -1);
            // Routers keep the rotary address stored on the node; other devices use their MAC
            // address as a string, and with an empty MAC the field stays unset.
            if (device.isRouter)
                device.rotaryAddress = devNode.getAttribute(CoreNode.ROTARY_ADDRESS);
            else if (device.macAddress.length > 0) {
                device.rotaryAddress = device.getMacAddressToString();
            }
            return device;
        }
        else{
            throw(new CJException("Failed to populate ALCDevice object for device at " + address));
        }
    }

    /**
     * Runs the whole upload and turns every expected failure into a flag or error on the device
     * record, so callers never receive an exception from it.
     */
    void uploadDevice(){
        try {
            perfData.beginTimestamp("upload_device", "to upload device");
            // A busy, queued or unsupported device returns quietly; its flag on the ALCDevice
            // explains why.
            if (!canBeUploaded()) {
                return;
            }
            if (isNoConnectConnection()) {
                throw new ConnectionException("Controller is using NoConnect Connection");
            }
            // isAnyLimitReached has already set the error text when it returns true.
            if (isAnyLimitReached()){
                return;
            }
            boolean needsMemoryUpload = true;

            // Reads the device's download timestamp now, so that it can be compared with the
            // stored value and checked again once the upload ends.
            TimeStampAnalyzer timeStampAnalyzer = new TimeStampAnalyzer(devNode);

            //first make sure we can get into the device
            try {
                needsMemoryUpload = timeStampAnalyzer.isMemoryUploadNeeded();

                // Creating the uploader checks access first; a missing application file or a
                // missing permission is handled by the catches below before anything is changed.
                getSourceFileUploader(devNode);
                if (needsMemoryUpload){
                    // Pending downloads for the device and its equipment are cancelled and the
                    // device is marked to ignore download marks, then committed, before its source
                    // files are pulled from the field.
                    removeDeviceFromDownloadList(devNode);
                    devNode.setIgnoreDownloadMark(true);
                    if (devNode.getSession().hasModifiedNode())
                        devNode.getSession().commit();
                    uploadFilesForDevice();
                } //memory upload needed
            } catch (FileObjectNotFoundException e){
                // No application file: the device is marked unsupported; a driver
                // without programs is still instantiated and its old equipment removed.
                if (device.driver != null && device.getPrograms().isEmpty()){
                    getModelName();
                    loadDeviceDriver();
                    builder.deleteOldEquipments(devNode, device);
                }
                setSerialNumber();
                device.isUnsupported = true;
                return;
            } catch (NoPermissionsException e){
                device.setNoPermission(e.getMarker());
                return;
            }

            if (needsMemoryUpload) {
                // Model name and serial number are read before the driver loads and before
                // processEquipments decides what happens to each program.
                getModelName();
                getSerialNumber();
                loadDeviceDriver();
                List<EquipmentData> eqData = UploadRule.processEquipments(devNode, device);
                setSerialNumber();
                setModelName();
                assignScreenView();
                // The cancel flag is checked before each program, so a cancel stops between
                // equipments and is reported through the UploadCancelledException catch.
                for (EquipmentData data : eqData)
                {
                    if (cancelThisUpload.hasCancelled()) {
                        throw new UploadCancelledException("Upload cancelled per user request");
                    }    
                    uploadControlProgram(data);
                }
                // URLs are translated here once for the whole device, because uploadControlProgram
                // uploads parameters without URL translation.
                UrlTranslator.fixupUrls(devNode);
            }
            else {
                // Fast path: the stored memory image is current, so only equipment whose parameter
                // stamps are out of sync is refreshed, and schedules are reloaded except for
                // equipment in the excluded category.
                List eqs = devNode.getEquipment(true);
                Iterator it = eqs.iterator();
                while (it.hasNext()){
                    CoreBACnetEquipmentNode eq = (CoreBACnetEquipmentNode) it.next();
                    uploadParametersIfNeeded(eq);
                    if (!eq.isInCategory(3145728)) {
                        uploadSchedules(eq);
                    }
                }
            }
            if (doesInstanceOverrides){
                setInstanceOverrides();
            }

            // Runs on both paths, so the driver's parameter sync stamp is updated after any
            // parameter work.
            syncParStamps();

            if (doesAutoTimeSyncs){
                TimeSyncService.timeSyncDevice(devNode, true);
            }
            // If the device's timestamp changed while the upload ran, the upload is treated as a
            // communication failure and reported through the CommException catch.
            if (!timeStampAnalyzer.isUploadStillLegit()) { // check if the device's source files changed during the upload
                throw new CommException(114);
            }
            // The stored timestamp is written only after a clean full upload. For example, a
            // device stamp of 12345 is stored as "12345", and on the next run isMemoryUploadNeeded
            // sees the same string and takes the fast path.
            if (!device.isInError && needsMemoryUpload) {
                if (devNode.supportsSourceFileDownloads()) {
                    setMemoryDownloadTimestamp();
                }
            }
            if (!needsMemoryUpload) {
                device.skipFullMemoryUpload = true;
            }
            // The pending-download cleanup is skipped while discovery is shutting down.
            if (!BACnetDiscoveryManager.instance().isShutdownInProgress()) {
                removeDeviceFromDownloadList(devNode);
            }

            if (devNode.getSession().hasModifiedNode())
                devNode.getSession().commit();
        } catch (CommNoResponseException e) {
            device.isInNoComm = true;
            return;
        } catch (CommException | ConnectionException e){
            // Converts the communication or connection failure into a readable detail message for
            // the error entry.
            NetworkFailureDetail failureDetail = NetworkFailureDetail.getCommFailureDetailFromException(e);
            device.setError("Discovery_Upload_Failed",failureDetail.getDetailMessage(e));
            return;
        } catch (CJServiceRequestCancelledException | UploadCancelledException e){
            device.isCancelled = true;
            return;
        } catch (DiscoveryException e){
            // Lists the missing source files in the error text. For example, the list [a.x, b.y]
            // becomes "a.x, b.y" once the brackets are removed, and an empty list "[]" becomes an
            // empty string.
            device.isMissingSource = true;
            String file_list = null;
           try{
               List<String> missingSourceFiles = getSourceFileUploader(devNode).getMissingSourceFiles();
               file_list = missingSourceFiles.toString();
               if (file_list.length() > 1){
                   file_list = file_list.substring(1,file_list.length()-1);
               }
           }
            catch (CJException e1){
                e1.printStackTrace();
            }

            String msg = "Add the following source files to your system: " + file_list + ".  " + e.getMessage();
            device.setError("Discovery_Upload_Failed",msg);

            return;
        } catch (CJException e){
            // The cause's message is appended after " : ", so an exception with no cause gives
            // text such as "Upload failed : ".
            String msg = "";
            Throwable cause = e.getCause();
            if (cause != null)
                msg = cause.getMessage();
            device.setError("Discovery_Upload_Failed", e.getMessage() + " : " + msg);
            return;
        }
        finally {
            // Runs on every exit, including early returns, so the progress always completes and
            // the overall timer is always closed.
            myProgress.fastForward();
            perfData.endTimestamp("upload_device");
        }
    }

    /**
     * Only devices that are not Gen5 have their driver's parameter sync stamp updated and
     * committed.
     */
    private void syncParStamps() throws CJException {

        if (!devNode.isAccessTypeGen5()) {
            devNode.getDriver().updateSyncParStamp();
            devNode.getSession().commit();
        }
    }

    /**
     * Opening the connection session can itself throw a ConnectionException, which uploadDevice
     * reports as an upload failure.
     */
    private boolean isNoConnectConnection() throws ConnectionException {
        ConnectionSession cs = ConnectionManager.connectTo(devNode);
        Connection conn = cs.getConnection();
        if (conn.getType() == ConnectionType.NO_CONNECT)
            return true;
        else
            return false;        
    }

    /**
     * The field data session is used only while the stamps are compared. Any status other than
     * GOOD triggers a parameter upload with URL translation, because this path does not run the
     * device-wide URL fixup.
     */
    private void uploadParametersIfNeeded(CoreBACnetEquipmentNode eq) throws CJException{
        eq.getSession().useFieldDataSession();
        ParSyncStatus parStampStatus  = eq.areParametersInSync(eq);
        eq.getSession().closeFieldDataSession();
        if (parStampStatus != ParSyncStatus.GOOD) {
            uploadParameters(eq, true);
            // Node type 253 keeps its display name; every other equipment has it reset after the
            // parameters are reloaded.
            if (eq.getNodeType() != 253) {
                setDisplayName(eq);
            }
        }
    }

    /**
     * Applies the action chosen by EquipmentData for one program. Every action except DELETE then
     * continues with parameters, display name, views and schedules for the resulting equipment
     * node.
     */
    private void uploadControlProgram(EquipmentData data) throws CJException {
        perfData.beginTimestamp("upload_program", "to upload equipment for device");
        EquipmentData.OnUploadAction action = data.determineAction();
        ALCDevice.Program program = data.getProgram();
        CoreEquipmentNode eq = data.getEquipmentNode();
        switch (action){
            case CREATE:
                //To create the equipment we need the program file on disk
                if (program.logic.getFile().exists()){
                    perfData.beginTimestamp("create_equipment", "to create equipment instance");
                    eq = createEquipment(program);
                    perfData.endTimestamp("create_equipment");
                }
                else {
                    throw new CJException("File " + program.logic.getFileName() + " is not on disk. Can't create control program.");
                }
                break;
            case CHANGE_DEFINITION:
                changeControlProgram(eq, program);
                break;
            case UPDATE_INSTANCE:
                updateEquipmentInstance(eq, program);
                break;
            case RELOAD_DEFINITION:
                reloadControlProgram(eq, program);
                break;
            // Deletion returns at once; there is no equipment left to fill with parameters, views
            // or schedules.
            case DELETE:
                deleteEquipment(eq);
                return;
            default:
                throw new CJException("Failed to upload control program.");
        }
        perfData.beginTimestamp("upload_parameters", "to upload parameters");
        // No URL translation here; uploadDevice translates URLs for all equipment after the
        // program loop.
        uploadParameters(eq, false);
        perfData.endTimestamp("upload_parameters");
        setDisplayName(eq);
        assignViews(data.getProgram(), eq);
        uploadSchedules(eq);
        perfData.endTimestamp("upload_program");
    }

    /**
     * Returns false for the first rule that rejects the device, and sets the matching flag so the
     * caller can report the reason.
     */
    private boolean canBeUploaded() {
        if (DiscoveryUtility.isDeviceBusy(devNode)){
            device.isBusy = true;
            return false;
        }

        if (DiscoveryUtility.isDeviceQueued(devNode)){
            device.isQueued = true;
            return false;
        }

        if (device.isUnsupported){
            return false;
        }

        String modelName = devNode.getAttribute(CoreNode.MODEL_NAME);
        CcnDeviceType ccnDeviceType = CcnDeviceType.valueOfBacnetModel(modelName);

        // When the linking-router feature is unavailable, devices with TPI support and CCN linking
        // routers are refused, except for the one model name allowed explicitly.
        boolean shouldRejectLinkingRouter = !Feature.LinkingRouter.isSupported();
        boolean isModelAllowedToUpload = "TV-MPCXP".equalsIgnoreCase(modelName);

        if (shouldRejectLinkingRouter && !isModelAllowedToUpload) {
            if (isTpiSupportingDevice(modelName) || ccnDeviceType.isLinkingRouter()) {
                tracer.traceInfo("Cannot upload " + devNode.getDisplayName() + " (" + modelName + ") due to feature restriction", true);
                device.isUnsupported = true;
                return false;
            }
        }

        // In this product edition, the internal router model is also refused as unsupported.
        if (CJProduct.getProduct() == CJProduct.Product.FIELDASSISTANT) {
            if (isInternalRouter()) {
              device.isUnsupported = true;
              return false;
            }
        }
        return true;
    }

    /**
     * Uses the vendor and model to find a device definition; when no definition exists, only the
     * fallback model name counts as supporting TPI.
     */
    private boolean isTpiSupportingDevice(String modelName) {
        try {
            DeviceDefinition.Vendor vendor = DeviceDefinition.getVendorFromId(device.getVendorId());
            DeviceDefinition deviceDefinition = DeviceDefinition.getDefinitionForModelName(modelName, vendor);
            return deviceDefinition.isTpiSupport();
        } catch (CoreNotFoundException e) {
            // fall back to the model name when no definition is found
            return IVU_OPEN_LINK_MODEL_NAME.equalsIgnoreCase(modelName);
        }

    }

    private boolean isInternalRouter() {
        return "iVu Open Internal Router".equalsIgnoreCase(devNode.getAttribute(CoreNode.MODEL_NAME));
    }

    /**
     * Devices exempt from the count, or already counted, pass. Otherwise the device's network is
     * checked, and the error key names the first limit reached, in the order system, device,
     * equipment.
     */
    private boolean isAnyLimitReached(){
        if (SystemLimits.isExemptFromDeviceCount(devNode))
            return false;
        if (SystemLimits.isCountedBacnetDevice(devNode))
            return false;
        SystemLimitsCheckResult check = SystemLimits.check((CoreNetwork) devNode.getParent());
        if (check.isLimitReached()) {
            if (check.getSystemLimitCheck().isLimitReached()) {
                device.setError("Discovery_Upload_System_Limit_Reached","");
            }
            else if (check.getDeviceLimitCheck().isLimitReached()) {
                device.setError("Discovery_Upload_Device_Limit_Reached","");
            }
            else if (check.getEquipmentLimitCheck().isLimitReached()) {
                device.setError("Discovery_Upload_Equipment_Limit_Reached","");
            }
            return true;
        }
        return false;
    }

    private void setModelName() throws CJException{
        perfData.beginTimestamp("set_model_name", "to set model name for device");
        getModelName();
        builder.setModelName(devNode, device.modelName);
        perfData.endTimestamp("set_model_name");
    }

    /**
     * The model name is read from the device, as BACnet property 70, only once; later calls return
     * the copy cached in device.modelName.
     */
    private String getModelName() throws CJException{
        if (device.modelName == null){
            perfData.beginTimestamp("get_model_name", "to get model-name from device");
            String modelName = DeviceStateInspector.getBacnetProperty(devNode, 70);
            perfData.endTimestamp("get_model_name");
            device.deviceType.setDeviceType("", modelName);
            device.modelName = modelName;
            return modelName;
        }
        return device.modelName;
    }

    /**
     * Stores the device's current timestamp as a decimal string, the same form that
     * isMemoryUploadNeeded compares against.
     */
    private void setMemoryDownloadTimestamp() throws CJException{
        String downloadTimeStamp = Long.toString(IndexSourceFile.uploadDownloadTimeStamp(devNode));
        builder.setMemoryDownloadTimestamp(devNode, downloadTimeStamp);
    }

    private void assignViews(ALCDevice.Program program, CoreEquipmentNode eq ){
        StepProgress step = setCurrentStep("Assign Views");
        perfData.beginTimestamp("assign_views", "to assign views for equipment");
        builder.assignViews(program, eq, device);
        perfData.endTimestamp("assign_views");
        step.fastForward();
    }

    /**
     * Step names must match the literal names registered in getDeviceProgress. Per-program steps
     * are named "Process equipment " followed by the program number, so that number must be the
     * same at registration and at lookup.
     */
    private StepProgress setCurrentStep(String name) {
        StepProgress step = myProgress.getStepByName(name);
        myProgress.setCurrentStep(step);
        return step;
    }

    /**
     * Phantom equipment uploads nothing but still advances its step, so the progress total stays
     * correct.
     */
    private void uploadParameters(CoreEquipmentNode eq, boolean doUrlTranslation) throws CJException {
        StepProgress step = setCurrentStep("Upload Parameters");
        if (!eq.isPhantom()) {
            if (cancelThisUpload.hasCancelled()) {
                throw new UploadCancelledException("Upload cancelled per user request");
            }
            perfData.beginTimestamp("upload_parameters", "to upload parameters for equipment");
            ParameterUpload.uploadParametersForUploadService(eq, doUrlTranslation);
            perfData.endTimestamp("upload_parameters");
        }
        step.fastForward();
    }

    private void updateEquipmentInstance(CoreEquipmentNode eq, ALCDevice.Program program) throws CJException {

        StepProgress step = setCurrentStep("Process equipment " + program.programNumber);
        perfData.beginTimestamp("update_equipment_instance", "to update equipment instance");
        builder.updateEquipmentInstance(eq, program);
        perfData.endTimestamp("update_equipment_instance");
        step.fastForward();
    }

    private CoreEquipmentNode createEquipment(ALCDevice.Program program)throws CJException {
        StepProgress step = setCurrentStep("Process equipment " + program.programNumber);
        perfData.beginTimestamp("create_equipment", "to create equipment");
        CoreEquipmentNode eq = builder.createEquipment(program, devNode, device);
        perfData.endTimestamp("create_equipment");
        step.fastForward();
        return eq;
    }

    private void deleteEquipment(CoreEquipmentNode eq ) throws CoreDatabaseException {
        perfData.beginTimestamp("delete_equipment", "to delete equipment for device");
        builder.deleteEquipment(eq);
        perfData.endTimestamp("delete_equipment");
    }

    private void reloadControlProgram(CoreEquipmentNode eq, ALCDevice.Program program) throws CJException {
        // This step is named from the equipment node's program number, while the other equipment
        // steps take the number from the program record.
        StepProgress step = setCurrentStep("Process equipment " +eq.getProgramNumber());
        perfData.beginTimestamp("reload_control_program", "to reload control program");
        builder.reloadControlProgram(eq, program);
        perfData.endTimestamp("reload_control_program");
        step.fastForward();
    }

    private void changeControlProgram(CoreEquipmentNode eq, ALCDevice.Program program) throws CJException {
        StepProgress step = setCurrentStep("Process equipment "+program.programNumber);
        perfData.beginTimestamp("change_equipment", "to change equipment");
        builder.changeControlProgram(eq, program);
        perfData.endTimestamp("change_equipment");
        step.fastForward();
    }

    private void setDisplayName(CoreEquipmentNode eq) throws CoreNotFoundException {
        perfData.beginTimestamp("set_display_name", "to set display name for equipment");
        builder.setDisplayName(eq);
        perfData.endTimestamp("set_display_name");
     }

    /**
     * A BACView is preferred; without one, the touch view is assigned.
     */
    private  void assignScreenView() throws CJException {
        StepProgress step = setCurrentStep("Assign BACView");
        perfData.beginTimestamp("assign_bacview", "to assign bacview for device");
        if (device.bacView != null){
            builder.assignScreenView(device.bacView, devNode);
        }
        else {
            builder.assignScreenView(device.touchView, devNode);
        }
        perfData.endTimestamp("assign_bacview");
        step.fastForward();
    }

    /**
     * The serial number is read from the field only if it is not cached, and is written to the
     * database only when it differs from the stored value. For example, a read failure gives
     * "UNKNOWN", which differs from a missing stored value ("") and is therefore written.
     */
    private void setSerialNumber() throws CJException {
        StepProgress step = setCurrentStep("Set Serial Number");
        perfData.beginTimestamp("set_serial_number", "to set device serial number");
        if (device.devSerialNumber == null){
            getSerialNumber();
        }
        String serialNumberInDb = devNode.getAttribute(CoreNode.SERIAL_NUMBER, "");
        if (!serialNumberInDb.equals((device.devSerialNumber)))
            builder.setSerialNumber(devNode, device.devSerialNumber);
        perfData.endTimestamp("set_serial_number");
        if (step != null)
            step.fastForward();
    }

    /**
     * Never throws: a failed read is traced and the serial number becomes "UNKNOWN", which is then
     * cached on the device.
     */
    private String getSerialNumber(){
         perfData.beginTimestamp("get_serial_number", "to get serial number for device");
        String serialNumberInField = "UNKNOWN";
        try{
            serialNumberInField = DeviceStateInspector.getDeviceSerialNumber(devNode);
        }
        catch (CJException ex)
        {
            tracer.traceError("Unable to read serial number from device " + devNode, ex);
        }
        perfData.endTimestamp("get_serial_number");
        device.devSerialNumber = serialNumberInField;
        return  serialNumberInField;
    }

    private void setInstanceOverrides() {
        StepProgress step = setCurrentStep("Set Instance Overrides");
        perfData.beginTimestamp("set_instance_overrides", "to set instance overrides");
        InstanceOverride.setAndDownloadValues(devNode);
        perfData.endTimestamp("set_instance_overrides");
        step.fastForward();
    }

    /**
     * Creating the uploader is what first touches the device's files, so its constructor is where
     * missing files, missing permissions and communication errors first appear.
     */
    private SourceFileUploader getSourceFileUploader(CoreHWDevice devNode)throws FileObjectNotFoundException, NoPermissionsException, CJException {
        if (uploader == null){
            uploader = new SourceFileUploader(devNode);
        }
        return uploader;
    }

    /**
     * Builds the step list only on the first call, while the total is zero. The order is: the
     * uploader's file steps, driver, BACView, four steps per program, then timestamp, serial
     * number and instance overrides. For programs 1 and 2 that is the file steps plus 13 more.
     */
    SingleDeviceProgress getDeviceProgress(){
        if (myProgress.getTotalSteps() == 0) {
            try {
                getSourceFileUploader(devNode);
                myProgress.addSteps(uploader.getUploadSteps());
                mySteps.add(new StepProgress(1, "Instantiate Driver"));
                mySteps.add(new StepProgress(1, "Assign BACView"));
                List<Integer> programNumbers = uploader.getAllProgramNumbersInDevice();
                for (Integer number : programNumbers) {
                    mySteps.add(new StepProgress(1, "Process equipment " + number));
                    mySteps.add(new StepProgress(1, "Assign Views"));
                    mySteps.add(new StepProgress(1, "Upload Parameters"));
                    mySteps.add(new StepProgress(1, "Upload Schedules"));
                }
                mySteps.add(new StepProgress(1, "Set Memory Download Timestamp"));
                mySteps.add(new StepProgress(1, "Set Serial Number"));
                mySteps.add(new StepProgress(1, "Set Instance Overrides"));
                myProgress.addSteps(mySteps);
            } catch (NoPermissionsException e) {
                device.setNoPermission(e.getMarker());
            } catch (FileObjectNotFoundException e) {
                device.isUnsupported = true;
                // A single placeholder step keeps the total above zero, so an unsupported device
                // still shows progress that can complete.
                myProgress.addStep(new StepProgress(1, "One"));
            } catch (CommException e){
                device.isInNoComm = true;
            } catch (ConnectionException e){
                device.isInNoComm = true;
                device.setError("Discovery_Upload_Failed",e.getMessage());
            } catch (CJException e) {
                device.setError("Discovery_Upload_Failed",e.getMessage());
            }
        }
        return myProgress;
    }

    private void loadDeviceDriver() throws CJException {
        StepProgress step = setCurrentStep("Instantiate Driver");
        perfData.beginTimestamp("load_driver", "to load device driver");
        builder.loadDeviceDriver(device, devNode);
        // For devices that are not modeled, the driver's own parameters are uploaded with URL
        // translation as soon as the driver is loaded.
        if (!devNode.isModeledDevice()) {
            ParameterUpload.uploadParametersForUploadService(devNode.getDriver(), true);
        }
        perfData.endTimestamp("load_driver");
        step.fastForward();
    }

    /**
     * Schedules are uploaded only when the product supports it and the equipment has at least one
     * schedulable point.
     */
    private boolean needScheduleUpload(CoreEquipmentNode eq) {
        if (doesUploadSchedule) {
            List schedNodes = ScheduleUtility.getSchedulablePointList(eq);
            return schedNodes.size() == 0 ? false : true;
        }
        else
            return false;
    }

    private void uploadSchedules(CoreEquipmentNode eq){
        StepProgress step = setCurrentStep("Upload Schedules");
        if (needScheduleUpload(eq)){
            perfData.beginTimestamp("upload_schedules", "to upload schedules");
            try {
                // Schedule failures are printed and ignored, so one bad schedule does not fail the
                // device upload; the commit runs only after a successful load.
                ModeledReadScheduleUtility.loadModeledSchedule(eq);
                eq.getSession().commit();
            } catch (CJException e) {
                printLine("Failed to upload schedules for equipment " + eq.getPath() + " : " + e.getMessage());
            }
            perfData.endTimestamp("upload_schedules");
        }
        step.fastForward();
    }

    /**
     * Pulls the device's source files while reporting into the shared progress and honouring the
     * cancel mechanism, then attaches the uploader's results to the device record.
     */
    private void uploadFilesForDevice() throws NoPermissionsException, CJException {
        perfData.beginTimestamp("upload_files", "to upload files");
        uploader = getSourceFileUploader(devNode);
        uploader.uploadSourceFiles(myProgress, cancelThisUpload);
        perfData.endTimestamp("upload_files");
        device.setSourceFiles(uploader);
    }

    private void printLine(String data){
        System.out.println(data);
    }

    static int getTotalSteps(){
          return UPLOAD_STEPS.values().length;
    }
/* remove the device and its equipment from the list of pending downloads */
    static void removeDeviceFromDownloadList(CoreHWDevice devNode) {
        // Cancels pending download work for the device first and then for each of its equipment,
        // and closes the batch with completedActions. An IllegalNetworkTaskException ends the
        // cancellation quietly.
        Downloader downloader = new Downloader(devNode.getSession().getUserSession());
        try {
            DownloadAction action = downloader.getCancelAction(TaskSet.NONE);
            action.performAction(devNode);
            List equipments = devNode.getEquipment(true);
            Iterator it = equipments.iterator();
            while (it.hasNext()) {
                CoreNode eqNode = (CoreNode) it.next();
                action.performAction(eqNode);
            }
            action.completedActions();
        } catch (IllegalNetworkTaskException e) {
        }

    }
    /**
     * Closes the audit log before the session that owns it; with no session, nothing is closed.
     */
    void cleanUp() {
        if (session != null && session.getAuditLog() != null)
            session.getAuditLog().close();
        if (session != null)
        {
            session.close();
        }
    }

    /**
     * Records the device's download timestamp when it is created, so that uploadDevice can choose
     * the full or the fast path and can detect a change made during the upload.
     */
    private class TimeStampAnalyzer {
        private CoreHWDevice devNode;
        private Long startingUploadsTimeStamp;
        private TimeStampAnalyzer(CoreHWDevice devNode)
        {
            this.devNode = devNode;
            startingUploadsTimeStamp = getDevicesTimeStamp();
        }
        /**
         * Returns null when the timestamp cannot be read; the callers treat null as unknown.
         */
        private Long getDevicesTimeStamp()
        {
            Long devTimeStamp;
            try{
                devTimeStamp = IndexSourceFile.uploadDownloadTimeStamp(devNode);
            } catch (CJException cje){
              return null;
            }
            return devTimeStamp;
        }
        /**
         * A timestamp that could not be read, a missing stored timestamp, or a stored timestamp
         * that differs from the device's all force a full upload. For example, device 12345 with
         * stored "12345" skips it, while stored "12000" does not.
         */
        private boolean isMemoryUploadNeeded(){
            if (startingUploadsTimeStamp == null)
                return true;

            String dbTimeStamp = devNode.getAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP);
            if (dbTimeStamp != null && dbTimeStamp.equals(startingUploadsTimeStamp.toString())) {
                return false;
            }
            else return true;
        }

        /**
         * A null timestamp at the start or at the end counts as changed, although a null start also
         * forces a full upload.
         */
        private boolean isUploadStillLegit()
        {
            Long endingUploadsTimeStamp = getDevicesTimeStamp();
            if (startingUploadsTimeStamp == null)
                return false;
            return (startingUploadsTimeStamp.equals(endingUploadsTimeStamp));
        }

    }
}
