package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.configurable.ConfigurableBase;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A utility class to provide convenient access to the driver info of a particular driver, and of its model
 * when one is known. Values defined on the model node take precedence over those on the driver info node.

 * This class is NOT statically cached, so it is OK to hold on to an instance, just know that all queries
 * are issued against the underlying nodes and may see changing data.

*/
public class DriverInfo implements DriverModelInfo{
	
	private static final String DEVICE_TYPE_ROUTER = "router";

	/**
	 * Package-visible, and set by both create and createFromModel before any query runs.
	 */
	CoreNode gcpNode;
	
	private CoreNode driverInfoNode;
	private CoreNode modelNode;

	private DriverInfo(){}

	/**
	 * Resolves the driver, its gcp and its driver info node for any node below a driver. A failed
	 * model lookup is swallowed, so modelNode may stay null, and every lookup then uses the driver
	 * info node alone.
	 */
	private void initialize(CoreNode coreNode) throws CoreNotFoundException {
		CoreNode useNode = coreNode;
		try {
			// findMyDriver throws when coreNode is itself the driver. The catch keeps useNode as
			// coreNode so the gcp can still be found from it.
			useNode = coreNode.findMyDriver();
		} catch (CoreNotFoundException e) {
			// we're already at the driver node, no need to correct
		}
		gcpNode = useNode.findMyGcp();
		driverInfoNode = gcpNode.getChild(RefName.DRIVER_INFO);
		// This gets the original coreNode rather than useNode, because the model name comes from
		// that node's equipment or device.
		initializeModelNode(coreNode);
	}

	/**
	 * Builds an instance straight from a model node without going through a device. A node with no
	 * ancestor of the searched type is reported as an unchecked CJRuntimeException.
	 */
	public static DriverInfo createFromModel(CoreNode modelNode) {
		DriverInfo driverInfo = new DriverInfo();
		driverInfo.modelNode = modelNode;
		try {
			driverInfo.gcpNode = modelNode.findAncestorOfType((short) 200);
			driverInfo.driverInfoNode = driverInfo.gcpNode.getChild(RefName.DRIVER_INFO);
		} catch (CoreNotFoundException e) {
			throw new CJRuntimeException(modelNode + " is not a model node");
		}
		return driverInfo;
	}

	public static DriverInfo create(CoreNode coreNode) throws CoreNotFoundException{
		DriverInfo driverInfo = new DriverInfo();
		driverInfo.initialize(coreNode);
		return driverInfo;
	}

	/**
	 * A temporary model name on equipment is used before the device's MODEL_NAME attribute. If
	 * there is no device, no models root or no matching child, modelNode is left as it was.
	 */
	private void initializeModelNode(CoreNode node){
		try {
			String modelName = null;
			if (node instanceof CoreEquipmentNode) {
				modelName = ((CoreEquipmentNode)node).getTemporaryModelName();
			}
			if (modelName == null) {
				modelName = node.findMyDevice().getAttribute(CoreNode.MODEL_NAME);
			}
			modelNode = gcpNode.getChild(RefName.MODELS).getChildByAttribute(CoreNode.VALUE, modelName);
		} catch (CoreNotFoundException e) {
			// no model node was found (or it might not even exist yet)
		}
	}

	/**
	 * Quick test to see if a path is found in either the model node or the main driverInfo node
	 * @param path the expression path to find
	 * @return true if the node was found
	 */
	protected boolean hasInfoNode(String path) {
		try {
			locateInfoNode(path);
			return true;
		} catch (CoreNotFoundException cne) {
			return false;
		}
	}

	/**
	 * Attempts to locate a node using the expression passed in. If a model
	 * node is available it is checked first; if the node is not found there
	 * the base driver info node is evaluated.
	 * If the node is not found in either location, an exception is thrown.
	 * @param path the expression path to find
	 * @return the located node
	 * @throws CoreNotFoundException if the node cannot be found
	 */
	public CoreNode locateInfoNode(String path) throws CoreNotFoundException{
		// The model node is searched first and only when one is known. An expression failure there
		// falls through to the driver info node, so model values shadow driver values.
		try {
			if (modelNode!= null){
				return modelNode.evalToNode(path);
			}
		} catch (CoreExpressionException e) {
			// the node wasn't found, ignore this and carry on to check the base node
		}
		try {
			return driverInfoNode.evalToNode(path);
		} catch (CoreExpressionException e) {
			// A miss in both places is always reported as CoreNotFoundException, which lets
			// callers treat "not defined" uniformly.
			throw new CoreNotFoundException("Could not find driver info path: \"" + path +"\"");
		}
	}

	@Override
	public String getDefinitionName() {
		return gcpNode.getReferenceName();
	}

