/*
 * Holds the state of one device found during BACnet discovery: its network and MAC address, device
 * instance, routing networks, uploaded source files and programs, and a set of status flags.
 * Objects come from the constructors or from create, which picks Gen5Device when asked.
 * setSourceFiles fills the program list from an uploader. The error, permission and mismatch
 * setters raise flags and record details. determineDeviceState then reduces all those flags to a
 * single DiscoveryState using a fixed priority order, so the order in which flags are set does not
 * matter, only which ones are true.
 */
package com.callazo.green.discovery.bacnet;

import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.SummaryMarker;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.field.SourceFile;
import com.callazo.green.core.field.SourceFileUploader;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.discovery.bacnet.progress.MismatchDetailsImpl;
import com.callazo.green.discovery.bacnet.progress.MismatchType;
import com.callazo.green.discovery.bacnet.progress.NetworkConflictInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ALCDevice {
    public int net;
    public byte[] macAddress;
    int devInstance;
    String rotaryAddress = "0";
    int vendorId = 0;
    boolean isRouter = false;
    String subnetMask;
    String defGatewayIpAddress;

    public MediaType mediaType;
    public int portIdentifier = 1;

    boolean isAutoIdentity = false;

    /**
     * Stays null until setRoutingNetsMap is called. getRoutingNets hides that by returning an
     * empty set, but getRoutingNetsMap hands the null back to the caller.
     */
    private Map<Integer, NetworkInfo> routingNets = null;

    SourceFile driver = null;
    SourceFile bacView = null;
    SourceFile touchView = null;

    /**
     * Becomes true only on the last line of setSourceFiles, so an exception from the uploader
     * leaves it false. determineDeviceState relies on it to tell a blank module apart from a
     * device whose files were never read.
     */
    boolean sourceFilesSet = false;
    private List<Program> myPrograms = new ArrayList<>();

    long dbid = -1;

    String path;
    CoreHWDevice.DownloadOptionSetting downloadOption = CoreHWDevice.DownloadOptionSetting.MARKER;
    BACnetAddress bacnetAddress;

    // states
    boolean hasBeenCreatedInDB = false;

    boolean isInError = false;
    String errorType;
    String errorDetail;
    boolean isUnsupported = false;
    boolean isInNoComm = false;
    boolean isMissingSource = false;
    boolean isInMismatch = false;
    boolean isBusy = false;
    boolean isQueued = false;
    boolean hasNoUploadPermission = false;
    boolean hasNoDownloadPermission = false;
    boolean skipFullMemoryUpload = false;
    boolean isCancelled = false;
    int createdByEvent = 0;
    // MISMATCH variables
    MismatchDetailsImpl serialNumber = new MismatchDetailsImpl(MismatchType.SERIAL_NUMBER);

    MismatchDetailsImpl deviceType = new MismatchDetailsImpl(MismatchType.DEVICE_TYPE);
    MismatchDetailsImpl memoryDownloadTime = new MismatchDetailsImpl(MismatchType.MEMORY_DOWNLOAD_TIMESTAMP);

    /**
     * Starts as the shared immutable empty list. addNetConflict swaps in an ArrayList before the
     * first add, because adding to the empty list would throw UnsupportedOperationException.
     */
    private List<NetworkConflictInfo> networkConflicts = Collections.emptyList();

    String devSerialNumber = null;
    String areaPath = null;
    String modelName = null;
    /**
     * Created lazily by addMismatchedEquipment. It is null until the first mismatch is recorded.
     */
    private Set<Long> mismatchedEqs;

    private boolean scheduleDownloadNeeded = false;


    /**
     * Only this constructor sets mediaType and bacnetAddress. Objects built from an int address
     * leave both null, so isSameIPAddress throws on them.
     */
    public ALCDevice(BACnetAddress address, int objInstance, ConnectionType connectionType) {
        this.net = address.getNetwork();
        this.macAddress = address.getMacAddress();
        // The int constructor stores objInstance as given, whereas this one extracts the instance
        // number from the object identifier.
        this.devInstance = BACnet.getObjidInstance(objInstance);
        // determineMediaType reads this.macAddress, so the MAC must be assigned on the line above
        // before this call.
        this.mediaType = determineMediaType(connectionType);
        this.bacnetAddress = address;
    }

    /**
     * Only net and devInstance are set here, and the int is taken as the network number.
     * macAddress stays null.
     */
    public ALCDevice(int address, int objInstance) {
        this.net = address;
        this.devInstance = objInstance;
    }

    private ALCDevice() {
    }

    /**
     * Gen5Device differs from the base class only in how setErrorCannotFindDevice builds its
     * message.
     */
    public static ALCDevice create(boolean isGen5, int address, int objInstance) {
        return isGen5 ? new Gen5Device(address, objInstance) : new ALCDevice(address, objInstance);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device instance ").append(this.devInstance).append("\n");
        sb.append("Address ").append(getMacAddressToString()).append("\n");
        sb.append("Network ").append(this.net).append(" Media type ").append(this.mediaType).append("\n");
        sb.append("Is-Router ").append(this.isRouter);
        return sb.toString();
    }

    public DeviceAddress getDeviceAddress() {
        return new DeviceAddress(this.net, this.devInstance);
    }

    /**
     * Builds a new address from net and macAddress on each call rather than returning the stored
     * bacnetAddress. It therefore also works for objects created from an int address.
     */
    public BACnetAddress getBACnetAddress() {
        return new BACnetAddress(this.net, macAddress);
    }


    /**
     * Derives the media type from the length of the MAC address.
     */
    private MediaType determineMediaType(ConnectionType connectionType) {
        MediaType mediaType;

        // For example, a 1-byte MAC gives MS_TP. A 6-byte MAC ending 0xBA 0xC0 (port 47808) gives
        // BACNET_IP. A 3-byte or 18-byte MAC gives BACNET_IPV6, and any other length gives
        // UNKNOWN.
        if (macAddress.length == 1)
            mediaType = MediaType.MS_TP;
        else {
            if (macAddress.length == 6) {
                byte port3 = macAddress[4];
                byte port4 = macAddress[5];

                // trailing port 0xBAC0 marks a BACnet/IP address
                if (port3 == (byte) 0xba && port4 == (byte) 0xc0) {
                    mediaType = MediaType.BACNET_IP;
                } else {
                    // A 6-byte MAC without the 0xBAC0 port is treated as BACnet/SC only when the
                    // connection itself is BACNET_SC. Otherwise it is classed as plain Ethernet.
                    mediaType = connectionType == ConnectionType.BACNET_SC ? MediaType.BACNET_SC : MediaType.ETHERNET;
                }
            } else if (macAddress.length == 3 || macAddress.length == 18) {
                mediaType = MediaType.BACNET_IPV6;
            } else {
                mediaType = MediaType.UNKNOWN;
            }
        }
        return mediaType;
    }

    public boolean isSameIPAddress(BACnetAddress theAddress) {
        return this.bacnetAddress.isMacComponentEqual(theAddress);
    }

    /**
     * The model name is compared ignoring case. A null modelName yields false, because
     * equalsIgnoreCase returns false for null.
     */
    public boolean isARCnetRouter() {
        return "AMR".equalsIgnoreCase(this.modelName) || "AAR".equalsIgnoreCase(this.modelName);
    }

    public boolean isIPDevice() {
        return "ME812u-E".equalsIgnoreCase(this.modelName);
    }

    public void addProgram(Program program) {
        myPrograms.add(program);
    }

    public List<Program> getPrograms() {
        return myPrograms;
    }

    public String getMacAddressToString() {
        return CommUtility.createMacAddressString(macAddress);
    }

    /**
     * Unlike getMacAddressToString, the formatting here also depends on mediaType, with 0xBAC0
     * passed as the port value. It may throw CJException.
     */
    public String getMacAddress() throws CJException {
        return CJCommUtility.createMacAddressString(macAddress, mediaType, 0xBAC0);
    }

    public String getDeviceInstance() {
        return String.valueOf(devInstance);
    }

    public void setRoutingNetsMap(Map<Integer, NetworkInfo> nets) {
        this.routingNets = nets;
    }

    /**
     * Returns a copy of the key set, so callers can change the result without altering the routing
     * map.
     */
    public Set<Integer> getRoutingNets() {
        if (routingNets != null) {
            return new HashSet<>(routingNets.keySet());
        } else
            return new HashSet<>();
    }

    public Map<Integer, NetworkInfo> getRoutingNetsMap() {
        return routingNets;
    }

    public void setSourceFiles(SourceFileUploader uploader) throws CJException {
        this.driver = uploader.getDriverSourceFile();
        this.bacView = uploader.getBACviewSourceFile();
        this.touchView = uploader.getTouchviewSrcFile();
        this.downloadOption = uploader.getDownloadOptionSetting();

        // Each program number gets one Program holding its logic file. The Program is added to the
        // list before its views are attached, but the same object is mutated, so the list sees the
        // views.
        List<Integer> allProgramNumbers = uploader.getAllProgramNumbersInDevice();

        for (Integer programNumber : allProgramNumbers) {
            SourceFile logic = uploader.getLogicSourceFile(programNumber);
            Program program = new Program(logic, programNumber);
            addProgram(program);
            // Raw cast to List, so the element type of the uploader's result is not checked here.
            List<SourceFile> viewFiles = (List) uploader.getViewSourceFiles(programNumber);
            program.setViews(viewFiles);
        }

        sourceFilesSet = true;
    }


    /**
     * Each call appends a new entry. Repeated reports of the same conflict are kept as separate
     * items.
     */
    public void addNetConflict(ALCRouterInfo.PortInfo alcRouterInfo) {
        if (networkConflicts.isEmpty()) {
            networkConflicts = new ArrayList<>();
        }

        long timeSinceConflict = alcRouterInfo.getSecondsSinceConflict();
        NetworkConflictInfo conflictInfo = new NetworkConflictInfo(alcRouterInfo.getConflictSource(), timeSinceConflict, alcRouterInfo.getMediaType());
        networkConflicts.add(conflictInfo);
    }

    public List<NetworkConflictInfo> getNetworkConflicts() {
        return networkConflicts;
    }

    public boolean hasNetworkConflicts() {
        return !this.networkConflicts.isEmpty();
    }


    /**
     * Pairs a program number with its logic file and view files. views is an immutable empty list
     * until setViews replaces it.
     */
    static class Program {
        int programNumber;
        SourceFile logic = null;
        List<SourceFile> views = Collections.emptyList();

        public Program(SourceFile logic, int programNumber) {
            this.logic = logic;
            this.programNumber = programNumber;
        }

        public void setViews(List<SourceFile> views) {
            this.views = views;
        }
    }

    /**
     * Flags are checked in fixed priority: busy, queued, created in DB (reported as NEW), no comm,
     * upload permission, download permission, missing source, error, cancelled. For example, a
     * device with both isInError and hasNoUploadPermission reports NO_UPLOAD_PERMISSION. Only when
     * no flag is set do the content checks below run.
     */
    DiscoveryState determineDeviceState() {
        DiscoveryState state = DiscoveryState.EXISTING;
        if (isBusy)
            return DiscoveryState.BUSY;
        if (isQueued)
            return DiscoveryState.QUEUED;

        if (hasBeenCreatedInDB)
            return DiscoveryState.NEW;
        if (isInNoComm)
            return DiscoveryState.NO_COMM;

        if (hasNoUploadPermission)
            return DiscoveryState.NO_UPLOAD_PERMISSION;
        if (hasNoDownloadPermission)
            return DiscoveryState.NO_DOWNLOAD_PERMISSION;

        if (isMissingSource)
            return DiscoveryState.MISSING_SOURCE_FILES;

        if (isInError)
            return DiscoveryState.ERROR;

        if (isCancelled)
            return DiscoveryState.CANCELLED;

        if (isUnsupported) {
            // An unsupported device counts as a blank module only when a driver was read and no
            // programs exist. A null driver or any program gives UNSUPPORTED.
            if (driver == null || !myPrograms.isEmpty()) {
                state = DiscoveryState.UNSUPPORTED;
            } else {
                state = DiscoveryState.BLANK_MODULE;
            }
        } else if (!myPrograms.isEmpty() || skipFullMemoryUpload) {
            state = DiscoveryState.CONFIRMED;
        } else if (hasNetworkConflicts()) {
            state = DiscoveryState.ROUTER_CONFLICT;
        } else if (isRouter) {
            state = DiscoveryState.CONFIRMED;
        } else if (sourceFilesSet && myPrograms.isEmpty()) {
            state = DiscoveryState.BLANK_MODULE;
        }
        return state;
    }

    /**
     * The base version uses the exception's message as the error detail. Gen5Device overrides this
     * for one error number.
     */
    public void setErrorCannotFindDevice(String errorType, CJException e) {
        setError(errorType, e.getMessage());
    }

    public void setError(String errorType, String reason) {
        this.errorType = errorType;
        this.errorDetail = reason;
        this.isInError = true;
    }

    /**
     * Sets the upload-permission flag but not isInError. Because permission outranks error in
     * determineDeviceState, this state wins even if an error is also recorded.
     */
    public void setNoPermission(SummaryMarker marker) {
        errorType = "Discovery_No_Upload_Permission";
        errorDetail = new MpxPermissionHandler().getFailedPermissionAuthors(marker, PermissionsType.PermitUpload);
        hasNoUploadPermission = true;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getVendorId() {
        return this.vendorId;
    }

    /**
     * Any vendor id other than 24 or 16, including the default 0, returns false.
     */
    public boolean isOurDevice() {
        // only vendor ids 24 and 16 count as our devices
        if (vendorId != 24 && vendorId != 16) {
            return false;
        } else {
            return true;
        }
    }

    public void setNoDownloadPermission(SummaryMarker marker) {
        errorType = "Discovery_No_Download_Permission";
        errorDetail = new MpxPermissionHandler().getFailedPermissionAuthors(marker, PermissionsType.PermitDownload);
        hasNoDownloadPermission = true;
    }

    public String getErrorType() {
        return errorType;
    }


    public String getErrorDetail() {
        return errorDetail;
    }

    /**
     * Returns the live set once one exists, so later adds show up in it. Before any mismatch it
     * returns an immutable empty set.
     */
    Set<Long> getMismatchedEquipments() {
        if (mismatchedEqs == null) {
            return Collections.emptySet();
        } else {
            return mismatchedEqs;
        }
    }

    /**
     * Because a HashSet is used, adding the same equipment id twice keeps a single entry.
     */
    void addMismatchedEquipment(Long eqDbid) {
        if (mismatchedEqs == null) {
            mismatchedEqs = new HashSet<>();
        }
        mismatchedEqs.add(eqDbid);
    }

    public static final class Gen5Device extends ALCDevice {
        public Gen5Device(int address, int objInstance) {
            super(address, objInstance);
        }

        @Override
        public void setErrorCannotFindDevice(String errorType, CJException e) {
            // error number 4003: the device object is unknown
            if (e.getErrorNumber() == 4003) {
                // For instance 1234 the detail reads "Cannot find device with instance 1234.". Any
                // other error number falls back to the exception message.
                setError(errorType, "Cannot find device with instance " + this.devInstance + ".");
            } else {
                super.setErrorCannotFindDevice(errorType, e);
            }
        }
    }

    public boolean isInternalRouter() {
        // Reads the model from the device-type mismatch details, not from the modelName field,
        // which this local variable shadows.
        String modelName = this.deviceType.getDeviceType().getModuleString();
        return modelName.equalsIgnoreCase("3V-null") || modelName.equalsIgnoreCase("iVu Open Internal Router");
    }

    public boolean isScheduleDownloadNeeded() {
        return scheduleDownloadNeeded;
    }

    public void setScheduleDownloadNeeded(boolean scheduleDownloadNeeded) {
        this.scheduleDownloadNeeded = scheduleDownloadNeeded;
    }

    public boolean isSupportedDevice()
    {
        // Uses the modelName field, so the answer depends entirely on how CcnDeviceType maps that
        // model.
        CcnDeviceType ccnDeviceType = CcnDeviceType.valueOfBacnetModel(modelName);

        return ccnDeviceType.isBacnetDiscoverable();
    }

}
