/*
 * Builds and runs a properties editor for a BACnet hardware device. The constructor first reads
 * the device's network media type, then adds the name, type, screen, instance and download fields
 * in a fixed order. It then creates one group of address fields: IPv4 fields, IPv6 fields, a MAC
 * field for Ethernet or BACnet SC, or a non-IP address field. Driver capabilities are looked up
 * through a temporary data session and decide whether auto-assigned device IDs and dynamic (DHCP)
 * addressing are offered; the lookup runs again when the device type changes. A NAT setting on the
 * site turns dynamic addressing off, and the IPv4 field values feed address download.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NotationsField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.ScreenFileField;
import com.callazo.green.config.foundation.properties.fields.advanced.MACAddressCoreNodeEditorField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.AutoAssignDeviceIdField;
import com.callazo.green.config.foundation.properties.fields.device.AutoAssignIPv6AddressField;
import com.callazo.green.config.foundation.properties.fields.device.AutoConfigureBBMDField;
import com.callazo.green.config.foundation.properties.fields.device.DefaultGatewayIPAddressField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceIPAddressFullySpecifiedField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceIPv6AddressFullySpecifiedField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceInstanceField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceNonIPAddressCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.foundation.properties.fields.device.NATAddressField;
import com.callazo.green.config.foundation.properties.fields.device.SubnetMaskIPAddressField;
import com.callazo.green.config.foundation.properties.fields.device.SubnetPrefixLengthField;
import com.callazo.green.config.foundation.properties.fields.device.UseDynamicIPAddressField;
import com.callazo.green.config.foundation.services.communications.APTInfo;
import com.callazo.green.config.foundation.services.communications.DownloadAddressService;
import com.callazo.green.config.foundation.services.communications.ModuleStatusService;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.configurable.ConfigurableBase;
import com.callazo.green.core.data.configurable.DriverPropertiesHolder;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DownloadOptionHelper;
import com.callazo.green.core.utility.DriverInfo;

import java.util.Locale;

/**
 * Subclasses supply only the concrete device type field through createDeviceTypeField; all other
 * fields and the addressing logic are built here.
 */
public abstract class BaseDeviceBACnetPropertiesEditor extends AbstractPropertiesCoreNodeEditor<CoreBACnetHWDevice> {

    private DisplayNameCoreNodeField displayNameField;
    private ReferenceNameCoreNodeField referenceNameField;

    private NotationsField notationsField;

    /**
     * Protected so subclasses can reach it; its current choice drives screen-file support, the
     * driver lookup and several address fields.
     */
    protected AbstractDeviceTypeField deviceTypeField;
    private ScreenFileField screenFileField;
    private DeviceInstanceField deviceInstanceField;
    private DownloadOptionsField downloadOptionsField;
    private AutoAssignDeviceIdField autoAssignDeviceIdField;

    /**
     * Only one address group is created per editor, chosen by network media type; fields of the
     * other groups stay null, and so do their getters.
     */
    private DeviceNonIPAddressCoreNodeField deviceNonIPAddressField;
    private UseDynamicIPAddressField useDynamicIPAddressField;

    private DeviceIPAddressFullySpecifiedField deviceIPAddressFullySpecifiedField;
    private SubnetMaskIPAddressField subnetMaskIPAddressField;
    private DefaultGatewayIPAddressField defaultGatewayIPAddressField;
    private AutoConfigureBBMDField autoConfigureBBMDField;

    private AutoAssignIPv6AddressField autoAssignIPv6AddressField;
    private DeviceIPv6AddressFullySpecifiedField deviceIPv6AddressFullySpecifiedField;
    private SubnetPrefixLengthField subnetPrefixLengthField;

    private NATAddressField natAddressField;


    /**
     * True when the device's network is BACnet/IP; it gates the IPv4 fields, the NAT lookup,
     * dynamic addressing and address download.
     */
    protected boolean isIPAddresses;
    protected boolean isOnAnIPv6Network;
    private boolean isNewNode;
    /**
     * Set once in the constructor; when false the download options field is never created.
     */
    private boolean doesSourceFileDownloadFlag;
    /**
     * Recomputed from driver properties at construction and after each device type change.
     */
    private boolean deviceAllowsAutoAssignedIds;
    private MACAddressCoreNodeEditorField macAddressCoreNodeField;
    private boolean isOnAnEthernetNetwork;
    private boolean isOnBacnetSCNetwork;
    /**
     * Taken from the network's SC-with-IP-proxy setting, false when no network is found, and kept
     * for subclasses.
     */
    protected boolean allowIpDevicesOnSC;
    /**
     * Shared state: set in the constructor, cleared when a NAT address applies, recomputed on a
     * device type change, and read by setDefaultAddressInformation and supportsDynamicAddressing.
     * It can only be true while isIPAddresses is true, because every computation of it requires an
     * IP network.
     */
    private boolean isDynamicAddressingSupported;