	@Override
		public String getAccessType() {
			return gcpNode.getAttribute(CoreNode.ACCESS_TYPE, "none");
		}



	@Override
	public Map<String, String> getModelNamesByChannelAndType(String deviceType) {
		new ConfigurableBase.ModelInformation();
		List<String> channelVendors = CJProduct.getSupportedChannels();
		channelVendors.addAll(CJProduct.getSupportedModelVendors());
		return getModelNames(channelVendors,deviceType);
	}

	/**
	 * Construct a map of model names to vendor ids for the models of this gcp
	 * that can be installed onto a given device channel
	 *
	 * @param channelsSupported Channels or types that can be used for this device.
	 */
	@Override
		public Map<String, String> getModelNames(List<String> channelsSupported) {
			// An empty device type disables the device type filter; see sameDeviceType.
			return getModelNames(channelsSupported,"");
		}

	/**
	 * An empty or null selected type, or an empty model device type, matches everything. Only when
	 * both are non-empty must they be equal.
	 */
	private boolean sameDeviceType(String selectedDeviceType,String deviceType){
		if (selectedDeviceType!=null && !selectedDeviceType.isEmpty() && !deviceType.isEmpty() ) {
			return selectedDeviceType.equals(deviceType);
		}
		return true;
	}

	@Override
		public Map<String, String> getModelNames(List<String> channelsSupported,String selectedDeviceType) {
			try {
				// Builds a map from model value to vendor id for models whose vendor id is in
				// channelsSupported. If several of a model's vendor ids qualify, the last one
				// wins. The HashMap does not keep the sorted order. A missing models root gives an
				// empty, unmodifiable map.
				List<CoreNode> modelNodes = CoreNode.sort(gcpNode.getChild(RefName.MODELS).getChildrenByType((short) 4));
				Map<String, String> modelNameList = new HashMap<String,String>(modelNodes.size());
				for (CoreNode node : modelNodes) {
					// Each model gets its own DriverInfo, so vendor id and device type come from
					// that model first and fall back to the driver info node.
					String vendorId = createFromModel(node).getVendorId();
					String deviceType = createFromModel(node).getDeviceType();
					//could have multiple vendor ids here
					SupportedVendors sv = new SupportedVendors(vendorId);
					for(VendorId vid : sv.getVendorIds()) { 
						if(channelsSupported.contains(vid.getId()) && sameDeviceType(selectedDeviceType,deviceType)) {
							modelNameList.put(node.getValueString(), vid.getId());
						}
					}
				}
				return modelNameList;
			} catch (CoreNotFoundException e) {
				return Collections.emptyMap();
			}
		}

		/**
		 * Returns true if the driver has child models.
		 * @return true if there is a models root
		 */
		@Override
			public boolean hasModels(){
				return gcpNode.hasChild(RefName.MODELS);
			}


		/**
		 * Any failure, including a non-boolean value, is taken as false.
		 */
		public boolean getSupportsEffectiveProperties(){
			try{
				return locateInfoNode("supports_effective_properties").asBoolean().getValue();
			} catch (Exception e) {
				return false;
			}
		}

		public String getUcardAutoDeviceId() throws CoreNotFoundException{
			return locateInfoNode("limits/ucard_auto_device_id").getValueString();
		}

