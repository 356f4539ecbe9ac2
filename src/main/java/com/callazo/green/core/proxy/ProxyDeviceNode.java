/*
 * Captures a device, router or half-router on the MPX, BACnet, CMnet or CCN protocol from the data
 * tree so it can be written to XML, read back, and pasted into another tree. copyFrom reads a
 * CoreHWDevice into the fields, toXmlElement and fromXmlElement move the same fields to and from a
 * pair of JDOM elements, and applyValues writes them onto a newly created target device. The short
 * type field packs one protocol bit and one hardware bit, and the protocol and hardware branches,
 * the clone source path and the XML element name all derive from it. During paste, business rules
 * may first rewrite the definition; then the device is instantiated, and its device number,
 * addresses, NAT settings and equipment attachments are made unique or checked, with each change
 * reported through the paste context as a conflict or problem. The nested driverProxy carries the
 * driver's own values through each of these stages.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.commbase.api.AddressNotUniqueException;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.EquipmentValidationException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.download.NetworkActionCommander;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.core.utility.TreeValidationUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Each override here calls the ProxyBaseNode version first (copyFrom, applyValues, toXmlElement,
 * fromXmlElement), so base values are handled before the device-specific ones.
 */
public class ProxyDeviceNode extends ProxyBaseNode {
    /**
     * Disables the network validation of pasted devices.
     * Specifically, if true the tree validator will not be called to verify
     * that devices being added are valid on their network.
     */
    public static boolean disableIPNetworkCheck = false;

    private static final CJTrace trace = new CJTrace(ProxyDeviceNode.class);

    /**
     * These four strings serve as the association type stored on each ProxyAssociation and as the
     * XML element name each attachment is written under; fromXmlElement reads back exactly these
     * four names.
     */
    private final static String MPX_EQ_ASSOC = "MPX-EQUIPMENT-REFERENCE";
    private final static String BACNET_EQ_ASSOC = "BACNET-EQUIPMENT-REFERENCE";
    private final static String CMNET_EQ_ASSOC = "CMNET-EQUIPMENT-REFERENCE";
    private final static String CCN_EQ_ASSOC = "CCN-EQUIPMENT-REFERENCE";

    /**
     * The low byte of type holds the protocol bit. getCloneSource and the is...Protocol helpers
     * compare type & TYPE_PROTOCOL_MASK with one of these four values, so exactly one of them must
     * be set.
     */
    final static short TYPE_PROTOCOL_MASK   = 0x00FF;
    final static short TYPE_MPX             = 0x0001;
    final static short TYPE_BACNET          = 0x0002;
    final static short TYPE_CMNET           = 0x0004;
    final static short TYPE_CCN             = 0x0008;

    /**
     * The hardware kind sits in bits 8 to 11. For example TYPE_BACNET_ROUTER is 0x0200 | 0x0002 =
     * 0x0202: masking with 0x0F00 gives 0x0200 (router), and masking with 0x00FF gives 0x0002
     * (BACnet).
     */
    private static final short TYPE_HARDWARE_MASK   = 0x0F00;
    private static final short TYPE_DEVICE          = 0x0100;
    private static final short TYPE_ROUTER          = 0x0200;
    private static final short TYPE_HALF_ROUTER     = 0x0400;

    /**
     * Valid type values are these combinations of one hardware bit and one protocol bit; CMnet has
     * no half-router, and CCN has only the device and router forms.
     */
    protected static final short TYPE_MPX_DEVICE       = TYPE_DEVICE | TYPE_MPX;
    protected static final short TYPE_MPX_ROUTER       = TYPE_ROUTER | TYPE_MPX;
    protected static final short TYPE_MPX_HALF_ROUTER  = TYPE_HALF_ROUTER | TYPE_MPX;

    protected static final short TYPE_BACNET_DEVICE    = TYPE_DEVICE | TYPE_BACNET;
    protected static final short TYPE_BACNET_ROUTER    = TYPE_ROUTER | TYPE_BACNET;
    protected static final short TYPE_BACNET_HALF_ROUTER = TYPE_HALF_ROUTER | TYPE_BACNET;

    protected static final short TYPE_CMNET_DEVICE     = TYPE_DEVICE | TYPE_CMNET;
    protected static final short TYPE_CMNET_GATEWAY    = TYPE_ROUTER | TYPE_CMNET;

    protected static final short TYPE_CARRIER_DEVICE   = TYPE_DEVICE | TYPE_CCN;
    protected static final short TYPE_CARRIER_ROUTER   = TYPE_ROUTER | TYPE_CCN;

    /**
     * Used by the two-argument newBACnetRouter and by setNetAddress when a module number replaces
     * the explicit address.
     */
    public static final String DEFAULT_SUBNET_MASK      = "255.255.255.0";
    public static final String DEFAULT_GATEWAY_ADDRESS  = "0.0.0.0";

    /**
     * Per-instance helper used to find a gateway's CCN connection and to check whether another CCN
     * gateway is allowed.
     */
    private CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();

    private String screenFile;
    private String vendor;
    private String definition;
    protected short type;
    /**
     * Not read for CCN devices. toXmlElement treats 0 as unset and omits it.
     */
    private int deviceNumber;

    /**
     * Left null by copyFrom when a BACnet IP device uses the default address. In that case
     * moduleNumber holds the last octet instead, and setNetAddress rebuilds the address from it.
     */
    private String macAddress;
    /**
     * Defaults to 1. copyFrom overwrites it only for full routers, with -1 when the attribute is
     * missing, and toXmlElement writes it only when it is positive.
     */
    private int portIdentifier = 1;
    protected int networkNumber = -1; // -1 means no network number is set
    private String moduleNumber;
    private String natAddress;
    /**
     * 0 means no port; setNatCcnPort and toXmlElement both skip it at 0.
     */
    private int natCcnPort;
    private String subnetAddress;
    private String gatewayAddress;
    /**
     * Captured only under the record-download-timestamp copy rule. On paste, a value other than
     * "0" also queues a download cancellation for the device.
     */
    private String downloadMemoryTimestamp;

    /**
     * Stays null when there is nothing to attach, which is the test applyValues uses to skip the
     * attachment step.
     */
    private List<ProxyAssociation> attachments;
    private ProxyEquipmentNode driverProxy;

    private boolean automaticBBMD;
    private boolean outOfService;

    private String modelNumber;
    private String modelName;
    private String description;
    private boolean needsDiscovery;
    private String downloadOptions;
    private String serialNumber;
    private String preDeleteAttr;
    /**
     * Set from the core device in copyFrom, from CCN-GATEWAY in XML, or by the internal-gateway
     * business rule. When true, applyValues runs setupCcnNetwork.
     */
    private boolean ccnGateway = false;
    private boolean localNetworkAddressSet;

    /**
     * Same as the four-argument form, with the default subnet mask and default gateway filled in.
     */
    public static ProxyDeviceNode newBACnetRouter(boolean thirdparty, String macAddress) {
        return newBACnetRouter(thirdparty, macAddress, DEFAULT_SUBNET_MASK, DEFAULT_GATEWAY_ADDRESS);
    }

    /**
     * thirdparty selects the BACnet router type, otherwise the MPX router type. The driver proxy
     * is built with the same flag in both cases. The address fields are set directly here; the
     * uniqueness checks happen later, in setNetAddress.
     */
    public static ProxyDeviceNode newBACnetRouter(boolean thirdparty, String macAddress, String subnetMask, String gatewayAddress) {
        ProxyDeviceNode device = new ProxyDeviceNode((thirdparty ? TYPE_BACNET_ROUTER : TYPE_MPX_ROUTER)); // note: mpx source for router
        device.driverProxy = ProxyEquipmentNode.newBACnetDriver(thirdparty);
        device.setMacAddress(macAddress);
        device.setSubnetAddress(subnetMask);
        device.setGatewayAddress(gatewayAddress);
        return device;
    }

    /**
     * Only the MAC is set, so subnet and gateway stay null, and setNetAddress then neither writes
     * them nor touches the use-default flag.
     */
    public static ProxyDeviceNode newBACnetDevice(boolean thirdparty, String macAddress) {
        ProxyDeviceNode device = new ProxyDeviceNode((thirdparty ? TYPE_BACNET_DEVICE : TYPE_MPX_DEVICE)); // note: mpx source for device
        device.driverProxy = ProxyEquipmentNode.newBACnetDriver(thirdparty);
        device.setMacAddress(macAddress);
        return device;
    }

