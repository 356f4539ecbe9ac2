package com.callazo.green.core.data;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileType;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.foundation.bundle.ViewBundle;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.bbmd.BBMDSetup;
import com.callazo.green.core.comm.bbmd.BBMDSetupException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.download.DownloadQueueManager;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.NetworkTaskNotFoundException;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.DriverNameComparator;
import com.callazo.green.core.utility.GcpFileProvider;
import com.callazo.green.core.utility.ScreenFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;

/**
 * Abstract superclass for hardware device nodes (NetworkDevice and others)
 */
public abstract class CoreHWDevice extends WeakNode {
    private static final CJTrace trace = new CJTrace(CoreHWDevice.class);
    protected boolean ignoreDownloadMark = false;

    /**
     * Used by test code to replace the real helper functions. NOTE: When set, all helper methods
     * must be overridden (i.e. patterned after whatever is being tested)
     */
    private CoreHWDeviceTestHelper helper = new CoreHWDeviceTestHelper();
    void setHelper(CoreHWDeviceTestHelper testHelper) {
        helper = testHelper;
    }

    public CoreHWDevice(CoreDataSession session, DbNodeData data) {
        super(session, data);
        // The speed table is per instance and filled on every construction; getDeviceMaxIpPackets
        // relies on all four keys being present.
        PACKET_SPEEDS.put(PACKET_SPEED_UNKNOWN, UNKNOWN);
        PACKET_SPEEDS.put("slow", SLOW);
        PACKET_SPEEDS.put("medium", MEDIUM);
        PACKET_SPEEDS.put("fast", FAST);
    }

    public String getMacAddress() {
        return getAttribute(MAC_ADDRESS);
    }

    /**
     * Returns the mac address for display.  If a dynamic address marker,
     * return the network marker or session marker.
     *
     * @return string value of mac address
     */
    public String getAddressDisplay() {
        try {
            // When automatic IPv6 assignment is off on a BACnet IPv6 network, the raw address is
            // what the user entered, so it is shown instead of the MAC. A missing network falls
            // through to the MAC.
            if (!getBooleanAttribute(AUTO_ASSIGN_IPV6_ADDRESS, true) && ((CoreNetwork) findMyNetwork()).getMediaType() == MediaType.BACNET_IPV6) {
                return getAttribute(RAW_ADDRESS, "");
            }
        } catch (CoreNotFoundException ignore) {
        }
        String address = getAttribute(MAC_ADDRESS, "");
        // A dynamic-address marker is not a real address and is replaced by the network or session
        // marker for display.
        if (DynamicBindingUtility.isDynamicAddressMarker(address)) {
            return DynamicBindingUtility.getDynamicAddressForDisplay(this);
        }
        return address;
    }

    @Override
    protected void deleteNode() throws CoreDatabaseException {
        try {
            if (trace.verbose)
                trace.info("deleteNode: removing any download marks");

            // remove any download marks from tree node and queue
            NetworkActionCommander.requestDownloadCancelation(Arrays.asList(new NetworkTaskId(this)), getSession());

            // Devices in this category are not removed from the device cache.
            if (!isInCategory(134217728)) {
                // remove from device cache
                DeviceAndObjectCache.removeDevice(this);
            }
        } catch (CJException e) {
            // ignored
        }

    }

    public void setParent(CoreNode newParent) throws CoreIllegalOperationException {
        super.setParent(newParent);
        // mark the driver for parameter download after reparenting
        if (isInCategory(4352)) {
            CoreEquipmentNode driver = getDriver();
            driver.setParNeedsWriting(true);
            driver.markForDownload(TaskSet.PARAM_DOWN);
        }
    }

    @Override
    public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException {
        super.setAttribute(attr, value);
        if (attr == MAC_ADDRESS) {
            // The site is looked up two levels up, and only a site node's group-cache selection is
            // refreshed.
            CoreNode netParent = getParent().getParent();
            if (netParent.getNodeType() == 105) {
                try {
                    CoreSiteNode site = (CoreSiteNode) netParent;
                    if (this == site.getGroupCacheNode()) {
                        site.updateGroupCacheSelection();
                    }
                } catch (CoreIntegrityException ignore) {
                }
            }
        }

        if (attributeEffectsBBMDSetup(attr) && isInCategory(256)) {
            try {
                //if this is not a source pic, go ahead and update the BBMD status.
                if (session.getContext() != 0) {
                    // this must be done after triggers have run.
                    BBMDSetup.updateBBMDStatus(this);
                }
            } catch (BBMDSetupException e) {
                if (trace.general)
                    trace.error("BBMD tables could not be updated. ", e);
                // BBMD failures are logged, not thrown, so the attribute change itself still
                // stands.
                session.logError(0, "BBMD tables could not be update due to " + e.getMessage());
            }
        }
    }

    private boolean attributeEffectsBBMDSetup(NodeAttribute attr) {
        // Only these attributes change BBMD tables; other writes skip the update.
        return attr == MAC_ADDRESS || attr == SUBNET_MASK || attr == AUTO_IP_CONFIG || attr == DISABLED;
    }

    public CoreEquipmentNode getDriver() {
        return (CoreEquipmentNode) getExpectedChild("driver");
    }

    /**
     *
     * @return true for normal native device.
     */
    public boolean isReachable() {
        return true;
    }

    public FieldStatus getConnectionStatus() {
        // Before the connection manager starts, no lookup is attempted.
        if (!ConnectionManager.isInitialized()) {
            return FieldStatus.COMMUNICATION_DISABLED;
        }

        Connection conn;

        try {
            conn = ConnectionManager.getConnection(findMyConnectionPoint());
        } catch (CJException e) {
            if (trace.general)
                trace.error("Cannot obtain the connection for device :" + toString(), e);
            return FieldStatus.UNKNOWN;
        }

        if (conn instanceof NoConnectConnection) {
            return FieldStatus.NO_CONNECT_CONNECTION;
        }

        // A missing connection is reported as stopped; NOT_CONNECTED is reported the same as a
        // failure.
        if (conn == null || conn.getState() == Connection.STOPPED) {
            return FieldStatus.CONNECTION_STOPPED;
        }

        if (conn.getState() == Connection.CONNECTION_FAILED) {
            return FieldStatus.CONNECTION_FAILED;
        }

        if (conn.getState() == Connection.NOT_CONNECTED) {
            return FieldStatus.CONNECTION_FAILED;
        }

        return FieldStatus.CONNECTION_GOOD;
    }

    public void markForMemoryDownload() {
        markForDownload(TaskSet.MEMORY);
    }

    public boolean isMarkedForMemoryDownload() {
        try {
            // No queued task means not marked.
            return new NetworkStatus().getTaskFor(this).getTaskSet().isMemory();
        } catch (NetworkTaskNotFoundException ignore) {
            return false;
        }
    }

    public TaskSet getMarkedTaskSet() {
        try {
            return new NetworkStatus().getTaskFor(this).getTaskSet();
        } catch (NetworkTaskNotFoundException ignore) {
            return TaskSet.NONE;
        }
    }

    public void markForDownload(TaskSet taskSet) {
        markForDownload(taskSet, false);
    }

    /**
     * This method is meant to be overridden in subclasses.  It is accessible
     * only for other classes in the com.callazo.green.core.data package due to
     * Java package access rules.
     *
     * @param doInPrivateSession true if mark must not affect this session
     * @param taskSet which download tasks
     */
    void markForDownload(TaskSet taskSet, boolean doInPrivateSession) {
    }

    public void instantiateDevice(String vendor, String definition, boolean force) throws CoreNotFoundException {
        instantiateDevice(vendor, definition, force, null);
    }

    /**
     * Instantiate this device by adding or updating the device definition child node using the given
     * definition reference. If force is true, the existing definition is ignored. Otherwise, the new
     * definition is merged into the existing definition.
     *
     * @param vendor         the driver vendor name
     * @param definition     the driver definition file name without extension
     * @param force          true to ignore the existing definition
     * @param modelName      The model name
     * @throws CoreNotFoundException if problem creating the definition node
     */
    public void instantiateDevice(String vendor, String definition, boolean force, String modelName) throws CoreNotFoundException {
        DeviceDefinition newDef = DeviceDefinition.getDefinition(getNodeType(), vendor, definition);
        newDef.setModelName(modelName);
        instantiateDevice(newDef, force, true);
    }