    public BaseDeviceBACnetPropertiesEditor(CoreBACnetHWDevice editedNode, PropertiesEditorSessionManager sessionManager,
                                            boolean isEditable, boolean isNewNode,
                                            ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                            AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction,
                                            AffectedNodes affectedNodes,
                                            DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction,
                                            int minDialSettingAddressValue, int maxDialSettingAddressValue) {
        // The network flags must be set before any field is built, since hasNATAddress and
        // checkIfDynamicAddressingSupported both read isIPAddresses.
        super(editedNode, sessionManager, isEditable, affectedNodes);

        this.isNewNode = isNewNode;

        allowIpDevicesOnSC = getAllowIPDevicesOnSC(editedNode);
        isOnAnEthernetNetwork = DeviceBACnetPropertiesEditor.isOnAnEthernetNetwork(editedNode);
        isOnBacnetSCNetwork = DeviceBACnetPropertiesEditor.isOnAnBacnetSCNetwork(editedNode);
        isIPAddresses = isOnAnIPNetwork(editedNode);
        isOnAnIPv6Network = isOnAnIPv6Network(editedNode);

        displayNameField = new DisplayNameCoreNodeField(isEditable);
        add(displayNameField);
        referenceNameField = new ReferenceNameCoreNodeField(isNewNode, isEditable, referenceNameInteraction, displayNameField);
        add(referenceNameField);

        deviceTypeField = createDeviceTypeField(deviceTypeInteraction, editedNode, isEditable, isNewNode);
        add(deviceTypeField);
        // The type field is initialized here, before supportsAutoGeneratedDeviceID below reads its
        // current choice; moving that lookup above this line would read the choice before
        // initialize has run.
        deviceTypeField.initialize(editedNode, this); 

        notationsField = new NotationsField(isEditable);
        add(notationsField);

        screenFileField = new ScreenFileField(isEditable, ScreenFileField.ScreenType.WebCTRL);
        add(screenFileField);

        deviceInstanceField = new DeviceInstanceField(isEditable, isNewNode);
        add(deviceInstanceField);

        // Driver capabilities for the current device type decide whether the auto-assign ID option
        // is enabled and which scheme text it shows.
        DriverPropertiesHolder driverPropertiesHolder = supportsAutoGeneratedDeviceID(editedNode, getDeviceTypeField().getCurrentChoice());
        deviceAllowsAutoAssignedIds = driverPropertiesHolder.isSupportsAutoDeviceId();
        autoAssignDeviceIdField = new AutoAssignDeviceIdField(isEditable, deviceAllowsAutoAssignedIds,
                driverPropertiesHolder.getAutoDeviceIdSchemeDescription());
        add(autoAssignDeviceIdField);

        DownloadOptionHelper downloadOptionHelper = new DownloadOptionHelper();
        doesSourceFileDownloadFlag = downloadOptionHelper.canUserChangeSourceOption(editedNode);
        // Download options exist only when the helper says the user may change the source option.
        // They are read-only when the device always downloads full source, even in an editable
        // editor.
        if (doesSourceFileDownloadFlag) {
            boolean isDownloadOptionEditable = isEditable && !downloadOptionHelper.isAlwaysDownloadFullSource(editedNode);
            downloadOptionsField = new DownloadOptionsField(isDownloadOptionEditable, downloadOptionInteraction);
            add(downloadOptionsField);
        }

        // Worked case: an IP device whose driver supports DHCP, on a site without NAT, gets true
        // and the dynamic toggle starts on; a non-IP device gets false whatever its driver says.
        isDynamicAddressingSupported = checkIfDynamicAddressingSupported(driverPropertiesHolder);
        useDynamicIPAddressField = new UseDynamicIPAddressField(isEditable, isNewNode, isDynamicAddressingSupported);
        useDynamicIPAddressField.setValue(isDynamicAddressingSupported);
        add(useDynamicIPAddressField);

        // The branches are tested in order and only the first match runs, so the IPv4 test takes
        // precedence over the other media checks.
        if (isIPAddresses) {
            
            autoConfigureBBMDField = new AutoConfigureBBMDField(isEditable, useDynamicIPAddressField, deviceTypeField);
            add(autoConfigureBBMDField);
            
            defaultGatewayIPAddressField = new DefaultGatewayIPAddressField (isEditable, useDynamicIPAddressField, deviceTypeField);
            add(defaultGatewayIPAddressField);

            deviceIPAddressFullySpecifiedField = new DeviceIPAddressFullySpecifiedField (isEditable, useDynamicIPAddressField, deviceTypeField, deviceTypeField);
            add(deviceIPAddressFullySpecifiedField);

            subnetMaskIPAddressField = new SubnetMaskIPAddressField (isEditable, useDynamicIPAddressField, deviceTypeField);
            add(subnetMaskIPAddressField);

        } else if (isOnAnIPv6Network) {

            // On IPv6 the address and prefix fields are given the auto-assign IPv6 field instead
            // of the dynamic toggle.
            autoAssignIPv6AddressField = new AutoAssignIPv6AddressField(isEditable, isNewNode, deviceTypeField);
            add(autoAssignIPv6AddressField);

            deviceIPv6AddressFullySpecifiedField = new DeviceIPv6AddressFullySpecifiedField (isEditable, autoAssignIPv6AddressField, deviceTypeField, deviceTypeField);
            add(deviceIPv6AddressFullySpecifiedField);

            subnetPrefixLengthField = new SubnetPrefixLengthField (isEditable, autoAssignIPv6AddressField, deviceTypeField);
            add(subnetPrefixLengthField);

        } else if (isOnAnEthernetNetwork) {  
            
            // Ethernet and BACnet SC share the MAC field class; only SC passes the device instance
            // field, while Ethernet passes null.
            macAddressCoreNodeField = new MACAddressCoreNodeEditorField(isEditable, useDynamicIPAddressField, null);
            add(macAddressCoreNodeField);
        } else if (isOnBacnetSCNetwork) {
            macAddressCoreNodeField = new MACAddressCoreNodeEditorField(isEditable, useDynamicIPAddressField, deviceInstanceField);
            add(macAddressCoreNodeField);
        } else {
            deviceNonIPAddressField = new DeviceNonIPAddressCoreNodeField (isEditable, useDynamicIPAddressField);
            add(deviceNonIPAddressField);
        }

        // When a NAT address applies, the flag is kept false and a NAT address field is added. The
        // toggle above was already built with false, because checkIfDynamicAddressingSupported
        // excludes NAT.
        if (hasNATAddress()) {
            isDynamicAddressingSupported = false; 

            natAddressField = new NATAddressField(isEditable);
            add(natAddressField);
        }

        // Only editable editors align the screen file field with the initial device type here.
        if (isEditable) {
            updateScreenField(editedNode);
        }
    }

