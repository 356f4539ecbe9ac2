/*
 * Answers BACnet-specific questions for one hardware device node and queues its network downloads.
 * Most capability queries read driver metadata, either from the device's own driver/device
 * sections or, failing that, from DriverInfo or the device definition. Many answers are cached in
 * nullable fields on first use, so null means not yet computed. Attribute setters are overridden
 * so that changing the instance number or MAC re-derives the MAC on BACnet/IPv6 and BACnet/SC
 * networks. Changing the display name also copies it into the driver's location parameter.
 * Renumbering marks dependent equipment on other devices for parameter download.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.CachedBACnetAccessMethodImpl;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.configurable.ConfigurableBase;
import com.callazo.green.core.download.DownloadTaskMasker;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DriverInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class CoreBACnetHWDevice extends CoreHWDevice
{
    /**
     * Fallback chunk size used when DriverInfo cannot supply one and the product property
     * "gen5.chunksize" is not set.
     */
    public static final int DEFAULT_GEN5_CHUNK_SIZE = 200;

    /**
     * Lazily filled caches: null means not yet computed. Once a getter stores a value it is
     * returned for the life of this object and is not cleared here.
     */
    private Boolean supportsCache = null;
    private Boolean supportsCacheForwarding = null;
    private Boolean cacheEnabled = null;
    private Integer gen5ChunkSize =  null;
    private Boolean supportsMultiFileReads =  null;
    private Boolean supportsWritePastEnd =  null;
    private Boolean supportsWriteIndex =  null;
    private Boolean supportsExceptionDescriptions =  null;
    private Integer maxTransmitSegments =  null;
    private Boolean isMemoryDownloadDisabled =  null;
    private Boolean doesTrendObjNetVisibleMatchesParent =  null;
    private Integer trendConformanceLevel =  null;
    /**
     * Filled by supportsService as a mutable EnumSet; disableRPM edits it in place.
     */
    private Set<BACnetServicesSupported> servicesSupported = null;

    /**
     * Device-id formula names compared against the driver's id method in suggestFreeDeviceNumber;
     * NET_PLUS_1K is compared case-insensitively.
     */
    private static final String NET_PLUS_1K = "(net+1000)*100+addr";
    private static final String NET_X_100 = "net*100+addr";
    /**
     * A current SC MAC that starts with this prefix, or is blank, is treated as derived from the
     * device instance and may be overwritten on sync.
     */
    public static final String PREFIX_WHEN_USING_DEVICE_ID = "00-00-00-";

    public CoreBACnetHWDevice(CoreDataSession session, DbNodeData data){
        super(session, data);
    }

    @Override
    public String getDeviceType(boolean forDisplay) {
        // Always reports object type number 8, as BACnet.objectTypeIntToString renders it for
        // display, or as the plain string "8" otherwise.
        return forDisplay ? BACnet.objectTypeIntToString(8) : String.valueOf(8);
    }

    private static final CJTrace trace = new CJTrace(CoreBACnetHWDevice.class);

    /**
     * This method queues the item in network action table if it is required for a download within the given context
     * @param taskSet the downloads that is needed
     * @param doInPrivateSession if set to true the action must be performed in a private session, ie doNotAudit=true
     */
    @Override
    void markForDownload(TaskSet taskSet, boolean doInPrivateSession)
    {
        // Devices being deleted, or flagged to ignore download marks, are never queued.
        if (getMarkedForDelete() || getMarkedPreDelete() || ignoreDownloadMark)
            return;

        // if in private context and private session was requested use null sesssion otherwise use this sesssion
        CoreDataSession markSession = doInPrivateSession ? null : getSession();

        try
        {
            NetworkTaskId id = new NetworkTaskId(this);

            // Mpx and Gen5 devices queue the full task set unless driver metadata disables memory
            // downloads. They also clear the memory download timestamp whenever the set includes
            // memory, even if nothing was queued.
            if (isAccessTypeMpx() || isAccessTypeGen5())
            {
                if (trace.detail)
                    trace.info("Marking for download: " + getPath());

                if (!isMemoryDownloadDisabled())
                    NetworkActionCommander.requestSuspendedDownloadNoAudit(id, new DownloadTaskMasker(taskSet), markSession);
                if (taskSet.isMemory())
                {
                    // In private mode the timestamp is cleared and committed in a separate session
                    // rather than on this node's session.
                    if (doInPrivateSession)
                        clearDownloadTimestampInPrivateSession();
                    else
                        clearAttribute(MEMORY_DOWNLOAD_TIMESTAMP);
                }
            }
            else if (isAccessTypeBacnet() || isIntegratedDevice())
            {
                // Devices whose driver supports all-content download take the whole task set.
                // Undiscovered devices without that support may still take separate SCHEDULES and
                // BBMD tasks, each only when it applies.
                if (supportsDownloads())
                {
                    if (trace.detail)
                        trace.info("Marking for download: " + getPath());

                    NetworkActionCommander.requestSuspendedDownloadNoAudit(id, new DownloadTaskMasker(taskSet), markSession);
                }
                else if (!isDiscovered())
                {
                    // For example, a task set with schedules queues a SCHEDULES task only if at
                    // least one attached equipment has schedulable nodes.
                    if (taskSet.isSchedules() && hasSchedulableEquipment())
                        NetworkActionCommander.requestSuspendedDownloadNoAudit(id, new DownloadTaskMasker(TaskSet.SCHEDULES), markSession);
                    if (taskSet.isBbmd() && isConfiguredForAutoBBMD())
                        NetworkActionCommander.requestSuspendedDownloadNoAudit(id, new DownloadTaskMasker(TaskSet.BBMD), markSession);
                }
            }
        }
        catch (IllegalNetworkTaskException ex)
        {
            String msg = "Cannot mark device \"" + getPath() + "\" for download: ";
            if (trace.general)
                trace.error(msg, ex);
            // Error code 1009 is logged with the exception text; the method does not rethrow, so
            // callers see no failure.
            getSession().logError(1009, msg + ex);
        }
    }

    private boolean hasSchedulableEquipment() {
        List<CoreEquipmentNode> equipment = getEquipment(false);
        for (CoreEquipmentNode eq: equipment) {
            boolean isStillAttached = eq.hasAttribute(DEVICE);  // necessary because the getEquipment call uses link table data, which could be stale.
            // Returns at the first attached equipment with schedulable nodes; an empty equipment
            // list gives false.
            if (isStillAttached && ScheduleUtility.SchedCatCache.hasSchedulableNodes(eq, null))
                return true;
        }
        return false;
    }

    private void clearDownloadTimestampInPrivateSession()
    {
        // Opens its own session with argument 5, finds this node's counterpart there, clears the
        // timestamp and commits. Try-with-resources closes the session.
        try (final CoreDataSession session = CoreDataSession.open(5))
        {
            CoreNode sessionNode = session.getCorrespondingCoreNode(this);
            sessionNode.clearAttribute(MEMORY_DOWNLOAD_TIMESTAMP);
            session.commit();
        } catch (CoreDatabaseException e) {
            // ignore
        }
    }

    public boolean isConfiguredForAutoBBMD()
    {
        // The product property "override_auto_bbmd" forces false for every device before any
        // attribute is read.
        boolean override_auto_bbmd = CJProduct.getBooleanProperty("override_auto_bbmd", false);
        if (override_auto_bbmd)
            return false;
        // Missing AUTO_IP_CONFIG means false; otherwise its boolean value, defaulting to false.
        if (!hasAttribute(CoreNodeConstants.AUTO_IP_CONFIG))
            return false;
        return getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false);
    }

    public boolean supportsCache()
    {
        // Only nodes of type 233 can report cache support; all others get false without touching
        // the cached field.
        if (getNodeType() == 233)
        {
            try
            {
                if (supportsCache == null)
                {
                    DriverInfo driverinfo = DriverInfo.create(this);
                    supportsCache = driverinfo.supportsCache() ? Boolean.TRUE : Boolean.FALSE;
                }

                return supportsCache;
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general)
                    trace.error("Couldn't get driver_info node for " + this, e);

                // A missing driver_info node is cached as FALSE, so later calls return false
                // without retrying the lookup.
                supportsCache = Boolean.FALSE;
            }
        }
        return false;
    }

    public int getGen5ChunkSize(){
        if(gen5ChunkSize == null){
            try {
                // Any exception from DriverInfo, not just not-found, falls back to the product
                // property and is cached the same way.
                gen5ChunkSize = DriverInfo.create(this).getGen5ChunkSize();
            } catch (Exception e){
                gen5ChunkSize = CJProduct.getIntProperty("gen5.chunksize", DEFAULT_GEN5_CHUNK_SIZE);
            }
        }
        return gen5ChunkSize;
    }

    @Override
    public boolean isMemoryDownloadDisabled()
    {
        // If DriverInfo cannot be created, true is returned without caching, so the next call
        // tries again. Only a failure to read the flag itself caches false.
        if (isMemoryDownloadDisabled == null) {
            DriverInfo driverInfo;
            try {
                driverInfo = DriverInfo.create(this);
            } catch (Exception e) {
                return true;
            }
            try {
                isMemoryDownloadDisabled = driverInfo.isMemoryDownloadDisabled();
            } catch (Exception e){
                isMemoryDownloadDisabled = false;
            }
        }
        return isMemoryDownloadDisabled;
    }

    public boolean supportsMultiFileReads(){
        if(supportsMultiFileReads == null)
            supportsMultiFileReads = getProtocolItemBoolean("supports_readfilemultiple", Boolean.FALSE);

        return supportsMultiFileReads;
    }

    public int getMaxTransmitSegments()
    {
        final int DEFAULT_MAX_TX_SEGMENTS = 10;
        if (maxTransmitSegments == null)
        {
            try
            {
                // The value comes from the bacnet_protocol section's max_tx_segments node. A
                // missing node or bad integer caches the default of 10.
                CoreNode valNode = getBacnetProtocolItem("max_tx_segments");
                IntegerData integerData = valNode.asInteger();
                maxTransmitSegments = integerData.getValue();
            }
            catch (CJException e)
            {
                if (trace.general)
                    trace.error("Could not find device or protocol node or value for " +
                            "'max_tx_segments'. Using default value of " + DEFAULT_MAX_TX_SEGMENTS + ".", e);
                maxTransmitSegments = DEFAULT_MAX_TX_SEGMENTS;
            }
        }
        return maxTransmitSegments;
    }

    public boolean supportsWriteIndex()
    {
        if (supportsWriteIndex == null)
            supportsWriteIndex = getProtocolItemBoolean("array_resize_write_index", Boolean.FALSE);

        return supportsWriteIndex;
    }

    public boolean supportsWritePastEnd()
    {
        if (supportsWritePastEnd == null)
            supportsWritePastEnd = getProtocolItemBoolean("array_resize_write_past_end", Boolean.TRUE);

        return supportsWritePastEnd;
    }

    public boolean supportsExceptionDescriptions()
    {

        if (supportsExceptionDescriptions == null)
        {
            try
            {
                // Only a missing driver info node is caught here; it caches FALSE.
                supportsExceptionDescriptions = DriverInfo.create(this).supportsExceptionDescriptions();
            }
            catch (CoreNotFoundException e)
            {
                if (trace.on)
                    trace.info("Could not determine if schedule supports " +
                            "exception schedule descriptions.  Default to off.");
                supportsExceptionDescriptions = Boolean.FALSE;
            }
        }

        return supportsExceptionDescriptions;
    }

    /**
     * If this device supports Auto-generated Device ID (in its driver metadata device.auto_device_id_scheme_path)
     * then attempt to evaluate the expression 'driver/device.auto_identity_scheme' and return the corresponding node.
     *
     * @return a CoreEnumeratedNode representing the enumerated value of 'driver/device.auto_identity_scheme'
     *
     * @throws CJException if this device does not support Auto-generated Device ID or any error occurs attempting
     * to evaluate the expressions.
     */
    public CoreEnumeratedNode getAutoDeviceIdSchemeNode() throws CJException
    {
        // The protocol item holds an expression path, which is evaluated relative to this device.
        // The cast assumes it resolves to an enumerated node.
        CoreNode pathNode = getBacnetProtocolItem("auto_device_id_scheme_path");
        return (CoreEnumeratedNode) evalToNode(pathNode.getValueString());
    }

    /**
     * If this device supports Auto-generated Device ID (in its driver metadata device.auto_device_id_scheme_path)
     * then attempt to evaluate the expression obtained from 'driver/device.auto_identity_scheme_base_path' and return the corresponding node.
     *
     * @return a CoreNode node representing the value of the expression in 'driver/device.auto_identity_scheme_base_path' attribute
     *
     * @throws CJException if this device does not support Auto-generated Device ID or any error occurs attempting
     * to evaluate the expressions.
     */
    public CoreNode getAutoDeviceIdBaseNode() throws CJException
    {
        // Same two-step lookup as the scheme node, but the evaluated node is returned without a
        // cast.
        CoreNode pathNode = getBacnetProtocolItem("auto_device_id_base_path");
        return evalToNode(pathNode.getValueString());
    }

    public boolean isForwardingCache()
    {
        // Same type gate as supportsCache. Both a missing driver info node and a bad boolean value
        // cache FALSE.
        if (getNodeType() == 233)
        {
            try
            {
                if (supportsCacheForwarding == null)
                {
                    DriverInfo driverinfo = DriverInfo.create(this);
                    supportsCacheForwarding = driverinfo.isCacheForwarding();
                }

                return supportsCacheForwarding;
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general)
                    trace.error("Couldn't get driver_info node for " + this, e);

                supportsCacheForwarding = Boolean.FALSE;
            }
            catch (CJDataValueException e)
            {
                if (trace.general)
                    trace.error("Bad boolean value  " + this, e);

                supportsCacheForwarding = Boolean.FALSE;
            }

        }
        return false;
    }

    public boolean isCacheEnabled()
    {
        if (getNodeType() == 233)
        {
            try
            {
                // Cache enabling depends on both the driver metadata and the driver equipment
                // node, combined through ColorCacheProperties.
                if (cacheEnabled == null)
                {
                    DriverInfo info = DriverInfo.create(this);

                    CoreEquipmentNode driver = getDriver();
                    ColorCacheProperties ccp = new ColorCacheProperties(info, driver);
                    cacheEnabled = ccp.isCacheEnabled();
                }
                return cacheEnabled;
            }
            catch (CoreNotFoundException e)
            {
                // A missing node is cached as false, so the lookup is not repeated.
                cacheEnabled = false;
                return cacheEnabled;
            }
        }
        return false;
    }

    public String getCacheHint()
    {
        // Devices without cache support, or whose cache properties cannot be read, report the hint
        // "0".
        if (supportsCache())
        {
            try
            {
                CoreEquipmentNode driver = getDriver();
                return new ColorCacheProperties(DriverInfo.create(this), driver).getCacheHint();
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general)
                    trace.error("Failed to get cache hint for device " + this, e);
            }

        }

        return "0";
    }

    public boolean supportsBackupRestore()
    {
        try
        {
            // Not cached: DriverInfo is created on every call, and a missing node or bad value
            // gives false.
            DriverInfo driverinfo = DriverInfo.create(this);
            return driverinfo.supportsBackupRestore();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
        catch (CJDataValueException e)
        {
            return false;
        }
    }

    public int getTrendConformanceLevel()
    {
        if (trendConformanceLevel == null)
          try
          {
              // Read from the VALUE attribute of the trend_conformance_level protocol item; a
              // missing item caches level 0.
              trendConformanceLevel = getBacnetProtocolItem("trend_conformance_level").getIntAttribute(CoreNode.VALUE);
          }
          catch (CoreNotFoundException e)
          {
              trendConformanceLevel = 0;
          }

        return trendConformanceLevel;
    }

    public boolean getDoesTrendObjNetVisibleMatchesParent()
    {
        if (doesTrendObjNetVisibleMatchesParent == null)
            doesTrendObjNetVisibleMatchesParent = getProtocolItemBoolean("trend_obj_net_visible_matches_parent", Boolean.FALSE);

        return doesTrendObjNetVisibleMatchesParent;
    }

    /**
     * Any CJException, whether from a missing node or an unparseable boolean, yields defaultValue.
     * The result is boxed so callers can store it directly in their cache fields.
     */
    private Boolean getProtocolItemBoolean(String item, Boolean defaultValue)
    {
        try{
            CoreNode valNode = getBacnetProtocolItem(item);
            BooleanData boolData = valNode.asBoolean();
            return boolData.getValue();

        } catch (CJException e){
            // do nothing
        }
        return defaultValue;
    }

    /**
     * Return the bacnet_protocol node for this device
     * @param child the child value node;
     * @return the value node
     * @throws CoreNotFoundException if the node was not found
     */
    @SuppressWarnings({"SameParameterValue"})
    public CoreNode getBacnetProtocolItem(final String child) throws CoreNotFoundException
    {
        // Looks in driver/device/bacnet_protocol first, then in the driver info limits section;
        // see getDeviceSection.
        return getDeviceSection("bacnet_protocol", child);
    }

    /**
     * @return the bacnet_protocol node for this device
     * @throws CoreNotFoundException if the node was not found
     * @deprecated use getBacnetProtocolItem
     */
    @Deprecated
    public CoreNode getBacnetProtocolNode() throws CoreNotFoundException
    {
        // An empty child makes getDeviceSection return the section node itself when the section
        // exists under driver/device.
        return getBacnetProtocolItem("");
    }

    /**
     * Return the conformance_locations node for this device
     * @param child the child value node;
     * @return the value node
     * @throws CoreNotFoundException if the node was not found
     */
    @SuppressWarnings({"SameParameterValue"})
    public CoreNode getConformanceLocationItem(final String child) throws CoreNotFoundException
    {
        return getDeviceSection("conformance_locations", child);
    }

    /**
     * Retrieves device metadata related to BACnet functionality. It first checks for
     * the requested section within the device's internal driver object.
     * If not found, it falls back to the "limits" section of the driver info.
     * @throws CoreNotFoundException if path is not found
     */
    private CoreNode getDeviceSection(String section, String child) throws CoreNotFoundException
    {
        CoreNode driver = getChild("driver");

        // For example, section "bacnet_protocol" and child "max_tx_segments" reads
        // driver/device/bacnet_protocol/max_tx_segments if that section exists. Otherwise it reads
        // "limits/bacnet_protocol/max_tx_segments" from driver info.
        if (driver.getChild("device").hasChild(section))
        {
            CoreNode sectionNode = driver.getChild("device").getChild(section);
            // Only the empty string (compared case-insensitively) selects the section node; any
            // other child name is looked up under it.
            return "".equalsIgnoreCase(child) ? sectionNode : sectionNode.getChild(child);
        }
        else
        {
            return DriverInfo.create(this).locateInfoNode("limits/" + section + "/" + child);
        }
    }

    public int getDriverFileSegmentSize(String node_name) throws CoreNotFoundException
    {
        try
        {
            return DriverInfo.create(this).getDriverFileSegmentSize(node_name);
        }
        catch (CoreNotFoundException | CJDataValueException ex)
        {
            if (trace.on)
                trace.error("Could not read 'bytes_per_segment' from driver.  Assuming 256 bytes is maximum.");
            // Both a missing entry and a bad value give 256, so the declared CoreNotFoundException
            // is not thrown from this path.
            return 256;
        }
    }

    public int getMainFileNumber() throws CoreNotFoundException
    {
        try
        {
            // A bad value gives file number 0, while a missing driver info node propagates to the
            // caller.
            return DriverInfo.create(this).getMainFileNumber();
        }
        catch (CJDataValueException e)
        {
            return 0;
        }
    }

    public int getBootFileNumber() throws CoreNotFoundException
    {
        try
        {
            return DriverInfo.create(this).getBootFileNumber();
        }
        catch (CJDataValueException e)
        {
            return 0;
        }
    }

    public boolean hasBootFile()
    {
        try
        {
            // A missing driver info node means no boot file; the main-file check below follows the
            // same rule.
            return DriverInfo.create(this).hasBootFile();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    public boolean hasMainFile()
    {
        try
        {
            return DriverInfo.create(this).hasMainFile();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Stops read-property-multiple from being reported as a supported service
     * once the supported services have been loaded.
     */
    public void disableRPM()
    {
        // Only affects a set already loaded by supportsService. Called earlier, it does nothing,
        // and the later load can include read-property-multiple again.
        if (servicesSupported == null)
            return;

        if (servicesSupported.contains(BACnetServicesSupported.READ_PROPERTY_MULTIPLE))
            servicesSupported.remove(BACnetServicesSupported.READ_PROPERTY_MULTIPLE);
    }

    public boolean supportsService(BACnetServicesSupported testService)
    {
        if (servicesSupported == null)
        {
            // assume all services are supported unless the metadata says otherwise
            servicesSupported = EnumSet.allOf(BACnetServicesSupported.class);
            try
            {
                CoreNode services = getBacnetProtocolItem("protocol_services_supported");
                for (BACnetServicesSupported s : BACnetServicesSupported.values())
                {
                    try
                    {
                        // Each service is looked up by a child whose KEY attribute is its protocol
                        // value as a decimal string. A child whose value is false or unset removes
                        // the service.
                        CoreNode n = services.getChildByAttribute(CoreNode.KEY, Integer.toString(s.protocolValue()));
                        if (!n.asBoolean().getValue(false))
                            servicesSupported.remove(s);
                    }
                    catch (CoreNotFoundException e)
                    {
                        // A service with no matching child is logged and stays supported.
                        trace.error("supportsService failed to find service " + s, e);
                    }
                }
            }
            catch (CoreNotFoundException e)
            {
                trace.error("supportsService failed", e);
            }
        }

        return servicesSupported.contains(testService);
    }

    public boolean isGroupCache()
    {
        try
        {
            final CoreSiteNode site = (CoreSiteNode) findMySite();
            CoreBACnetHWDevice groupCache = site.getGroupCacheNode();
            // Reference comparison: true only when the site's group cache node is this very
            // object.
            return groupCache == this;
        }
        catch (CoreNotFoundException e)
        {
            // A site that cannot be found is logged as a fault and the device reports false.
            CJProduct.logFault("Can't find site for device " + getPath(), e);
        }

        return false;
    }

    public boolean supportsCCN()
    {
        try
        {
            // Devices without a DEFINITION attribute report no CCN support without consulting the
            // device definition.
            if (!hasAttribute(DEFINITION))
                return false;
            DeviceDefinition dd = getDeviceDefinition();
            final boolean ccnsupport = dd.isCcnProtocolSupport();
            return ccnsupport;
        } catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Can't find definition for device " + getPath(), e);
        }

        return false;
    }

    @Override
    public boolean supportsAutoGeneratedDeviceID() {
        try {
            // The returned node is discarded; success of the lookup is the answer, and any
            // CJException means unsupported.
            getAutoDeviceIdSchemeNode();
            return true;
        } 
        catch (CJException e) {
            return false;
        }
    }

    @Override
    public int getSerialNumberIdentifier() {
        // Reads from the driver equipment node rather than this device. Any CJException returns
        // the fixed value 0x1039.
        CoreEquipmentNode driver = getDriver();
        try {
            DriverInfo driverInfo = DriverInfo.create(driver);
            return driverInfo.getSerialNumberIdentifier();
            
        } catch(CJException e) {
            return 0x1039;
        }
    }
    
    @Override
    public boolean supportsSourceFileDownloads() {
        CoreEquipmentNode driver = getDriver();
        try {
            DriverInfo driverInfo = DriverInfo.create(driver);
            return driverInfo.supportsSourceFileDownload();
            
        } catch(CJException e) {
            return false;
        }   
    }

    @Override
    public boolean supportsFwExDownloads() {
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
            return driverInfo.supportsFwExDownloads();
        } catch (CJException e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean supportsActivateChanges() {
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
            // Activate-changes support is inferred from a positive timeout; zero or negative means
            // unsupported.
            return driverInfo.getActivateChangesTimeout() > 0;
        } catch(CJException e){
            // ignore
        }
        return false;
    }

    @Override
    public boolean supportsDHCP() {
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
        return driverInfo.supportsDHCP();
        } catch (CJException e){
            //ignore
        }
        return false;
    }

    @Override
    public boolean supportsStagedDownload()
    {
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
            return driverInfo.supportsStagedDownload();
        } catch(CJException e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean isEmbeddedDriver() {
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
            // The embedded-driver flag is taken from whether the driver metadata has a main
            // executable.
            return driverInfo.hasMainExe();
        } catch(CoreNotFoundException e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean supportsDownloads() {
        CoreEquipmentNode driver = getDriver();
        try {
            // Only a driver node with a DEFINITION is consulted. Without one, or when reading
            // fails, Mpx and Gen5 devices are assumed to support downloads.
            if (driver.hasAttribute(CoreNode.DEFINITION)) {
                DriverInfo driverInfo = DriverInfo.create(driver);
                return driverInfo.supportsAllContentDownload();
            }
        } catch (CJException e) {
            // ignore
        }

        return isAccessTypeMpx() || isAccessTypeGen5();
    }

    @Override
    public boolean supportsBatchMstpWrites()
    {
        CoreEquipmentNode driver = getDriver();
        // Devices not yet uploaded have no driver metadata to read, so the answer comes from the
        // device definition matched by model name and vendor id. An empty model name gives false.
        if (isNotUploaded())
        {
            String model_name = getAttribute(MODEL_NAME, "");
            if (!model_name.isEmpty())
            {
                DeviceDefinition def = null;
                try {
                // A missing VENDOR_ID becomes 0 before the vendor lookup.
                int vendorId = getIntAttribute(VENDOR_ID, 0);
                DeviceDefinition.Vendor vendor = DeviceDefinition.getVendorFromId(vendorId);

                    def = DeviceDefinition.getDefinitionForModelName(model_name, vendor);
                } catch (CoreNotFoundException e)
                {
                    return false;
                }
                return def.getSupportsBatchMstp();
            }
            return false;
        }

        try {
            if (driver.hasAttribute(CoreNode.DEFINITION)) {
                DriverInfo driverInfo = DriverInfo.create(driver);
                return driverInfo.supportsBatchMstp();
            }
        } catch (CJException e){
            // ignore
        }

        // Unlike supportsDownloads, the fallback here covers only Mpx devices, not Gen5.
        return isAccessTypeMpx();
    }

    private boolean supportsBacviewFiles(DriverInfo driverInfo) {
        try {
            // A positive BACview browser version means the driver can use BACview screen files; a
            // missing or bad version gives false.
            return driverInfo.getBacviewBrowserVersion() > 0;
        } catch (CJDataValueException | CoreNotFoundException e) {
            // ignore
        }
        return false;
    }

    private boolean supportsTouchviewFiles(DriverInfo driverInfo) {
        try {
            return driverInfo.getTouchviewVersion() > 0;
        } catch (CJDataValueException | CoreNotFoundException e) {
            // ignore
        }

        return false;
    }

    public boolean supportsScreenFile(CoreNode deviceTypeNode)
    {
        // The driver definition node for the given device type is resolved in a temporary session
        // opened from this one and closed afterwards. A null driver node or any CJException gives
        // false.
        try (CoreDataSession tempSession = CoreDataSession.open(getSession()))
        {
            CoreEquipmentNode driver = ConfigurableBase.getDriverDefinitionNode(this, deviceTypeNode, tempSession);
            if (driver != null) {
                DriverInfo driverInfo = DriverInfo.create(driver);
                return supportsBacviewFiles(driverInfo) || supportsTouchviewFiles(driverInfo);
            }

        } catch (CJException e) {
            // ignore
        }
        return false;
    }

    public boolean getUsesAutoGeneratedDeviceID() throws CJException {
        CoreNode driver = getDriver();
        try {
            CoreNode scheme = driver.evalToNode("device/auto_identity_scheme");
            // Only the exact string "1" counts as enabled, matching what the setter below writes.
            return scheme.getValueString().equals("1");
        }catch (CoreExpressionException e){
            throw new CJException("Device "+getPath()+" does not support auto-generated device id", e);
        }
    }

    public void setUsesAutoGeneratedDeviceID(boolean value) throws CJException {
        CoreEquipmentNode driver = getDriver();
        try {
            CoreNode scheme = driver.evalToNode("device/auto_identity_scheme");
            int intValue = value ? 1 : 0;
            // Writes "1" or "0", then queues a parameter download on the driver so the device
            // receives the change.
            scheme.setValueString(Integer.toString(intValue));
            driver.markForDownload(TaskSet.PARAM_DOWN);
        }catch (CoreExpressionException e){
            throw new CJException("Device "+getPath()+" does not support auto-generated device id", e);
        }
    }

    public boolean supportsAutoGeneratedNetworkNumber() {
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
            // Driver info is preferred. Only when it is missing is the device definition asked; if
            // that is missing too, a fault is logged and false is returned.
            return driverInfo.getSupportsAutoNetworkNumber();

        }catch (CoreNotFoundException e){
            try{
                DeviceDefinition dd = getDeviceDefinition();
                return dd.getSupportsAutoNetworkNumbers();
            } catch(CoreNotFoundException ex){
                CJProduct.logFault("Auto Network Number Support could not be determined.  Using default of false.  Error: " + ex);
                return false;
            }
        }
    }

    public MediaType getFirstAutoGeneratedNetworkType() throws CJException{
        final List<MediaType> listof = getAutoGeneratedMediaTypes();

        // An empty list is reported as an exception rather than returning null.
        if (listof.isEmpty()){
            throw new CJException("no auto generated media types found");
        }

        return listof.get(0);
    }

    public boolean isAutoGeneratedNetworkType(MediaType testType) {
        List<MediaType> listof = getAutoGeneratedMediaTypes();
        return listof.contains(testType);
    }

    public List<MediaType> getAutoGeneratedMediaTypes() {
        // When neither source yields types, the result stays Collections.emptyList(), which cannot
        // be modified by callers.
        List<MediaType> listof = Collections.emptyList();
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
            listof = driverInfo.getAutoNetworkTypes();
        }catch(CoreNotFoundException ex){
            try{
                DeviceDefinition dd = getDeviceDefinition();
                String mediaTypes = dd.getAutoNetworkTypes();
                // A null media-type string in the definition leaves the empty list in place.
                if (mediaTypes != null){
                    listof = DriverInfo.parseMediaTypes(mediaTypes);
                }
            } catch(CoreNotFoundException e){
                //ignore
            }
        }

        return listof;
    }

    public boolean supportsLON()
    {
        boolean lonSupport = false;
        // Scans the driver's ipdpars children and reports LON support at the first reference name
        // containing "ipd_lonw_". Children without a reference name are skipped.
        if (getDriver().hasChild("ipdpars"))
        {
            try
            {
                List<CoreNode> paramList = getDriver().getChild("ipdpars").getChildren();
                for (CoreNode param : paramList)
                {
                    String refName = param.getReferenceName();
                    if (refName == null)
                        continue;

                    if (refName.contains("ipd_lonw_"))
                    {
                        lonSupport = true;
                        break;
                    }
                }
            }
            catch (CJException e)
            {
                CJProduct.logFault("Unable to determine LON support for device. " + getPath(), e);
            }
        }
        return lonSupport;
    }

    /**
     * Returns true if this device is one of the known PSM device types.
     *  @return true if this is a PSM.
     */
    public boolean isPSM(){
        // Exact matches against three fixed definition paths; a missing DEFINITION never matches.
        final String definition = getAttribute(DEFINITION);
        return "/defs/bacnet/alc/devicetypes/device-router/psm-io".equals(definition)
                || "/defs/bacnet/carrier/devicetypes/device-router/psm".equals(definition)
                || "/defs/bacnet/carrier/devicetypes/device-router/psm-io".equals(definition);
    }

    public boolean isIvuOpenRouter(){
        return "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_router".equals(getAttribute(DEFINITION));
    }

    public boolean isIvuOpenLink() {
        return "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_link".equals(getAttribute(DEFINITION));
    }

    @Override
    public void setParent(CoreNode newParent) throws CoreIllegalOperationException  {
        // The old parent is captured before the move so the cleanup handler can work on where the
        // device came from.
        CoreNode oldParent = getParent();
        if (new CcnCoreHelper().isIvuIntegrator(this)) {
            super.setParent(newParent);
            CcnCoreHelper.getCleanupHandler().cleanupAfterMove(this, oldParent);
        } else {
            super.setParent(newParent);
        }
        // The new parent may use a different media type, so the MAC is re-derived with force,
        // ignoring whether the current MAC looks derived.
        setMacToDeviceInstanceAsNeeded(true);
    }

    public boolean isEmbeddedIvuOpenRouter(){
        return "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_exprouter".equals(getAttribute(CoreNode.DEFINITION));
    }

    public void setCacheAllNetworksParameter(boolean value) throws CoreNotFoundException, CoreExpressionException {
        CoreEquipmentNode driver = (CoreEquipmentNode) findMyDriver();
        ColorCacheProperties properties = new ColorCacheProperties(DriverInfo.create(this), driver);
        properties.setPeerCacheEnabled(value);
        // The driver is queued for parameter download only when the session has no field data
        // session.
        if (!getSession().hasFieldDataSession()) {
            ((CoreEquipmentNode)findMyDriver()).markForDownload(TaskSet.PARAM_DOWN);
        }
    }

    /**
     *
     * @param testNum desired device number
     * @return the next available device number, taking Controller specific configurations into account
     */
    @Override
    protected int suggestFreeDeviceNumber(int testNum) {
        // The base class's free number is adjusted further only for definitions with automatic
        // device ids; a missing definition or a non-numeric MAC returns the base result.
        testNum = super.suggestFreeDeviceNumber(testNum);
        try{
            DeviceDefinition dd = getDeviceDefinition();
            boolean hasAutoDeviceIds = dd.isAutoDeviceIds();
            if(!hasAutoDeviceIds){
                return testNum;
            }

            String idMethod = determineIdMethod();
            int netNum = determineNetworkNumber();

            // For "net*100+addr" and any other method except NET_PLUS_1K, a number in that
            // network's block is pushed past it. For network 5 the block is 500..599, so 523
            // becomes 600.
            if(!idMethod.equalsIgnoreCase(NET_PLUS_1K)) {
                int minId = netNum * 100;
                int maxId = minId+99;
                if(testNum >= minId && testNum <= maxId){
                    return maxId+1;
                }
            }
            // checking that for two controllers in the same network, we do not generate the same device number
            int minId = (netNum+1000)*100;
            int maxId = minId+99;
            if(testNum >= minId && testNum <= maxId){
                return maxId+1;
            }

        } catch(CoreNotFoundException | NumberFormatException e){
            // ignore
        }
        return testNum;
    }

    protected String determineIdMethod() {
        try {
            DriverInfo driverInfo = DriverInfo.create(this);
            return driverInfo.getUcardAutoDeviceId();
        } catch(CoreNotFoundException ex){
            // Missing driver info falls back to the net*100+addr method.
            return NET_X_100;
        }
    }

    protected int determineNetworkNumber() {
        try {
            // The network number of the MS/TP network found by findMyNetwork is used when
            // available.
            CoreNode netNode = findMyNetwork(MediaType.MS_TP, 1);
            return netNode.getIntAttribute(NETWORK_NUMBER);
        } catch (CoreNotFoundException ex) {
            //ignore
        }

        String macAddress = getMacAddress();
        if(DynamicBindingUtility.isDynamicAddressMarker(macAddress)){
            // Without such a network, a dynamic-address MAC gives 2600, and a numeric MAC is added
            // to 2600, so MAC "12" gives 2612.
            return 2600;
        }
        // Non-numeric MAC strings that are not dynamic markers throw NumberFormatException here,
        // because nothing in this method catches it.
        int macAddressInt = Integer.parseInt(macAddress);

        return 2600+macAddressInt;
    }

    private void setDeviceLocation(String value)
    {
        // Devices in category 4194304 and discovered devices never have their location written,
        // nor does a session whose context is 0.
        if (isInCategory(4194304) || isDiscovered())
            return;

        if (getSession().getContext() == 0)
            return;

        // Auditing is suppressed while the location parameter is written and restored when the
        // suppressor closes.
        try(final AuditSuppressor ignored = new AuditSuppressor(getSession())) // turn off audit
        {
            final CoreNode driverNode = getChild(RefName.DRIVER);
            CoreNode device_loc = null;
            if (driverNode.hasChild("device") && driverNode.getChild("device").hasChild("location")) {
                device_loc = getChild(RefName.DRIVER).getChild("device").getChild("location");

                if (device_loc == null)
                    return;

                final String oldValue = device_loc.getValueString();
                // The write is skipped when the value is unchanged, including when both old and
                // new values are null; a null new value over a non-null old one is still written.
                if (value != null && value.equals(oldValue))
                    return;

                if (value == null && oldValue == null)
                    return;

                device_loc.setValueString(value);
            }

        }
        catch (CoreNotFoundException e)
        {
            if (trace.on)
                trace.error("Failed to set location for device: " + this, e);
        }
    }

    @Deprecated
    public boolean isCCNGateway() throws CJException
    {
        if(!supportsCCN())
        {
            throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");
        }
        //Device device type config parameter determines if device is CCN gateway
        // 0 = STANDARD
        // 1 = GATEWAY
        CoreEnumeratedNode deviceTypeNode = (CoreEnumeratedNode) evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/bdevicetype");
        // Gateway is value 1 per the comment above; any other value returns false without looking
        // up the CCN group.
        int deviceType = deviceTypeNode.getValue();

        // We need to check to make sure this device is the correct CCN gateway device for the whole CCN group. Devices
        // that are pretending to be gateways should not be treated as CCN gateways as far as the CCN protocol goes
        if(deviceType == 1)
        {
            CoreCcnGroup ccnGroup = CoreCcnGroup.findCcnGroupForSite((CoreSiteNode)findMySite());
            String realGatewayIP = ccnGroup.getCcnGatewayIpAddress();
            String myIP = getAttribute(CoreNode.MAC_ADDRESS);
            // The device's MAC_ADDRESS attribute is compared as a string with the group's gateway
            // IP, so only the exact configured gateway qualifies.
            if(myIP.equals(realGatewayIP))
            {
               return true;
            }
        }
        return false;
    }

    public static List<CoreNode> getAllBACnetDevices(CoreDataSession session){
        // Returns every node in category 4352 of the given session, regardless of this device.
        return session.selectNodesByCategory(4352);
    }


    @Override
     void recordDeviceNumberChange(int ignoredDevId) {
        // Find all equipment for the device. This includes subnet devices but not BBMD/router devices.
        List eqlist = getEquipment(true);
        // Find all links from this equipment to higher levels
        List<String> allLinks = new ArrayList<>();
        for (Object anEqlist : eqlist) {
            CoreNode eq = (CoreNode) anEqlist;
            // Collects the source path of every link of type 7 that points into any of this
            // device's equipment.
            Collection links = session.linkTable.findLinksToStartsWith(eq.getPath(), (short) 7);
            for (Object link : links) {
                LinkTable.LinkData object = (LinkTable.LinkData) link;
                allLinks.add(object.getFrom());
            }
        }
        // Sorting puts a parent equipment's path just before the paths beneath it, which the skip
        // test below relies on.
        Collections.sort(allLinks);  // roughly sort them in path order

        // Record the equipment whose parent is another piece of equipment. Otherwise, there would be redundancy above parent equipment.
        String lastEq = null;
        for (String path: allLinks) {
            // lastEq ends with "/", so after "/a/eq1/" has been recorded, "/a/eq1/pt" is skipped
            // but "/a/eq10" is not.
            if (lastEq != null && path.startsWith(lastEq))
                continue;   // skip this one as it is above another piece of equipment
            try {
                CoreNode fromNode = session.getRoot().evalToNodeStopAtEquipment(path, null);
                if (fromNode instanceof CoreEquipmentNode eqNode) {
                    lastEq = eqNode.getPath() + "/";
                    // Only attached equipment belonging to another device is re-marked; equipment
                    // on this device is left alone.
                    if (eqNode.isAttached() && this != eqNode.findMyDevice()) {
                        eqNode.setParNeedsWriting(true);
                        eqNode.markForDownload(TaskSet.PARAM_DOWN); // the audit will be generated here.
                    }
                }
            } catch (CJException e) {
                // shouldn't happen
                CJProduct.logFault("found unexpected link to invalid node", e);
            }
        }
    }

    @Override
    public CoreHWDevice getCacheDevice() {
        // Builds a cached access method for this device on "color" with stat access and returns
        // the cache device it resolves.
        final CachedBACnetAccessMethodImpl cacheAccess = new CachedBACnetAccessMethodImpl(this, "color", AccessType.ACCESS_TYPE_STAT);
        return cacheAccess.getMyCacheDevice();
    }

    public BACnetAddress getBACnetAddress() throws CJException
    {
        // Network number and media type come from the parent network node, defaulting to 0 and
        // "unknown"; the MAC comes from this device.
        int networkNumber = getParent().getIntAttribute(CoreNode.NETWORK_NUMBER, 0);
        String mac = getAttribute(CoreNode.MAC_ADDRESS, "");
        String media = getParent().getAttribute(CoreNode.MEDIA_TYPE, "unknown");
        MediaType mediaType = MediaType.fromString(media);
        byte[] bytemac;
        // A dynamic-address marker is resolved through DynamicBindingUtility; any other MAC string
        // is parsed for the parent's media type. Both paths pass 47808.
        if(DynamicBindingUtility.isDynamicAddressMarker(mac)){
           bytemac = DynamicBindingUtility.extractMacAddress(this, mediaType, 47808);
        } else{
          bytemac = CJCommUtility.parseMacAddressString(mac, mediaType, 47808);
        }
        return new BACnetAddress(networkNumber, bytemac);
    }

    public String getColdStartPassword() {
        // Mpx and Gen5 both use "FORMAT" for cold start. Definitions containing "rtu_trident" use
        // "0000", and every other device gets "".
        if(isAccessTypeMpx()){
            return "FORMAT";
        } else if (isAccessTypeGen5()) {
            return "FORMAT";
        }

        String definition = getAttribute(DEFINITION, "");
        if (definition.contains("rtu_trident")){
            return "0000";
        }

        return "";
    }

    public String getWarmStartPassword() {
        // Same as the cold-start rules except that Gen5 uses the empty string for warm start.
        if(isAccessTypeMpx()){
            return "FORMAT";
        } else if (isAccessTypeGen5()) {
            return "";
        }

        String definition = getAttribute(DEFINITION, "");
        if (definition.contains("rtu_trident")){
            return "0000";
        }

        return "";
    }

    /**
     * Overriding these methods is needed for the mac-to-device-instance-sync feature
     */
    @Override
    public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException {
        // The base write happens first so the MAC sync below reads the new instance number or MAC.
        super.setAttribute(attr, value);
        if (attr == INSTANCE_NUMBER || attr == MAC_ADDRESS) {
            setMacToDeviceInstanceAsNeeded(false);
        } else if (attr == DISPLAY_NAME) {
            // Location functionality: when we change device name using the default locale,
            // we must also store the name in the driver location configuration parameter.
            if (getSession().getOperator().getUserLocale().equals(LanguageManager.getSystemLocale()))
                setDeviceLocation(value);
        } else if (attr.getBaseAttribute() == DISPLAY_NAME && attr.getLanguage().equals(LanguageManager.getSystemLangInfo().getLangExt())) {
            // display name set explicitly in the system language
            setDeviceLocation(value);
        }
    }
    @Override
    public void setIntAttribute(NodeAttribute attr, int value) {
        super.setIntAttribute(attr, value);
        // Integer writes trigger the same MAC sync as string writes but never touch the device
        // location.
        if (attr == INSTANCE_NUMBER || attr == MAC_ADDRESS) {
            setMacToDeviceInstanceAsNeeded(false);
        }
    }

    public boolean isMacAddressSyncableWithDeviceInstance(String macAddress)
    {
        // IPv6 devices follow the AUTO_ASSIGN_IPV6_ADDRESS flag (default true) and ignore
        // macAddress. SC devices check the MAC's form, and every other media type is never
        // syncable.
        String mediaType = getParent().getAttribute(CoreNodeConstants.MEDIA_TYPE, "");
        if (MediaType.BACNET_IPV6.toString().equals(mediaType)) {
            return getBooleanAttribute(AUTO_ASSIGN_IPV6_ADDRESS, true);
        }
        if (MediaType.BACNET_SC.toString().equals(mediaType)) {
            return isSCMacAbleToSyncWithDeviceIntance(macAddress);
        }
        return false;
    }

    private void setMacToDeviceInstanceAsNeeded(boolean force) {
        // Media type comes from the parent network; other media types are left unchanged, and data
        // errors are logged rather than thrown.
        String mediaType = getParent().getAttribute(CoreNodeConstants.MEDIA_TYPE, "");
        try {
            if (MediaType.BACNET_IPV6.toString().equals(mediaType))
            {
                setIpv6MacToDeviceInstance(force);
            } else if (MediaType.BACNET_SC.toString().equals(mediaType)) {
                setSCMacToDeviceInstance(force);
            }
        } catch (CJDataValueException e) {
            trace.error("Failed to sync device MAC with Device Instance for " + mediaType);
        }

    }

    private void setIpv6MacToDeviceInstance(boolean force) throws CJDataValueException {
        // The MAC becomes the instance number string, so instance 1234 gives MAC "1234".
        // super.setAttribute avoids re-entering this class's override and its sync.
        if (force || getBooleanAttribute(AUTO_ASSIGN_IPV6_ADDRESS, true))  {
            String deviceInstance = getAttribute(INSTANCE_NUMBER, "");
            super.setAttribute(MAC_ADDRESS, deviceInstance);
        }
    }

    private void setSCMacToDeviceInstance(boolean force) throws CJDataValueException {
        String currentMac = getAttribute(MAC_ADDRESS, "");
        // A MAC the user set to something else is kept unless forced; blank or prefixed MACs are
        // replaced.
        if (force || isSCMacAbleToSyncWithDeviceIntance(currentMac))
        {
            int deviceInstance = getIntAttribute(INSTANCE_NUMBER, 0);
            // Instance 0 yields "", which clears the MAC.
            String scMac = getSCMacForDeviceInstance(deviceInstance);
            super.setAttribute(MAC_ADDRESS, scMac);
        }
    }

    public static boolean isSCMacAbleToSyncWithDeviceIntance(String macAddress)
    {
        // isBlank treats whitespace-only MACs as blank; a null MAC is not accepted.
        return macAddress.isBlank() || macAddress.startsWith(PREFIX_WHEN_USING_DEVICE_ID);
    }

    /**
     * Builds an SC MAC address whose low three bytes hold the device instance.
     * @return the MAC string, or "" for instance 0 or when it can't be built
     */
    public static String getSCMacForDeviceInstance(Integer devId)
    {
        if (devId.intValue() == 0)
            return "";

        try {
            // Only the low 24 bits of the instance are kept. For instance 70000 (0x011170), bytes
            // 3..5 become 0x01, 0x11 and 0x70, and bytes 0..2 stay 0.
            byte[] mac = {0, 0, 0, 0, 0, 0};
            mac[3] = (byte) (devId.intValue() >> 16 & 0xff);
            mac[4] = (byte) (devId.intValue() >> 8 & 0xff);
            mac[5] = (byte) (devId.intValue() & 0xff);
            return CJCommUtility.createMacAddressString(mac, MediaType.BACNET_SC, 0);
        } catch (CJException e) {
            return "";
        }
    }

    public boolean isUsingDynamicAddressing()
    {
        String currentMac = getAttribute(MAC_ADDRESS, "");
        // True when the stored MAC is the dynamic-address marker that getBACnetAddress resolves
        // through DynamicBindingUtility.
        return DynamicBindingUtility.isDynamicAddressMarker(currentMac);
    }

}
