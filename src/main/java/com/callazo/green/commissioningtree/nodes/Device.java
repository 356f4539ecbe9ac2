/*
 * Wraps one hardware device node from the commissioning tree and maps it to and from the records
 * that edit it: DeviceRecord for device settings, DriverRecord for driver and screen file, and a
 * traits map of capability flags. New devices are made by cloning a master definition under a
 * network node (createDevice); blank forms come from getNewTemplateRecord. Edits flow through
 * applyValues or applyDriverValues into individual setters, most of which return early on null or
 * unchanged input and check download permission, uniqueness or media type before writing node
 * attributes. setDeviceNumber sets the per-instance restartIntergratorNeeded flag, and
 * restartConnectionIfNeeded reads and clears it at the end of applyValues. Most reads go through
 * the node's DeviceDefinition, its parent CoreNetwork, or the enclosing site.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commissioningtree.record.DeviceRecord;
import com.callazo.green.commissioningtree.record.DeviceResponseRecord;
import com.callazo.green.commissioningtree.record.DeviceSelection;
import com.callazo.green.commissioningtree.record.DeviceType;
import com.callazo.green.commissioningtree.record.DriverRecord;
import com.callazo.green.commissioningtree.record.PortAssignmentRecord;
import com.callazo.green.commissioningtree.service.CollectionsService;
import com.callazo.green.commissioningtree.utility.PortInfoHelper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.gcp.MpxPermissionHandler;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.DownloadOptionHelper;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.NatUtility;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.core.utility.TreeValidationUtility;
import com.callazo.green.web.util.AffectState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Nearly every method casts the wrapped node to CoreHWDevice and its parent to CoreNetwork, so the
 * node given to the constructor is expected to be a hardware device sitting directly under a
 * network; some methods also cast to CoreBACnetHWDevice.
 */
public class Device extends BaseNodeWithDisplayName
{
     private static final boolean ALLOW_PORT = true;
    private static final boolean DONT_ALLOW_PORT = false;
    /**
     * Set to true only by setDeviceNumber and consumed by restartConnectionIfNeeded, which also
     * resets it; because it lives on this instance, the restart happens only if both calls are
     * made on the same Device object.
     */
    private boolean restartIntergratorNeeded = false;

    public Device(CoreNode node)
    {
        super(node);
    }

    /**
     * Creates new device in the network.
     * @param parent Network Node
     * @param type DeviceType
     * @param vendor Vendor
     * @param protocol Protocol
     * @param definitionName Device Common Name
     * @return the device node.
     * @throws CJException if something bad happened
     */
    public static Device createDevice(CoreNode parent, @NotNull DeviceType type, @NotNull DeviceDefinition.Vendor vendor, @NotNull DeviceDefinition.Protocol protocol, @NotNull String definitionName) throws CJException
    {
        short nodeType = parent.getNodeType();
        // The parent has to be in the tree selected by isInTree(2); the exception text names it
        // the NET tree.
        if (!parent.isInTree(2))
            throw new IllegalArgumentException("Network parent must be in NET tree");

        // The clone source path depends only on type and protocol; the master node found there
        // decides the node type of the device to be created.
        String cloneSource = getCloneSource(type, protocol);
        CoreNode cloneSourceNode = parent.getSession().getExpectedNode(cloneSource);
        short newDeviceNodeType = cloneSourceNode.getNodeType();
        // Child rules are checked against the clone source's node type, not the parent's own type,
        // which is used only in the error message.
        if (!NodeChildrenRules.canAddChild(newDeviceNodeType, parent)) {
            throw new IllegalArgumentException("Invalid parent type '" + NodeType.toString(nodeType) + "' for DEVICE");
        }

        // The definition is looked up with the clone source's node type, the vendor's string form
        // and the requested definition name.
        DeviceDefinition deviceDefinition = DeviceDefinition.getDefinition(newDeviceNodeType, vendor.toString(), definitionName);
        // Embedded devices can only exist already; the same two definition paths that
        // isEmbeddedDevice(DeviceDefinition) matches are refused here.
        if (isEmbeddedDevice(deviceDefinition))
            throw new DeviceNodeHelper.DeviceException("Cannot create new embedded device");

        // Audit logging is suppressed for the whole creation and validation, and the
        // try-with-resources closes the suppressor even if creation or validation throws.
        try(AuditSuppressor unused = new AuditSuppressor(parent.getSession()))
        {
            CoreHWDevice newDeviceNode = DeviceNodeHelper.createDevice(parent, cloneSource, vendor.toString(), definitionName, "new", false);
            // Network validation runs on the freshly cloned device before its driver is touched,
            // so an invalid placement fails before the Device wrapper is returned.
            TreeValidationUtility.validateNetworks(newDeviceNode);

            CoreEquipmentNode driverNode = (CoreEquipmentNode) newDeviceNode.getExpectedChild("driver");
            // The new device's driver child is marked unsynchronized right after cloning, so its
            // driver state is treated as not yet in step with the controller.
            driverNode.setDriverUnsynchronized();
            return new Device(newDeviceNode);
        }
    }

    /**
     * Only DEVICE_ROUTER and DEVICE_MODULE are mapped; any other DeviceType ends in
     * IllegalStateException.
     */
    protected static String getCloneSource(@NotNull DeviceType type, @NotNull DeviceDefinition.Protocol protocol)
    {
        String hardware;
        if (DeviceType.DEVICE_ROUTER == type)
            hardware = "new_device_router";
        else if (DeviceType.DEVICE_MODULE == type)
            hardware = "new_device";
        else
            throw new IllegalStateException("Device type (" + type + ") not handled");

        // For DEVICE_ROUTER with a protocol that prints as bacnet, the result is
        // "/defs/master/bacnet/new_device_router"; for DEVICE_MODULE the last segment is
        // "new_device".
        return "/defs/master/" + protocol +"/" + hardware;
    }