    /**
     * All three must hold: an IP network, driver DHCP support, and no NAT address.
     */
    private boolean checkIfDynamicAddressingSupported(DriverPropertiesHolder driverPropertiesHolder) {
        return isIPAddresses && driverPropertiesHolder.getSupportsDHCP() && !hasNATAddress();
    }

    /**
     * Fixed at construction; true means the download options field exists.
     */
    final public boolean doesSourceFileDownload() { 
        return doesSourceFileDownloadFlag;
    }


    /**
     * Registers a listener on the device type field. After each change it recomputes auto-ID and
     * dynamic-addressing support and re-evaluates the screen file field, so it must be registered
     * only after the fields it updates exist.
     */
    protected void addDeviceTypeFieldObserver(final CoreBACnetHWDevice editedNode, final BaseDeviceBACnetPropertiesEditor propertiesEditor) {

        final CoreBACnetHWDevice modNode = editedNode;

        final BaseDeviceBACnetPropertiesEditor editor = propertiesEditor;

        deviceTypeField.addEditorFieldValueChangeObserver(() -> {
            editor.updateAllowAutoAssignedIdsStatus(modNode, deviceTypeField.getCurrentChoice());
            updateScreenField(modNode);
        });
    }

    /**
     * Reloads driver properties for the given choice, pushes the auto-ID support and scheme text
     * into their field, and updates the dynamic toggle; NAT is excluded through
     * checkIfDynamicAddressingSupported.
     */
    protected void updateAllowAutoAssignedIdsStatus(CoreBACnetHWDevice deviceNode,
                               AbstractDeviceTypeField.DeviceTypeChoice selectedChoice) {
        DriverPropertiesHolder driverPropertiesHolder = supportsAutoGeneratedDeviceID(deviceNode,
                selectedChoice);

        deviceAllowsAutoAssignedIds = driverPropertiesHolder.isSupportsAutoDeviceId();
        String schemeDescription = driverPropertiesHolder.getAutoDeviceIdSchemeDescription();
        autoAssignDeviceIdField.update(deviceAllowsAutoAssignedIds, schemeDescription);
        
        isDynamicAddressingSupported = checkIfDynamicAddressingSupported(driverPropertiesHolder);
        useDynamicIPAddressField.update(isDynamicAddressingSupported);
    }