    /**
     * Only the type is set; every other field keeps its declared default until a factory method or
     * a copy fills it.
     */
    private ProxyDeviceNode(short type) {
        this.type = type;
    }

    /**
     * Maps the core node type to the packed type. For node types 204, 233 and 237 the access type
     * picks the protocol: MPX or Gen5 access gives the MPX variant, and anything else gives the
     * BACnet one. Any node type outside the seven listed cases throws an unchecked exception.
     */
    public ProxyDeviceNode(CoreHWDevice node) {
        boolean isMpxType = (node.isAccessTypeMpx() || node.isAccessTypeGen5());

        switch (node.getNodeType()) {
            case 204:
                type = isMpxType ? TYPE_MPX_DEVICE : TYPE_BACNET_DEVICE;
                break;
            case 233:
                type = isMpxType ? TYPE_MPX_ROUTER : TYPE_BACNET_ROUTER;
                break;
            case 237:
                type = isMpxType ? TYPE_MPX_HALF_ROUTER : TYPE_BACNET_HALF_ROUTER;
                break;
            case 301:
                type = TYPE_CMNET_DEVICE;
                break;
            case 305:
                type = TYPE_CMNET_GATEWAY;
                break;
            case 601:
                type = TYPE_CARRIER_ROUTER;
                break;
            case 602:
                type = TYPE_CARRIER_DEVICE;
                break;
            default:
                throw new CJRuntimeException("Unexpected node type ("+NodeType.toString(node.getNodeType())+") for device: " + node);
        }
    }

    /**
     * Compares the element name case-insensitively with the eight xmlElementNames entries, so
     * "bacnet-router" yields TYPE_BACNET_ROUTER. The table has no CCN entry, and any name not in
     * it throws.
     */
    public ProxyDeviceNode(String xmlElementName){
        if(xmlElementName.equalsIgnoreCase(xmlElementNames[0])){        // MPX-DEVICE
            type = TYPE_MPX_DEVICE;
        } else if(xmlElementName.equalsIgnoreCase(xmlElementNames[1])){ // MPX-ROUTER
            type = TYPE_MPX_ROUTER;
        } else if(xmlElementName.equalsIgnoreCase(xmlElementNames[2])){ // MPX-HALF-ROUTER
            type = TYPE_MPX_HALF_ROUTER;
        } else if(xmlElementName.equalsIgnoreCase(xmlElementNames[3])){ // BACNET-DEVICE
            type = TYPE_BACNET_DEVICE;
        } else if(xmlElementName.equalsIgnoreCase(xmlElementNames[4])){ // BACNET-ROUTER
            type = TYPE_BACNET_ROUTER;
        } else if(xmlElementName.equalsIgnoreCase(xmlElementNames[5])){ // BACNET-HALF-ROUTER
            type = TYPE_BACNET_HALF_ROUTER;
        } else if(xmlElementName.equalsIgnoreCase(xmlElementNames[6])){ // CMNET-DEVICE
            type = TYPE_CMNET_DEVICE;
        } else if(xmlElementName.equalsIgnoreCase(xmlElementNames[7])){ // CMNET-GATEWAY
            type = TYPE_CMNET_GATEWAY;
        } else {
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
        }
    }

    @Override
    public int getTreeType(){
        return 2;
    }

    @Override
    int getPasteSteps(){
        return 1;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(int number) {
        deviceNumber = number;
    }

    public ProxyEquipmentNode getDriverProxy() {
        return driverProxy;
    }

    public String getModuleNumber() {
        return moduleNumber;
    }

    public void setModuleNumber(String value) {
        moduleNumber = value;
    }

    public int getPortIdentifier() {
        return portIdentifier;
    }

    public void setPortIdentifier(int identifier) {
        this.portIdentifier = identifier;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String value) {
        macAddress = value;
    }

    public String getSubnetAddress() {
        return subnetAddress;
    }

    public void setSubnetAddress(String value) {
        subnetAddress = value;
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(String value) {
        gatewayAddress = value;
    }

    public String getNatAddress() {
        return natAddress;
    }

    public void setNatAddress(String value) {
        natAddress = value;
    }

    public boolean getUseAutomaticBBMD() {
        return automaticBBMD;
    }

    public void setUseAutomaticBBMD(boolean automatic) {
        automaticBBMD = automatic;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String value) {
        definition = value;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String value) {
        vendor = value;
    }

    public void setModelNumber(String value){
        modelNumber = value;
    }

    /**
     * Return true if this ProxyDeviceNode represents an IP router, that is a
     * non-CCN router whose parent network is a BACnet IP network.
     * @return true if this ProxyDeviceNode represents an IP router
     */
    public boolean isIPRouter() {
        // Routers and half-routers both pass the !isDevice test. The cast requires this proxy to
        // already sit under a ProxyNetworkNode; a null parent or another parent class fails at
        // runtime.
        if ( (!isDevice()) && (!isCcnProtocol()) ) {
            ProxyNetworkNode netNode = (ProxyNetworkNode)parent;
            MediaType mediaType = netNode.getMediaType();
            return (mediaType == MediaType.BACNET_IP);
        }
        else {
            return false;
        }
    }

    public void setDownloadOptions(String option){
        this.downloadOptions = option;
    }

    /**
     * Reads every device value from targetNode, which must be a CoreHWDevice, into this proxy. It
     * registers the screen file and model name as components with the copy context. The driver
     * child is copied into its own ProxyEquipmentNode through the same context. When the
     * EQUIPMENT_REF rule is active, equipment attached to the device becomes ProxyAssociation
     * entries.
     */
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        super.copyFrom(context, targetNode);

        screenFile = targetNode.getAttribute(CoreNodeConstants.SCREENFILE);
        context.insertComponent(ComponentType.SCREENFILE, screenFile, this);

        try {
            // definition is the reference name of the DEFINITION node, and vendor is the reference
            // name of that node's nearest ancestor of type 8. A missing node becomes an unchecked
            // exception that ends the copy.
            CoreNode definitionNode = targetNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            definition = definitionNode.getReferenceName();
            CoreNode vendorNode = definitionNode.findAncestorOfType((short) 8);
            vendor = vendorNode.getReferenceName();
        } catch (CoreNotFoundException e) {
            throw new CJRuntimeException("Error processing the DEFINITION for " + targetNode + " reason: " + e.getMessage());
        }

        CoreHWDevice devNode = (CoreHWDevice)targetNode;

        // Only BACnet hardware devices are asked whether they are CCN gateways, and not when the
        // special no-CCN rule is set. A CJException from the query leaves ccnGateway false.
        if (devNode instanceof CoreBACnetHWDevice && !context.hasSpecialNoCcnRule()){
            try{
                ccnGateway = ((CoreBACnetHWDevice) devNode).isCCNGateway();
            }catch(CJException ignored){
                // Not an CCN gateway
            }
        }

        // The device number is not read for CCN devices
        if(!isCcnProtocol()){
            deviceNumber = devNode.getDeviceNumber();
        }

        String addressString;

        addressString = devNode.getAttribute(CoreNode.MAC_ADDRESS);

        // CMnet and CCN pass through the mac address, BACnet IP must fork based on the value of the Use Default flag

        if(!isCmnetProtocol() && !isCcnProtocol()){
            CoreNetwork netNode = (CoreNetwork)devNode.getParent();
            MediaType mediaType = netNode.getMediaType();
            // On BACnet IP, the address is copied as is when the use-default flag is off or the
            // address is a dynamic binding marker. Only a real default address is reduced to its
            // last octet.
            if(MediaType.BACNET_IP == mediaType){
                boolean useDefaultAddress = devNode.getBooleanAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS);
                if(!useDefaultAddress || DynamicBindingUtility.isDynamicAddressMarker(addressString)){        // If not true, is parameterized
                    macAddress = addressString;
                    subnetAddress = devNode.getAttribute(CoreNode.SUBNET_MASK);
                    gatewayAddress = devNode.getAttribute(CoreNode.DEFAULT_GATEWAY);
                } else {
                    try {
                        byte[] octets = CJCommUtility.parseMacAddressString(addressString, MediaType.BACNET_IP,-1);  // Parse & validate address (except comm port) string
                        // octets[3] is a signed Java byte; & 0xFF turns, for example, -56 into 200
                        // before it becomes moduleNumber. macAddress, subnetAddress and
                        // gatewayAddress stay null on this path.
                        int lastOctet = octets[3] & 0xFF;
                        moduleNumber = String.valueOf(lastOctet);
                    } catch (CJException e) {
                        throw new CopyException("Error parsing MAC address: " + e.getMessage());
                    }
                }
            } else {
                    // On MPX and BACnet media other than IP, the address, subnet mask and gateway
                    // are kept as stored.
                    macAddress = addressString;
                    subnetAddress = devNode.getAttribute(CoreNode.SUBNET_MASK);
                    gatewayAddress = devNode.getAttribute(CoreNode.DEFAULT_GATEWAY);
            }
        } else {
            // CMnet and CCN keep only the MAC, so their subnet and gateway stay null. CCN devices
            // also keep their bus number as networkNumber.
            macAddress = addressString;
            if(isCcnProtocol()){
                CoreCcnHWDevice ccnDevicNode = (CoreCcnHWDevice)devNode;
                networkNumber = ccnDevicNode.getBusNumber();
            }
        }

        natAddress = devNode.getAttribute(CoreNode.NAT_ADDRESS);
        natCcnPort = devNode.getIntAttribute(CoreNode.NAT_CCN_PORT, 0);
        automaticBBMD = devNode.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false);  // Not applicable will return false
        outOfService = devNode.getBooleanAttribute(CoreNode.DISABLED, false);