    public void instantiateDevice(DeviceDefinition newDef, boolean force, boolean mark) {
        try {
            if (trace.detail)
                trace.info("Instantiating device " + toString() + " using definition " + newDef.getPath());
            CoreNode oldDef = null;
            // With force, the old definition is ignored, so the new tree replaces it rather than
            // merging into it.
            if (!force && hasAttribute(DEFINITION)) {
                try {
                    oldDef = getCoreNodeAttribute(DEFINITION);
                } catch (CoreNotFoundException ignore) {
                }
            }
            final NodeAttribute[] testAttrs = {DISPLAY_NAME, VALUE};
            final NodeAttribute[] skipRootAttrs = {NODE_TYPE, DISPLAY_NAME, VALUE, SORT, REFERENCE_NAME, HAS_SECURITY};
            final NodeAttribute[] skipAttr = {HAS_SECURITY};
            CoreNode newDefNode = newDef.getNode(getSession());
            // Test attributes are passed only when merging, and root attributes such as name,
            // value and sort are never overwritten from the definition.
            CoreNode.mergeNodeTree(this, oldDef, newDefNode, true, skipRootAttrs, null, skipAttr, force ? null : testAttrs);
            setCoreNodeAttribute(DEFINITION, newDefNode);
            //device number is irrelevant if the device is offline or program read.
            if (isInCategory(134217728)) {
                clearAttribute(INSTANCE_NUMBER);
            } else {
                setIntAttribute(INSTANCE_NUMBER, -1);
            }

            CoreNode siteNode = findMySite();

            // set default download options:
            // PIC devices use markers if the site optimizes PIC downloads, full source otherwise.
            // Carrier devices and devices that always need full source get full source downloads.
            // All other devices use the site's setting.
            try {
                // Download options are only computed for this category. Other devices always get
                // MARKER.
                String defaultValue = DownloadOptionSetting.MARKER.toString();
                String downloadSetting = defaultValue;
                if (isInCategory(256)) {
                    if (newDef.isPic()) {
                        // PIC devices follow the site's optimise flag, which defaults to true and
                        // therefore to MARKER.
                        downloadSetting = siteNode.getBooleanAttribute(OPTIMIZE_PIC_DOWNLOAD, true)
                                ? DownloadOptionSetting.MARKER.toString()
                                : DownloadOptionSetting.FULL_SOURCE.toString();
                    } else if (newDef.isCarrierDevice() || isAlwaysDownloadFullSource()) {
                        downloadSetting = DownloadOptionSetting.FULL_SOURCE.toString();
                    } else {
                        downloadSetting = siteNode.getAttribute(DOWNLOAD_OPTIONS, defaultValue);
                    }
                }
                setAttribute(DOWNLOAD_OPTIONS, downloadSetting);
                if (newDef.getModelName() != null) {
                    setAttribute(MODEL_NAME, newDef.getModelName());
                }
            } catch (CJDataValueException ignore) {
                // should not occur
            }
            // Children are sorted before marking and before equipment rules run, so both see the
            // final order.
            NodeTypeSort.sortMyChildren(this);
            if (mark) {
                markForMemoryDownload();
            }
            // Assignment rules are rerun because the new definition can change what the attached
            // equipment binds to.
            processAllAttachedEquipment();
        } catch (CoreNotFoundException ex) {
            String msg = "Cannot instantiate device: ";
            if (trace.general)
                trace.error(msg, ex);
            // A missing node is turned into an unchecked integrity exception, so callers of this
            // overload need no throws clause.
            throw new CoreIntegrityException(msg, ex);
        }
    }

    private void processAllAttachedEquipment() {
        List<CoreEquipmentNode> myEquipment = getEquipment();
        for (CoreEquipmentNode equipment : myEquipment) {
            equipment.processAssignmentRules(this);
        }
    }

    /**
     * Returns the CoreEquipmentNode object for the equipment with the desired program number
     * in the device.  The driver is not considered.
     *
     * @param programNumber The program number to look for
     * @return the CoreEquipmentNode (if one exists)
     *
     * @throws CoreNotFoundException if the equipment node is not found.
     */
    public CoreEquipmentNode getEquipmentByProgramNumber(int programNumber) throws CoreNotFoundException {
        // The driver is excluded, so only application and AVM program numbers are searched.
        List<CoreEquipmentNode> equipments = getEquipment(false);       //just the original ones
        for (CoreEquipmentNode eq : equipments) {
            if (eq.getProgramNumber() == programNumber)
                return eq;
        }
        throw new CoreNotFoundException("Equipment with program number " + programNumber + " not found for device " + getDisplayName());
    }

    /**
     * Gets all the equipment children (Applications and AVMs) for each of this node's children.
     *
     * @return the list of equipment nodes (maybe zero length)
     */
    public List<CoreEquipmentNode> getEquipment() {
        return getEquipment(true);
    }

    /**
     * Returns all the children equipment nodes (Applications and AVMs), and if includeDriver is true, returns
     * the driver as well if it has an associated equipment.
     *
     * @param includeDriver if true, driver is also looked at
     * @return a list of Driver, Application and AVM nodes
     */
    public List<CoreEquipmentNode> getEquipment(boolean includeDriver) {
        return getEquipment(includeDriver, false);
    }

    /**
     * Returns all the children equipment nodes (Applications and AVMs as well).  If includeDriver
     * is true, returns the driver as well if it has an associated equipment.
     * If includeCtrlLinks is true, also includes the system level linked programs.
     *
     * @param includeDriver        if true, driver is also looked at
     * @param includeCtrlLinks     if true, also include linked programs under the control links
     * @return a list of Driver, Application and AVM nodes
     */
    public List<CoreEquipmentNode> getEquipment(boolean includeDriver, boolean includeCtrlLinks) {
        List<CoreEquipmentNode> eqList = new ArrayList<CoreEquipmentNode>();
        // Add equipment defined as children
        List<CoreNode> children = getSortedChildren();
        for (CoreNode child : children) {
            try {
                // if a link that has a 'target' attribute...
                if ((child.getNodeType() == 2 && child.hasAttribute(TARGET))
                        || includeCtrlLinks && child.getNodeType() == 71 && child.hasAttribute(TARGET)) {
                    CoreNode equipment = child.getCoreNodeAttribute(TARGET);
                    if (equipment.isInCategory(2105344)) {
                        eqList.add((CoreEquipmentNode) equipment);
                    }
                } else if (includeDriver && child.isInCategory(3145728)) {
                    eqList.add(((CoreEquipmentNode) child));
                }
            } catch (CJException ignore) {
                // ignore any error such as links whose targets are missing
            }
        }
        return eqList;
    }

    /**
     * @param testEq the item that is being tested
     * @param tryEqNumFirst true if we want to try the existing program number first
     * @return the next valid program number for an equipment under this device.
     */
    public int getNextProgramNumberForEquipment(CoreEquipmentNode testEq, boolean tryEqNumFirst) {
        List<CoreEquipmentNode> eqList = getEquipment();
        if (tryEqNumFirst) {
            int currNum = testEq.getProgramNumber();
            // The existing number is kept only if it is positive, unused by other equipment and
            // accepted; otherwise the search restarts from 1.
            if (currNum > 0) {
                if (!isDuplicateEquipProgramNumber(eqList, currNum, testEq) && canUseProgramNumber(currNum)) {
                    return currNum;
                }
            }
        }
        int nextNum = 1;
        // Finds the lowest program number from 1 upward that no other equipment uses and the
        // subclass accepts. For example, with existing numbers 1, 2 and 4 the result is 3. The
        // loop only ends once canUseProgramNumber accepts some free value.
        while (isDuplicateEquipProgramNumber(eqList, nextNum, testEq) || !canUseProgramNumber(nextNum)) {
            nextNum++;
        }
        return nextNum;
    }

    /**
     * @param value value to check
     * @return true if program number is acceptable for type of device
     */
    protected boolean canUseProgramNumber(int value) {
        return true;
    }

    /**
     * True if the adding of an equipment of the desired program number would result in duplicate program numbers
     * in the list of equipment nodes.
     *
     * @param eqList list of equipment
     * @param testVal value to check
     * @param skipEq equipment to skip
     * @return true if duplicate
     */
    private boolean isDuplicateEquipProgramNumber(List<CoreEquipmentNode> eqList, int testVal, CoreNode skipEq) {
        for (CoreEquipmentNode eqnode : eqList) {
            // The equipment being numbered is compared by identity and skipped, so its own current
            // number does not count as a duplicate.
            if (skipEq == eqnode) continue;
            if (eqnode.getProgramNumber() == testVal) {
                return true;
            }
        }
        return false;
    }


    public boolean isNotUploaded() {
        if (isModeledDevice()) {
            String driverPattern = getDefaultDriverDefinitionPattern();
            // Only modeled devices whose default pattern is exactly "drv_autodiscovered_*" count
            // as not uploaded.
            if ("drv_autodiscovered_*".equals(driverPattern))
                return true;
        }
        return false;
    }