		@Override
		public int getMaxCps()  throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/max_cps").asUnsigned().getValue();
		}

		public CoreNode getBacnetProtocolNodeItem( String child) throws CoreNotFoundException {
			return locateInfoNode("limits/bacnet_protocol/" + child);
		}

		/**
		 * Gets the value if writing to the device object list location operates on the parent context or the
		 * context of the trend object when networkVisible is true
		 */
		public boolean getNetworkVisibleMatchesParent() throws CJDataValueException, CoreNotFoundException{
			return getBacnetProtocolNodeItem("trend_obj_net_visible_matches_parent").asBoolean().getValue();
		}

		/**
		 * Gets whether the device supports the ReadFileMultiple service
		 */
		public boolean getSupportsReadFileMultiple() throws CJDataValueException, CoreNotFoundException{
			return getBacnetProtocolNodeItem("supports_readfilemultiple").asBoolean().getValue();
		}

		public int getGen5ChunkSize() throws CJDataValueException, CoreNotFoundException {
			return getBacnetProtocolNodeItem("gen5_chunksize").asInteger().getValue();
		}

		/**
		 * Gets the value if writing to an array index resizes the array to that index
		 */
		public boolean getSupportsArrayResizeWriteIndex() throws CJDataValueException, CoreNotFoundException{
			return getBacnetProtocolNodeItem("array_resize_write_index").asBoolean().getValue();
		}

		/**
		 * Gets the value if writing past the end of an array resizes the array
		 */
		public boolean getSupportsArrayResizeWritePastEnd() throws CJDataValueException, CoreNotFoundException{
			return getBacnetProtocolNodeItem("array_resize_write_past_end").asBoolean().getValue();
		}

		public CoreEnumeratedNode getAutoDeviceIdSchemePath(CoreNode device) throws CoreExpressionException, CoreNotFoundException {
			CoreNode pathNode = getBacnetProtocolNodeItem("auto_device_id_scheme_path");
			String scheme_path = pathNode.getValueString();
			return (CoreEnumeratedNode) device.evalToNode(scheme_path);
		}

		public CoreNode getServicesSupported(CoreNode device) throws CoreExpressionException, CoreNotFoundException {
			return getBacnetProtocolNodeItem("protocol_services_supported");
		}

		public CoreNode getAutoDeviceIdBasePath(CoreNode device) throws CoreExpressionException, CoreNotFoundException {
			CoreNode pathNode = getBacnetProtocolNodeItem("auto_device_id_base_path");
			String base_path = pathNode.getValueString();
			return device.evalToNode(base_path);
		}

		/**
		 * The restricted classification wins when present. Any CJException there falls back to the
		 * plain classification, which still throws if it is also missing.
		 */
		public int getDriverClassification() throws CoreNotFoundException, CJDataValueException{
			try{
				return ((CoreEnumeratedNode)locateInfoNode("limits/restricted_driver_classification")).getValue();
			}catch(CJException e){
				// if no restricted driver classification node is found return non-restricted driver classification
				return ((CoreEnumeratedNode)locateInfoNode("limits/driver_classification")).getValue();
			}
		}

		public String getSupportedMbs()  throws CoreNotFoundException{
			return locateInfoNode("limits/supported_mbs").getValueString();
		}

		public String getEquipmentClassifications()  throws CoreNotFoundException{
			return locateInfoNode("limits/equipment_classifications").getValueString();
		}

		public boolean isMemoryDownloadDisabled() throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/is_memory_download_disabled").asBoolean().getValue();
		}

		public int getDownloadPayloadInstance() throws CoreNotFoundException, CJDataValueException {
			return locateInfoNode("limits/download_payload_instance").asUnsigned().getValue();
		}

		public int getSourceFileAlignment() throws CJDataValueException, CoreNotFoundException {
			return locateInfoNode("limits/source_file_alignment").asUnsigned().getValue();
		}

		public int getSourceFileOverhead() throws CJDataValueException, CoreNotFoundException {
			return locateInfoNode("limits/source_file_overhead").asUnsigned().getValue();
		}

		public boolean hasDriverIntegrationLimit(){
			String path = "limits/product_integration_limit";
			return (hasInfoNode(path));
		}

		public boolean getMemoryArchiveUseOverrides() throws CJDataValueException, CoreNotFoundException {
			return locateInfoNode("limits/memory_archive_use_overrides").asBoolean().getValue();
		}

		public boolean supportsSourceFileDownload() throws CJDataValueException, CoreNotFoundException {
			return locateInfoNode("limits/supports_source_file_download").asBoolean().getValue();
		}

		public boolean supportsParameterSets() throws CJDataValueException, CoreNotFoundException {
			return locateInfoNode("limits/supports_parameter_sets").asBoolean().getValue();
		}

		public int getSerialNumberIdentifier() throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/serial_number_identifier").asUnsigned().getValue();
		}

		public int getBacviewBrowserVersion() throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/bacview_browser_version").asUnsigned().getValue();
		}

		public int getTouchviewVersion() throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/touchview_version").asUnsigned().getValue();
		}

		public boolean supportsBatchMstp() throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/supports_batch_mstp").asBoolean().getValue();
		}

		public boolean supportsDriverCpDownloadCpt22Notification() throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/supports_driver_cp_download_cpt22_notification").asBoolean().getValue();
		}

		public boolean supportsAllContentDownload() throws CJDataValueException, CoreNotFoundException{
			return locateInfoNode("limits/supports_all_content_download").asBoolean().getValue();
		}

		public boolean supportsFwExDownloads() throws CJDataValueException, CoreNotFoundException {
			return locateInfoNode("limits/supports_fwex_downloads").asBoolean().getValue();
		}

		public boolean supportsBackupRestore() throws CoreNotFoundException, CJDataValueException{
			return locateInfoNode("limits/supports_backup_restore").asBoolean().getValue();
		}

		public String getCcnDeviceLimitValue() throws CoreNotFoundException {
			return (locateInfoNode("limits/ccn_device_limit").getValueString());
		}

		public String getLittleEndianValue() throws CoreNotFoundException {
			return (locateInfoNode("limits/little_endian").getValueString());
		}

		/**
		 * A missing node means no license support.
		 */
		public boolean supportsLicense(){
			try {
				return locateInfoNode("limits/supports_license").getBooleanAttribute(CoreNode.VALUE);
			} catch (CoreNotFoundException e) {
				return false;
			}
		}

		public boolean supportsExceptionDescriptions() throws CoreNotFoundException{
			return locateInfoNode("limits/exception_schedule_description_support").getBooleanAttribute(CoreNode.VALUE);
		}

		@Override
		public String getCompatibleTypesValue() throws CoreNotFoundException {
			return (locateInfoNode("limits/compatible_product_types").getValueString());
		}

		@Override
		public int getMinimumRamRequired() throws CoreNotFoundException, CJDataValueException {
			return locateInfoNode("limits/min_ram_required").asUnsigned().getValue();
		}

		public boolean getSupportsAutoNetworkNumber() throws CoreNotFoundException {
			return locateInfoNode("limits/supports_auto_network_number").getBooleanAttribute(CoreNode.VALUE);
		}

		public List<MediaType> getAutoNetworkTypes() throws CoreNotFoundException {
			String delimitedString = locateInfoNode("limits/auto_network_types").getValueString();
			return parseMediaTypes(delimitedString);
		}

		/**
		 * Tokens are split on spaces, and names that MediaType does not recognise (UNKNOWN) are
		 * dropped. A null string is not allowed by StringTokenizer.
		 */
		public static List<MediaType> parseMediaTypes(String delimitedString) {
			List<MediaType> network_types = new ArrayList<MediaType>();
			StringTokenizer toks = new StringTokenizer(delimitedString, " " );
			while(toks.hasMoreElements()){
		 		String token = toks.nextToken();
		 		MediaType mt = MediaType.fromString(token);
		 		if (mt != MediaType.UNKNOWN){
		 			network_types.add(mt);
		 		}
		 	}
			return network_types;
		}


	/**
	 * A missing supported_ports section or media type entry gives an empty list instead of an
	 * exception.
	 */
	public java.util.List<CoreNode> getPhysicalPortsForMediaType(MediaType mediaType) {
		List<CoreNode> ports = new LinkedList<>();
		try {
			List<CoreNode> supportedPortsForThisMediaType = getSupportedPortsHelper(mediaType);
			//iterate through each entry (port) and return 'physical_port'
			for(CoreNode networkPort : supportedPortsForThisMediaType) {
				ports.add(networkPort.getChild("physical_port"));
			}
			return ports;
		} catch (CoreNotFoundException e) {
			//supported ports was not found
			return ports;
		}
	}

	/**
	 * Returns a map where the key is the InstanceOverrideParameter of each supported port,
	 * and the value is the display name of that port entry.
	 */
	public Map<InstanceOverrideParameter,String> getSupportedPortsByMediaType(MediaType mediaType) {
		// The TreeMap orders entries by InstanceOverrideParameter. Port entries whose key string
		// matches no parameter are skipped.
		Map<InstanceOverrideParameter,String> MapOfNames = new TreeMap<>();
		try {
			List<CoreNode> supportedPortsForThisMediaType = getSupportedPortsHelper(mediaType);
			
			//iterate through each entry (port) and map its parameter to its display name
			for(CoreNode child : supportedPortsForThisMediaType) {
				String ipo_key = child.getValueString();
				InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKeyString(ipo_key);
				if(ipo != null) {
					String display_name = child.getDisplayName();
					MapOfNames.put(ipo,display_name);
				}
			}
			return MapOfNames;
		} catch (CoreNotFoundException e) {
			//supported ports were not found
			return MapOfNames;
		}
	}

	/**
	 * Returns the physical_port of the entry whose parameter has the network's port identifier. No
	 * match, or no supported ports, ends in CJException.
	 */
	public String getPhysicalPortForNetwork(CoreNetwork network) throws CJException{
		try {
			List<CoreNode> supportedPortsForThisMediaType = getSupportedPortsHelper(network.getMediaType());
			
			//iterate through each entry (port) and return 'physical_port'
			for(CoreNode child : supportedPortsForThisMediaType) {
				String ipo_key = child.getValueString();
				InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKeyString(ipo_key);
				if(ipo != null) {
					if (network.getPortIdentifier() == ipo.getPortIdentifier()) {
						return child.getChild("physical_port").getValueString();
					}
				}
			}
		} catch (CoreNotFoundException e) {
			//supported ports were not found
		}
		throw new CJException("'physical_port' not found");
	}

	/**
	 * Same lookup as getPhysicalPortForNetwork, but keyed by an explicit port number and returning
	 * the help text.
	 */
	public String getPortHelpText(MediaType mediaType, int portNumber) throws CJException{
		try {
			List<CoreNode> supportedPortsForThisMediaType = getSupportedPortsHelper(mediaType);
			
			//iterate through each entry (port) and return 'help'
			for(CoreNode child : supportedPortsForThisMediaType) {
				String ipo_key = child.getValueString();
				InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKeyString(ipo_key);
				if(ipo != null) {
					if (portNumber == ipo.getPortIdentifier()) {
						return child.getChild("help").getDisplayName();
					}
				}
			}
		} catch (CoreNotFoundException e) {
			//supported ports were not found
		}
		throw new CJException("'help' not found");
	}
	/**
	 * Picks the child of supported_ports whose VALUE equals mediaType.toString() and returns its
	 * port entries. Throws if either level is missing.
	 */
	private List<CoreNode> getSupportedPortsHelper(MediaType mediaType) throws CoreNotFoundException{
		CoreNode supportedPortsLocation = locateInfoNode("limits/supported_ports");
		//get list of supported entries by media type
		CoreNode supportedPortsMediaTypeLocation = supportedPortsLocation.getChildByAttribute(CoreNode.VALUE, mediaType.toString());
		return supportedPortsMediaTypeLocation.getChildren();
	}

	/**
	 * Only routers can answer true, and only when supported_ports is defined. Device type comes
	 * from the model, so a DriverInfo without a model is never multi-port.
	 */
	public boolean supportsMultiplePorts() {
		if(!DEVICE_TYPE_ROUTER.equals(getDeviceType())) {
			//only routers can have multiple ports
			return false;
		}

		CoreNode supportedPorts = null;
		try {
			supportedPorts = locateInfoNode("limits/supported_ports");
		} catch (CoreNotFoundException e) {
			//not a multi-port router
		}
		return supportedPorts != null;
	}

	/**
	 * Defaults to true when the setting is missing or not a valid boolean.
	 */
	public boolean getSendFileSizeWithBundles(){
		try {
			CoreNode setting = locateInfoNode("limits/send_file_size_with_bundles");
			return setting.asBoolean().getValue();
		} catch (CoreNotFoundException ex) {
		} catch (CJDataValueException ex) {
		}
		return true;
	}

	public CoreNode getFirmwareNode() throws CoreNotFoundException{
		return locateInfoNode("firmware");
	}

	public String getDriverFileName(String nodeName) throws CoreNotFoundException{
		return locateInfoNode("firmware/" + nodeName + "/filename").getValueString();
	}

	public String getDriverMainFileName()  throws CoreNotFoundException{
		return getDriverFileName("main_image");
	}

	public String getDriverBootFileName()  throws CoreNotFoundException{
		return getDriverFileName("boot_image");
	}

	public String getDriverMainExeFileName()  throws CoreNotFoundException{
		return getDriverFileName("main_executable");
	}

	@Override
	public String getManifestFileName() throws CoreNotFoundException {
		return locateInfoNode("firmware/manifest_file/file_name").getValueString();
	}

	public boolean supportsCurrentLogs(){
		return hasInfoNode("firmware/logs/current_logs");
	}

	public boolean supportsArchivedLogs(){
		return hasInfoNode("firmware/logs/archived_logs");
	}

	public int getCurrentLogsFileNumber() throws CoreNotFoundException, CJDataValueException{
		return locateInfoNode("firmware/logs/current_logs").asUnsigned().getValue();
	}

	public int getArchiveLogsFileNumber() throws CoreNotFoundException, CJDataValueException{
		return locateInfoNode("firmware/logs/archived_logs").asUnsigned().getValue();
	}

	/**
	 * ".tgz" is used when the driver does not define an archived log extension.
	 */
	public String getArchivedLogsFileExtensionType() throws CoreNotFoundException {
		if (hasInfoNode("firmware/logs/archived_logs_file_extension")) {
			return locateInfoNode("firmware/logs/archived_logs_file_extension").getValueString();
		} else {
			return ".tgz";
		}
	}

	public String getManifestVersion() throws CoreNotFoundException{
		return (locateInfoNode("firmware/manifest_file/version").getValueString());
	}

	public String getVendorId() throws CoreNotFoundException{
		return locateInfoNode("firmware/vendor_id").getValueString();
	}

	/**
	 * "" when no model is known or the model has no DEVICE_TYPE, which sameDeviceType treats as
	 * matching any type.
	 */
	public String getDeviceType() {
		if (modelNode == null)
			return "";
		return modelNode.getAttribute(CoreNode.DEVICE_TYPE, "");
	}

	public int getBootFileNumber() throws CoreNotFoundException, CJDataValueException{
		return locateInfoNode("firmware/boot_image/file_number").asUnsigned().getValue();
	}

	public boolean hasMainExe() throws CoreNotFoundException{
		String mainExeName = getDriverFileName("main_executable");
		return mainExeName != null && !mainExeName.isEmpty();
	}

	/**
	 * A boot file counts only when its name differs from the main image name. The same name means
	 * a single image serves both.
	 */
	public boolean hasBootFile() throws CoreNotFoundException{
		String bootName = getDriverFileName("boot_image");
		String mainName = getDriverFileName("main_image");
		return bootName != null && !bootName.equals(mainName);
	}

	public boolean hasMainFile() throws CoreNotFoundException{
		String mainName = getDriverFileName("main_image");
		return mainName != null && !mainName.isEmpty();
	}

	/**
	 * Find the version of the application in the main image. If the node has no value,
	 * "0.0" is returned.
	 * @return A string in the form of n.n
	 * @throws CoreNotFoundException If there is an invalid node path.
	 */
	public String getMainImageApplicationVersion() throws CoreNotFoundException{
		// The node must exist, otherwise this throws. Only a missing VALUE attribute gives "0.0".
		return locateInfoNode("firmware/main_image/ap_version").getAttribute(CoreNode.VALUE, "0.0");
	}

	public String getMainImageVersion() throws CoreNotFoundException{
		return locateInfoNode("firmware/main_image/version").getAttribute(CoreNode.VALUE, "0.0");
	}

	public String getMainImageProductType() throws CoreNotFoundException{
		return locateInfoNode("firmware/main_image/product_type").getValueString();
	}

	public int getMainFileNumber() throws CoreNotFoundException, CJDataValueException{
		return (locateInfoNode("firmware/main_image/file_number").asUnsigned().getValue());
	}

	public int getDriverFileSegmentSize(String node_name)  throws CoreNotFoundException, CJDataValueException{
		return (locateInfoNode("firmware/" + node_name + "/bytes_per_segment").asUnsigned().getValue());
	}

	/**
	 * -1 is returned when the node exists but has no VALUE. The extra delays below default to 0
	 * instead.
	 */
	public int getActivateChangesTimeout() throws CoreNotFoundException{
		return locateInfoNode("firmware/activatechanges_delay").getIntAttribute(CoreNode.VALUE, -1);
	}

	public int getColdStartTimeout()throws CoreNotFoundException{
		return locateInfoNode("firmware/coldstart_delay").getIntAttribute(CoreNode.VALUE, -1);
	}

	public int getWarmStartTimeout() throws CoreNotFoundException{
		return locateInfoNode("firmware/warmstart_delay").getIntAttribute(CoreNode.VALUE, -1);
	}

	public int getColdStartExtraDelay() throws CoreNotFoundException{
		return locateInfoNode("firmware/coldstart_delay_extra").getIntAttribute(CoreNode.VALUE, 0);
	}

	public int getWarmStartExtraDelay() throws CoreNotFoundException{
		return locateInfoNode("firmware/warmstart_delay_extra").getIntAttribute(CoreNode.VALUE, 0);
	}

	public int getWarmstartPollTimeout()throws CoreNotFoundException{
		return locateInfoNode("firmware/warmstart_poll_timeout").getIntAttribute(CoreNode.VALUE, -1);
	}

	// get the apply file inactivity timeout, or defaultTimeout if the driver doesn't define one
	public int getApplyInactivityTimeout(int defaultTimeout) {
		try {
			return locateInfoNode("firmware/apply_inactivity_timeout").getIntAttribute(CoreNode.VALUE, defaultTimeout);
		} catch (CoreNotFoundException e) {
			return defaultTimeout;
		}
	}

	// get the apply file no-response timeout, or defaultTimeout if the driver doesn't define one
	public int getApplyNoResponseTimeout(int defaultTimeout) {
		try {
			return locateInfoNode("firmware/apply_no_response_timeout").getIntAttribute(CoreNode.VALUE, defaultTimeout);
		} catch (CoreNotFoundException e) {
			return defaultTimeout;
		}
	}

	// get the prepare file inactivity timeout, or defaultTimeout if the driver doesn't define one
	public int getPrepareInactivityTimeout(int defaultTimeout) {
		try {
			return locateInfoNode("firmware/prepare_inactivity_timeout").getIntAttribute(CoreNode.VALUE, defaultTimeout);
		} catch (CoreNotFoundException e) {
			return defaultTimeout;
		}
	}

	/**
	 * Read from the driver info node only, so a model can never override it.
	 */
	public int getAutoVersion() throws CJDataValueException, CoreNotFoundException{
		return driverInfoNode.getChild("auto_version").asInteger().getValue();
	}

	/**
	 * The version of the models root, which is separate from the driver info auto_version.
	 */
	public int getModelsAutoVersion() throws CJDataValueException, CoreNotFoundException{
		return gcpNode.getChild(RefName.MODELS).getChild("auto_version").asInteger().getValue();
	}

	public CoreNode getConfigurableItem(String path) throws CoreNotFoundException {
		return locateInfoNode("configurable/" + path);
	}

	public List<CoreNode> getInstanceOverrides() throws CoreNotFoundException{
		return getOverrides("instance_overrides");
	}

	public List<CoreNode> getFeatureOverrides() throws CoreNotFoundException{
		return getOverrides("feature_overrides");
	}

	/**
	 * Merges the driver's override list with the model's. A model entry replaces the base entry
	 * that has exactly the same EXPRESSION attribute (case-sensitive), and model entries are
	 * appended at the end. For example, base [a, b, c] with model [b'] gives [a, c, b'].
	 */
	private List<CoreNode> getOverrides(String overridesSection) throws CoreNotFoundException{
		List<CoreNode> completeList = null;
		try {
			completeList = driverInfoNode.getChild(overridesSection).getSortedChildren();
		} catch (CoreNotFoundException e) {
			// it's ok if no overrides were defined in the driver info node
			completeList = new ArrayList<>();
		}
		List<CoreNode> overrideList = Collections.emptyList();
		// if we don't have a model node yet, just return the base list
		if (modelNode == null){
			// With no model node, the driver's sorted list is returned unchanged.
			return completeList;
		}
		if (modelNode.hasChild(overridesSection)){
			overrideList = modelNode.getChild(overridesSection).getSortedChildren();
		}
		for (CoreNode node : overrideList) {
			String override_expression = node.getAttribute(CoreNode.EXPRESSION, "");
			for (CoreNode cnode : completeList) {
				String c_expression = cnode.getAttribute(CoreNode.EXPRESSION, "");
				if (override_expression.equals(c_expression)) {
					// Only the first base entry with a matching expression is removed. The break
					// also ends iteration right after the removal, so the loop never continues
					// over a modified list.
					completeList.remove(cnode);
					break;
				}

			}
		}
		completeList.addAll(overrideList);
		return completeList;
	}


	public CoreNode getTimeMasterInfoNode() throws CoreNotFoundException {
		return locateInfoNode("time_master_info");
	}

	public boolean isCacheForwarding() throws CoreNotFoundException, CJDataValueException {
			return locateInfoNode("cache_forward_info/forward_info").asBoolean().getValue();
	}
	public String getCacheHintValue() throws CoreNotFoundException {
			return locateInfoNode("cache_info/hint").getValueString();
	}
	public CoreNode getCacheInfoLocationNode() throws CoreNotFoundException {
		return locateInfoNode("cache_info/location");
	}
	/**
	 * A missing cache_info throws rather than returning false, so callers must handle the
	 * exception.
	 */
	public boolean supportsCache() throws CoreNotFoundException {
		CoreNode cacheInfo = locateInfoNode("cache_info");
		return cacheInfo!=null;
	}

	public CoreNode getCacheDisabledLocationNode() throws CoreNotFoundException {
		return locateInfoNode("cache_info/cache_disabled_location");
	}

	// get UI Options for current device
	public List<CoreNode> getUIOptions() throws CoreNotFoundException {
		return locateInfoNode("ui_options").getChildren();
	}

	// get UI Options for current device and return the value for the option
	// if option not found then return defaultIfNotFound
	public String getUIOptionValue(String refName, String defaultIfNotFound){
		// Any lookup miss yields defaultIfNotFound, which may be null.
		String uiOptionValue = null;
		try {
			uiOptionValue = locateInfoNode("ui_options/" + refName).getValueString();
		} catch (CoreNotFoundException e) {
			uiOptionValue = defaultIfNotFound;
		}
		return uiOptionValue;
	}

	// get default platform navigation options, with any model overrides applied
	public List<CoreNode> getNavigationOptions() throws CoreNotFoundException {
		List<CoreNode> completeList = driverInfoNode.getChild("navigation_options").getChildren();
		List<CoreNode> overrideList = Collections.emptyList();
		// if we don't have a model node yet, just return the base list
		if (modelNode == null){
			return completeList;
		}
		if (modelNode.hasChild("navigation_options")){
			overrideList = modelNode.getChild("navigation_options").getChildren();
		}
		for (CoreNode node : overrideList) {
			String override_expression = node.getAttribute(CoreNode.EXPRESSION, "");
			for (CoreNode cnode : completeList) {
				String c_expression = cnode.getAttribute(CoreNode.EXPRESSION, "");
				if (override_expression.equalsIgnoreCase(c_expression)) {
					completeList.remove(cnode);
					break;
				}
			}
		}
		completeList.addAll(overrideList);
		return completeList;
	}
	
	/**
	 * Unlike parseMediaTypes, UNKNOWN values are kept here. Duplicates collapse in the set. A
	 * missing node or a missing VALUE attribute gives an empty, unmodifiable set.
	 */
	public Set<MediaType> getSupportedLocalNetworkAddressing(){
		CoreNode localAddressingNode;
		try {
			localAddressingNode = locateInfoNode("firmware/local_network_addressing");
		} catch (CoreNotFoundException e) {
			return Set.of();
		}
		
		String value = localAddressingNode.getAttribute(CoreNodeConstants.VALUE);
		if (value == null){
			return Set.of();
		}
		
		Set<MediaType> types = new HashSet<>();
		
		String[] parts = value.split(" ");
		for( String part : parts )
		{
			part = part.trim();
			if ( part.equals("") )
				continue;

			MediaType mediaType = MediaType.fromString(part);
			types.add(mediaType);
		}
		
		return types;
	}

	/*
	 * Helper method for determining whether the current driver supports BBMD tunneling
	 */
	public boolean supportsBbmdTunneling(){
		try {
			return locateInfoNode("limits/supports_bbmd_tunneling").getBooleanAttribute(CoreNode.VALUE);
		} catch (CoreNotFoundException e) {
			return false;
		}
	}

	/*
	 * Helper method for determining the current driver's level of CPT 36 / Bulk Trend Read support.
	 * "true" and "false" map to 1 and 0, a number is returned as is, anything else results in 0.
	 */
	public int supportsBulkTrendRead(){
		// For example, "true" gives 1, "false" gives 0 and "2" gives 2. Any other text, including
		// a missing VALUE attribute, makes parseInt throw and gives 0.
		try {
			CoreNode supportsNode = locateInfoNode("limits/supports_cpt36_bulk_trend_read");
			String attribute = supportsNode.getAttribute(CoreNode.VALUE);
			if("true".equals(attribute) || "false".equals(attribute))
				return Boolean.parseBoolean(attribute)? 1 : 0;
			else
				return Integer.parseInt(attribute);
		} catch (NumberFormatException | CoreNotFoundException ex) {
			return 0;
		}
	}

	/*
	 * Helper method for determining which version of gen5 reference requests the current driver supports.
	 * A boolean value maps to 1 or 0; 0 is returned if the value can't be read.
	 */
	public int supportsGen5ReferenceRequestsVersion(){
		// A numeric value is used as the version. Anything else is read as a boolean, so only
		// "true" (case-insensitive) gives 1. A missing node or any other failure gives 0.
		try {
			CoreNode node = locateInfoNode("firmware/gen5_reference_requests");
			String value = node.getAttribute(CoreNode.VALUE);
			try {
				return Integer.parseInt(value);
			}
			catch(NumberFormatException e){
				// assume boolean string
				boolean booleanValue = Boolean.parseBoolean(value);
				if(booleanValue)
					return 1;
				else
					return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
	
	/*
	 * Helper method for determining whether the current driver supports Gen 5 advanced lists
	 */
	public boolean supportsGen5AdvancedLists(){
		try {
			return locateInfoNode("firmware/gen5_advanced_lists").getBooleanAttribute(CoreNode.VALUE);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Helper method for determining whether the current driver supports staged downloads
	 */
	public boolean supportsStagedDownload(){
		try {
			return locateInfoNode("firmware/staged_download2").getBooleanAttribute(CoreNode.VALUE);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean supportCPT21Aggregation(){
		try {
			return locateInfoNode("firmware/cpt21_aggregation").getBooleanAttribute(CoreNode.VALUE);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean supportsDHCP(){
		try {
			return locateInfoNode("limits/supports_dhcp").getBooleanAttribute(CoreNode.VALUE);
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Split on single spaces, with empty pieces from repeated spaces dropped. Unrecognised names
	 * stay in the list as UNKNOWN. A missing node is rethrown as CJException.
	 */
	@Override
		public List<MediaType> getSupportedNetworks(String modelName) throws CJException{
			try {
				CoreNode supportedNetworksLocation = locateInfoNode("limits/supported_networks");
				return Arrays.stream(supportedNetworksLocation.getValueString().split(" "))
						.filter(networkType -> !networkType.isEmpty())
						.map(MediaType::fromString).collect(Collectors.toList());
			} catch (CoreNotFoundException e) {
				throw new CJException(e.getMessage());
			}
		}
	
	@Override
		public List<String> getVendorIds(String modelName) throws CJException{
			// The comma-separated vendor ids are not trimmed. For example, "a,,b" gives [a, b],
			// and "a, b" gives [a, " b"].
			return Arrays.stream(locateInfoNode("firmware/vendor_id").getValueString().split(","))
					.filter(vendorId -> !vendorId.isEmpty())
					.collect(Collectors.toList());
		}

}
