/*
 * Keeps one in-memory catalog of device definitions read from the "/defs" tree of the core data
 * store and answers lookups by path, node type, model name, driver file name or network media. The
 * first lookup fills two shared maps, one keyed by node path and one grouping definitions by model
 * name, by walking fixed protocol and vendor folders and then two core clone folders. Each
 * DeviceDefinition is built once from its node and the node's "info" children, and its fields are
 * not changed afterwards except through setModelName. Instances are created only by the loader, so
 * every public lookup goes through the lazy load first.
 */
package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DeviceDefinition
{
    public static final String DEVICE_ROUTER = "device-router";
    public static final String DEVICE_MODULE = "device-module";
    public static final String DEVICE_HALF_ROUTER = "device-half-router";
    public final static String UNKNOWN = "unknown";

    public enum Protocol
    {
        bacnet,
        ccn,
        cmnet,
    }

    public enum Vendor
    {
        alc,
        liebert,
        carrier,
        oem,
        generic
    }

    public static final String AUTODISCOVERED_ROUTER_DEF = "/defs/core/autodiscoveryclones/bacnet_device_router_def";
    public static final String AUTODISCOVERED_DEVICE_DEF = "/defs/core/autodiscoveryclones/bacnet_device_def";
    public static final String IVUOPEN_ROUTER_DEFINITION = "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_router";
    public static final String IVU_ROUTER_DEFINITION = "/defs/bacnet/carrier/devicetypes/device-router/ivu_router";
    public static final String IVUOPEN_LINK_DEFINITION = "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_link";
    
    public static final String EMBEDDED_OPEN_ROUTER_DEFINITION = "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_exprouter";
    public static final String EMBEDDED_CCN_GATEWAY_DEFINITION = "/defs/bacnet/carrier/devicetypes/device-router/ivuexpi";

    public static final String CARRIER_PSM_DEFINITION = "/defs/bacnet/carrier/devicetypes/device-router/psm";
    public static final String CARRIER_PSM_IO_DEFINITION = "/defs/bacnet/carrier/devicetypes/device-router/psm-io";
    public static final String ALC_PSM_IO_DEFINITION =     "/defs/bacnet/alc/devicetypes/device-router/psm-io";


    /**
     * Model names map to lists because several definitions can share a model name; the list order
     * is load order, which the "first entry" rules in the lookups below depend on.
     */
    private static Map<String, List<DeviceDefinition>> deviceDefinitionByModelNameMap = Collections.synchronizedMap(new LinkedHashMap<String, List<DeviceDefinition>>());
    /**
     * Keyed by the node path exactly as the store returns it; a later definition with the same
     * path replaces the earlier one.
     */
    private static Map<String, DeviceDefinition> deviceDefinitionByPathMap = Collections.synchronizedMap(new LinkedHashMap<String, DeviceDefinition>());

    private Protocol protocol;
    private Vendor vendor;
    private String type;
    private String name;
    private String path;
    private String driverPattern;
    /**
     * Set from the "use_existing_name_as_pattern" flag, or forced true when the driver pattern
     * contains "|".
     */
    private boolean existingNameAsPattern;
    private boolean userDefined;
    private boolean ipNetworkSupport;
    private boolean ipv6NetworkSupport;
    private boolean scNetworkSupport;
    private boolean tpiSupport;
    /**
     * Stays -1 when the node has no "info" child or no "max_integration_points" entry.
     */
    private int maxIntegrationPoints = -1;
    private String packetSpeed;

    private boolean autoDeviceIds;
    private boolean pollDeadModuleAlarm;
    private boolean bbmd;
    private boolean bacnetRouter;
    private boolean ccnProtocolSupport;

    private boolean pic;

    private boolean sourceDownloadChoiceLimited;
    private boolean alwaysDownloadFullSource;
    
    private String modelName;
    /**
     * False for both clone folders and for definitions whose node is named "unknown".
     */
    private boolean known;

    /**
     * Defaults to true and is overwritten only when "info" has a "supports_batch_mstp" child, so
     * the false default of getInfoBool cannot clear it.
     */
    private boolean supportsBatchMstp = true;
    
    private boolean supportsAutoNetworkNumbers;
    private String autoNetworkTypes; 
    
    private DeviceDefinition()
    {
    }

    public static List<DeviceDefinition> getAllDefinitions() throws CoreNotFoundException
    {
        loadDefinitionMapping();
        return new ArrayList<DeviceDefinition>(deviceDefinitionByPathMap.values());
    }

    public static Vendor getVendorFromId(int vendorId)
    {
        // Only these three ids map to a specific vendor; every other id, including zero or
        // negative values, falls back to generic.
        switch (vendorId)
        {
            case 16: return Vendor.carrier;
            case 56: return Vendor.liebert;
            case 24: return Vendor.alc;
            default: return Vendor.generic;
        }
    }

    /**
     * The given path is lowercased before the lookup and a null path is looked up as an empty
     * string; if no entry matches, the lookup ends in CoreNotFoundException.
     */
    public static DeviceDefinition getDefinitionByPath(String definitionPath) throws CoreNotFoundException
    {
        loadDefinitionMapping();
        if (definitionPath == null)
            definitionPath = "";
        DeviceDefinition definition = deviceDefinitionByPathMap.get(definitionPath.toLowerCase());
        if (definition == null)
        {
            throw new CoreNotFoundException("Failed to find device definition for path \"" + definitionPath + "\"");
        } else
        {
            return definition;
        }
    }

    /**
     * The node type code selects the protocol and the device-type folder, and the path is then
     * built from the parts. For example, 601 with vendor "carrier" and definition "x" gives
     * "/defs/ccn/carrier/devicetypes/device-router/x". A code not in the switch throws before any
     * map is consulted.
     */
    public static DeviceDefinition getDefinition(short nodeType, String vendor, String definition) throws CoreNotFoundException
    {
        final String devTypeStr;
        final Protocol protocol;

        switch (nodeType)
        {
            case 231:
                protocol = Protocol.bacnet;
                devTypeStr = "router";
                break;
            case 235:
                protocol = Protocol.bacnet;
                devTypeStr = "half-router";
                break;
            case 239:
                protocol = Protocol.bacnet;
                devTypeStr = "expander";
                break;
            case 233:
                protocol = Protocol.bacnet;
                devTypeStr = DEVICE_ROUTER;
                break;
            case 237:
                protocol = Protocol.bacnet;
                devTypeStr = DEVICE_HALF_ROUTER;
                break;
            case 204:
                protocol = Protocol.bacnet;
                devTypeStr = DEVICE_MODULE;
                break;
            case 305:
                protocol = Protocol.cmnet;
                devTypeStr = DEVICE_ROUTER;
                break;
            case 301:
                protocol = Protocol.cmnet;
                devTypeStr = DEVICE_MODULE;
                break;
            case 601:
                protocol = Protocol.ccn;
                devTypeStr = DEVICE_ROUTER;
                break;
            case 602:
                protocol = Protocol.ccn;
                devTypeStr = DEVICE_MODULE;
                break;
            default:
                throw new CoreNotFoundException("getDeviceDefinition has an unhandled node type: " + NodeType.toString(nodeType) + " (" + nodeType + ")");
        }

        return getDefinitionByPath("/defs/" + protocol +"/" + vendor +"/devicetypes/" + devTypeStr +"/" + definition);
    }

    /**
     * The model name must match the key exactly, with case counting. A single candidate, or vendor
     * generic, returns the first list entry; otherwise the first entry whose vendor equals the
     * requested one wins. A null model name, an unknown name or no vendor match all throw
     * CoreNotFoundException.
     */
    public static DeviceDefinition getDefinitionForModelName(String modelName, Vendor vendor) throws CoreNotFoundException
    {
        loadDefinitionMapping();
        List<DeviceDefinition> definition = null;
        if (modelName != null)
            definition = deviceDefinitionByModelNameMap.get(modelName);
        if (definition != null)
        {
            if (definition.size() == 1 || vendor == Vendor.generic)
                return definition.get(0);

            for (DeviceDefinition deviceDefinition : definition)
            {
                if (deviceDefinition.getVendor() == vendor)
                    return deviceDefinition;
            }
        }
        throw new CoreNotFoundException("Failed to find device definition for model name \"" + modelName + "\" for " + vendor);
    }

    /**
     * A single match is returned as is, and so is the first match when modelName is null. With two
     * or more matches, the first one whose model name equals modelName, ignoring case, is
     * returned. A null driver name, no match or no model match all throw.
     */
    public static DeviceDefinition getDefinitionForDriverFileName(String driverFileName, String modelName) throws CoreNotFoundException
    {
        if (driverFileName != null)
        {
            // There may be several definitions that will match a driver file name so check the modelName
            List<DeviceDefinition> foundDefinitions = findDeviceDefinitionsForDriverFileName(driverFileName);
            if (foundDefinitions.size() > 0)
            {
                if (foundDefinitions.size() == 1 || modelName == null)
                    return foundDefinitions.get(0);

                for (DeviceDefinition deviceDefinition : foundDefinitions)
                {
                    if (deviceDefinition.getModelName().equalsIgnoreCase(modelName))
                        return deviceDefinition;
                }
            }
        }

        throw new CoreNotFoundException("Failed to find device definition for driver name \"" + driverFileName + "\" with model name \"" + modelName + "\"");
    }

    /**
     * Only definitions that have a model name are searched, because the walk covers the model-name
     * map and not the path map. Each pattern is tested with find(), so a match anywhere inside the
     * file name counts.
     */
    private static List<DeviceDefinition> findDeviceDefinitionsForDriverFileName(String driverFileName) throws CoreNotFoundException
    {
        List<DeviceDefinition> foundDefinitions = new ArrayList<DeviceDefinition>();

        if (driverFileName != null)
        {
            loadDefinitionMapping();
            Collection<List<DeviceDefinition>> deviceDefinitions = deviceDefinitionByModelNameMap.values();
            for (List<DeviceDefinition> definitionList : deviceDefinitions)
            {
                for (DeviceDefinition deviceDefinition : definitionList)
                {
                    Pattern driverRegEx = deviceDefinition.getDriverRegEx();
                    boolean found = driverRegEx.matcher(driverFileName).find();
                    if (found)
                        foundDefinitions.add(deviceDefinition);
                }
            }
            return foundDefinitions;
        }

        throw new CoreNotFoundException("Failed to find device definitions for driver name \"" + driverFileName + "\"");
    }

    /**
     * The emptiness of the model-name map serves as the "loaded" test, checked while holding that
     * map's lock, so concurrent first calls load only once. If no loaded definition has a model
     * name, the map stays empty and the tree is walked again on each call.
     */
    private static void loadDefinitionMapping() throws CoreNotFoundException
    {
        synchronized (deviceDefinitionByModelNameMap)
        {
            if (deviceDefinitionByModelNameMap.isEmpty())
            {
                CoreDataSession session = null;
                try
                {
                    session = CoreDataSession.open();
                    loadDefinitionsForProtocol(session, Protocol.bacnet);
                    loadDefinitionsForProtocol(session, Protocol.cmnet);
                    loadDefinitionsForProtocol(session, Protocol.ccn);
                    loadWeirdDefinitions(session);
                } catch (CoreDatabaseException e)
                {
                    // Both maps are cleared before rethrowing so that a failed database read
                    // leaves nothing half-loaded and the next call starts the load again.
                    deviceDefinitionByModelNameMap.clear();
                    deviceDefinitionByPathMap.clear();
                    throw new CoreNotFoundException("Failed to load device definitions", e);
                } finally
                {
                    if (session != null)
                    {
                        session.close();
                    }
                }
            }
        }
    }

    private static void loadDefinitionsForProtocol(CoreDataSession session, Protocol protocol) throws CoreNotFoundException
    {
        // The vendor list per protocol is fixed
        if (protocol == Protocol.bacnet)
        {
            // This call order decides the order of entries in each model-name list: bacnet vendors
            // first, then cmnet, then ccn, and the clone folders last.
            loadDefinitionsForVendor(session, protocol, Vendor.alc);
            loadDefinitionsForVendor(session, protocol, Vendor.liebert);
            loadDefinitionsForVendor(session, protocol, Vendor.carrier);
            loadDefinitionsForVendor(session, protocol, Vendor.oem);
            loadDefinitionsForVendor(session, protocol, Vendor.generic);
        } else if (protocol == Protocol.cmnet)
        {
            loadDefinitionsForVendor(session, protocol, Vendor.alc);
            loadDefinitionsForVendor(session, protocol, Vendor.liebert);
        } else if (protocol == Protocol.ccn)
        {
            loadDefinitionsForVendor(session, protocol, Vendor.carrier);
        }
    }

    private static void loadDefinitionsForVendor(CoreDataSession session, Protocol protocol, Vendor vendor) throws CoreNotFoundException
    {
        // A missing folder anywhere along /defs/<protocol>/<vendor>/devicetypes stops the load
        // with CoreNotFoundException.
        CoreNode defNode = session.getRoot().getChild("defs").getChild(protocol.name()).getChild(vendor.name()).getChild("devicetypes");
        List<CoreNode> typeList = defNode.getChildren();
        for (CoreNode typeNode : typeList)
        {
            if ("expander".equals(typeNode.getReferenceName())) continue; //skip any expanders
            List<CoreNode> defList = typeNode.getChildren();
            for (CoreNode def : defList)
            {
                addDefinitionToMappings(def);
            }
        }
    }

    /**
     * Every node gets a path entry, but only definitions whose "info" gives a model_name are added
     * to the model-name map. A repeated model name appends to the existing list rather than
     * replacing it.
     */
    private static void addDefinitionToMappings(CoreNode def)
    {
        DeviceDefinition definitionObject = createDefinition(def);
        deviceDefinitionByPathMap.put(def.getPath(), definitionObject);
        String modelName = definitionObject.getModelName();
        if (modelName != null)
        {
            List<DeviceDefinition> definitions = deviceDefinitionByModelNameMap.get(modelName);
            if (definitions == null)
            {
                definitions = new ArrayList<DeviceDefinition>();
                deviceDefinitionByModelNameMap.put(modelName, definitions);
            }
            definitions.add(definitionObject);
        }
    }

    /**
     * Both core clone folders must exist, because getExpectedNode is used for them; their children
     * are added after all protocol folders.
     */
    private static void loadWeirdDefinitions(CoreDataSession session) throws CoreNotFoundException
    {
        List<CoreNode> definitionNodes = new ArrayList<>();
        definitionNodes.addAll(session.getExpectedNode("/defs/core/autodiscoveryclones").getChildren());
        definitionNodes.addAll(session.getExpectedNode("/defs/core/discoveryclones").getChildren());

        for (CoreNode def : definitionNodes)
        {
            addDefinitionToMappings(def);
        }
    }

    /**
     * Clone nodes take protocol bacnet and a vendor derived from the product family, and that
     * vendor's toString must equal a Vendor constant name or valueOf throws. Other nodes read
     * their protocol, vendor and type from their ancestors.
     */
    private static DeviceDefinition createDefinition(CoreNode definitionNode)
    {
        DeviceDefinition definition = new DeviceDefinition();
        if (definitionNode.getParent().getReferenceName().equals("autodiscoveryclones"))
        {
            definition.protocol = Protocol.bacnet;
            definition.vendor = Vendor.valueOf(VendorIdentifier.findByFamily(CJProduct.getFamily()).toString());
            definition.type = definitionNode.getReferenceName().equals("bacnet_device_def") ? DeviceDefinition.DEVICE_MODULE : DeviceDefinition.DEVICE_ROUTER;
            definition.known = false;
        } else if (definitionNode.getParent().getReferenceName().equals("discoveryclones"))
        {
            definition.protocol = Protocol.bacnet;
            definition.vendor = Vendor.valueOf(VendorIdentifier.findByFamily(CJProduct.getFamily()).toString());
            definition.type = definitionNode.getReferenceName().equals("bacnet_device") ? DeviceDefinition.DEVICE_MODULE : DeviceDefinition.DEVICE_ROUTER;
            definition.known = false;
        } else
        {
            // For "/defs/bacnet/carrier/devicetypes/device-router/psm", the parents are
            // device-router (the type), devicetypes, carrier (the vendor) and then bacnet (the
            // protocol), four levels up.
            String protocol = definitionNode.getParent().getParent().getParent().getParent().getReferenceName();
            definition.protocol = Protocol.valueOf(protocol);
            String vendor = definitionNode.getParent().getParent().getParent().getReferenceName();
            definition.vendor = Vendor.valueOf(vendor);
            definition.type = definitionNode.getParent().getReferenceName();
            definition.known = !UNKNOWN.equals(definitionNode.getReferenceName());
        }
        definition.path = definitionNode.getPath();
        definition.name = definitionNode.getReferenceName();
        // Node type 234 also supplies the default for bbmd below; it does not depend on "info".
        definition.bacnetRouter = definitionNode.getNodeType() == 234;
        try
        {
            // Only a missing "info" child reaches the catch below, because each getInfo helper
            // handles its own missing entry. In that case every field after this point keeps its
            // Java default, or -1 for maxIntegrationPoints and true for supportsBatchMstp.
            CoreNode info = definitionNode.getChild("info");
            definition.driverPattern = getInfoString(info, "default_driver_name");
            definition.ipNetworkSupport = getInfoBool(info, "ip_network_support");
            definition.ipv6NetworkSupport = getInfoBool(info, "ipv6_network_support");
            definition.scNetworkSupport = getInfoBool(info, "sc_network_support");
            definition.tpiSupport = getInfoBool(info, "support_tpi");
            definition.maxIntegrationPoints = getInfoInt(info, "max_integration_points", -1);

            // If there is no default_driver_name, driverPattern is null and only the flag decides.
            definition.existingNameAsPattern = getInfoBool(info, "use_existing_name_as_pattern") || (definition.driverPattern != null && definition.driverPattern.contains("|"));
            definition.packetSpeed = getInfoString(info, "packetspeed");

            definition.autoDeviceIds = getInfoBool(info, "has_auto_device_ids");
            definition.pollDeadModuleAlarm = getInfoBool(info, "poll_dead_module_alarm");
            boolean defaultBbmd = definitionNode.getNodeType() == 234;
            definition.bbmd = getInfoBool(info, "bbmd", defaultBbmd);
            definition.ccnProtocolSupport = getInfoBool(info, "ccn_protocol_support");

            definition.modelName = getInfoString(info, "model_name");

            definition.userDefined = getInfoBool(info, "is_user_defined");
            definition.pic = getInfoBool(info, "is_pic");

            definition.sourceDownloadChoiceLimited = getInfoBool(info, "is_source_download_choice_limited");
            definition.alwaysDownloadFullSource = getInfoBool(info, "always_download_full_source");
            
            if(info.hasChild("supports_batch_mstp"))
                definition.supportsBatchMstp = getInfoBool(info, "supports_batch_mstp");
            
            definition.supportsAutoNetworkNumbers = getInfoBool(info, "auto_network_number_support");
            definition.autoNetworkTypes = getInfoString(info, "auto_network_type");
        } catch (CoreNotFoundException e)
        {
            // ignore
        }
        return definition;
    }

    private static boolean getInfoBool(CoreNode info, String name)
    {
        return getInfoBool(info, name, false);
    }

    /**
     * A missing child gives defaultValue; a child that is present is read through
     * getBooleanAttribute with the same default.
     */
    private static boolean getInfoBool(CoreNode info, String name, boolean defaultValue)
    {
        try
        {
            return info.getChild(name).getBooleanAttribute(CoreNode.VALUE, defaultValue);
        } catch (CoreNotFoundException e)
        {
        }
        return defaultValue;
    }

    /**
     * Returns null rather than an empty string when the entry is missing, so callers such as
     * getDriverRegEx must handle null.
     */
    private static String getInfoString(CoreNode info, String name)
    {
        try
        {
            return info.getChild(name).getAttribute(CoreNode.VALUE);
        } catch (CoreNotFoundException e)
        {
        }
        return null;
    }

    /**
     * Works like getInfoBool: a missing child or a missing value both yield defaultValue.
     */
    private static int getInfoInt(CoreNode info, String name, int defaultValue)
    {
        try
        {
            return info.getChild(name).getIntAttribute(CoreNode.VALUE, defaultValue);
        } catch (CoreNotFoundException e)
        {
        }
        return defaultValue;
    }

    /**
     * The stored path is evaluated again against the given session's root each call; an expression
     * failure is rethrown as CoreNotFoundException that keeps the cause.
     */
    public CoreNode getNode(CoreDataSession session) throws CoreNotFoundException
    {
        try
        {
            return session.getRoot().evalToNode(path);
        } catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("Failed to find device definition for " + path, e);
        }
    }

    public Protocol getProtocol()
    {
        return protocol;
    }

    public Vendor getVendor()
    {
        return vendor;
    }

    public String getType()
    {
        return type;
    }

    public String getPath()
    {
        return path;
    }
    
    public String getName()
    {
    	return name;
    }

    /**
     * Returns the same reference name as getName, the last segment of the definition path.
     */
    public String getDefinition()
    {
        return name;
    }

    /**
     * Any failure to find the node yields an empty string rather than an exception.
     */
    public String getDisplayName(CoreDataSession session)
    {
        try
        {
            return getNode(session).getDisplayName();
        } catch (CoreNotFoundException e)
        {
            return "";
        }
    }


    public boolean isAutoDeviceIds()
    {
        return autoDeviceIds;
    }

    public boolean isPollDeadModuleAlarm()
    {
        return pollDeadModuleAlarm;
    }

    public boolean isBbmd()
    {
        return bbmd;
    }

    public boolean isBacnetRouter()
    {
        return bacnetRouter;
    }

    public boolean isCcnProtocolSupport()
    {
        return ccnProtocolSupport;
    }

    public String getDriverPattern()
    {
        return driverPattern;
    }

    /**
     * A fresh case-insensitive Pattern is compiled on every call. A missing or empty driver
     * pattern becomes a fixed placeholder phrase, so such definitions match only file names that
     * contain that phrase. Otherwise DriverUtility turns the stored pattern into a regular
     * expression.
     */
    public Pattern getDriverRegEx()
    {
        String pattern = getDriverPattern();
        if (pattern == null || pattern.length() == 0)
            pattern = "this will never match";
        else
           pattern = DriverUtility.getRegularExpression(pattern);
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    }

    public boolean isIpNetworkSupport()
    {
        return ipNetworkSupport;
    }
    public boolean isIpv6NetworkSupport()
    {
        return ipv6NetworkSupport;
    }
    public boolean isSCNetworkSupport(){return  scNetworkSupport;}
    public boolean isTpiSupport() { return tpiSupport; }
    public boolean isKnown()
    {
        return known;
    }

    public int getMaxIntegrationPoints()
    {
        return maxIntegrationPoints;
    }

    public String getModelName()
    {
        return modelName;
    }

    public String getPacketSpeed()
    {
        return packetSpeed;
    }

    public boolean isExistingNameAsPattern()
    {
        return existingNameAsPattern;
    }

    public boolean isUserDefined()
    {
        return userDefined;
    }

    public boolean isPic()
    {
        return pic;
    }

    public boolean isSourceDownloadChoiceLimited()
    {
        return sourceDownloadChoiceLimited;
    }

    public boolean isAlwaysDownloadFullSource()
    {
        return alwaysDownloadFullSource;
    }
    
    public boolean getSupportsBatchMstp()
    {
        return supportsBatchMstp;
    }
    
    public boolean getSupportsAutoNetworkNumbers()
    {
    	return supportsAutoNetworkNumbers;
    }
    
    public String getAutoNetworkTypes()
    {
    	return autoNetworkTypes;
    }
    
    /**
     * The value is replaced only while no model name is set or when the definition is user
     * defined. The model-name lookup map is not updated, so lookups by model name still use the
     * name seen at load time.
     */
    public void setModelName(String modelName){
    	if((this.modelName == null) || (isUserDefined())){
    		this.modelName = modelName;
		}
    }

    /**
     * Two definitions are equal exactly when their paths are equal, which matches the path-keyed
     * map; hashCode below uses the same field.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof DeviceDefinition)) return false;

        DeviceDefinition that = (DeviceDefinition) o;

        if (!path.equals(that.path)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return path;
    }

    public boolean isCarrierDevice()
    {
        if (this.vendor == Vendor.carrier)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
 
    
    /**
     * BACNET_SC accepts SC support, or IP support when the network allows SC with an IP proxy. For
     * example, a definition with only IP support is valid on such a network and invalid on one
     * that disallows the proxy. IP and IPv6 networks check their own flags, ARCNET, Ethernet and
     * MS/TP are always valid, and any other media type gives false.
     */
    public boolean isDeviceValidForNetwork(CoreNetwork network)
    {
    	boolean valid = false;
    	
    	MediaType mediaType = network.getMediaType();
    	if(MediaType.BACNET_SC.equals(mediaType))
    	{
    		valid = isSCNetworkSupport() || (network.isAllowScWithIpProxy() && isIpNetworkSupport());
    		
    	}else if(MediaType.BACNET_IP.equals(mediaType)){
    		valid = isIpNetworkSupport();
        }else if(MediaType.BACNET_IPV6.equals(mediaType)){
    		valid = isIpv6NetworkSupport();
    	}else if(MediaType.ARCNET.equals(mediaType) || MediaType.ETHERNET.equals(mediaType) || MediaType.MS_TP.equals(mediaType)){
    		valid = true;
    	}
  
    	return valid;
    }
}