    /**
     * Special (modeled) device is true for any device that is added to the system
     * without making a physical connection to that device.
     * (Physical connectivity is attempted for integrated device)
     *
     * @return true if the device is data driven
     */
    public boolean isModeledDevice() {
        // Devices in this category are never modeled. Other devices in category 256 are modeled
        // only with BACnet access type, and everything else is modeled.
        if (isInCategory(524288))
            return false;
        if (isInCategory(256)) {
            String accesstype = getAccessType();
            if (CommUtility.ACCESS_TYPE_BACNET.toString().equals(accesstype)) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean isCMnetDevice() {
        String accessType = getAccessType();
        return CommUtility.isExecAccess(accessType);
    }

    public boolean isCCNDevice() {
        String accesstype = getAccessType();
        if (CommUtility.ACCESS_TYPE_CCN.toString().equals(accesstype))
            return true;
        return false;
    }

    /**
     * An integrated device is just like a regular physical device ,
     * except that no uploading is done.
     * They must have a MAC address and must be configured
     *
     * @return true if the device is an integrated device
     */
    public boolean isIntegratedDevice() {
        if (isInCategory(256)) {
            String accesstype = getAccessType();
            if (CommUtility.ACCESS_TYPE_BACNET_EX.toString().equals(accesstype)) {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Helper for test code so that test code doesn't have to build a JUnit DB (by uploading the system
     * from a server to set the expected attribute.
     * Always override in test code, never in production.
     *
     * @return false normally, but can override to true for testing
     */
    public boolean isMemoryDownloadDisabled() {
        return false;
    }

    /**
     * Sets the device number attribute for the device that this driver created.
     * Updates the database if the value has changed.
     *
     * @param val the newly assigned device number (instance number)
     */
    public boolean setDeviceNumber(int val) {
        return setDeviceNumber(val, false);
    }

    public boolean setDeviceNumber(int val, boolean force) {
        if (!isInCategory(134217728)) {
            // Nothing is written when the number is unchanged, unless force is set; the method
            // still returns true.
            if (getDeviceNumber() != val || force) {
                if (trace.verbose)
                    trace.info("setDeviceNumber for " + toString() + " to " + val);
                try {
                    setIntAttribute(INSTANCE_NUMBER, val);
                    CoreEquipmentNode driverNode = getDriver();
                    // The device object's instance, identifier and name are all derived from the
                    // number, so they are rewritten together.
                    CoreNode deviceNode = driverNode.getChild("device");
                    //This means ignore the setting of these automatically set children.
                    try (AuditSuppressor ignored = new AuditSuppressor(getSession())){
                        if (deviceNode.hasChild("object_instance"))
                            deviceNode.getChild("object_instance").setIntAttribute(VALUE, val);
                        deviceNode.getChild("object_identifier").setAttribute(VALUE, getDeviceType(false) + ":" + Integer.toString(val));
                        deviceNode.getChild("object_name").setValueString("device" + Integer.toString(val));
                        recordDeviceNumberChange(val);

                        //note that just copying the new ID to the cache node of this device doesn't work.  Because
                        //if we update the graph here before the path of the device is changed, the diff tool will not find this
                        //node on the server and will barf.
                        //by just marking the nodes for download here, we ensure that the objects are uploaded using the right
                        //device number.
                        if (!ignoreDownloadMark && !isMemoryDownloadDisabled()) {
                            driverNode.markForDownload(TaskSet.PARAM_DOWN); //will change all the object numbers, so schedule upload
                        }
                    }

                } catch (CJException ex) {
                    String msg = "Can't set device number for device \"" + toString() + "\": ";
                    if (trace.general)
                        trace.error(msg, ex);
                    session.logError(1009, msg + ex);
                    // Failures are logged with code 1009 and reported as false rather than thrown.
                    return false;
                }
            }
        }
        return true;
    }

    //record the device number change somewhere.
    //for instance, for the integrated device, we need to change the serial number / deviceKey to
    //reflect the new instance number.
    void recordDeviceNumberChange(int val) {
    }
    
    public int getDeviceNumber() {
        return getIntAttribute(INSTANCE_NUMBER);
    }

    /**
     * Returns our permanent identifier if we have one or -1.
     * For example, we can use the deviceKey for an integrated device to identify it.
     *
     * @return the identifier.
     */
    public int getSerialNumberIdentifier() {
        return -1;
    }

    /**
     * Returns a unique device identifier for this device.  This is
     * currently just a concatenation of the device type and the device's
     * instance number.
     *
     * @param forDisplay true to use the display id
     * @return the device id
     */
    public String getDeviceId(boolean forDisplay) {
        if (!hasAttribute(DEFINITION))
            return "";
        // A device without a definition has an empty id. Otherwise the id is type and number, for
        // example "type:1234".
        return getDeviceType(forDisplay) + ":" + Integer.toString(getDeviceNumber());
    }
    
    public String getDeviceId() {
        return getDeviceId(true);
    }

    /**
     * Return a string describing this device in terms of the device's type.
     *
     * @param forDisplay true to return the string for display
     * @return String representing what type of controller this is.
     */
    public abstract String getDeviceType(boolean forDisplay);

    /**
     * Returns the device node from the database using the device identifier
     *
     * @param session the database session to use
     * @param devID the device id
     * @return the device node or null if not found
     */
    public static CoreNode findDevice(CoreDataSession session, String devID) {

        List<CoreNode> devices = getAllDevices(session);

        for (CoreNode dev : devices) {
            // Linear search over every device using the non-display id, so devID must be in that
            // form.
            if (devID.equals(((CoreHWDevice) dev).getDeviceId(false))){
                return dev;
            }
        }
        if (trace.general)
            trace.info("Device with device id : " + devID + " NOT found in system");

        return null;
    }

    public static List<CoreNode> getAllDevices(CoreDataSession session) {
        return session.selectNodesByCategory(4096);
    }

    /**
     * Returns a list of all devices in the system (on any network) that are
     * using the same definition (and so are of the same type)
     *
     * @return the list of devices
     */
    public List<CoreHWDevice> getAllDevicesLikeMe() {
        String deviceDefinition = getAttribute(DEFINITION);
        List<CoreNode> allDevices = getAllDevices(getSession());

        List<CoreHWDevice> myType = new ArrayList<CoreHWDevice>();
        for (CoreNode device : allDevices) {
            if (deviceDefinition.equals(device.getAttribute(DEFINITION))){
                myType.add((CoreHWDevice) device);
            }
        }
        return myType;
    }

    /**
     * Return the name of our object.
     * Since all types of devices have a device object (just go to the driver object if you have to)
     * get the name from there
     *
     * @return Name of our device (short name only)
     */
    public String getObjectName() {
        // Without a definition there is no driver tree to read, so an empty name is returned.
        if (!hasAttribute(DEFINITION))
            return "";

        try {
            return getDriver().getChild("device").getChild("object_name").getValueString();
        } catch (CoreNotFoundException ex) {
            if (trace.general) {
                trace.error("Can't get object name for device \"" + toString() + "\": ", ex);
            }
            return "";

        }
    }


    /**
     * Get the system device instance number attribute value.
     *
     * @param session the database session to use
     * @return the system device id
     */
    public static int getSystemDeviceID(CoreDataSession session) {
        try {
            // A non-integer value is logged as a fault and returned as -1.
            return session.getExpectedNode("/trees/config/system/device_instance").asInteger().getValue();
        } catch (CJDataValueException e) {
            CJProduct.logFault("Cannot get system device instance", e);
            return -1;
        }
    }

    /**
     * Get the event recipient instance number attribute value.
     *
     * @param session the database session to use
     * @return the event recipient device id
     */
    public static int getEventRecipientDeviceID(CoreDataSession session) {
        try {
            return session.getExpectedNode("/trees/config/system/event_recipient_instance").asInteger().getValue();
        } catch (CJDataValueException e) {
            CJProduct.logFault("Cannot get event recipient instance", e);
            return -1;
        }
    }

    /**
     * Return the next valid BACnet device number based on the current set of devices installed.
     * Based on base value <code>deviceinstance_base</code>,
     * and walks through all of the current device numbers and
     * returns the value that is next.  Uses <code>suggestFreeDeviceNumber</code> method so that this is
     * easily overridden in different subclasses (generally for unit testing).
     *
     * @param session the database session to use
     * @return the next valid device number.
     */
    public static int getNextDeviceNumber(CoreDataSession session) {
        CoreNode defDevInstBase = session.getExpectedNode("/trees/config/system/toolsettings/deviceinstance_base");
        int devInst = CoreHWDevice.getSystemDeviceID(session);
        int eventInst = CoreHWDevice.getEventRecipientDeviceID(session);
        int tryNum = defDevInstBase.getIntAttribute(VALUE);
        int lastNum = -1;

        List<CoreNode> devices = CoreHWDevice.getAllDevices(session);
        // Repeat the pass until it leaves tryNum unchanged. One pass can bump tryNum onto a number
        // owned by a device already visited in that pass. For example, starting at 1 with devices
        // numbered 2 then 1: pass 1 yields 2, pass 2 yields 3, and pass 3 keeps 3. Seeding lastNum
        // with -1 forces at least one pass for any start other than -1.
        while (tryNum != lastNum) {
            lastNum = tryNum;
            for (CoreNode dev : devices) {
                tryNum = ((CoreHWDevice) dev).suggestFreeDeviceNumber(tryNum);
            }
            // Skipping the system and event-recipient instances can land on a device's number; the
            // outer loop then runs another pass to recheck it.
            while (tryNum == devInst || tryNum == eventInst)               // never use system and event recipient's instance
                tryNum++;
        }
        return tryNum;
    }

    /**
     * Return the next valid device number starting from the specified number
     *
     * @param session the database session to use
     * @param startingID get free instance number from this value
     * @return the next valid instance number.
     */
    public static int getNextDeviceNumber(CoreDataSession session, int startingID) {
        int devInst = CoreHWDevice.getSystemDeviceID(session);
        int eventInst = CoreHWDevice.getEventRecipientDeviceID(session);
        int tryNum = startingID;
        int lastNum = -1;

        List<CoreNode> devices = CoreHWDevice.getAllDevices(session);
        // Same fixed-point search as the other overload, but it starts at the caller's number
        // instead of the configured base.
        while (tryNum != lastNum) {
            lastNum = tryNum;
            for (CoreNode dev : devices) {
                tryNum = ((CoreHWDevice) dev).suggestFreeDeviceNumber(tryNum);
            }
            while (tryNum == devInst || tryNum == eventInst)               // never use system and event recipient's instance
                tryNum++;
        }
        return tryNum;
    }


    /**
     * Return if this definition is an IP device
     *
     * @return true if this is an IP device
     */
    public boolean isIPDevice() {
        try {
            return getDeviceDefinition().isIpNetworkSupport();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * This is a device who can become a Bacnet BBMD, or a BBMD itself.
     *
     * @return true if BBMD
     */
    public boolean isCapableOfBBMD() {
        boolean bbmd_info = false;
        try {
            bbmd_info = getDeviceDefinition().isBbmd();
        } catch (CoreNotFoundException e) {
        }
        // Node type 233 counts regardless of the definition; a missing definition counts as not
        // BBMD.
        return (getNodeType() == 233 || bbmd_info);

    }

    /**
     * return the device definition
     *
     * @return device definition node.
     * @throws CoreNotFoundException from getDefinitionByPath
     */
    public DeviceDefinition getDeviceDefinition() throws CoreNotFoundException {
        try {
            return DeviceDefinition.getDefinitionByPath(getAttribute(DEFINITION));
        } catch (CoreNotFoundException e) {
            throw e;
        }
    }


    /**
     * return the speed string from the definition. If not specified, use the default value.
     */
    private String getPacketSpeedString(String defVal) {
        try {
            return getDeviceDefinition().getPacketSpeed();
        } catch (CoreNotFoundException e) {
            return defVal;
        }
    }


    /**
     * How many ip packets can we handle at once?
     * @return the number of packets that we can handle at once.
     */
    public int getDeviceMaxIpPackets(){
        // Devices in this category are always limited to one packet at a time, and no property can
        // change that.
        if (isInCategory(524288))
            return 1;

        //if I have a user property, use it
        int overrideSemSize = CJProduct.getIntProperty("bacnet.ip.packets."+getDeviceNumber(),-1);
        if (overrideSemSize > 0) return overrideSemSize;

        // The definition's speed name selects a default: unknown and slow give 3, medium 5 and
        // fast 10. An unrecognised name falls back to the unknown value.
        String speed = getPacketSpeedString(PACKET_SPEED_UNKNOWN);
        Integer defSpeed = PACKET_SPEEDS.get(speed);
        if (defSpeed == null)
            defSpeed = PACKET_SPEEDS.get(PACKET_SPEED_UNKNOWN);
        // A property named after the speed string can still replace the default. For example,
        // "bacnet.ip.packets.medium" overrides 5 for every medium device.
        return CJProduct.getIntProperty("bacnet.ip.packets."+speed,defSpeed);
    }

    /**
     * Is this device a fast IP device?
     * A fast IP device is one whose packet count equals the "fast" packet speed.
     *
     * @return true if this a a fast IP device
     */
    public boolean isFastIPDevice() {
        // Compares the resolved count, not the speed name, so an override that happens to equal 10
        // also counts as fast.
        return getDeviceMaxIpPackets() == CoreHWDevice.FAST;
    }

    /**
      * map of packet speeds
      */
    private Map<String, Integer> PACKET_SPEEDS = new HashMap<String, Integer>();
    
    /**
     * default packet speed setting
     */
    private static final String PACKET_SPEED_UNKNOWN = "unknown";
    private static final String NONE_ACCESS_TYPE ="none";
    private static final int UNKNOWN = 3;
    private static final int SLOW = 3;
    private static final int MEDIUM = 5;
    private static final int FAST = 10;


    private static boolean usingInternalSimulator() {
       return CJProduct.isDeveloper() && CJProduct.getBooleanProperty("bacnet.test_device.start", false); 
    }

    /**
     * Returns true if the device number is unique in the system.
     *
     * @param session session to use
     * @param testNum device number to test
     * @return true if unique
     */
    public static boolean isUniqueDeviceNumber(CoreDataSession session, int testNum) {
        int devInst = CoreHWDevice.getSystemDeviceID(session);
        int eventInst = CoreHWDevice.getEventRecipientDeviceID(session);

        // The system and event-recipient instances may be reused only when the developer-only
        // internal simulator is enabled.
        if (!usingInternalSimulator() && (testNum == devInst || testNum == eventInst))
            return false;

        List<CoreNode> devices = CoreHWDevice.getAllDevices(session);
        for (CoreNode device : devices) {
            CoreHWDevice dev = (CoreHWDevice) device;
            // Discovered devices are ignored when checking uniqueness.
            if (dev.isDiscovered()) continue;

            int devNumber = dev.getDeviceNumber();
            // Numbers of zero or less are never treated as a collision here. The
            // suggestFreeDeviceNumber check below still applies to them.
            if ( devNumber > 0 && devNumber == testNum)
                return false;

            // Also asks the device itself, so a subclass that reserves extra numbers can reject
            // testNum even when it differs from the stored number.
            int tryNum = dev.suggestFreeDeviceNumber(testNum);
            if (tryNum != testNum)
                return false;
        }
        return true;
    }

    /**
     * Suggests a device number that does not collide with this device.
     *
     * @param testNum device number to test
     * @return testNum if it is free for this device, otherwise the next number
     */
    protected int suggestFreeDeviceNumber(int testNum) {
        // A collision bumps the number by exactly one. Callers loop until no device moves it, so
        // subclasses may override this to reserve more than one number.
        return testNum == getDeviceNumber() ? testNum + 1 : testNum;
    }

    /**
     * Call the given node tester helper method on all object nodes.
     * Used to find some if not all of the object nodes or device nodes under various types of devices.
     * Does not seek out unassigned devices.  In that case, the caller should use
     * the equipment of the device, and use the equipment walker.
     *
     * @param processor node tester to use
     */
    public void processAllObjectNodes(CoreNodeUtility.INodeTester processor) {
        if (isDiscovered()) {
            // Discovered devices also contribute objects found directly under the driver, before
            // the equipment is walked.
            List<CoreNode> allObjects = findDescendantsOfCategory(getDriver(), 16384, false);
            // doneWalking is checked before every node, so a tester can stop both loops early.
            for (Iterator<CoreNode> it = allObjects.iterator(); it.hasNext() && !processor.doneWalking();) {
                processor.processThisNode(it.next());
            }
        }
        for (Iterator<CoreEquipmentNode> it = getEquipment(true).iterator(); it.hasNext() && !processor.doneWalking();) {
            CoreEquipmentNode eq = it.next();
            List<CoreNode> allObjects = eq.getAllObjectNodes();
            for (Iterator<CoreNode> it2 = allObjects.iterator(); it2.hasNext() && !processor.doneWalking();) {
                processor.processThisNode(it2.next());
            }
        }
    }

    private Map<Long, String> buildObjectIdsMap(final boolean includeModeledObjects) {

        final Map<Long, String> objectIdsMap = new TreeMap<Long, String>();
        this.processAllObjectNodes(new CoreNodeUtility.INodeTester() {

            public boolean doneWalking() { return false; }

            public List processThisNode(CoreNode node) {
                CoreObjectNode objNode = ((CoreObjectNode) node);
                // Modeled objects are left out unless requested. The map is keyed by database id,
                // so each object appears once.
                if (includeModeledObjects || !objNode.isModeledObject()) {
                    objectIdsMap.put(objNode.getDbidObject(), objNode.getRawObjectId());
                }
                return null;
            }
        });
        return objectIdsMap;
    }


    /**
     * On attach of an equipment to a controlling device, attach its control links to us.  Do not worry about object IDs.
     * @param eqNodes nodes to attach as control targets, can be one node or list of nodes
     * @return list of nodes created
     */
    public List<CoreNode> attachControllingEquipment(List<? extends CoreEquipmentNode> eqNodes) {
        List<CoreNode> createdReferenceNodes = new ArrayList<CoreNode>();
        for (CoreEquipmentNode eqNode : eqNodes) {
            createdReferenceNodes.add(eqNode.assignToControlDeviceHelper(this));
        }
        return createdReferenceNodes;
    }

    /**
     * Does not try to find existing identical equipment for download back purposes (so
     * tryExisting is false, and any object names are cleared out.)
     *
     * @param eqNodes nodes to attach
     * @return list of nodes created
     */
    public List<CoreNode> attachEquipment(List<? extends CoreEquipmentNode> eqNodes) {
        return attachEquipment(eqNodes, false, false);
    }

    /**
     * @param eqNodes nodes to attach
     * @param tryExisting true to check for existing copies
     * @param dontMarkForDownload true to escape setting of download mark.
     * @return list of nodes created
     */
    public List<CoreNode> attachEquipment(List<? extends CoreEquipmentNode> eqNodes, boolean tryExisting, boolean dontMarkForDownload) {
        return attachEquipment(eqNodes, tryExisting, dontMarkForDownload, false, false);

    }

    public List<CoreNode> attachEquipment(List<? extends CoreEquipmentNode> eqNodes, boolean tryExisting, boolean dontMarkForDownload,
                                   boolean isUploadIgnoreObjectIds, boolean preserveObjectNames) {
        List<CoreNode> createdReferenceNodes = new ArrayList<CoreNode>();
        Map<Integer, Integer> nextObjectIds = null;
        Map<Long, String> deviceObjectIds = null;
        // Modeled and integrated devices keep their object ids as read from the device, as does an
        // upload that asks to ignore them. In those cases the id maps are never built and stay
        // null.
        boolean ignoreObjectIds = shouldIgnoreObjectIds() || isUploadIgnoreObjectIds;
        boolean isDownloadSupported = supportsDownloads();
        boolean hasNonPhantom = false;
        // Both maps are built only when object ids are managed, and are shared across all
        // equipment in the call so ids stay unique between them.
        if (!ignoreObjectIds) {
            // Set up objectIdMap with key/value tuples( object type, last assigned instance num).
            // This is used to fix up any duplicate object id's that may occur from equipment
            nextObjectIds = new HashMap<Integer, Integer>();
            // set up map of old ObjectID's so we don't have any duplicates
            deviceObjectIds = buildObjectIdsMap(false);
        }

        for (CoreEquipmentNode eq : eqNodes) {
            // For phantom devices we don't want to mark for download
            if (!eq.isPhantom())
                hasNonPhantom = true;
            // Assignment comes before id fixing because the helper works on the equipment's object
            // nodes once it is under this device.
            createdReferenceNodes.add(eq.assignToDeviceHelper(this, tryExisting, preserveObjectNames));
            if (!ignoreObjectIds)
                makeUniqueObjectIdsHelper(eq, nextObjectIds, deviceObjectIds);
        }

        // No mark when the caller suppresses it, when every attached equipment is phantom
        // (including an empty list), or when this device type does not download.
        if (!dontMarkForDownload && hasNonPhantom && isDownloadSupported ) {
            // We don't support downloads, then we don't need to mark for downloads.
            markForDownload(TaskSet.MEMORY);
        }
        return createdReferenceNodes;
    }

    /*
       We should skip object renaming and remapping for bacnet device/integrated device, since
       the object id (eg. 2:7) should not be changed
     */
    private boolean shouldIgnoreObjectIds() {
        return isModeledDevice() || isIntegratedDevice();
    }

    /**
     * Make object IDs unique in this device (if the device supports object IDs)
     * @param eqNodes nodes to consider
     */
    public void makeUniqueObjectIds(List<CoreEquipmentNode> eqNodes) {
        if (!shouldIgnoreObjectIds()) {
            Map<Integer, Integer> nextObjectIds = new HashMap<Integer, Integer>();
            Map<Long, String> deviceObjectIds = buildObjectIdsMap(false);
            for (CoreEquipmentNode equipNode : eqNodes) {
                makeUniqueObjectIdsHelper(equipNode, nextObjectIds, deviceObjectIds);
            }
        }
    }

    /**
     * Make object IDs unique in this device (if the device supports object IDs)
     * @param eqNode the node to consider
     */
    public void makeUniqueObjectIds(CoreEquipmentNode eqNode) {
        makeUniqueObjectIds(Arrays.asList(eqNode));

    }

    private List<CoreObjectNode> removeModeledObjectsFromList(List<CoreNode> objectNodeList) {
        List<CoreObjectNode> objectNodeListNoModeled = new ArrayList<CoreObjectNode>();
        for (CoreNode node : objectNodeList) {
            if (!((CoreObjectNode) node).isModeledObject()) {
                objectNodeListNoModeled.add((CoreObjectNode) node);
            }
        }
        return objectNodeListNoModeled;
    }

    private void makeUniqueObjectIdsHelper(CoreEquipmentNode equipNode, Map<Integer, Integer> nextObjectIds, Map<Long, String> deviceObjectIds) {
        /*
           Preset object ids are kept; a conflicting non-preset object elsewhere in the
           device gets a new object id.  Non-preset object ids that conflict (or have no
           instance number yet) get a new, unused object id.
         */

        List<CoreNode> objNodesToFixAll = equipNode.getAllObjectNodes();
        List<CoreObjectNode> objNodesToFix = removeModeledObjectsFromList(objNodesToFixAll);

        // For equipment already attached, its own objects are taken out of the device map so they
        // do not count as conflicts with themselves. Their current ids are kept separately so
        // newly generated ids still avoid them.
        Set<String> eqCurrentObjectIds = new TreeSet<String>();
        if (equipNode.isAttached()) {
            for (CoreObjectNode objNode : objNodesToFix) {
                deviceObjectIds.remove(objNode.getDbidObject());
                eqCurrentObjectIds.add(objNode.getRawObjectId());
            }
        }

        // Snapshot of ids used by every other object. Each id assigned below is added to it, so
        // later nodes in the same loop see earlier assignments.
        Set<String> otherDeviceObjectIds = new TreeSet<String>(deviceObjectIds.values());

        if (trace.detail)
            trace.info("makeUniqueObjectIds: " + objNodesToFix.size() + " nodes to fix, " + deviceObjectIds.size() + " total nodes ");

        for (CoreObjectNode onode : objNodesToFix) {
            String objId;
            // A preset id always wins and comes from the definition node. If another object
            // already holds it, that other object is the one renumbered.
            if (onode.isPresetObjectId()) {
                CoreObjectNode defOnode = (CoreObjectNode) onode.getExpectedChild("~defnode");
                objId = defOnode.getRawObjectId();
                if (otherDeviceObjectIds.contains(objId)) {
                    // Find this conflicting objNode
                    CoreObjectNode conflictingObjNode = null;
                    for (Map.Entry<Long, String> entry : deviceObjectIds.entrySet()) {
                        if (objId.equals(entry.getValue())) {
                            conflictingObjNode = (CoreObjectNode) session.getExpectedNode(entry.getKey());
                            break;
                        }
                    }
                    // deviceObjectIds and otherDeviceObjectIds must describe the same ids. Finding
                    // the id in the set but not in the map means they have diverged.
                    if (conflictingObjNode == null)
                        throw new CJRuntimeException("Preset objid " + objId + " appears to conflict, but cannot find the conflicting object.  Preset object node: "
                                + onode + ")!");
                    // When two preset ids collide, neither may change. The duplicate is only
                    // logged, and the preset id is still written below.
                    if (conflictingObjNode.isPresetObjectId()) {
                        if (trace.detail)
                            trace.info("Preset objid " + objId + " conflicts for object nodes " + conflictingObjNode + " and " + onode);
                        session.logError(1008,
                                "Duplicate object ID (" + objId + ") has been assigned for objects "  + conflictingObjNode + " and "  + onode
                                        + ".  Device will still download but the control program(s) may not function properly.");
                    } else {
                        // Change the non preset object id.
                        String nonconflictingObjId = makeObjectIdUnique(conflictingObjNode, otherDeviceObjectIds, eqCurrentObjectIds, nextObjectIds);
                        if (trace.detail)
                            trace.info("Preset objid " + objId + " had conflict, non-preset objid changed to " + nonconflictingObjId
                                    + ".  Preset object node: " + onode + ", non-preset object node: " + conflictingObjNode);
                        // Record the conflicting object's new id so later lookups in this loop do
                        // not find it under its old id.
                        deviceObjectIds.put(conflictingObjNode.getDbidObject(), nonconflictingObjId);
                        otherDeviceObjectIds.add(nonconflictingObjId);
                    }
                } else {
                    if (trace.detail)
                        trace.info("Preset objid " + objId + " does not conflict.  Object node: " + onode);
                }
                onode.getObjectIdNode().setValueString(objId);
            } else {
                objId = onode.getRawObjectId();
                // Check instance number > 0 to keep default objects unchanged.
                if (onode.getInstanceNumber() <= 0 || otherDeviceObjectIds.contains(objId)) {
                    String oldObjId = objId;
                    objId = makeObjectIdUnique(onode, otherDeviceObjectIds, eqCurrentObjectIds, nextObjectIds);
                    if (trace.detail)
                        trace.info("Conflicting objid changed from " + oldObjId + " to " + objId + ".  Object node: " + onode);
                } else {
                    if (trace.detail)
                        trace.info("Objid " + objId + " does not conflict.  Object node: " + onode);
                }
            }
            // Either way the objectId is unique now, so note that it is in use
            deviceObjectIds.put(onode.getDbidObject(), objId);
            otherDeviceObjectIds.add(objId);
        }
    }

    /**
     * On detaching of an equipment from its controlling parent, we can do something.  Not implemented.
     */

    void  notifyEquipmentDetachment(){

    }


    private String makeObjectIdUnique(CoreObjectNode onode, Set<String> otherDeviceObjectIds,
                                      Set<String> eqCurrentObjectIds, Map<Integer, Integer> nextObjectIds) {
        // Searching starts just past the last instance handed out for this object type in the
        // current batch, so repeated calls do not rescan from 1. For example, with {2 -> 4}
        // recorded, type 2 tries "2:5" first, then "2:6" if that is taken.
        int testInstance = 1;
        int myType = onode.getInstanceType();
        Integer key = myType;
        Integer startId = nextObjectIds.get(key);
        if (startId != null)
            testInstance = startId + 1;
        while(true) {
            String testId ="" + myType +":" + testInstance;
            // A candidate must be free both elsewhere in the device and within this equipment's
            // current ids. Otherwise a renumbered object could take an id that a later object in
            // the same equipment keeps.
            if (!otherDeviceObjectIds.contains(testId) && !eqCurrentObjectIds.contains(testId))
                break;
            testInstance++;
        }
        // The node is renumbered here, but the caller must still add the returned id to its own
        // sets; this method only records the per-type high-water mark.
        onode.setInstanceNumber(testInstance);
        nextObjectIds.put(key,testInstance);
        return "" + myType +":" + testInstance;
    }

    /**
     * Returns the screen file for this network device.
     * @return The name of the screen file, empty if none.
     */
    public String getScreenFileName() {
        return getAttribute(SCREENFILE, "");
    }

    /**
     * Sets the screen file for this network device.
     *
     * @param screenFileName  name of the screen file to set
     * @param markForDownload If we should mark for download after the change.
     * @return true if it changed, false if it was same as current value
     */
    public boolean setScreenFileName(String screenFileName, boolean markForDownload) {
        // getScreenFileName never returns null, so a null argument gets past this check and clears
        // the screen file. An empty argument returns false when no file is set.
        if (getScreenFileName().equals(screenFileName))
            return false;

        try {
            if (screenFileName == null || screenFileName.length() == 0) {
                clearScreenFile(markForDownload);
            } else {
                setAttribute(SCREENFILE, screenFileName);
                // The signature and date are derived from the file, so they are written without
                // audit entries; only SCREENFILE itself is audited.
                try (AuditSuppressor ignored= new AuditSuppressor(getSession())) {
                    setLastModifiedDateInDb(screenFileName);
                    String downloadSignature = "";
                    // Only BACview and TouchView extensions yield a signature. Any other file
                    // stores an empty signature.
                    if (screenFileName.endsWith(FileType.BACVIEW.extension())) {
                        downloadSignature = ScreenFileHelper.getDownloadSignatureFromFile(screenFileName);
                    } else if (screenFileName.endsWith(FileType.TOUCHVIEW.extension())) {
                        downloadSignature = ScreenFileHelper.getDownloadSignatureFromTouchViewFile(screenFileName);
                    }
                    setAttribute(SCREEN_DOWNLOAD_SIGNATURE, downloadSignature);
                    if (markForDownload)
                        markForMemoryDownload();
                }
            }
            return true;
        } catch (CJException exception) {
            getSession().logError(0, "Cannot set screen file name: " + exception.getMessage());
            return false;
        }
    }

    public void clearScreenFile(boolean markForDownload) {
        clearAttribute(SCREENFILE);
        // Derived screen attributes are cleared without audit entries, matching how they are set.
        try (AuditSuppressor ignored = new AuditSuppressor(getSession())) {
            clearAttribute(SCREEN_DOWNLOAD_SIGNATURE);
            clearAttribute(SCREEN_MOD_DATE);
            clearAttribute(SCREEN_MARKERP);
            if (markForDownload)
                markForMemoryDownload();
        }
    }


    /**
     * Set the screen file's last modified date based on the devices screen file field
     * @throws CJDataValueException if set fails
     */
    private void setLastModifiedDateInDb(String screenFileName) throws CJDataValueException {
        if (screenFileName == null) {
            clearAttribute(SCREEN_MOD_DATE);
            return;
        }
        // The screen file name is resolved relative to the system directory.
        File file = new File(CoreProduct.getSystemDir(), screenFileName);
        setScreenFileLastModifiedDate(file);
    }

    /**
     * Set the screen file's last modified date based on the given screen file
     *
     * @param file the file to extract last-modified date from
     * @throws CJDataValueException if set fails
     */
    public void setScreenFileLastModifiedDate(File file) throws CJDataValueException {
        long lastModifiedTime;
        Calendar lastModifiedCal = ViewBundle.getLastModifiedDate(file);
        if (lastModifiedCal != null) {
            if (trace.on)
                trace.info("Using last modified date from BACview file: " + lastModifiedCal.getTime());
            lastModifiedTime = CJTimeStamp.getMillisAtGmt(lastModifiedCal.getTime());
        } else {
            if (trace.on)
                trace.info("last modified date NOT found in BACview file. Using epoch date");
            // Without a date in the file, 0 (the epoch) is stored, so getScreenModDate returns the
            // epoch rather than null.
            lastModifiedTime = 0L;
        }

        setAttribute(SCREEN_MOD_DATE, String.valueOf(lastModifiedTime));
    }

    /**
     * Sets the screen file permissions marker for this network controller.
     *
     * @param permissionMarker the permission marker for this view file
     * @param markForDownload  If we should mark for download after the change.
     */
    public void setScreenFilePermissionMarker(String permissionMarker, boolean markForDownload) {
        try {
            setAttribute(SCREEN_MARKERP, permissionMarker);
            if (markForDownload)
                markForMemoryDownload();
        } catch (CJDataValueException exception) {
            getSession().logError(0, "Cannot set screen file permission marker: " + exception);
        }
    }

    /**
     * Returns the screen file download signature
     *
     * @return The signature, null if none.
     */
    public String getScreenFileDownloadSignature() {
        return getAttribute(SCREEN_DOWNLOAD_SIGNATURE);
    }

    /**
     * Returns the screen file last mod date, if it exists
     *
     * @return The date, null if not set
     */
    public Date getScreenModDate() {
        String value = getAttribute(SCREEN_MOD_DATE);
        // Stored as GMT milliseconds, matching setScreenFileLastModifiedDate.
        return (value == null) ? null : CJTimeStamp.getDateAtGmt(value);
    }


    public CoreNode findMyColor() throws CoreNotFoundException {
        return this.getDriver().findMyColor();
    }

    public CoreNode findMyPrime() throws CoreNotFoundException {
        return this.getDriver().findMyPrime();
    }

    /**
     * Get the driver definition pattern for this definition node
     * @param definition the definition node
     * @return the pattern for this definition, i.e., VMA15_*
     */
    public static String getDriverDefinitionPattern(CoreNode definition) {
        String pattern = null;
        try {
            DeviceDefinition dd = DeviceDefinition.getDefinitionByPath(definition.getPath());
            pattern = dd.getDriverPattern();
        } catch (CoreNotFoundException e) {
        }
        return pattern;
    }

    /**
     * Get the driver definition pattern for this devices definition, i.e., VMA15_*
     * @return the pattern for this devices definition
     */
    public String getDefaultDriverDefinitionPattern() {
        String pattern = null;
        try {
            CoreNode definition = getCoreNodeAttribute(DEFINITION);
            pattern = getDriverDefinitionPattern(definition);
        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("Error finding default driver pattern for device: ", e);
        }
        return pattern;
    }

    /**
     * Get a list of a available driver files from the staged area for the given driver definition pattern,
     * i.e., VMA15_*
     * @param pattern the driver pattern to get
     * @return the list of file objects
     */
    public static List<File> getAvailableDriverFiles(String pattern) {
        return GcpFileProvider.getProvider().getAvailableDriverFiles(pattern);
    }

    /**
     * Get a list of a available driver definitions for the given definition pattern,
     * i.e., VMA15_*
     * @param pattern the driver pattern to get
     * @return the sorted list of driver names
     */
    public static List<String> getAvailableDrivers(String pattern) {
        // A set removes names that differ only by extension.
        Set<String> files = new HashSet<String>();
        List<File> drvfiles = getAvailableDriverFiles(pattern);
        for (File drv : drvfiles) {
            String name = FilenameUtils.removeExtension(drv.getName());
            files.add(name);
        }

        ArrayList<String> availableDrivers = new ArrayList<String>(files);
        Collections.sort(availableDrivers, new StringWithNumbersComparator(LanguageManager.getSystemLocale()));

        return availableDrivers;
    }

    /**
     * Given a driver name (without extension), return the appropriate definition
     * pattern.  The name is cut after the last underscore that comes before the last dash
     * (or anywhere in the name if there is no dash), and a wildcard is appended,
     * e.g., given drv_vav_5-01, this call returns "drv_vav_*".
     *
     * @param driverRefName the driver file to get the pattern for, without extensions.
     * @return the pattern that describes this controller/driver series, or null if there is no underscore
     */
    public static String buildDriverPatternFromName(String driverRefName) {
        /* First, remove the version number from the filename, then replace it with the wildcard */
        int lastDash = driverRefName.lastIndexOf('-');
        // With no dash, the whole name is searched for an underscore, so "abc_def" becomes
        // "abc_*".
        if (lastDash < 0)
            lastDash = driverRefName.length();
        int lastUnderscore = driverRefName.substring(0, lastDash).lastIndexOf('_');
        // A name with no underscore before the last dash (or anywhere, if there is no dash) has no
        // pattern, and callers fall back to the definition's default pattern.
        if (lastUnderscore < 0)
            return null;
        return driverRefName.substring(0, lastUnderscore + 1) + "*";
    }


    /**
     * Returns the latest definition name that exists that uses a given pattern (i.e. " VAV13_*")
     *
     * @param pattern definition pattern
     * @return the refname of the latest definition, or null if none found.
     */
    public static String getLatestDriverDefinitionFromPattern(String pattern) {
        List<String> drivers = getAvailableDrivers(pattern);
        return getLatestDriverDefinitionFromList(pattern, drivers);

    }

    /**
     * Returns the latest definition from a list
     * @param pattern pattern
     * @param drivers drivers
     * @return latest driver
     */
    public static String getLatestDriverDefinitionFromList(String pattern, List<String> drivers) {
        if (drivers.isEmpty())
            return null;
        // Sorts the caller's list in place; the last entry after sorting is the latest.
        Collections.sort(drivers, new DriverNameComparator(pattern));
        return drivers.get(drivers.size() - 1);
    }

    /**
     * Get whether we should use an existing name as a pattern or not,
     * as set in the device definition.
     *
     * @param defaultValue default value in case something is wrong
     */
    private boolean getIsUsingExistingNameAsPattern(boolean defaultValue) {
        try {
            return getDeviceDefinition().isExistingNameAsPattern();
        } catch (CoreNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * @return true if this device has a driver
     */
    protected boolean hasDriver() {
        return hasChild(RefName.DRIVER);
    }

    /**
     * Get the driver definition pattern for this device, then get the latest driver.
     * This code takes a driver file name and returns the definition to use.  If there are multiple file versions
     * available, the file name of the latest version is returned.
     *
     * @return the definition file to use
     */
    public String getLatestDriverDefinition() {
        String pattern = null;

        // A driver's current name is used as the pattern only when the definition allows it and
        // the driver has a definition; otherwise the default pattern applies.
        if (getIsUsingExistingNameAsPattern(false)) {
            String defName = null; //Definition Name

            if (hasDriver()) {

                CoreEquipmentNode driver = getDriver();
                if (driver.hasAttribute(DEFINITION))
                    defName = driver.getDefinitionName();
            }
            
            if (defName != null) {
                // Goes through the helper so tests can replace pattern building and lookup.
                pattern = helper.buildDriverPatternFromName(defName);
            } // else use defaults
        }

        if (pattern == null) // didn't get name from driver, use static default value
            pattern = getDefaultDriverDefinitionPattern();

        // A null pattern gives null instead of searching.
        return pattern == null ? null : helper.getLatestDriverDefinitionFromPattern(pattern);
    }

    /**
     * Get whether we should use an existing name as a pattern or not.  The definition
     * can override this setting.
     *
     * @param definition definition name to check
     */
    private boolean getUseExistingNameAsPattern(String definition) {
        try {
            return DeviceDefinition.getDefinitionByPath(definition).isExistingNameAsPattern();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Get the driver for this device, but if the existingNameAsPattern bit is set, then
     * use the specified name to find the latest driver to use.
     * <p/>
     * This code takes a driver file name and returns the definition to use.  If there are multiple file versions
     * available, the file name of the latest version is returned.
     *
     * @param currentDriverName the name of the driver currently installed
     * @return the definition file to use
     */
    public String getLatestDriverDefinition(String currentDriverName) {
        String pattern = null;
        try {
            // Any failure to read the definition falls back to the default pattern.
            if (getDeviceDefinition().isExistingNameAsPattern())
                pattern = buildDriverPatternFromName(currentDriverName);
        } catch (CoreNotFoundException e) {
        }
        if (pattern == null)
            pattern = getDefaultDriverDefinitionPattern();
        return pattern == null ? null : getLatestDriverDefinitionFromPattern(pattern);
    }


    /**
     * Check to see if this device supports an Auto generated unique Device ID by the controller.
     * Default is false
     *
     * @return true if autogenerated Device ID
     */
    public boolean supportsAutoGeneratedDeviceID() {
        return false;
    }

    /**
     * Check to see if this device supports Bulk Trend Read
     */
    public int supportsBulkTrendRead() {
        CoreEquipmentNode driver = getDriver();
        int supportsTrendRead = 0;
        try {
            // Unreadable driver info leaves 0.
            supportsTrendRead = DriverInfo.create(driver).supportsBulkTrendRead();
        } catch (CJException e) {
            // not supported if the driver info cannot be read
        }
        return supportsTrendRead;
    }

    /**
     * Does this device support a get/set of source files ?
     *
     * @return true if this device supports source file access
     */
    public boolean supportsSourceFileDownloads() {
        return false;
    }

    /**
     * Does this device support a files containing FWEX?
     *
     * @return true if this device supports FWEX file downloads
     */
    public boolean supportsFwExDownloads() {
        return false;
    }

    /**
     * Returns true if this device type allows users to explicitly trigger a
     * change in online device content after the associated network point has
     * been written.
     *
     * @return true if activate changes is supported on this network type
     */
    public boolean supportsActivateChanges() {
        return false;
    }

    /**
     * True is this device supports DHCP?
     * By default, the answer is false
     *
     * @return true if possible
     */
    public boolean supportsDHCP() {
        return false;
    }

    /**
     * Is it any way possible to think of this device as supporting staging of drivers?  This does not have
     * to actually be turned on for some installation.
     *
     * @return true if supported
     */
    public boolean supportsStagedDownload() {
        return false;
    }

    /**
     * Get whether or not this device has a defined 'staged' child attribute
     * attribute which contains the file spec for the driver file to stage
     *
     * @return True if there is a spec on the device, false otherwise.
     */
    public boolean hasStagedDownload() {
        // The staged spec lives on the driver, so a device without a driver fails here.
        return !getDriver().getAttribute(STAGED_DEFINITION, "").isEmpty();
    }

    /**
     * Get the defined 'staged' child attribute on this device, if any, which
     * contains the file spec for the driver file to stage.
     *
     * @return The staged attribute spec, or the empty string (the default attribute value) if none.
     */
    public String getStagedDownload() {
        return getDriver().getAttribute(STAGED_DEFINITION, "");

    }

    /**
     * Set the defined 'staged' child attribute on this device.
     *
     * @param driverName The driver name to set as the current stage file to download, or null to clear the existing one.
     */
    public void setStagedDownload(String driverName) {
        try {
            // Nothing is written while the device is being deleted, so deletion is not followed by
            // a new download mark.
            if (getMarkedForDelete() || getMarkedPreDelete()) { // we shouldn't do anything because this device is being deleted.
                return;
            }
            getDriver().setAttribute(STAGED_DEFINITION, driverName);
            // The staged attribute is still updated when marks are ignored; only the queue change
            // is skipped.
            if (this.ignoreDownloadMark)
                return;
            if (driverName == null) {
                // Clearing the staged driver removes only the file and install tasks from any
                // pending download.
                clearDownloadMark(Task.DO_FILES, Task.DO_INSTALL);
            } else {
                markForDownload(TaskSet.FILES);
            }
        } catch (CJDataValueException ignore) {

        }
    }

    private void clearDownloadMark(Task... tasks) {
        DownloadQueueManager downloadQueueManager = DownloadQueueManager.getInstance();
        downloadQueueManager.updateRemainingTaskToDo(new NetworkTaskId(this), true, tasks);
    }

    /**
     * Set the driver to the defined 'staged' child attribute on this device
     * This will remove the staged definition attribute.
     */
    public void setDriverToStagedDefinition() throws CJException {
        if (hasStagedDownload()) {
            // Order matters here. The definition changes first; clearing the stage then drops the
            // pending file/install tasks; the commit comes last so both changes persist together.
            getDriver().changeDefinition(getStagedDownload(), null);
            setStagedDownload(null);
            getSession().commit();
        }
    }

    /**
     * Is this device an embedded driver? Not a normal network device but a managed child.
     *
     * @return true if this an embedded driver
     */
    public boolean isEmbeddedDriver() {
        return false;
    }

    /**
     *
     * @return false if this basic device can't be downloaded.
     */
    public boolean supportsDownloads() {
        return true;
    }

    public boolean supportsBatchMstpWrites() {
        return true;
    }

    /**
     * Get the Access type for this device.
     * Note : This should be called only after we know that this device is IN_DEVICE category.
     *
     * @return the access type from either the device itself or from gcp.
     */
    public String getAccessType() {
        // The GCP's access type takes precedence. The device's own attribute is consulted only
        // when the GCP is missing or reports "none", and "none" is also the final default.
        String accesstype = getAccessTypeFromGCP();
        if (accesstype.equals(NONE_ACCESS_TYPE)) {
            accesstype = getAttribute(ACCESS_TYPE, NONE_ACCESS_TYPE);
        }
        return accesstype;
    }

    //Find the accesstype from the gcp node.
    private String getAccessTypeFromGCP() {
        String accesstype = NONE_ACCESS_TYPE;
        try {
            CoreNode node = findMyDriver().findMyGcp();
            accesstype = node.getAttribute(ACCESS_TYPE, NONE_ACCESS_TYPE);
        } catch (CoreNotFoundException e) {
        }
        return accesstype;
    }

    /**
     * Check whether the access type is of MPX 1 type.
     *
     * @return true if accesstype is mpx1
     */
    public boolean isAccessTypeMpx() {
        String accesstype = getAccessType();
        if (CommUtility.ACCESS_TYPE_MPX_1.toString().equals(accesstype)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this is a Bacnet device
     *
     * @return true if Bacnet device
     */
    public boolean isAccessTypeBacnet() {
        String accesstype = getAccessType();
        return CommUtility.ACCESS_TYPE_BACNET.toString().equals(accesstype);
    }

    /**
     * Check to see if this device is a Gen5 device with a Gen5 inside
     *
     * @return true if ACCESS_TYPE is set to Gen5
     */
    public boolean isAccessTypeGen5() {
        return (CommUtility.ACCESS_TYPE_GEN5.toString().equals(getAccessType()));
    }

    /**
     * Is this controller disabled?
     * Note that if this device is part of a subnet that is out of
     * service, this device will be effectively out of service as well.
     *
     * @return true if out of service
     */
    public boolean isOutOfService() {
        boolean outofservice = getBooleanAttribute(DISABLED, false);
        if (outofservice) {
            return true;
        }

        // Check the parent device
        try {
            CoreNode node = getParent().findAncestorOfCategory(4096);
            // Walks up through enclosing devices, so an out-of-service ancestor makes this device
            // out of service too. The walk ends when no ancestor device is found.
            return ((CoreHWDevice) node).isOutOfService();
        } catch (CoreNotFoundException ex) {
            return false;
        }
    }

// ----------------------------Begin of endianess interface for cgm and wbc.  -------------------------------


    private Buffer.Endian endian = null; //initial endian value not set.

    public Buffer.Endian getEndian() {
        // Resolved once per instance and cached. A later change to the driver's endian setting is
        // not seen by this object.
        if (endian == null) {       //only get the endian once if not previously set.
            try {
                // Only the exact string "true" selects little endian; any other value, or a
                // missing definition, gives big endian.
                if (DriverInfo.create(this).getLittleEndianValue().equals("true")) {
                    endian = Buffer.Endian.Little;
                } else {
                    endian = Buffer.Endian.Big;
                }
            } catch (CoreNotFoundException e) {
                endian = Buffer.Endian.Big;   //default is big endian if an error occurred.
            }
        }
        return endian;
    }

    /**
     * Should this device type always perform source file downloads?
     * Overrides user selectable option.
     *
     * @return true if doing markers will cause problems for this type of device.
     */
    public boolean isAlwaysDownloadFullSource() {
        try {
            return getDeviceDefinition().isAlwaysDownloadFullSource();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Enumeration for tracking user preference for downloads.  In particular, 
     * we track whether or not the user wishes to use "marker" style downloads,
     * or "full source" style downloads.
     */
    public enum DownloadOptionSetting {
        /**
         * Use "marker" style downloads, which uploads a subset of the source file information to
         * each controller, with "markers" being used to indicate the locations of fragments.  This
         * results in smaller source files being uploaded, which may or may not save time depending
         * on the media type/speed.
         */
        MARKER,

        /**
         * Use "full source" style downloads.  This uploads all of the available source file information
         * to each controller as part of the download.  This is useful if you need to preserve the comments
         * that were in the program file, but it will take longer to download the program.
         */
        FULL_SOURCE
    }

    /**
     * Get the current download options setting for this device from the device node,
     * or MARKER if it is not set or not valid.  Does not consider the setting
     * of the associated device definition, so the user may notice that no change
     * has been made to the download options setting that they made.
     * @return returns what the user wanted the download options to be
     */
    public DownloadOptionSetting getDownloadOptionSetting() {
        String optionVal = getAttribute(DOWNLOAD_OPTIONS);
        if (optionVal != null) {
            try {
                // valueOf is case sensitive, so any stored spelling other than the exact enum name
                // falls back to MARKER.
                return DownloadOptionSetting.valueOf(optionVal);
            } catch (IllegalArgumentException e) {
                if (trace.detail) {
                    trace.info("Bad option enum in database at " + optionVal, e);
                }
            }
        }
        // It wasn't set correctly, so use the default option
        return DownloadOptionSetting.MARKER;
    }

// -----------------------------------methods for rnet ------------------------------------------------------------------------

    /**
     * Is this device access denied (password protected) on the rnet network?
     *
     * @return true if access denied
     */
    public boolean isRnetAccessDenied() {
        // never true for BACnet!
        return false;
    }

    public void setIgnoreDownloadMark(boolean value) {
        ignoreDownloadMark = value;
    }

    /**
     * Get the underlying device cache device
     * @return the cache device or null if this device is not cached
     */
    public abstract CoreHWDevice getCacheDevice();

    /**
     * Testable class for CoreHWDevice tests that need to provide their own versions of helper methods
     */
    class CoreHWDeviceTestHelper {
        public String getLatestDriverDefinitionFromPattern(String pattern) {
            return CoreHWDevice.getLatestDriverDefinitionFromPattern(pattern);
        }

        public String buildDriverPatternFromName(String driverRefName) {
            return CoreHWDevice.buildDriverPatternFromName(driverRefName);
        }
    }
}