    protected void updateScreenField(CoreBACnetHWDevice deviceNode) {
        AbstractDeviceTypeField.DeviceTypeChoice currentChoice = deviceTypeField.getCurrentChoice();
        // Clearing the value to an empty string on disable leaves no screen file set once the
        // chosen type does not support one.
        screenFileField.setEnabled(currentChoice.supportsScreenFile(deviceNode));
        if (!screenFileField.isEnabled()) {
            screenFileField.setValue("");
        }
    }

    protected abstract AbstractDeviceTypeField createDeviceTypeField(AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction,
            final CoreBACnetHWDevice editedNode, boolean isEditable, boolean isNewNode);

    /**
     * If the node matches one of the listed node types or categories, the answer is whether it
     * carries a LAST_SCAN attribute. A root node that does not match gives false; any other node
     * defers to its parent node's own isDiscovered.
     */
    public boolean isDiscovered() {
        short nodeType = editedNodeIsEphemeral.getNodeType();
        if ((nodeType == 105) || (nodeType == 202) ||
                editedNodeIsEphemeral.isInCategory(4352) ||
                editedNodeIsEphemeral.isInCategory(16640)) {
            return editedNodeIsEphemeral.hasAttribute(CoreNodeConstants.LAST_SCAN);
        }
        if (editedNodeIsEphemeral.isRootNode()) {
            return false;
        }
        return editedNodeIsEphemeral.getParent().isDiscovered();
    }

    /**
     * The device type is shown only for nodes that are not discovered.
     */
    public boolean shouldShowDeviceType() {
        return (!isDiscovered());
    }