    /**
     * Applies a whole DeviceRecord in a fixed order, naming the record field through setErrorField
     * before its setter; setters that see a null record field change nothing, so a partial record
     * only touches the fields it carries.
     */
    public void applyValues(DeviceRecord deviceRecord) throws CJException {
        if (isEmbeddedDevice())
            throw new DeviceNodeHelper.DeviceException("Embedded device cannot be modified");

        setErrorField("deviceSelection");
        // The device selection goes first because changing the device type can replace the
        // definition and driver that later setters, such as the screen file and port assignment
        // checks, read.
        setDeviceSelection(deviceRecord.deviceSelection);

        setErrorField("refName");
        setReferenceName(deviceRecord.refName);

        setErrorField("displayName");
        setDisplayName(deviceRecord.displayName);

        setErrorField("notations");
        setNotations(deviceRecord.notations);

        setErrorField("deviceNumber");
        setDeviceNumber(deviceRecord.deviceNumber);

        setDownloadOptions(deviceRecord.downloadOptions);

        setErrorField("screenFile");
        setScreenFile(deviceRecord.screenFile);

        // setAddressingInfo makes its own setErrorField calls, one per address field it applies.
        setAddressingInfo(deviceRecord);

        setErrorField("autoBbmdConfig");
        setAutoBbmdConfig(deviceRecord.autoBbmdConfig);

        setErrorField("autoGeneratedDeviceID");
        setAutoGeneratedDeviceID(deviceRecord.autoGeneratedDeviceID);

        setErrorField("portAssignments");
        setPortAssignments(deviceRecord.portAssignments);

        setOutOfService(deviceRecord.outOfService);

        // A device created in this session is marked for a memory download only after all its
        // values have been applied.
        if (node.getNewlyCreated())
            ((CoreHWDevice) node).markForMemoryDownload();

        // Runs last so that a device number change made above leads to at most one integrator
        // restart per applyValues call.
        restartConnectionIfNeeded();
    }

    @Override
    public void delete() throws CJException
    {
        // Embedded devices are rejected before the base class deletes anything.
        if (isEmbeddedDevice())
            throw new DeviceNodeHelper.DeviceException("Embedded device cannot be deleted");

        super.delete();
    }

    /**
     * Each field comes from the node's DeviceDefinition, so a missing definition raises
     * CoreNotFoundException from the first getter call.
     */
    public DeviceSelection getDeviceSelection() throws CoreNotFoundException {
        DeviceSelection deviceSelection = new DeviceSelection();
        deviceSelection.type = getType();
        deviceSelection.vendor = getVendor();
        deviceSelection.protocol = getProtocol();
        deviceSelection.modelName = getModelName();
        deviceSelection.displayName = getModelDisplayName();
        deviceSelection.name = getName();
        deviceSelection.ccnProtocolSupport = getCcnProtocolSupport();
        deviceSelection.alwaysDownloadFullSource = getAlwaysDownloadFullSource();
        return deviceSelection;
    }