        modelNumber = devNode.getAttribute(CoreNode.MODEL_NUMBER);
        modelName = devNode.getAttribute(CoreNode.MODEL_NAME);
        localNetworkAddressSet = devNode.getBooleanAttribute(CoreNode.LOCAL_NETWORK_ADDRESS_SET, false);

        // Only full routers read a port identifier. The -1 fallback marks a missing attribute and
        // is not written out by toXmlElement.
        if(isRouter()) portIdentifier = devNode.getIntAttribute(CoreNode.PORT_IDENTIFIER, -1);

        // The model name is registered as an INDEX component, alongside the screen file registered
        // earlier.
        context.insertComponent(ComponentType.INDEX, modelName, this);

        description = devNode.getAttribute(CoreNode.DESCRIPTION);
        needsDiscovery = devNode.getBooleanAttribute(CoreNode.NEEDS_DISCOVERY, false);
        downloadOptions = devNode.getAttribute(CoreNode.DOWNLOAD_OPTIONS);
        serialNumber = devNode.getAttribute(CoreNode.SERIAL_NUMBER);
        preDeleteAttr = devNode.getAttribute(CoreNode.PRE_DELETE);
        // Without the record-download-timestamp rule, the timestamp stays null and is neither
        // exported nor applied.
        if(context.hasSpecialRecordDownloadTimestampRule())
            downloadMemoryTimestamp = devNode.getAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP);

        CoreNode driverNode;
        try {
            // A device without a DRIVER child cannot be copied; the failure is unchecked rather
            // than a CopyException.
            driverNode = targetNode.getChild(RefName.DRIVER);
        } catch (CoreNotFoundException ex) {
            throw new CJRuntimeException("Cannot find DRIVER child for " + targetNode + " reason: " + ex.getMessage());
        }
        // The driver proxy is built from the core driver node and then filled from it through the
        // same copy context, so the driver's components and paths are registered like any other
        // copied node.
        driverProxy = new ProxyEquipmentNode((CoreEquipmentNode)driverNode);
        driverProxy.copyFrom(context, driverNode);

        if(context.hasAssociationRule(CopyRules.EQUIPMENT_REF)){


            List<CoreEquipmentNode> items = devNode.getEquipment(false, true);

            if (!items.isEmpty()){

                attachments = new ArrayList<ProxyAssociation>(items.size());

                // The association type is picked in this order: equipment in category 524288 is
                // CMnet; otherwise a device in category 134217728 makes every item CCN; otherwise
                // modeled or ALC-modeled equipment is BACnet; anything else is MPX. The CCN test
                // checks the device, not the item.
                for(CoreEquipmentNode eqItem: items){
                    String assocType;

                    if(eqItem.isInCategory(524288)){
                        assocType = CMNET_EQ_ASSOC;
                    } else if(devNode.isInCategory(134217728)){
                        assocType = CCN_EQ_ASSOC;
                    } else if(eqItem.isModeled() || eqItem.isALCModeled()){
                        assocType = BACNET_EQ_ASSOC;
                    } else {
                        assocType = MPX_EQ_ASSOC;
                    }

                    // Paths are made relocatable through the context so that
                    // getAttachedEquipmentInfo can resolve them relative to the device being
                    // pasted into.
                    attachments.add(new ProxyAssociation(assocType, context.makeRelocatablePath(eqItem, eqItem.getPath())));
                }
            }
        }
    }

    /**
     * The order of steps matters. The business rules may change definition, the driver definition
     * and ccnGateway, so they run before setDeviceDefinitionAndDriver instantiates the device.
     * Instantiation in turn comes before the device number is set, so that the driver's
     * object_name node exists when restoreObjectName looks for it. It also comes before
     * attachments, which need the driver child.
     */
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        super.applyValues(context, targetNode);

        deviceTypeChangeBusinessRules(context, this, targetNode);

        CoreHWDevice devNode = (CoreHWDevice)targetNode;

        setDeviceDefinitionAndDriver(context, devNode);

        // CCN devices keep whatever number the target has, since their deviceNumber was never
        // read.
        if(!isCcnProtocol()){
            setUniqueDeviceNumber(context, devNode);
        }
        setNetAddress(context, devNode);

        // ccnGateway may have just been set by the internal-gateway business rule. The cast
        // requires the target to be a CoreBACnetHWDevice.
        if(ccnGateway)
            setupCcnNetwork(context, (CoreBACnetHWDevice)devNode);

        // These flags are written only when true; a false value leaves whatever the newly
        // instantiated device has. Turning on automatic configuration also marks the device for a
        // memory download.
        if (automaticBBMD) {
            devNode.setBooleanAttribute(CoreNode.AUTO_IP_CONFIG, automaticBBMD);
            devNode.markForMemoryDownload();
        }
        if (outOfService) {
            devNode.setBooleanAttribute(CoreNode.DISABLED, true);
        }
        if (localNetworkAddressSet) {
            devNode.setBooleanAttribute(CoreNode.LOCAL_NETWORK_ADDRESS_SET, true);
        }
        // These attributes are written even when the stored value is null; setStringAttribute
        // skips only a null attribute key.
        setStringAttribute(devNode, CoreNode.MODEL_NUMBER, modelNumber);
        setStringAttribute(devNode, CoreNode.SERIAL_NUMBER, serialNumber);
        setStringAttribute(devNode, CoreNode.DESCRIPTION, description);
        if (needsDiscovery)  {
            devNode.setBooleanAttribute(CoreNode.NEEDS_DISCOVERY, true);
        }

        setNatAddress(context, devNode);

        ScreenFileHelper.setScreen(screenFile, devNode, false);

        // Handle the equipment reference rule here.

        if(attachments != null){
            // Equipment is first resolved and validated one item at a time, then attached as one
            // list. That way canAttachToDriver sees a running count, and instance numbers are
            // compared only after all items are placed.
            List<AttachedEquipmentInfo> attachedEquipmentInfo = getAttachedEquipmentInfo(context, devNode);
            attachEquipmentInfo(context, devNode, attachedEquipmentInfo);
        }

        // A failure to set the pre-delete or timestamp attribute, or to request the cancellation,
        // is swallowed so the rest of the paste continues.
        try{
            if(preDeleteAttr != null)
                devNode.setAttribute(CoreNode.PRE_DELETE, preDeleteAttr);
            if(downloadMemoryTimestamp != null){
                devNode.setAttribute(CoreNode.MEMORY_DOWNLOAD_TIMESTAMP, downloadMemoryTimestamp);
                // A timestamp of "0" is stored but does not request a cancellation; any other
                // value queues a cancellation for this device's network task in its session.
                if(!"0".equals(downloadMemoryTimestamp))
                    NetworkActionCommander.requestDownloadCancelation(Collections.singletonList(new NetworkTaskId(devNode)), devNode.getSession());
            }
        }catch(CJException ex){
            // Ignore these exceptions
        }

        // Only node type 233 gets the port identifier written back; it is also the node type the
        // CoreHWDevice constructor maps to routers.
        if(devNode.getNodeType() == 233){
            devNode.setIntAttribute(CoreNode.PORT_IDENTIFIER, portIdentifier);
        }

        try {
            // downloadOptions is null only when it was neither copied nor read from XML with a
            // parameter element; otherwise fromXmlElement defaults it to the MARKER setting.
            if(downloadOptions != null) targetNode.setAttribute(CoreNode.DOWNLOAD_OPTIONS, downloadOptions);
        }
        catch (CJDataValueException e) {
            throw new PasteException("Can not set DOWNLOAD_OPTIONS on device node " + targetNode + " to " + downloadOptions, e);
        }
    }

    /**
     * Under the AOPEN system import rule, the gateway's existing CCN/IP connection is only
     * checked. Otherwise the CCN group is ensured through the shared CCN proxy helper.
     */
    private void setupCcnNetwork(PasteContextImpl context, CoreBACnetHWDevice devNode) {
        if(context.getRules().hasRule(PasteRules.AOPEN_SYSTEM_IMPORT)){
            handleAopenGateway(context, devNode);
        } else {
            ProxyEquipmentNode.getCcnProxyHelper().ensureCcnGroup(devNode);
        }
    }

    /**
     * Attach the given equipment information to the given device and report
     * any change of the instance numbers assigned to the attached equipment.
     *
     * @param context the paste context
     * @param devNode the device to receive attachments
     * @param attachedEquipmentInfo the attachment info
     */
    private void attachEquipmentInfo(PasteContextImpl context, CoreHWDevice devNode, List<AttachedEquipmentInfo> attachedEquipmentInfo) {
        // Convert the AttachedEquipmentInfo list to a list of CoreEquipmentNodes
        List<CoreEquipmentNode> equipmentNodes = new ArrayList<CoreEquipmentNode>();

        for (AttachedEquipmentInfo equipmentInfo : attachedEquipmentInfo) equipmentNodes.add(equipmentInfo.eqNode);

        // Attach equipment then check for instance number changes and update proxies for new numbers
        if(context.getRules().hasRule(PasteRules.PRESERVE_OBJECT_NAME)){
            // PRESERVE_OBJECT_NAME selects the five-argument attachEquipment overload; the boolean
            // arguments are passed as written.
            devNode.attachEquipment(equipmentNodes, true, false, false, true);
        } else {
            devNode.attachEquipment(equipmentNodes, true, false);
        }
        // Each preferred number was read from its equipment node before attaching. A difference
        // means attaching renumbered it: for example, preferred 5 and assigned 7 reports an
        // INSTANCE_NUMBER conflict from "5" to "7".
        for(int i = 0; i < attachedEquipmentInfo.size(); i++) {
            AttachedEquipmentInfo attachedEqInfo = attachedEquipmentInfo.get(i);
            CoreEquipmentNode attachedEq = attachedEqInfo.eqNode;

            int preferredInstanceNumber = attachedEqInfo.preferredInstanceNumber;
            int assignedInstanceNumber = attachedEq.getProgramNumber();

            if(preferredInstanceNumber != assignedInstanceNumber){
                context.conflictFound(ProxyConflictConstant.INSTANCE_NUMBER, attachedEq, Integer.toString(preferredInstanceNumber), Integer.toString(assignedInstanceNumber));
            }

            ProxyEquipmentNode proxyEquipmentNode = attachedEqInfo.proxy;
            // Only equipment that came with a proxy and reports itself as CR equipment gets its
            // CCN settings updated against the new device. isCcnEquipment treats a CJException as
            // false.
            if (proxyEquipmentNode != null && isCcnEquipment(attachedEq)) {
                proxyEquipmentNode.updateCcnDevice(context, attachedEq, devNode);
            }
        }
    }

    /**
     * Get the proxy equipment nodes that were found in the clipping that need to be
     * added to the reinstantiated device.
     * @param context the context
     * @param devNode the device being paste into
     * @return the proxy equipment nodes to attach
     */
    private List<AttachedEquipmentInfo> getAttachedEquipmentInfo(PasteContextImpl context, CoreHWDevice devNode){
        List<AttachedEquipmentInfo> attachedEquipmentInfo = new ArrayList<AttachedEquipmentInfo>();

        for(ProxyAssociation assoc: attachments){
            // Each stored target is resolved relative to the paste target and then evaluated from
            // the session root. A path that fails to evaluate is reported as
            // ATTACHMENT_EQ_NOT_FOUND and skipped.
            String path = context.resolvePath(devNode, assoc.getTarget());
            try {
                CoreEquipmentNode eqToAttach = (CoreEquipmentNode)devNode.getSession().getRoot().evalToNode(path);
                // Equipment already attached to a device is reported and skipped rather than
                // moved.
                if(eqToAttach.isAttachedToDevice()){
                    context.problemFound(ProxyConflictConstant.ALREADY_ATTACHED, devNode, "Equipment \"" + eqToAttach + "\" is already attached to another device");
                } else { // Check that it can be attached
                    try {
                        CoreEquipmentNode driver = (CoreEquipmentNode)devNode.getChild("driver");
                        // The count passed is the number of items accepted so far plus this one;
                        // with two accepted, the third candidate is checked with 3. A rejected
                        // item does not raise the count, because continue skips the add.
                        eqToAttach.canAttachToDriver(driver, (attachedEquipmentInfo.size() + 1));
                    } catch (EquipmentValidationException e) {
                        context.problemFound(ProxyConflictConstant.CANNOT_ATTACH_EQUIPMENT, devNode, e.getMessage());
                        continue;
                    } catch (CJException e) {
                        context.problemFound(ProxyConflictConstant.CANNOT_ATTACH_EQUIPMENT, devNode, e.getMessage());
                        continue;
                    }

                    // attachEquipmentInfo tolerates a null proxy from this lookup; it only skips
                    // the CCN update for that item.
                    ProxyEquipmentNode proxy = (ProxyEquipmentNode)context.findProxy(assoc);
                    // The program number read here, before attachEquipment runs, is kept as the
                    // preferred instance number.
                    AttachedEquipmentInfo info = new AttachedEquipmentInfo(eqToAttach, proxy, eqToAttach.getProgramNumber());

                    // NOTE: The equipment does NOT get added to the device at this point.  It gets
                    //       added via a call to attachEquipment(...) once all attached equipment
                    //       information can be collected.

                    attachedEquipmentInfo.add(info);        // Add it to the list
                }
            } catch (CoreExpressionException ex){
                context.problemFound(ProxyConflictConstant.ATTACHMENT_EQ_NOT_FOUND, devNode, "Cannot find equipment \"" + path + "\" to attach to this device");
            }
        }
        return attachedEquipmentInfo;
    }

    /**
     * Checks the stored device number against the DeviceEnumerator when it is active, or against
     * the session otherwise. On a clash, the next free number comes from the same source, and a
     * DEVICE_ID conflict is reported from the old number to the new one. With an active
     * enumerator, the final number is reserved so later devices in the same import cannot take it.
     */
    private void setUniqueDeviceNumber(PasteContextImpl context, CoreHWDevice devNode){
        boolean isUniqueDeviceNumber;
        // First check to see if the DeviceEnumerator is handling the device numbers
        // for this import.
        DeviceEnumerator deviceEnumerator = context.getPasteDeviceEnumerator();
        if (deviceEnumerator.isActive()){
            isUniqueDeviceNumber = deviceEnumerator.isUnique(deviceNumber);
        }else{
            isUniqueDeviceNumber =  CoreHWDevice.isUniqueDeviceNumber(devNode.getSession(), deviceNumber);
        }
        if(!isUniqueDeviceNumber){
            int oldDeviceNumber = deviceNumber;
            //Obtain the next device number using the DeviceEnumerator if it is being used or else
            //ask the session for the next available number
            if (deviceEnumerator.isActive()){
                deviceNumber = deviceEnumerator.allocateNext();
            }else{
                deviceNumber = CoreHWDevice.getNextDeviceNumber(devNode.getSession());
            }
            context.conflictFound(ProxyConflictConstant.DEVICE_ID, devNode, Integer.toString(oldDeviceNumber), Integer.toString(deviceNumber));
        }

        // The object name is read before the number is written so that it can be written back
        // afterward. That happens only when the number was kept and the AUTOBUILDER rule is
        // absent.
        String savedObjectName = preserveObjectName(devNode);
        devNode.setDeviceNumber(deviceNumber);
        if(isUniqueDeviceNumber && !context.getRules().hasRule(PasteRules.AUTOBUILDER))
            restoreObjectName(savedObjectName, devNode);

        if(!isUniqueDeviceNumber && devNode.supportsAutoGeneratedDeviceID()){
            try{
                CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice)devNode;
                if(bacnetDevice.getUsesAutoGeneratedDeviceID())
                    bacnetDevice.setUsesAutoGeneratedDeviceID(false);
            }catch(CJException ex){
                if(trace.on)
                    trace.error("Cannot set auto-assigned device id parameter", ex);
            }
        }

        if (deviceEnumerator.isActive()){
            deviceEnumerator.reserve(deviceNumber);
        }
    }

    private String preserveObjectName(CoreHWDevice device) {
        return device.getObjectName();
    }

    /**
     * A null or empty name is not restored. The name goes to the object_name child of the driver's
     * device child; if that node is missing, the failure is traced and otherwise ignored.
     */
    private void restoreObjectName(String objectName, CoreHWDevice device) {
        if (objectName == null || objectName.isEmpty()) return;

        try {
            CoreNode objectNameNode = device.getDriver().getChild("device").getChild("object_name");
            objectNameNode.setValueString(objectName);
        } catch (CoreNotFoundException ex){
            if (trace.general) trace.error("Can't get object name for device \"" + toString() + "\": ", ex);
        }
    }

    /**
     * Instantiation uses the vendor, definition and model name, which the business rules may have
     * rewritten. A failure there becomes a PasteException, while a missing DRIVER child afterward
     * is unchecked. The driver proxy's values are then applied to the new driver node.
     */
    private void setDeviceDefinitionAndDriver(PasteContextImpl context, CoreHWDevice devNode) throws PasteException{
        try {
            devNode.instantiateDevice(vendor, definition, true, modelName);
        } catch (CJException e) {
            throw new PasteException("Cannot instantiate device for " + devNode + " reason: "+e.getMessage());
        }

        CoreNode driverNode;
        try {
            driverNode = devNode.getChild(RefName.DRIVER);
        } catch (CoreNotFoundException ex) {
            throw new CJRuntimeException("Cannot find DRIVER child for " + devNode + " reason: " + ex.getMessage());
        }
        driverProxy.applyValues(context, driverNode);
    }

    private boolean isCcnEquipment(CoreEquipmentNode attachedEq) {
        try{
            return attachedEq.isCREquipment();
        } catch(CJException ex){
            return false;
        }
    }

    /**
     * The connection is never changed here. A missing CCN connection, or a gateway_address that is
     * null or differs from macAddress, is only reported, and any CJException during the lookup is
     * reported as a problem as well.
     */
    private void handleAopenGateway(PasteContextImpl context, CoreHWDevice devNode) {
        try {
            CoreNode myConnNode = ccnCoreHelper.findCcnConnection(devNode);

            if(myConnNode == null){
                String msg = "CCN/IP connection has not been created and was not configured for this gateway device. " + devNode;
                context.problemFound(ProxyConflictConstant.CCNIP_CONNECTION_CHANGE_NEEDED, devNode, msg);
            } else {
                CoreNode gatewayAddress = myConnNode.getChild("gateway_address");
                String oldMacAddress = gatewayAddress.getValueString();
                if(oldMacAddress == null || !oldMacAddress.equals(macAddress))
                    context.conflictFound(ProxyConflictConstant.CCNIP_CONNECTION_CHANGE_NEEDED, gatewayAddress, oldMacAddress, macAddress);
            }
        } catch (CJException e){
            String msg = "Cannot setup gateway address on the CCN/IP connection for " + devNode;
            context.problemFound(ProxyConflictConstant.CCNIP_CONNECTION_CHANGE_NEEDED, devNode, msg);
        }
    }

    /**
     * The address values depend on the protocol. CMnet and CCN use the MAC only. MPX and BACnet
     * either rebuild the address from moduleNumber, with the fixed prefix plus the default mask
     * and gateway (module number 45 gives the prefix followed by 45), or use the stored values.
     */
    private void setNetAddress(PasteContextImpl context, CoreHWDevice devNode) throws PasteException {
        String useMacAddress;
        String useSubnetAddress = null;
        String useGatewayAddress = null;

        if(isCmnetProtocol() || isCcnProtocol()){
            useMacAddress = macAddress;
        }else {
            if (moduleNumber != null) {
                devNode.setBooleanAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS, true);
                useMacAddress = "192.168.168." + moduleNumber;
                useSubnetAddress = DEFAULT_SUBNET_MASK;
                useGatewayAddress = DEFAULT_GATEWAY_ADDRESS;
            } else {
                useMacAddress = macAddress;
                useSubnetAddress = subnetAddress;
                useGatewayAddress = gatewayAddress;
                // The use-default flag is cleared only when a subnet mask or gateway was stored;
                // with neither, the target's flag is left unchanged.
                if (useSubnetAddress != null || useGatewayAddress != null) {
                    devNode.setBooleanAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS, false);
                }
            }
        }

        try{
            final CoreNetwork network = (CoreNetwork)devNode.getParent();

            // A network configuration problem is reported without stopping the paste.
            validateDeviceForNetwork(devNode, context);

            // Don't bother checking the MAC address if it will get synced up with the instance number
            boolean isMacSyncedWithDeviceInstance = devNode instanceof CoreBACnetHWDevice && ((CoreBACnetHWDevice)devNode).isMacAddressSyncableWithDeviceInstance(useMacAddress);

            if (!isMacSyncedWithDeviceInstance) {
                String newMacAddress = useMacAddress;

                try {
                    // A valid address is kept as is when the site has devices behind NAT;
                    // otherwise it is made unique on the network, with a MAC_ADDRESS conflict if
                    // it changed. An invalid address is replaced by the network's next address and
                    // reported as a problem.
                    if(CoreNetworkUtility.isValidMacAddress(useMacAddress, network.getMediaType())) {
                        boolean deviceBehindNat = ((CoreSiteNode) network.findMySite()).areDevicesBehindNat();
                        if (trace.verbose) trace.info("Device is" + ((deviceBehindNat)?"":" not") + " behind NAT ");
                        if (!deviceBehindNat) {
                            // Devices behind NAT keep their address; all others get a unique one
                            newMacAddress = network.makeUniqueMacAddress(useMacAddress, null);
                            if (!useMacAddress.equals(newMacAddress)) {
                                context.conflictFound(ProxyConflictConstant.MAC_ADDRESS, devNode, useMacAddress, newMacAddress);
                            }
                        }
                    } else {
                        newMacAddress = network.getNextMacAddress();
                        context.problemFound(ProxyConflictConstant.MAC_ADDRESS, devNode,
                                             "MAC address \"" +  useMacAddress + "\" not valid for " + network.getMediaType() +
                                             " network.  Changed to \"" + newMacAddress + "\".");
                    }
                } catch (CoreNotFoundException e) {
                    // When the site cannot be found, newMacAddress still holds the chosen address,
                    // which is then written unchanged.
                    if (trace.on) trace.error("Could not find site for network at " + network.getPath(), e);
                    e.printStackTrace();
                } catch (AddressNotUniqueException e) {
                    newMacAddress = useMacAddress;
                    context.problemFound(ProxyConflictConstant.MAC_ADDRESS, devNode,
                            "Could not find unique MAC address to use.  Using original, non-unique address instead.");
                }catch(ClassCastException ex) {
                    // A site that is not a CoreSiteNode also leaves the chosen address unchanged.
                    newMacAddress = useMacAddress;
                }
                // The MAC is written only on this branch; a MAC that syncs with the device
                // instance is not written here.
                devNode.setAttribute(CoreNode.MAC_ADDRESS, newMacAddress);

            }
            // Subnet and gateway are written only when set, which never happens for CMnet or CCN,
            // because both stay null on that path.
            if(useSubnetAddress != null){
                devNode.setAttribute(CoreNode.SUBNET_MASK, useSubnetAddress);
            }

            if(useGatewayAddress != null){
                devNode.setAttribute(CoreNode.DEFAULT_GATEWAY, useGatewayAddress);
            }
            // The -1 marker means no bus number was captured, so the target's network number is
            // left as it is.
            if(isCcnProtocol() && networkNumber != -1)
                devNode.setIntAttribute(CoreNode.NETWORK_NUMBER, networkNumber);
        }catch(CJDataValueException ex){
            throw new PasteException("Failed to set attribute: " + ex.getMessage());
        }
    }

    /**
     * The static disableIPNetworkCheck switch turns this check off for all instances at once.
     */
    private void validateDeviceForNetwork(CoreHWDevice devNode, PasteContextImpl context){
        if(disableIPNetworkCheck)
            return;

        try {
            // Validate that the device is valid on its network
            TreeValidationUtility.validateNetworks(devNode, false);
        } catch (TreeValidationUtility.TreeValidationException e) {
            context.problemFound(ProxyConflictConstant.NETWORK_CONFIGURATION, devNode,
                    "Invalid network configuration: "+e.getMessage());
        }
    }

    /**
     * Combines the NAT address and CCN port into one address string through CcnCoreHelper. If that
     * combination is already used on the network, a unique one is requested and its port is taken
     * back out, with 0 as the fallback. A resulting port of 0 clears the attribute, and any other
     * port is written. If no unique combination can be found, the original port is kept and a
     * problem is reported.
     */
    private void setNatCcnPort(PasteContextImpl context, CoreHWDevice devNode, String newNatAddress) throws PasteException {
        // only do stuff if natCcnPort is not equal to default value (0)
        if(natCcnPort != 0){
            int newNatCcnPort = natCcnPort;
            
            try {
	            String originalAddrStr = new CcnCoreHelper().getNatAddressForCcn(newNatAddress, natCcnPort);
	            CoreNetwork network = (CoreNetwork)devNode.getParent();
	            if (!network.isUniqueNatAddress(originalAddrStr, null)){
	                String newAddrString = network.makeUniqueNatAddress(originalAddrStr, null);
	                if (!originalAddrStr.equals(newAddrString)){
	                    newNatCcnPort = CJCommUtility.getPortFromIPAddress(newAddrString,0);
	                    context.conflictFound(ProxyConflictConstant.NAT_ADDRESS, devNode, originalAddrStr, newAddrString);
	                }
	            }
            } catch (AddressNotUniqueException e) {
                // cannot set new port for this NAT
                context.problemFound(ProxyConflictConstant.NAT_ADDRESS, devNode,
                        "Could not find unique NAT address to use.  Using original, non-unique address instead.");
            }
            
            // if new valid nat port is zero - reset to null
            if(newNatCcnPort == 0){
            	devNode.clearAttribute(CoreNode.NAT_CCN_PORT);
            }
            // otherwise set new nat port
            else
            	devNode.setIntAttribute(CoreNode.NAT_CCN_PORT, newNatCcnPort);	
        }
    }
    
    private void setNatAddress(PasteContextImpl context, CoreHWDevice devNode) throws PasteException {
        if(natAddress != null){
            String newNatAddress = natAddress;
            if (natAddress.length() > 0 && !natAddress.equals("0.0.0.0")){
                // If there is a NAT address present, make sure that its configurable with what we have
                try{
                    boolean systemNatEnabled = devNode.evalToNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE);
                    if (!systemNatEnabled){
                        context.problemFound(ProxyConflictConstant.SYSTEM_NAT_DISABLED, devNode,
                                "Device " + devNode + " has a NAT address specified, but the system does not have NAT enabled.");
                    }
                    if (!((CoreSiteNode)devNode.findMySite()).areDevicesBehindNat()){
                        context.problemFound(ProxyConflictConstant.DEVICE_NAT_DISABLED, devNode,
                                "Device " + devNode + " has a NAT address specified, but its site does not have NAT for devices enabled.");
                    }
                    CoreNetwork network = (CoreNetwork)devNode.getParent();
                    if (!network.isUniqueNatAddress(natAddress, null)){
                        newNatAddress = network.makeUniqueNatAddress(natAddress, null);
                        if (!natAddress.equals(newNatAddress)){
                            context.conflictFound(ProxyConflictConstant.NAT_ADDRESS, devNode, natAddress, newNatAddress);
                        }
                    }
                }catch (CoreNotFoundException ignored){
                } catch (CoreExpressionException e) {
                } catch (AddressNotUniqueException e) {
                    context.problemFound(ProxyConflictConstant.NAT_ADDRESS, devNode,
                            "Could not find unique NAT address to use.  Using original, non-unique address instead.");
                }
            }
            try{
                devNode.setAttribute(CoreNode.NAT_ADDRESS, newNatAddress);
                // The CCN port is checked against the address actually written, so a NAT address
                // changed for uniqueness is combined with the port.
                setNatCcnPort(context, devNode, newNatAddress);
            }catch(CJDataValueException ex){
                throw new PasteException("Failed to set attribute: " + ex.getMessage());
            }
        }
    }

    /**
     * A null attribute key is skipped without error; a data-value failure becomes a
     * PasteException.
     */
    private void setStringAttribute(CoreNode node, NodeAttribute attr, String value) throws PasteException{
        if(attr != null){
            try{
                node.setAttribute(attr, value);
            }catch(CJDataValueException ex){
                throw new PasteException("Failed to set attribute: " + ex.getMessage());
            }
        }
    }

    /**
     * Builds the master definition path from the two halves of type, with MPX sharing the bacnet
     * source. For example, TYPE_MPX_HALF_ROUTER (0x0401) gives
     * /defs/master/bacnet/new_device_half_router. A type without a recognized protocol bit or
     * hardware bit throws.
     */
    protected String getCloneSource(){
        String protocol;
        switch(type & TYPE_PROTOCOL_MASK){
            case TYPE_MPX: // MPX devices are cloned from the bacnet source
            case TYPE_BACNET:
                protocol = "bacnet";
                break;
            case TYPE_CMNET:
                protocol = "cmnet";
                break;
            case TYPE_CCN:
                protocol = "carrier";
                break;
            default:
                throw new IllegalStateException("Device type (" + type + ") not handled");
        }

        String hardware;
        switch(type & TYPE_HARDWARE_MASK){
            case TYPE_DEVICE:
                hardware = "new_device";
                break;
            case TYPE_ROUTER:
                hardware = "new_device_router";
                break;
            case TYPE_HALF_ROUTER:
                hardware = "new_device_half_router";
                break;
            default:
                throw new IllegalStateException("Device type (" + type + ") not handled");
        }

        return "/defs/master/" + protocol + "/" + hardware;
    }

    /**
     * The String constructor and getXmlElementName both use indexes 0 to 7 by position, so the
     * order here must stay in step with both.
     */
    static final String xmlElementNames[] = {
            "MPX-DEVICE",
            "MPX-ROUTER",
            "MPX-HALF-ROUTER",
            "BACNET-DEVICE",
            "BACNET-ROUTER",
            "BACNET-HALF-ROUTER",
            "CMNET-DEVICE",
            "CMNET-GATEWAY"
    };

    /**
     * Only the eight MPX, BACnet and CMnet types map to names; the CCN types reach the default
     * case and throw.
     */
    public String getXmlElementName(){
        switch (type){
            case TYPE_MPX_DEVICE: return xmlElementNames[0];
            case TYPE_MPX_ROUTER: return xmlElementNames[1];
            case TYPE_MPX_HALF_ROUTER: return xmlElementNames[2];
            case TYPE_BACNET_DEVICE: return xmlElementNames[3];
            case TYPE_BACNET_ROUTER: return xmlElementNames[4];
            case TYPE_BACNET_HALF_ROUTER: return xmlElementNames[5];
            case TYPE_CMNET_DEVICE: return xmlElementNames[6];
            case TYPE_CMNET_GATEWAY: return xmlElementNames[7];
            default:
                throw new IllegalStateException("Device type (" + type + ") not handled");
        }
    }

    /**
     * vendor, definition and the driver element go on baseElem; everything else goes into
     * paramElem, mostly only when set. Boolean flags are written as empty elements whose presence
     * means true, matching the getChild checks in fromXmlElement.
     */
    public void toXmlElement(Element baseElem, Element paramElem){
        super.toXmlElement(baseElem, paramElem);

        baseElem.setAttribute("vendor", vendor);
        baseElem.setAttribute("definition", definition);

        Element driverElem = createToXmlElement(driverProxy);
        baseElem.addContent(driverElem);

        if(screenFile != null){
            JDomHelper.addChildWithText(paramElem, "SCREEN-FILE", screenFile);
        }
        if(deviceNumber != 0){
            JDomHelper.addChildWithText(paramElem, "DEVICE-NUMBER", String.valueOf(deviceNumber));
        }
        // A module number replaces the three explicit address entries, matching copyFrom, which
        // fills only one of the two forms.
        if(moduleNumber != null){
            JDomHelper.addChildWithText(paramElem, "MODULE-NUMBER", moduleNumber);
        } else {
            if(macAddress != null){
                JDomHelper.addChildWithText(paramElem, "MAC-ADDRESS", macAddress);
            }
            if(subnetAddress != null){
                JDomHelper.addChildWithText(paramElem, "SUBNET-ADDRESS", subnetAddress);
            }
            if(gatewayAddress != null){
                JDomHelper.addChildWithText(paramElem, "GATEWAY-ADDRESS", gatewayAddress);
            }
        }
        if(isRouter() && portIdentifier > 0){
            JDomHelper.addChildWithText(paramElem, "PORT-IDENTIFIER", String.valueOf(portIdentifier));
        }
        if(natAddress != null){
            JDomHelper.addChildWithText(paramElem, "NAT-ADDRESS", natAddress);
            if(natCcnPort != 0){
                JDomHelper.addChildWithText(paramElem, "NAT-CCN-PORT", String.valueOf(natCcnPort));
            }
        }
        if(automaticBBMD){
            JDomHelper.addChild(paramElem, "AUTOMATIC-BBMD");
        }
        if (outOfService) {
            JDomHelper.addChild(paramElem, "OUT-OF-SERVICE");
        }
        if(networkNumber != -1 && isCcnProtocol()){
            JDomHelper.addChildWithText(paramElem, "NETWORK-NUMBER", String.valueOf(networkNumber));
        }
        // The element is written only when ccnGateway is true, so its text is always TRUE.
        if(ccnGateway){
            JDomHelper.addChildWithText(paramElem, "CCN-GATEWAY", (ccnGateway)?"TRUE":"FALSE");
        }
        if(modelNumber != null){
            JDomHelper.addChildWithText(paramElem, "MODEL-NUMBER", modelNumber);
        }
        if(modelName != null){
            JDomHelper.addChildWithText(paramElem, "MODEL-NAME", modelName);
        }
        if(serialNumber != null){
            JDomHelper.addChildWithText(paramElem, "SERIAL-NUMBER", serialNumber);
        }
        if(description != null){
            JDomHelper.addChildWithText(paramElem, "DESCRIPTION", description);
        }
        if(preDeleteAttr != null){
            JDomHelper.addChildWithText(paramElem, "PRE-DELETE", preDeleteAttr);
        }
        if(downloadMemoryTimestamp != null){
            JDomHelper.addChildWithText(paramElem, "DOWNLOAD-MEMORY-TIMESTAMP", downloadMemoryTimestamp);
        }
        if(needsDiscovery){
            JDomHelper.addChild(paramElem, "NEEDS-DISCOVERY");
        }
        if(downloadOptions != null){
            JDomHelper.addChildWithText(paramElem, "DOWNLOAD-OPTIONS", downloadOptions);
        }
        // Each attachment is written as an element named after its association type, with its
        // relocatable path as the text.
        if(attachments != null){
            for(ProxyAssociation assoc: attachments){
                JDomHelper.addChildWithText(paramElem, assoc.getType(), assoc.getTarget());
            }
        }
    }

    /**
     * Reads what toXmlElement writes. The driver child is looked up by a protocol-specific name,
     * so the constructor must already have set the type, and a missing driver element throws. With
     * a null paramElem, only vendor, definition and the driver are read.
     */
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
        super.fromXmlElement(baseElem, paramElem);

        vendor = baseElem.getAttributeValue("vendor");
        definition = baseElem.getAttributeValue("definition");

        Element driverElem = null;

        if(isMpxProtocol()){
            driverElem = baseElem.getChild("MPX-DRIVER");
        } else if(isBACnetProtocol()){
            driverElem = baseElem.getChild("BACNET-DRIVER");
        } else if(isCmnetProtocol()){
            driverElem = baseElem.getChild("CMNET-DRIVER");
        } else if(isCcnProtocol()){
            driverElem = baseElem.getChild("CARRIER-DRIVER");
        }
        if(driverElem == null){
            throw new XMLInputException("Device does not have a driver specified");

        }

        driverProxy = (ProxyEquipmentNode)createFromXmlElement(driverElem);
        driverElem.detach();

        if(paramElem != null){
            screenFile = paramElem.getChildTextTrim("SCREEN-FILE");

            String deviceNumberText = paramElem.getChildTextTrim("DEVICE-NUMBER");

            // Without DEVICE-NUMBER, the number keeps its current value, which is 0 for a new
            // proxy. Non-numeric text throws an XMLInputException.
            if(deviceNumberText != null){
                try {
                    deviceNumber = Integer.parseInt(deviceNumberText);
                } catch (NumberFormatException e){
                    throw new XMLInputException("body of DEVICE-NUMBER tag must be an integer, was: " + deviceNumberText);
                }
            }
            moduleNumber = paramElem.getChildTextTrim("MODULE-NUMBER");
            // The address fields are read only when there is no module number. When there is one,
            // they stay null and setNetAddress builds the address from the module number.
            if(moduleNumber == null){
            	macAddress = paramElem.getChildTextTrim("MAC-ADDRESS");
            	subnetAddress = paramElem.getChildTextTrim("SUBNET-ADDRESS");
            	gatewayAddress = paramElem.getChildTextTrim("GATEWAY-ADDRESS");
            }

            if(isCcnProtocol()){
                String networkNumberText = paramElem.getChildTextTrim("NETWORK-NUMBER");
                if(networkNumberText != null)
                    networkNumber = Integer.parseInt(networkNumberText);
            }

            String ccnGatewayText = paramElem.getChildTextTrim("CCN-GATEWAY");

            // Only the exact text TRUE sets the flag; other text clears it, and an absent element
            // leaves it unchanged.
            if(ccnGatewayText != null)
                ccnGateway = "TRUE".equals(ccnGatewayText);

            natAddress = paramElem.getChildTextTrim("NAT-ADDRESS");
            String natCcnPortStr = paramElem.getChildTextTrim("NAT-CCN-PORT");
            // An absent or empty NAT-CCN-PORT leaves the port at 0, which setNatCcnPort treats as
            // no port.
            if(natCcnPortStr != null && !natCcnPortStr.isEmpty())
                natCcnPort = Integer.valueOf(natCcnPortStr);
            
            automaticBBMD = (paramElem.getChild("AUTOMATIC-BBMD") != null);
            outOfService = (paramElem.getChild("OUT-OF-SERVICE") != null);

            downloadMemoryTimestamp = paramElem.getChildTextTrim("DOWNLOAD-MEMORY-TIMESTAMP");

            modelNumber = paramElem.getChildTextTrim("MODEL-NUMBER");
            modelName = paramElem.getChildTextTrim("MODEL-NAME");
            serialNumber = paramElem.getChildTextTrim("SERIAL-NUMBER");
            preDeleteAttr = paramElem.getChildTextTrim("PRE-DELETE");
            description = paramElem.getChildTextTrim("DESCRIPTION");
            needsDiscovery = (paramElem.getChild("NEEDS-DISCOVERY") != null);

            String portIdentifierText = paramElem.getChildTextTrim("PORT-IDENTIFIER");
            // Without PORT-IDENTIFIER, the default of 1 is kept.
            if(portIdentifierText != null){
                try{
                    portIdentifier = Integer.parseInt(portIdentifierText);
                } catch (NumberFormatException ex){
                    throw new XMLInputException("Invalid PORT_IDENTIFIER \"" + portIdentifierText + "\": " + ex);
                }
            }

            String downloadOptionsElement = paramElem.getChildTextTrim("DOWNLOAD-OPTIONS");
            // A missing DOWNLOAD-OPTIONS element is replaced by the MARKER setting, so a pasted
            // device always gets the attribute written.
            downloadOptions = downloadOptionsElement == null? CoreHWDevice.DownloadOptionSetting.MARKER.toString() : downloadOptionsElement;

            // All four association types are collected into one list, in this order; the list
            // stays null when none are present.
            processAttachmentsFromXml(paramElem, MPX_EQ_ASSOC);
            processAttachmentsFromXml(paramElem, BACNET_EQ_ASSOC);
            processAttachmentsFromXml(paramElem, CMNET_EQ_ASSOC);
            processAttachmentsFromXml(paramElem, CCN_EQ_ASSOC);
        }
    }

    public boolean isCCNGateway(){
        // A device with the ivu embedded router definition is always treated as a CCN gateway
        if (CcnDeviceType.IVU_EMBED_ROUTER.getBacnetDefinitionName().equals(definition))
            return true;
        return ccnGateway;
    }

    /**
     * For example, TYPE_MPX_HALF_ROUTER (0x0401) masks to 0x0400, so isHalfRouter is true while
     * isDevice and isRouter are false.
     */
    private boolean isDevice(){
        return (type & TYPE_HARDWARE_MASK) == TYPE_DEVICE;
    }

    private boolean isRouter(){
        return (type & TYPE_HARDWARE_MASK) == TYPE_ROUTER;
    }

    private boolean isHalfRouter(){
        return (type & TYPE_HARDWARE_MASK) == TYPE_HALF_ROUTER;
    }

    private boolean isCmnetProtocol(){
        return (type & TYPE_PROTOCOL_MASK) == TYPE_CMNET;
    }

    private boolean isCcnProtocol(){
        return (type & TYPE_PROTOCOL_MASK) == TYPE_CCN;
    }

    private boolean isBACnetProtocol(){
        return (type & TYPE_PROTOCOL_MASK) == TYPE_BACNET;
    }

    private boolean isMpxProtocol(){
        return (type & TYPE_PROTOCOL_MASK) == TYPE_MPX;
    }

    /**
     * Called once per association type. The shared list is created on the first type that has
     * entries, and later calls append to it.
     */
    private void processAttachmentsFromXml(Element paramElem, String attachmentType){
        List attachmentList = paramElem.getChildren(attachmentType);
        if(!attachmentList.isEmpty() && attachments == null)
            attachments = new ArrayList<ProxyAssociation>();
        for(Object anAttachmentList : attachmentList){
            Element el = (Element) anAttachmentList;
            attachments.add(new ProxyAssociation(attachmentType, el.getTextTrim()));
        }
    }

    /**
     * Each rule is tested with match and, if it matches, applied with process, all before the
     * device is instantiated.
     */
    private interface businessRule {
        public boolean match(ProxyDeviceNode node);

        public void process(PasteContextImpl context, ProxyDeviceNode node, CoreNode targetNode)
            throws PasteException;
    }

    /**
     * Converts an embedded-router definition to the plain router definition and clears the driver
     * definition. It marks the device as a CCN gateway, blanks model name, serial number and
     * download timestamp, and reports a DEVICE_TYPE_CHANGE problem.
     */
    private class brInternalGateway implements businessRule {
        public boolean match(ProxyDeviceNode node){
            if (CcnDeviceType.IVU_EMBED_ROUTER.getBacnetDefinitionName().equals(node.getDefinition()))
                return true;
            return false;
        }

        /**
         * driverProxy and macAddress below belong to the enclosing instance;
         * deviceTypeChangeBusinessRules is called with this as pnode, so they are the same
         * object's fields. Each override is added only if the driver does not already have it.
         */
        public void process(PasteContextImpl context, ProxyDeviceNode pnode, CoreNode node) throws PasteException
        {
            pnode.setDefinition(CcnDeviceType.IVU_ROUTER.getBacnetDefinitionName());
            pnode.driverProxy.setDefinition(null);

            pnode.ccnGateway = true;

            context.problemFound(ProxyConflictConstant.DEVICE_TYPE_CHANGE, node, "Internal Gateway was converted " +
                                                                              "to an External Gateway.");
            pnode.modelName = "";
            pnode.serialNumber = "";
            pnode.downloadMemoryTimestamp = "";

            // Add override parameters to driver
            driverProxy.addOverrideIfDoesntExist("ipdpars/ipd_ccn_mem/ccnpars/bdevicetype", "1");
            driverProxy.addOverrideIfDoesntExist("ipdpars/ipd_ccn_mem/ccnpars/addrdevice/belement", "237");

            if (macAddress != null)
            {
                StringTokenizer toks = new StringTokenizer(macAddress, ".");

                // A dotted address with at least four parts supplies its first four parts as the
                // four gateway octet overrides; with fewer parts, no octet overrides are added.
                if (toks.countTokens() >= 4) {
                    driverProxy.addOverrideIfDoesntExist("ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet1", toks.nextToken());
                    driverProxy.addOverrideIfDoesntExist("ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet2", toks.nextToken());
                    driverProxy.addOverrideIfDoesntExist("ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet3", toks.nextToken());
                    driverProxy.addOverrideIfDoesntExist("ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet4", toks.nextToken());
                }
            }

            // Only the exact default display name is renamed; any other name is kept.
            if ("USB CCN Gateway".equals(node.getDisplayName()))
                node.setDisplayName("CCN Gateway");
        }
    }

    /**
     * Performs the same conversion for the open external-router definition, but without the CCN
     * gateway flag or the driver overrides.
     */
    private class brInternalRouter implements businessRule {
        public boolean match(ProxyDeviceNode node){
            if ("ivuopen_exprouter".equals(node.getDefinition()))
                return true;
            return false;
        }

        public void process(PasteContextImpl context, ProxyDeviceNode pnode, CoreNode node) throws PasteException
        {
            pnode.setDefinition("ivuopen_router");
            pnode.driverProxy.setDefinition(null);

            context.problemFound(ProxyConflictConstant.DEVICE_TYPE_CHANGE, node,
                                 "Internal Router was converted to an External Router.");
            pnode.modelName = "";
            pnode.serialNumber = "";
            pnode.downloadMemoryTimestamp = "";

            if ("USB Network".equals(node.getDisplayName()))
                node.setDisplayName("Router");
        }
    }

    private class brLink implements businessRule {
        public boolean match(ProxyDeviceNode node){
            return false;
        }

        public void process(PasteContextImpl context, ProxyDeviceNode pnode, CoreNode node) throws PasteException
        {
            throw new PasteException("Clipping contains a device (" + modelName + ") that is not supported by iVu Standard.");
        }
    }

    private class brOpenLink implements businessRule {
        public boolean match(ProxyDeviceNode node){
            return false;
        }

        public void process(PasteContextImpl context, ProxyDeviceNode pnode, CoreNode node) throws PasteException
        {
            throw new PasteException("Clipping contains a device (" + modelName + ") that is not supported by iVu Standard.");
        }
    }

    /**
     * Matches flagged gateways and embedded-router definitions. For a BACnet hardware target, the
     * paste fails with a PasteException when the database does not allow another CCN gateway.
     */
    private class brCCNGateway implements businessRule {
        public boolean match(ProxyDeviceNode node){
            if (node.isCCNGateway())
                return true;

            // we have to account for already imported CCN Gateway device and it's instances
            return CcnDeviceType.IVU_EMBED_ROUTER.getBacnetDefinitionName().equals(node.getDefinition());
        }

        public void process(PasteContextImpl context, ProxyDeviceNode pnode, CoreNode node) throws PasteException
        {
            // if target device is BACnetHW device and multiple ccn gateways are not allowed, throw exception
            if (node instanceof CoreBACnetHWDevice){
                CoreBACnetHWDevice hwd = (CoreBACnetHWDevice)node;
                if (!ccnCoreHelper.multipleCcnGatewayAllowed(hwd))
                    throw new PasteException("Clipping contains a Gateway.  Cannot import this clipping into a database that already contains a Gateway.");
            }
        }
    }

    private void deviceTypeChangeBusinessRules(PasteContextImpl context, ProxyDeviceNode node, CoreNode targetNode)
        throws PasteException
    {
        List<businessRule> brRules = new ArrayList<businessRule>(5);

        if(context.getRules().hasRule(PasteRules.AOPEN_SYSTEM_IMPORT)){
            brRules.add(new brInternalGateway());
            brRules.add(new brInternalRouter());
            brRules.add(new brLink());
            brRules.add(new brOpenLink());
        }

        // The CCN gateway rule is added for every paste, after the four AOPEN import rules when
        // those are present.
        brRules.add(new brCCNGateway());

        // Each match is tested only after earlier rules have run process. So a device converted by
        // brInternalGateway, which sets ccnGateway, is then checked by brCCNGateway.
        for (businessRule rule : brRules) {
            if (rule.match(node))
                rule.process(context, node, targetNode);
        }
    }

    /**
     * Pairs an equipment node found for attachment with its proxy, which may be null, and with the
     * program number it had before attaching.
     */
    private static class AttachedEquipmentInfo {
        CoreEquipmentNode eqNode;
        ProxyEquipmentNode proxy;
        int preferredInstanceNumber;

        private AttachedEquipmentInfo(CoreEquipmentNode eqNode, ProxyEquipmentNode proxy, int preferredInstanceNumber) {
            this.eqNode = eqNode;
            this.proxy = proxy;
            this.preferredInstanceNumber = preferredInstanceNumber;
        }
    }
}