    /**
     * Non-IP devices never report a NAT address. For an IP device with a parent, the grandparent
     * must be of node type 105. The site's devices-behind-NAT flag must then be set, and the
     * enable_nat value under config/system decides, defaulting to false. Any missing node gives
     * false.
     */
    public boolean hasNATAddress () {
        if (!isOnIPNetwork()) {
            return false;
        }

        try {
            CoreSiteNode siteNode;
            if (editedNodeIsEphemeral.getParent() != null) {
                CoreNode isSiteNodeTest = editedNodeIsEphemeral.getParent().getParent();
                
                if (isSiteNodeTest.getNodeType() != 105) {
                    return false;
                }
            }
            siteNode = (CoreSiteNode) editedNodeIsEphemeral.findMySite();

            boolean devicesAreBehindNat = siteNode.areDevicesBehindNat();

            if (devicesAreBehindNat) {
                
                // The config tree is reached two levels above the site node.
                CoreNode trees = siteNode.getParent().getParent();
                CoreNode natEnabledNode = trees.getChild("config").getChild("system").getChild("enable_nat");
                return natEnabledNode.getBooleanAttribute(CoreNode.VALUE, false);
            } else {
                return false;
            }
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    
    /**
     * Returns the flag cached at construction, whereas the static isOnAnIPNetwork queries the
     * network again on each call.
     */
    public boolean isOnIPNetwork() {
        return isIPAddresses;
    }

    public boolean isOnIPv6Network() {
        return isOnAnIPv6Network;
    }

    /**
     * Each static helper compares the node's network against one media type.
     */
    public static boolean isOnAnIPNetwork(CoreNode node) {
        return isOnNetwork(node, MediaType.BACNET_IP);
    }

    public static boolean isOnAnIPv6Network(CoreNode node) {
        return isOnNetwork(node, MediaType.BACNET_IPV6);
    }

    public static boolean isOnAnEthernetNetwork(CoreNode node) {
        return isOnNetwork(node, MediaType.ETHERNET);
    }

    public static boolean isOnAnBacnetSCNetwork(CoreNode node) {
        return isOnNetwork(node, MediaType.BACNET_SC);
    }

    /**
     * A null MAC address counts as not dynamic.
     */
    public static boolean isUsingDynamicAddress(CoreHWDevice node) {
        String address = node.getMacAddress();
        return ((address != null) && DynamicBindingUtility.isDynamicAddressMarker(address));
    }

    /**
     * A node with no network reports UNKNOWN, so it matches only when UNKNOWN is sought.
     */
    public static boolean isOnNetwork(CoreNode node, MediaType soughtMediaType) {
        return getMediaType(node) == soughtMediaType;
    }

    /**
     * Package-private; a missing network is turned into UNKNOWN instead of an exception.
     */
    static MediaType getMediaType(CoreNode node) {
        try {
            CoreNetwork network = (CoreNetwork)node.findMyNetwork();
            return network.getMediaType();
        } catch (CoreNotFoundException e) {
            return MediaType.UNKNOWN;
        }
    }


    /**
     * Gives false when no network is found.
     */
    private boolean getAllowIPDevicesOnSC(CoreNode node) {
        try {
            CoreNetwork network = (CoreNetwork)node.findMyNetwork();
            return network.isAllowScWithIpProxy();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    public DisplayNameCoreNodeField getDisplayNameField() {
        return displayNameField;
    }

    public ReferenceNameCoreNodeField getReferenceNameField() {
        return referenceNameField;
    }

    public NotationsField getNotationsField() {
        return notationsField;
    }

    public AbstractDeviceTypeField getDeviceTypeField() {
        return deviceTypeField;
    }

    public ScreenFileField getScreenFileField() {
        return screenFileField;
    }

    public DeviceInstanceField getDeviceInstanceField() {
        return deviceInstanceField;
    }

    public AutoAssignDeviceIdField getAutoAssignDeviceIdField() {
        return autoAssignDeviceIdField;
    }

    /**
     * Null unless doesSourceFileDownload is true.
     */
    public DownloadOptionsField getDownloadOptionsField() {
        return downloadOptionsField;
    }

    /**
     * Null unless the device is on an IPv4 network.
     */
    public AutoConfigureBBMDField getAutoConfigureBBMDField() {
        return autoConfigureBBMDField;
    }

    /**
     * Null unless the device is on an Ethernet or BACnet SC network.
     */
    public MACAddressCoreNodeEditorField getDeviceMACAddressField() {
        return macAddressCoreNodeField;
    }
    
    public UseDynamicIPAddressField getUseDynamicIPAddressField () {
        return useDynamicIPAddressField;
    }

    /**
     * Non-null only when no IP, IPv6, Ethernet or SC network was detected.
     */
    public DeviceNonIPAddressCoreNodeField getDeviceNonIPAddressField() {
        return deviceNonIPAddressField;
    }

    public DefaultGatewayIPAddressField getDefaultGatewayIPAddressField() {
        return defaultGatewayIPAddressField;
    }

    public DeviceIPAddressFullySpecifiedField getDeviceIPAddressFullySpecifiedField() {
        return deviceIPAddressFullySpecifiedField;
    }

    public SubnetMaskIPAddressField getSubnetMaskIPAddressField() {
        return subnetMaskIPAddressField;
    }

    /**
     * Non-null only on IPv6 networks.
     */
    public AutoAssignIPv6AddressField getAutoAssignIPv6AddressField() {
        return autoAssignIPv6AddressField;
    }

    public DeviceIPv6AddressFullySpecifiedField getDeviceIPv6AddressFullySpecifiedField() {
        return deviceIPv6AddressFullySpecifiedField;
    }

    public SubnetPrefixLengthField getSubnetPrefixLengthField() {
        return subnetPrefixLengthField;
    }

    public boolean isOnAnEthernetNetwork() {
        return isOnAnEthernetNetwork;
    }

    public boolean isOnBacnetSCNetwork() {
        return isOnBacnetSCNetwork;
    }

    public NATAddressField getNatAddressField() {
        return natAddressField;
    }

    
    /**
     * Only IPv4 devices can download an address; other devices return false before the IPv4
     * fields, which would be null, are read. The current editor values of the address, mask and
     * gateway are passed to the service.
     */
    public boolean downloadAddress (APTInfo aptInfo, DownloadAddressService.DownloadInteraction interaction) {
        if (!isIPAddresses) {
            return false;
        }

        String moduleIPAddress = deviceIPAddressFullySpecifiedField.getValue();
        String subnetMask = subnetMaskIPAddressField.getValue();
        String defaultGatewayAddress = defaultGatewayIPAddressField.getValue();
        return DownloadAddressService.downloadAddress(moduleIPAddress, subnetMask, defaultGatewayAddress, aptInfo, interaction);
    }

    /**
     * Delegates to the status service for the edited node.
     */
    public String getModuleStatus (APTInfo aptInfo) {
        return ModuleStatusService.getModuleStatus(editedNodeIsEphemeral, aptInfo);
    }
    
    /**
     * For a new node with dynamic addressing supported, turns the toggle on and puts the literal
     * "dynamic" in the IPv4 address field. That field exists whenever the flag is true, because
     * the flag requires an IP network; existing nodes are left unchanged.
     */
    protected void setDefaultAddressInformation () {
        if (isNewNode) {
            if (isDynamicAddressingSupported) { 
                useDynamicIPAddressField.setValue(true);
                if (isDynamicAddressingSupported) {
                    deviceIPAddressFullySpecifiedField.setValue("dynamic");
                }
            }
        }
    }

    /**
     * The device instance is saved when the device type changed, and the display name when it
     * changed; the method always returns true.
     */
    @Override
    public boolean doExtraSaveWorkInSaveSession(CoreDataSession workSession, CoreBACnetHWDevice workingNode) {
        if (deviceTypeField.hasMadeChanges()) {
            deviceInstanceField.save(workingNode);
        }
        if (displayNameField.hasMadeChanges()) {
            displayNameField.save(workingNode);
        }
        return true;
    }

    protected boolean isNewNode() {
        return isNewNode;
    }

    /**
     * Fills a holder with auto-ID support, the scheme text and DHCP support for the chosen type.
     * Lookup failures are swallowed, so the caller always gets a holder, filled only as far as the
     * lookup got.
     */
    protected DriverPropertiesHolder supportsAutoGeneratedDeviceID(CoreBACnetHWDevice deviceNode,
                             AbstractDeviceTypeField.DeviceTypeChoice currentSelectedChoice) {
        
        DriverPropertiesHolder driverPropertiesHolder = new DriverPropertiesHolder();
        // Try-with-resources closes the temporary session on every path, including exceptions.
        try (CoreDataSession tempSession = CoreDataSession.open(deviceNode.getSession())) {

            
            // An existing driver child is reused only when its definition name equals the choice's
            // user-defined driver, ignoring case; "X" against "x" reuses it. No driver child gives
            // "" and forces a fresh definition lookup.
            CoreEquipmentNode driver = deviceNode.hasChild("driver") ?
                    deviceNode.getDriver() : null;
            String driverDefinitionBeingUsed = (driver != null) ? driver.getDefinitionName() : "";
            
            if ((driver == null) ||
                    !currentSelectedChoice.getUserDefinedDriver().equalsIgnoreCase(driverDefinitionBeingUsed)) {
                driver = ConfigurableBase.getDriverDefinitionNode(deviceNode,
                        currentSelectedChoice.getValue(), tempSession, currentSelectedChoice.getUserDefinedDriver());
            }
            // If no driver definition is found, the holder is returned as first constructed.
            if (driver != null) {
                // A CoreExpressionException stops filling midway; values set before it remain in
                // the holder.
                try {
                    DeviceDefinition deviceDef = DeviceDefinition.getDefinitionByPath(currentSelectedChoice.getValue().getPath());
                    // The device definition's model name is preferred, and the choice's is used
                    // when it is null.
                    String modelName = (deviceDef.getModelName() == null) ?
                            currentSelectedChoice.getModelName() : deviceDef.getModelName();
                    driver.setTemporaryModelName(modelName);
                    // Support means the scheme node lookup succeeded; the description is fetched
                    // only in that case.
                    driverPropertiesHolder.setSupportsAutoDeviceId(hasAutoDeviceIdSchemePathNode(driver));
                    if (driverPropertiesHolder.isSupportsAutoDeviceId()) {
                        String schemaString = retrieveAutoDeviceIdSchemeDefinition(driver);
                        driverPropertiesHolder.setAutoDeviceIdSchemeDescription(schemaString);
                    }
                    boolean supportsDHCP = DriverInfo.create(driver).supportsDHCP();
                    driverPropertiesHolder.setSupportsDHCP(supportsDHCP);
                } catch (CoreExpressionException ignore) {
                }
            }
        } catch (CoreDatabaseException ignore) {
        }
        return driverPropertiesHolder;
    }

    /**
     * Resolves the scheme node's DEFINITION path and returns the English display name of its
     * "autogen1" child. If any step throws CJException, a fixed path under the driver is used
     * instead, which can itself throw CoreExpressionException.
     */
    private String retrieveAutoDeviceIdSchemeDefinition(CoreEquipmentNode driver) throws CoreExpressionException {
        try {
            CoreNode schemeNode = getAutoDeviceIdSchemeNodeFromTempDriverDefinition(driver);
            String definitionPath = schemeNode.getAttribute(CoreNode.DEFINITION, "");
            CoreNode schemeDisplayNameNode = null;
            // A path starting with "~parent" is evaluated relative to the scheme node, and any
            // other path relative to the driver.
            if (definitionPath.startsWith("~parent")) {
                schemeDisplayNameNode = schemeNode.evalToNode(definitionPath);
            } else {
                schemeDisplayNameNode = driver.evalToNode(definitionPath);
            }
            return schemeDisplayNameNode.getChild("autogen1").getDisplayName(Locale.ENGLISH);
        } catch (CJException e) {
            
            CoreNode schemeDisplayName = driver.evalToNode("device/auto_identity_scheme_def/autogen1");
            return schemeDisplayName.getDisplayName(Locale.ENGLISH);
        }
    }

    
    /**
     * Prefers a bacnet_protocol node inline under the driver's device child and otherwise asks
     * DriverInfo for the item.
     */
    private CoreNode getBACnetProtocolNodeFromTempDriverDefinition(CoreEquipmentNode driver,
                                                                          String child) throws CoreNotFoundException {
        if (driver.getChild("device").hasChild("bacnet_protocol")) {
           return driver.getChild("device").getChild("bacnet_protocol").getChild(child);
        } else {
            return DriverInfo.create(driver).getBacnetProtocolNodeItem(child);
        }
    }

    /**
     * Reads the stored scheme path from the BACnet protocol node and evaluates it against the
     * driver, expecting an enumerated node.
     */
    private CoreNode getAutoDeviceIdSchemeNodeFromTempDriverDefinition(CoreEquipmentNode driver) throws CJException {
        CoreNode pathNode = getBACnetProtocolNodeFromTempDriverDefinition(driver,
                "auto_device_id_scheme_path");
        String fullPathString = pathNode.getValueString();
        // the stored path carries a 7-character prefix that is skipped before evaluation
        return (CoreEnumeratedNode) driver.evalToNode(fullPathString.substring(7));
    }

    /**
     * Probes for the scheme: success means supported, and any CJException means not.
     */
    private boolean hasAutoDeviceIdSchemePathNode(CoreEquipmentNode driver) {
        try {
            getAutoDeviceIdSchemeNodeFromTempDriverDefinition(driver);
            return true;
        } catch (CJException e) {
            return false;
        }
    }


    /**
     * Both capability checks delegate to the current device type choice.
     */
    public boolean supportsRnetLocalAccess() {
        return deviceTypeField.getCurrentChoice().supportsRnetLocalAccess();
    }

    public boolean supportsIPDialSetting() {
        return deviceTypeField.getCurrentChoice().supportsIPDialSetting();
    }

    /**
     * APT access is possible exactly when the device is on an IPv4 network.
     */
    public boolean isAPTAccessPossible() {

        return isOnIPNetwork();
    }

    /**
     * Returns the shared flag, which may change after each device type change.
     */
    public boolean supportsDynamicAddressing () {

        return isDynamicAddressingSupported;
    }
}