    public void setDeviceSelection(DeviceSelection deviceSelection) throws CJException
    {
        // A null selection means no change; a non-null one must have name, protocol, vendor, type
        // and modelName set or assertNothingNull throws.
        if (deviceSelection == null)
            return;
        assertNothingNull(deviceSelection);

        if (!getType().equals(deviceSelection.type))
            throw new IllegalArgumentException("Cannot change type of device");

        if (getProtocol() != deviceSelection.protocol)
            throw new IllegalArgumentException("Cannot change protocol of device");

        // An unchanged definition name returns here, before the download-prevention check, so
        // resending the current selection succeeds even on a controller that blocks downloads.
        if (getName().equals(deviceSelection.name))
            return;  //name doesn't change, so can't have changed nextGenDriverPattern

        if (isDownloadPrevented())
            throw new DeviceNodeHelper.DeviceException(lookup("Controller_does_not_allow_downloads", getAuthorsPreventingDownload()));

        String deviceName = deviceSelection.name;
        // Null was already rejected by assertNothingNull, so this catches empty or whitespace-only
        // names.
        if (deviceName == null || deviceName.isBlank())
            throw new IllegalArgumentException("Device 'name' not specified");

        // The new definition keeps this node's node type and takes vendor and name from the
        // request; type and protocol were already forced to match the current ones.
        DeviceDefinition newDef = DeviceDefinition.getDefinition(node.getNodeType(), deviceSelection.vendor.toString(), deviceSelection.name);

        String pattern = newDef.getDriverPattern();
        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) node);
        pattern = helper.nextGenHackForSpeicalNetworks(pattern);
        // A blank or null driver pattern gives a null latest driver; otherwise the newest driver
        // definition matching the pattern, after the helper's adjustment, is passed to
        // changeDeviceType.
        String latestDriver = pattern == null || pattern.isBlank() ? null : CoreHWDevice.getLatestDriverDefinitionFromPattern(pattern);
        helper.changeDeviceType(newDef, latestDriver, true);

        TreeValidationUtility.validateNetworks((CoreHWDevice) node);
    }

    /**
     * Checks fields in a fixed order and the first null one names itself in the
     * NullPointerException message; displayName and ccnProtocolSupport are not checked.
     */
    public static void assertNothingNull(DeviceSelection deviceSelection) {
        Objects.requireNonNull(deviceSelection, "deviceSelection is null");
        Objects.requireNonNull(deviceSelection.name, "deviceSelection 'name' is null");
        Objects.requireNonNull(deviceSelection.protocol, "deviceSelection 'protocol' is null");
        Objects.requireNonNull(deviceSelection.vendor, "deviceSelection 'vendor' is null");
        Objects.requireNonNull(deviceSelection.type, "deviceSelection 'type' is null");
        Objects.requireNonNull(deviceSelection.modelName, "deviceSelection 'modelName' is null");
    }

    public void restartConnectionIfNeeded()
    {
        if (restartIntergratorNeeded)
        {
            try
            {
                // The integrator connection restarted belongs to the site that contains this
                // device.
                ServerSettings.restartIntegratorConnection((CoreSiteNode)node.findMySite());
            }
            catch (CoreNotFoundException cnfe)
            {
                // A missing site is logged, while any other CJException from the restart is
                // swallowed; either way the flag is cleared below.
                CJProduct.logFault("findMySite failed", cnfe);
            }
            catch (CJException ignored)
            {
            }
        }
        // Cleared on every call, so a failed restart is not retried by a later call.
        restartIntergratorNeeded = false;  //clear it in case still set.
    }

    public int getDeviceNumber()
    {
        return ((CoreHWDevice)node).getDeviceNumber();
    }

    public void setDeviceNumber(Integer number) throws CJException
    {
        // The Integer is unboxed for the comparison with the current number, so passing the
        // current value, or null, writes nothing and does not request a restart.
        if (number == null || number == getDeviceNumber())
            return;

        // Uniqueness is checked across the whole session, not just the parent network.
        if (!CoreHWDevice.isUniqueDeviceNumber(node.getSession(), number))
            throw new CJException(lookup("Duplicate_device_number", String.valueOf(number)));

        // Only a device that already existed in the tree has a static binding under its old number
        // to remove; a device created in this session skips this.
        if ( !node.getNewlyCreated() )
        {
            StaticBindingUtility.removeDeviceBinding((CoreHWDevice) node);
        }

        ((CoreHWDevice) node).setDeviceNumber(number);
        restartIntergratorNeeded = true;
    }

    public String getScreenFile()
    {
        return ((CoreHWDevice)node).getScreenFileName();
    }

    public void setScreenFile(String screenFile) throws DeviceNodeHelper.DeviceException {
        // Null or the current file name returns before the download check, so resending the
        // unchanged screen file is allowed on a controller that blocks downloads.
        if (screenFile == null || screenFile.equals(getScreenFile()))
            return;
        if (isDownloadPrevented())
            throw new DeviceNodeHelper.DeviceException(lookup("Controller_does_not_allow_downloads",getAuthorsPreventingDownload()));
        ScreenFileHelper.setScreen(screenFile, (CoreHWDevice) node, true);
    }

    public MediaType getHomeMediaType()
    {
        return ((CoreNetwork)node.getParent()).getMediaType();
    }

    /**
     * True when the user may change the source option for this node or when the device supports
     * debug mode for optimized download.
     */
    public boolean getHasDownloadOptions() {
        return new DownloadOptionHelper().canUserChangeSourceOption(node) ||
                new OptimizeDownloadSettings().isDebugModeSupported((CoreHWDevice) node);
    }

    public CoreHWDevice.DownloadOptionSetting getDownloadOptions()
    {
        try {
            // A definition that always downloads full source reports FULL_SOURCE regardless of the
            // stored setting; if the definition cannot be found, the stored setting is returned.
            if (getAlwaysDownloadFullSource()) {
                return CoreHWDevice.DownloadOptionSetting.FULL_SOURCE;
            }
        } catch (CoreNotFoundException e) {
            // alwaysDownloadFullSource flag always defaults to false
        }
        return ((CoreHWDevice)node).getDownloadOptionSetting();
    }

    public void setDownloadOptions(CoreHWDevice.DownloadOptionSetting downloadOption) throws CJDataValueException
    {
        // The comparison uses getDownloadOptions, which already reports FULL_SOURCE for
        // always-full-source definitions, so asking for FULL_SOURCE there writes nothing.
        if ( downloadOption == null || downloadOption.equals(getDownloadOptions()) )
            return;

        // See getDownloadOptions() - alwaysDownloadFullSource flag always overrides this setting
        try {
            if (getAlwaysDownloadFullSource()) {
                // On an always-full-source definition any other requested option is replaced, so
                // the attribute written is FULL_SOURCE, never the requested value.
                downloadOption = CoreHWDevice.DownloadOptionSetting.FULL_SOURCE;
            }
        } catch (CoreNotFoundException e) {
            // alwaysDownloadFullSource flag always defaults to false
        }

        node.setAttribute(CoreNode.DOWNLOAD_OPTIONS, downloadOption.toString());
    }

    public void setAddressingInfo(DeviceRecord deviceRecord) throws CJDataValueException
    {
        // When addressByDeviceInstance is true only that flag is applied and MAC, subnet mask,
        // gateway and NAT values in the record are ignored; when it is null or false those four
        // fields are applied instead.
        if (deviceRecord.addressByDeviceInstance != null && deviceRecord.addressByDeviceInstance) {
            setErrorField("addressByDeviceInstance");
            setAddressByDeviceInstance(deviceRecord.addressByDeviceInstance);
        } else {
            setErrorField("macAddress");
            setMacAddress(deviceRecord.macAddress);

            setErrorField("subnetMask");
            setSubnetMask(deviceRecord.subnetMask);

            setErrorField("defaultGatewayAddress");
            setDefaultGatewayAddress(deviceRecord.defaultGatewayAddress);

            setErrorField("natAddress");
            setNatAddress(deviceRecord.natAddress);
        }
    }

    public boolean getAddressByDeviceInstance() {
        String macAddress = ((CoreHWDevice)node).getMacAddress();
        // True only when the stored MAC address is the dynamic marker and supportsDHCP still
        // holds, so a dynamic marker on a device that no longer qualifies for DHCP reads as false.
        return DynamicBindingUtility.isDynamicAddressMarker(macAddress) && supportsDHCP();
    }

    public void setAddressByDeviceInstance(Boolean value) throws CJDataValueException
    {
        // The DHCP check comes before the value check, so an unsupported device throws even for a
        // null or false value.
        if (!supportsDHCP()) {
            throw new CJDataValueException("Driver does not support addressing by device instance.");
        }
        // Only true does anything; false leaves the address as it is, and it is setMacAddress that
        // replaces the marker with a real address.
        if (value != null && value)
            node.setAttribute(CoreNodeConstants.MAC_ADDRESS, "dynamic");
    }

    public String getMacAddress() {
        return ((CoreHWDevice)node).getMacAddress();
    }

    public void setMacAddress(String value) throws CJDataValueException
    {
        if (value == null || value.equals(getMacAddress()))
            return;

        // The address is validated against the parent network's media type, and it must be unique
        // among that network's devices, this node excluded.
        DynamicBindingUtility.validateAddressForMediaType(getHomeMediaType(), value, true);
        if (!((CoreNetwork)node.getParent()).isUniqueMacAddress(value, node))
            throw new CJDataValueException(lookup("Duplicate_mac_address", value));

        node.setAttribute(CoreNode.MAC_ADDRESS, value);
        // Setting an explicit MAC address drops the USE_DEFAULT_IP_ADDRESS attribute.
        node.clearAttribute(CoreNode.USE_DEFAULT_IP_ADDRESS);
    }

    public String getSubnetMask()
    {
        // An unset mask reads as 255.255.255.0.
        return node.getAttribute(CoreNode.SUBNET_MASK, "255.255.255.0");
    }

    public void setSubnetMask(String addr) throws CJDataValueException
    {
        // Subnet mask, default gateway and NAT address are only stored for devices whose home
        // network is BACnet/IP; on other media these setters ignore the value.
        if (MediaType.BACNET_IP != getHomeMediaType())
            return;

        if (addr == null)
            return;

        if (node.hasAttribute(CoreNode.SUBNET_MASK) && addr.equals(getSubnetMask()))
            return;

        CJCommUtility.validateIpAddress(addr, false);
        node.setAttribute(CoreNode.SUBNET_MASK, addr);
    }

    public String getDefaultGatewayAddress()
    {
        return node.getAttribute(CoreNode.DEFAULT_GATEWAY, "0.0.0.0");
    }

    public void setDefaultGatewayAddress(String addr) throws CJDataValueException
    {
        if (MediaType.BACNET_IP != getHomeMediaType())
            return;

        if (addr == null)
            return;

        if (node.hasAttribute(CoreNode.DEFAULT_GATEWAY) && addr.equals(getDefaultGatewayAddress()))
            return;

        CJCommUtility.validateIpAddress(addr, false);
        node.setAttribute(CoreNode.DEFAULT_GATEWAY, addr);
    }

    public String getNatAddress()
    {
        // An unset NAT address reads as an empty string.
        return node.getAttribute(CoreNode.NAT_ADDRESS, "");
    }

    public void setNatAddress(String addr) throws CJDataValueException
    {
        if (MediaType.BACNET_IP != getHomeMediaType())
            return;

        // With no hasAttribute test here, sending "" to a device with no stored NAT address
        // matches the default and writes nothing.
        if (addr == null || addr.equals(getNatAddress()))
            return;

        // Validated with the flag set to true, where the subnet mask and gateway setters pass
        // false.
        CJCommUtility.validateIpAddress(addr, true);
        node.setAttribute(CoreNode.NAT_ADDRESS, addr);
    }

    public boolean getAutoBbmdConfig() {
        return node.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false);
    }

    public void setAutoBbmdConfig(Boolean value)
    {
        if (value == null || value.equals(getAutoBbmdConfig()) )
            return;
        // Boolean.equals compares against the unboxed current value, so only a real change is
        // written.
        node.setBooleanAttribute(CoreNode.AUTO_IP_CONFIG, value);
    }

    public boolean supportsAutoGeneratedDeviceID() {
        return ((CoreHWDevice)node).supportsAutoGeneratedDeviceID();
    }
    public boolean getAutoGeneratedDeviceID() {
        try {
            // The cast to CoreBACnetHWDevice happens only after supportsAutoGeneratedDeviceID is
            // true; any CJException from the read falls through to false.
            return supportsAutoGeneratedDeviceID() && ((CoreBACnetHWDevice)node).getUsesAutoGeneratedDeviceID();
        }
        catch(CJException ignored) {}
        return false;
    }

    public void setAutoGeneratedDeviceID(Boolean value) throws CJException
    {
        // Because the getter reports false for devices without support, a false request on such a
        // device returns here without writing.
        if (value == null || value.equals(getAutoGeneratedDeviceID()) )
            return;
        ((CoreBACnetHWDevice)node).setUsesAutoGeneratedDeviceID(value);
    }

    public DeviceDefinition.Vendor getVendor() throws CoreNotFoundException {
        return ((CoreHWDevice)node).getDeviceDefinition().getVendor();
    }

    public DeviceDefinition.Protocol getProtocol() throws CoreNotFoundException {
        return ((CoreHWDevice)node).getDeviceDefinition().getProtocol();
    }

    public boolean getCcnProtocolSupport() throws CoreNotFoundException {
        return ((CoreHWDevice)node).getDeviceDefinition().isCcnProtocolSupport();
    }

    /**
     * Returns false for every device; asRecord still catches the declared CcnException around this
     * call.
     */
    public boolean isCcnGateway() throws CcnException, CoreNotFoundException {
        return false;
    }

    public boolean getAlwaysDownloadFullSource() throws CoreNotFoundException {
        return ((CoreHWDevice)node).getDeviceDefinition().isAlwaysDownloadFullSource();
    }

    public DeviceType getType() throws CoreNotFoundException {
        // Any definition type string other than "device-module" is reported as DEVICE_ROUTER.
        return ((CoreHWDevice) node).getDeviceDefinition().getType().equals("device-module") ? DeviceType.DEVICE_MODULE : DeviceType.DEVICE_ROUTER;
    }

    public String getModelName() throws CoreNotFoundException {
        DeviceDefinition deviceDefinition = ((CoreHWDevice) node).getDeviceDefinition();
        String modelName = deviceDefinition.getModelName();
        // Falls back to the definition name when the definition has no model name.
        return (modelName == null) ? deviceDefinition.getName() : modelName;
    }

    public String getModelDisplayName() throws CoreNotFoundException {
        return ((CoreHWDevice)node).getDeviceDefinition().getDisplayName(node.getSession());
    }

    public String getName() throws CoreNotFoundException {
        return ((CoreHWDevice)node).getDeviceDefinition().getName();
    }

    public boolean getOutOfService()
    {
        return ((CoreHWDevice)node).isOutOfService();
    }

    public void setOutOfService(Boolean value)
    {
        // Out-of-service is stored as the DISABLED attribute, and the getter reads it through
        // isOutOfService.
        if (value == null || value.equals(getOutOfService())) {
            return;
        }
        node.setBooleanAttribute(CoreNode.DISABLED, value);
    }

    public List<PortAssignmentRecord> getPortAssignments() {
        PortInfoHelper portInfoHelper = new PortInfoHelper();
        // Devices that do not need port information report no assignments at all, not even the
        // parent network entry.
        if (!portInfoHelper.requiresPortInfo((CoreHWDevice)node))
            return Collections.emptyList();

        // A LinkedHashSet keeps the parent entry first and drops any child record equal to one
        // already added, as judged by PortAssignmentRecord's equals.
        Set<PortAssignmentRecord> uniquePortAssignments = new LinkedHashSet<>();
        // first the device itself with a special network reference
        uniquePortAssignments.add(createParentPortAssignmentRecord());
        // then any children networks
        for(CoreNode childNetwork : node.getChildrenByCategory(32768)) {
            uniquePortAssignments.add(createPortAssignmentRecord((CoreNetwork)childNetwork));
        }

        return new ArrayList<>(uniquePortAssignments);
    }

    private PortAssignmentRecord createParentPortAssignmentRecord() {
        // Built from the parent network and then changed: the reference becomes the
        // "~PARENT_NETWORK" marker and the port identifier comes from the device's own
        // PORT_IDENTIFIER attribute instead of the network's.
        PortAssignmentRecord parentRec = createPortAssignmentRecord((CoreNetwork) node.getParent());
        parentRec.networkReference = "~PARENT_NETWORK";
        parentRec.portIdentifier = node.getIntAttribute(CoreNode.PORT_IDENTIFIER);
        return parentRec;
    }

    private PortAssignmentRecord createPortAssignmentRecord(CoreNetwork network) {
        PortAssignmentRecord parentRec = new PortAssignmentRecord();
        parentRec.networkReference = network.getReferenceName();
        parentRec.networkDisplayName = network.getDisplayName();
        parentRec.mediaType = network.getMediaType().toString();
        parentRec.mediaLabel = CollectionsService.mediaTypeToLabel(network.getMediaType());
        parentRec.networkNumber = network.getNetworkNumber();
        parentRec.portIdentifier = network.getPortIdentifier();
        return parentRec;
    }

    /**
     * Applies records in two passes: the first writes every port assignment, the second checks
     * each for port conflicts, so a swap of port identifiers between two networks is checked
     * against the final state rather than a half-applied one.
     */
    public void setPortAssignments(List<PortAssignmentRecord> recs) throws CJException
    {
        if (recs == null || recs.isEmpty())
            return;

        // Records sent for a device that needs no port information are ignored without error.
        if (!new PortInfoHelper().requiresPortInfo((CoreHWDevice)node))
            return;

        for(PortAssignmentRecord rec : recs)
        {
            if (rec.networkReference.equals("~PARENT_NETWORK"))
            {
                // The parent-network entry only changes the device's own port identifier, after
                // checking it against the home network's media type.
                if (CoreNetwork.isInvalidPortIdentifierValue(node, getHomeMediaType(), rec.portIdentifier))
                    throw new CJException("portIdentifier '" + rec.portIdentifier + "' is invalid for this device");
                node.setIntAttribute(CoreNode.PORT_IDENTIFIER, rec.portIdentifier);
                continue;   //update device portId directly
            }

            // Child networks are updated through the Network wrapper, and any information messages
            // it produces are copied onto this device's messages.
            Network network = new Network(getNetworkForRec(rec));
            network.setNetworkPortInfo(rec.networkNumber, MediaType.fromString(rec.mediaType), rec.portIdentifier, true, false);
            network.getInformationMessages().forEach(e -> this.addInformationMessage(e));
        }

        PortInfoHelper portInfoHelper = new PortInfoHelper();
        for(PortAssignmentRecord rec : recs)  //after all networks have been updated
        {
            // Throws CJException on the first record whose port identifier is already taken by
            // another network.
            portInfoHelper.checkPortIdInUse(node, getNetworkForRec(rec), rec.portIdentifier, rec.networkNumber, MediaType.fromString(rec.mediaType));
            //throws CJException if dup
        }
    }

    @NotNull
    private CoreNetwork getNetworkForRec(PortAssignmentRecord rec) throws CoreNotFoundException {
        CoreNode network;
        // The "~PARENT_NETWORK" marker resolves to the parent node; any other reference is looked
        // up among this device's children.
        if (rec.networkReference.equals("~PARENT_NETWORK"))
            network = node.getParent();
        else
            network = node.getChild(rec.networkReference);
        // A resolved node outside category 32768 is reported as CoreNotFoundException, so a
        // non-network child cannot be addressed by reference.
        if (!network.isInCategory(32768))
            throw new CoreNotFoundException("'" + rec.networkReference + "' is not a network");
        return (CoreNetwork) network;
    }

    /**
     * Builds a blank DeviceResponseRecord for a new-device form under the given network: empty
     * strings, the next free device number, site-based download options and defaults chosen from
     * the node type; the id is empty because no node exists yet.
     */
    public static DeviceResponseRecord getNewTemplateRecord(CoreNode parent, final short nodeType)
    {
        DeviceRecord deviceRecord = new DeviceRecord();

        deviceRecord.refName = "";
        deviceRecord.displayName = "";
        deviceRecord.notations = "";
        deviceRecord.deviceNumber = CoreHWDevice.getNextDeviceNumber(parent.getSession());
        deviceRecord.screenFile = "";
        try
        {
            // A site without the attribute yields "MARKER", which valueOf turns into MARKER; a
            // blank stored value takes the site default instead, and a value that is not a
            // constant name makes valueOf throw IllegalArgumentException.
            String downloadOptionsAttr = parent.findMySite().getAttribute(CoreNode.DOWNLOAD_OPTIONS, "MARKER");
            if(downloadOptionsAttr.isBlank())
                deviceRecord.downloadOptions = Site.getDefaultDownloadOption();
            else
                deviceRecord.downloadOptions = CoreHWDevice.DownloadOptionSetting.valueOf(downloadOptionsAttr);
        }
        catch (CoreNotFoundException e)
        {
            // If no site can be found the option also falls back to MARKER.
            deviceRecord.downloadOptions = CoreHWDevice.DownloadOptionSetting.MARKER;
        }

        deviceRecord.homeMediaType = ((CoreNetwork)parent).getMediaType().toString();
        // On a BACnet/SC parent the MAC address is derived from the device number just chosen; on
        // other media it starts empty.
        deviceRecord.macAddress = (((CoreNetwork)parent).getMediaType() == MediaType.BACNET_SC)?
                CoreBACnetHWDevice.getSCMacForDeviceInstance(deviceRecord.deviceNumber) : "";
        deviceRecord.defaultGatewayAddress = "";
        deviceRecord.subnetMask = "";
        deviceRecord.natAddress = "";
        deviceRecord.autoBbmdConfig = false;
        deviceRecord.autoGeneratedDeviceID = false;

        deviceRecord.deviceSelection = new DeviceSelection();
        //make some reasonable decisions on selection defaults
        deviceRecord.deviceSelection.type = (nodeType == 204 || nodeType == 301 || nodeType == 602) ? DeviceType.DEVICE_MODULE : DeviceType.DEVICE_ROUTER;
        // The vendor comes from the product family; valueOf throws IllegalArgumentException if the
        // family's vendor name has no matching Vendor constant.
        deviceRecord.deviceSelection.vendor = DeviceDefinition.Vendor.valueOf(VendorIdentifier.findByFamily(CJProduct.getFamily()).toString());
        // Both the CCN and CMNET protocol categories map to the ccn protocol; every other node
        // type gets bacnet.
        if (NodeType.isInCategory(nodeType, NodeType.PROTOCOL_CCN))
            deviceRecord.deviceSelection.protocol = DeviceDefinition.Protocol.ccn;
        else if (NodeType.isInCategory(nodeType, NodeType.PROTOCOL_CMNET))
            deviceRecord.deviceSelection.protocol = DeviceDefinition.Protocol.ccn;
        else
            deviceRecord.deviceSelection.protocol = DeviceDefinition.Protocol.bacnet;
        deviceRecord.deviceSelection.displayName = "";
        deviceRecord.deviceSelection.modelName = "";
        deviceRecord.deviceSelection.name = "";
        deviceRecord.deviceSelection.ccnProtocolSupport = false;

        deviceRecord.outOfService = false;

        deviceRecord.portAssignments = Collections.emptyList();

        deviceRecord.isCcnGateway = false;
        deviceRecord.affectState = AffectState.ONE;
        deviceRecord.addressByDeviceInstance = false;

        DeviceResponseRecord deviceResponseRecord = new DeviceResponseRecord();
        deviceResponseRecord.id = "";
        deviceResponseRecord.properties = deviceRecord;
        // Template traits are computed from the parent network alone, since there is no device
        // node to ask.
        deviceResponseRecord.traits = getTemplateTraits(parent);

        return deviceResponseRecord;
    }

    /**
     * Reads the current device back into a DeviceRecord with the same fields applyValues accepts.
     */
    public DeviceRecord asRecord()
    {
        DeviceRecord deviceRecord = new DeviceRecord();

        deviceRecord.refName = getReferenceName();
        deviceRecord.displayName = getDisplayName();
        deviceRecord.notations = getNotations();
        deviceRecord.deviceNumber = getDeviceNumber();
        deviceRecord.screenFile = getScreenFile();
        deviceRecord.downloadOptions = getDownloadOptions();

        deviceRecord.homeMediaType = getHomeMediaType().toString();
        deviceRecord.addressByDeviceInstance = getAddressByDeviceInstance();
        deviceRecord.macAddress = getMacAddress();
        deviceRecord.defaultGatewayAddress = getDefaultGatewayAddress();
        deviceRecord.subnetMask = getSubnetMask();
        deviceRecord.natAddress = getNatAddress();
        deviceRecord.autoBbmdConfig = getAutoBbmdConfig();
        deviceRecord.autoGeneratedDeviceID = getAutoGeneratedDeviceID();

        try {
            deviceRecord.deviceSelection = getDeviceSelection();
            deviceRecord.isCcnGateway = isCcnGateway();
        }
        catch (CoreNotFoundException ignored) { }
        catch (CcnException ignored) {
            deviceRecord.isCcnGateway = false;
        }
        deviceRecord.outOfService = getOutOfService();
        deviceRecord.portAssignments = getPortAssignments();

        // ALL when the helper finds multiple instances, otherwise ONE.
        deviceRecord.affectState = new DeviceNodeHelper((CoreHWDevice) node).isMultipleInstances() ? AffectState.ALL : AffectState.ONE;

        return deviceRecord;
    }

    public void applyDriverValues(DriverRecord driverRecord) throws CJException
    {
        applyDriverOnly(driverRecord);
        // The screen file is applied after the driver so it is set against the driver chosen here.
        setScreenFile(driverRecord.screenFile);
    }

    public void applyDriverOnly(DriverRecord driverRecord) throws CJException
    {
        setErrorField( "driver" );
        // Network validation uses the driver that will take effect: the staged driver when
        // isStaged is true, the current driver otherwise.
        validateDriverForNetwork(driverRecord);
        // A staged request only sets the staged driver and leaves the current one alone; a direct
        // request replaces the driver and then clears any staged driver by passing null.
        if(driverRecord.isStaged)
            setStagedDriver(driverRecord.stagedDriver);
        else {
            setDriver(driverRecord.driver);
            setStagedDriver(null);
        }

        setErrorField( "notations" );
        setNotations(node.getExpectedChild("driver"), driverRecord.notations);
    }

    private void validateDriverForNetwork(DriverRecord driverRecord) throws CJException
    {
        String driver = driverRecord.isStaged ? driverRecord.stagedDriver : driverRecord.driver;
        CoreHWDevice deviceNode = (CoreHWDevice) node;
        try {
            TreeValidationUtility.validateNetworks(deviceNode, driver);
        } catch (TreeValidationUtility.TreeValidationException e)
        {
            // Tree validation failures are turned into CJDataValueException carrying the same
            // message.
            throw new CJDataValueException(e.getMessage());
        }
    }

    public DriverRecord asDriverRecord()
    {
        DriverRecord driverRecord = new DriverRecord();
        driverRecord.driver = getDriver();
        driverRecord.notations = getNotations(node.getExpectedChild("driver"));
        driverRecord.stagedDriver = getStagedDriver();
        driverRecord.isStaged = isDriverStaged();
        // Driver and screen file get the same AffectState, each from its own multiple-instances
        // check.
        driverRecord.affectState =  new DeviceNodeHelper((CoreHWDevice) node).isMultipleInstances() ? AffectState.ALL : AffectState.ONE;
        driverRecord.screenFile = getScreenFile();
        driverRecord.affectStateScreenFile = new DeviceNodeHelper((CoreHWDevice) node).isMultipleInstances() ? AffectState.ALL : AffectState.ONE;
        return driverRecord;
    }

    private String getDriver()
    {
        CoreEquipmentNode driverNode = ((CoreHWDevice) node).getDriver();
        return driverNode.getDefinitionName();
    }

    public void setDriver(String driver) throws CJException
    {
        // Null or the current driver name returns before the permission and busy checks.
        if  (driver == null || driver.equals(getDriver()))
            return;

        if (isDownloadPrevented()) {
            throw new DeviceNodeHelper.DeviceException(lookup("Controller_does_not_allow_downloads", getAuthorsPreventingDownload()));
        }

        final CoreHWDevice deviceNode = (CoreHWDevice) node;
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceNode);
        // Refuses while the network reports this device busy, then refuses any driver not in the
        // device's list of available drivers.
        if (new NetworkStatus().isAnyBusy(List.of(deviceNode)))
            throw new CJException(lookup("System_Changes_in_Progress_try_later", node.getPath()));

        if (!deviceHelper.getAvailableDrivers().contains(driver))
            throw new CJException(StaticTextLookup.lookup("web-commissioning_resources", getUserLocale(), "Driver_Not_Valid_For_Device"));

        // The replacement runs with audit logging suppressed, with "Change Driver" recorded as
        // audit info on the helper first.
        try (AuditSuppressor unused = new AuditSuppressor(node.getSession())) {
            deviceHelper.setAuditlogInfo(node.getSession().getOperator(), "Change Driver", null);
            deviceHelper.replaceDrivers(List.of(deviceNode), driver);
        }
    }

    public void setStagedDriver(String stagedDriver) throws CJException
    {
        // An empty string is treated as null, which clears the staged driver.
        if (stagedDriver != null && stagedDriver.isEmpty())
            stagedDriver = null;

        // Download prevention blocks only staging a new, different driver; clearing or resending
        // the current staged driver is allowed.
        if (isDownloadPrevented() && stagedDriver != null && !stagedDriver.equals(getStagedDriver())) {
            throw new DeviceNodeHelper.DeviceException(lookup("Controller_does_not_allow_downloads", getAuthorsPreventingDownload()));
        }

        final CoreHWDevice deviceNode = (CoreHWDevice) node;
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceNode);
        // Unlike the permission check, the busy check applies even when clearing the staged
        // driver.
        if (new NetworkStatus().isAnyBusy(List.of(deviceNode)))
            throw new CJException(lookup("System_Changes_in_Progress_try_later", node.getPath()));

        // A null staged driver skips the availability check.
        if (stagedDriver != null && !deviceHelper.getAvailableDrivers().contains(stagedDriver))
            throw new CJException(StaticTextLookup.lookup("web-commissioning_resources", getUserLocale(), "Driver_Not_Valid_For_Device"));

        try (AuditSuppressor unused = new AuditSuppressor(node.getSession())) {
            deviceHelper.setAuditlogInfo(node.getSession().getOperator(), "Stage Driver", null);
            deviceHelper.setStagedDrivers(List.of(deviceNode), stagedDriver);
        }
    }

    private String getStagedDriver()
    {
        return ((CoreHWDevice) node).getStagedDownload();
    }

    private boolean isDriverStaged()
    {
        return ((CoreHWDevice) node).hasStagedDownload();
    }

    private boolean supportsStagedDownload()
    {
        return ((CoreHWDevice) node).supportsStagedDownload();
    }

    public String getLatestDriver()
    {
        // Prefers the latest driver definition recorded on the node; only when there is none is
        // the list of available drivers used.
        String latestDriver = ((CoreHWDevice)node).getLatestDriverDefinition();
        if (latestDriver == null)
        {
            latestDriver = "";
            DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice)node);
            List<String> availableDrivers = helper.getAvailableDrivers();
            // Sorts the helper's list in place with StringWithNumbersComparator in the system
            // locale and takes the last entry; an empty list leaves the result as "".
            Collections.sort(availableDrivers, new StringWithNumbersComparator(LanguageManager.getSystemLocale()));
            if (!availableDrivers.isEmpty())
                latestDriver = availableDrivers.get(availableDrivers.size() -1);
        }

        return latestDriver;
    }

    private boolean supportsDHCP() {
        MediaType mediaType = ((CoreNetwork)node.getParent()).getMediaType();
        boolean isNatEnabled = isNateEnabled(node);
        // Needs all three: device-level DHCP support, a BACnet/IP parent network, and NAT not
        // enabled for devices at the site; a DHCP-capable device on BACnet/IP at a NAT-enabled
        // site gets false.
        return ((CoreHWDevice)node).supportsDHCP() && mediaType == MediaType.BACNET_IP && !isNatEnabled;
    }

    /**
     * Chooses the devices a screen file change applies to: PEERS and ALL by shared driver, SAME
     * and SAME_PEERS by shared screen file, and only this device for any other state.
     */
    public List<CoreHWDevice> getAllScreenFileAffected (AffectState affectState){
        final CoreHWDevice deviceNode = (CoreHWDevice)node;
        DeviceNodeHelper deviceHelper = new DeviceNodeHelper(deviceNode);
        File currentBacview = deviceHelper.getBacviewFile();
        switch(affectState) {
            case PEERS:
                return deviceHelper.findDevicesWithMyDriverInNetwork();
            case ALL:
                return deviceHelper.findDevicesWithMyDriver();
            case SAME:
                // With no current screen file there is nothing to match, so only this device is
                // affected.
                if (currentBacview == null)
                    return Arrays.asList(deviceNode);
                return ScreenFileHelper.getDevicesWithScreen(currentBacview, deviceNode.getSession());
            case SAME_PEERS:
                if (currentBacview == null)
                    return Arrays.asList(deviceNode);
                try {
                    List<CoreHWDevice> peerDevices = ScreenFileHelper.getDevicesWithScreen(currentBacview, deviceNode.getSession());
                    // Devices sharing the screen file are narrowed to this device's own network;
                    // if that network cannot be found, only this device is returned.
                    return DeviceNodeHelper.filterForNetwork(peerDevices, (CoreNetwork) deviceNode.findMyNetwork());
                } catch (CoreNotFoundException e) {
                    return Arrays.asList(deviceNode);
                }
            default:
                return Arrays.asList(deviceNode);
        }
    }

    /**
     * Like getAllScreenFileAffected, but SAME and SAME_PEERS match devices of the same type
     * instead of the same screen file.
     */
    public List<CoreHWDevice> getAllDriverAffected(AffectState affectState){
        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) node);
        switch(affectState) {
            case PEERS:
                return helper.findDevicesWithMyDriverInNetwork();
            case ALL:
                return helper.findDevicesWithMyDriver();
            case SAME:
                return helper.findDevicesWithMyType();
            case SAME_PEERS:
                return helper.findDevicesWithMyTypeInNetwork();
            default:
                return Arrays.asList((CoreHWDevice) node);
        }
    }

    private boolean supportsBackupRestore() {
        // Only BACnet hardware devices can report backup and restore support; others get false.
        if(node instanceof CoreBACnetHWDevice) {
            CoreBACnetHWDevice coreBACnetHWDevice = (CoreBACnetHWDevice) node;
            return coreBACnetHWDevice.supportsBackupRestore();
        }
        return false;
    }
    
    private boolean supportsClearCounts() {
        try {
            // The driver's UI option must be exactly the string "true"; a missing option reads as
            // "false", and missing driver info gives false.
            return  "true".equals(DriverInfo.create(node).getUIOptionValue("show_clear_counts_log_button", "false"));
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    private boolean supportsArchivedLogs() {
        try {
            // Missing driver info is treated as no support, here and in supportsCurrentLogs.
            return  DriverInfo.create(node).supportsArchivedLogs();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    private boolean supportsCurrentLogs() {
        try {
            return  DriverInfo.create(node).supportsCurrentLogs();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * The flags map keeps insertion order; the NAT flag and both download-prevention entries are
     * computed per call from the site and permission data.
     */
    @Override
    public Map<String, Object> getTraits()
    {
        Map<String, Object> traits = new LinkedHashMap<>();
        traits.put("supportsAutoGeneratedDeviceID", supportsAutoGeneratedDeviceID());
        traits.put("hasDownloadOptions", getHasDownloadOptions());
        traits.put("supportsStagedDownload", supportsStagedDownload());
        traits.put("supportsDHCP", supportsDHCP());
        traits.put("supportsLibraryUpdate", supportLibraryUpdate());
        traits.put("supportsBackupRestore", supportsBackupRestore());
        traits.put("supportsClearCounts", supportsClearCounts());
        traits.put("supportsArchivedLogs", supportsArchivedLogs());
        traits.put("supportsCurrentLogs", supportsCurrentLogs());
        boolean isNatEnabled = isNateEnabled(node);
        traits.put("natAddressPresent", isNatEnabled);
        traits.put("preventsDownloads", isDownloadPrevented());
        traits.put("authorPreventingDownload", getAuthorsPreventingDownload());
        return traits;
    }

    private boolean supportLibraryUpdate() {
        try {
            boolean isCarrierDevice = ((CoreHWDevice) node).getDeviceDefinition().isCarrierDevice();
            // All four must hold: a carrier device definition, downloads not prevented, the
            // OpenDiscovery feature supported, and the node outside category 528384; a missing
            // definition gives false.
            return isCarrierDevice && !isDownloadPrevented() && Feature.OpenDiscovery.isSupported() && !node.isInCategory(528384);
        } catch (CoreNotFoundException e) {
        }
        return false;
    }

    /**
     * Only five flags are given for a template, and only supportsDHCP can be true: on a BACnet/IP
     * parent at a site without NAT for devices.
     */
    private static Map<String, Object> getTemplateTraits(CoreNode parent)
    {
        Map<String, Object> traits = new LinkedHashMap<>();
        traits.put("supportsAutoGeneratedDeviceID", Boolean.FALSE);
        traits.put("hasDownloadOptions", Boolean.FALSE);
        traits.put("supportsStagedDownload", Boolean.FALSE);
        traits.put("supportsLibraryUpdate", Boolean.FALSE);
        Boolean isIpNetwork = ((CoreNetwork)parent).getMediaType() == MediaType.BACNET_IP;
        traits.put("supportsDHCP", isIpNetwork && !isNateEnabled(parent));
        return traits;
    }

    public boolean isDownloadPrevented() {
        // If the driver lists models but has no device type for this node, downloads are never
        // reported as prevented.
        if (getIsModelNotInDriver()) {
            return false;
        }
        // Prevented only when the control program cannot be changed and the device is not marked
        // as not uploaded; either condition alone lifts the block.
        return !isDownloadable() && !isNotUploaded();
    }

    private boolean getIsModelNotInDriver() {
        boolean noModelFound = false;
        try {
            DriverInfo driverInfo = DriverInfo.create(node);
            // True only when the driver has models and its device type for this node is blank; a
            // missing driver gives false.
            noModelFound = driverInfo.hasModels() && driverInfo.getDeviceType().isBlank();
        } catch (CoreNotFoundException ignored) {
        }
        return noModelFound;
    }

    private boolean isDownloadable() {
        DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) node);
        try {
            // A CJException from the check counts as downloadable, which keeps isDownloadPrevented
            // false.
            return helper.canChangeControlProgram();
        } catch (CJException ignored) {}
        return true;
    }

    private boolean isNotUploaded() {
        DeviceNodeHelper helper =  new DeviceNodeHelper((CoreHWDevice) node);
        try {
            // A CJException here counts as uploaded, so it does not lift a download block on its
            // own.
            return helper.isNotUploaded();
        } catch (CJException ignored) {}
        return false;
    }

    public String getAuthorsPreventingDownload() {
        // Non-BACnet devices report no authors, as an empty string.
        if (!(node instanceof CoreBACnetHWDevice)) {
            return "";
        }

        MpxPermissionHandler handler = new MpxPermissionHandler();
        // Returns the authors whose PermitDownload permission check fails for this device; the
        // text is also used in the download-prevented error messages.
        return handler.getFailedPermissionAuthors((CoreBACnetHWDevice) node, PermissionsType.PermitDownload);
    }

    /**
     * Static so getTemplateTraits can ask with the parent network before any device exists; a
     * missing site is logged and counts as NAT disabled.
     */
    private static boolean isNateEnabled(CoreNode node) {
        NatUtility natUtility = new NatUtility();
        boolean isNatEnabled;
        try {
            isNatEnabled = natUtility.isNatEnabledForDevices((CoreSiteNode) (node.findMySite()));
        } catch (CoreNotFoundException cnfe) {
            CJProduct.logFault("findMySite failed", cnfe);
            isNatEnabled = false;
        }
        return isNatEnabled;
    }

    public boolean isEmbeddedDevice()
    {
        // True only for a BACnet hardware device that reports itself as an embedded IVU Open
        // router.
        return node instanceof CoreBACnetHWDevice hwDevice && hwDevice.isEmbeddedIvuOpenRouter();
    }

    private static boolean isEmbeddedDevice(DeviceDefinition definition)
    {
        // Matches exactly two definition paths and nothing else.
        return "/defs/bacnet/carrier/devicetypes/device-router/ivuopen_exprouter".equals(definition.getDefinition())
                || "/defs/bacnet/carrier/devicetypes/device-router/ivuexpi".equals(definition.getDefinition());
    }

}
