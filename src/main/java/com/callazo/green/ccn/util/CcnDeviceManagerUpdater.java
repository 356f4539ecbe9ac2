/*
 * Creates and maintains the BACnet/IP device-manager nodes that front a CCN network, and keeps
 * equipment attachments and CCN element numbers consistent with them. createIntegratorGateway
 * finds or creates the site's BACnet/IP network, then reuses or creates a device node at the field
 * data's IP address. It writes the BACnet settings and then the CCN settings, wraps the node as a
 * CcnGateway and registers that gateway on its network; a matching CCN device is then created
 * through the device updater. Non-gateway device managers are placed on the existing gateway's
 * network instead. Equipment is attached only after driver and system-limit checks, and
 * element-number changes are applied to linked equipment addresses before the device's own element
 * number.
 */
package com.callazo.green.ccn.util;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.discovery.CcnFieldData;
import com.callazo.green.ccn.discovery.fixup.CcnElementMismatch;
import com.callazo.green.ccn.exception.DuplicateCcnAddressException;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.comm.ccn.SystemLimitsCheckResult;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ccn.CcnLimits;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.EquipmentValidationException;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.ProxyNetworkNode;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceNodeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CcnDeviceManagerUpdater {
    private static final CJTrace trace = new CJTrace(CcnDeviceManagerUpdater.class);
    /**
     * Ref names given to created device nodes: the gateway name only when instantiateBACnetDevice
     * is asked for a gateway, the bridge name in every other creation path.
     */
    private static final String REF_NAME_GATEWAY = "integrator_gateway";
    private static final String REF_NAME_BRIDGE = "integrator_bridge";
    /**
     * Template path passed to DeviceNodeHelper.createDevice for every newly created device-manager
     * node.
     */
    private static final String INTEGRATOR_CLONE_PATH = "/defs/master/bacnet/new_device_router";
    /**
     * Lookup helper for groups, devices and device managers; it is package-private and replaceable
     * through the four-argument constructor.
     */
    CcnFinder finder;

    private final CcnDeviceUpdater deviceUpdater;

    private final CcnCoreNodeAdapter coreNodeAdapter;
    private final CcnFactory ccnFactory;

    /**
     * Builds its own collaborators, with the factory taken from the CcnFactory singleton.
     */
    public CcnDeviceManagerUpdater() {
        finder = new CcnFinder();
        ccnFactory = CcnFactory.instance();
        deviceUpdater = new CcnDeviceUpdater();
        coreNodeAdapter = new CcnCoreNodeAdapter();
    }

    /**
     * Takes every collaborator from the caller, so lookups and node updates can be replaced.
     */
    public CcnDeviceManagerUpdater(CcnFinder finder, CcnDeviceUpdater deviceUpdater, CcnCoreNodeAdapter ccnCoreNodeAdapter, CcnFactory ccnFactory) {
        this.finder = finder;
        this.deviceUpdater = deviceUpdater;
        this.coreNodeAdapter = ccnCoreNodeAdapter;
        this.ccnFactory = ccnFactory;
    }

    /**
     * Only field data of ALC type is considered; for anything else false is returned without a
     * lookup. Otherwise true means no device manager node is registered at the field data's CCN
     * address in the group.
     */
    public boolean isDeviceManagerMissing(CcnFieldData fieldData, CoreCcnGroup ccnGroup) {
        if (!fieldData.isAlcType())
            return false;

        CoreBACnetHWDevice deviceNode = finder.findDeviceManagerWithAddress(fieldData.getCcnAddress(), ccnGroup);
        return deviceNode == null;
    }

    /**
     * Unlike createGateway, the model is not checked by validateDeviceManagerType here. The field
     * data is filled for an embedded gateway at the given IP address, and the gateway node is
     * built before the matching CCN device is created in the group resolved from the network.
     */
    public CcnGateway createEmbeddedGateway(CcnNetwork ccnNetwork, CcnAddress ccnAddress, String ipAddress) throws CJException {
        CoreCcnGroup groupNode = ccnFactory.createCcnCoreNodeResolver().toCoreCcnGroup(ccnNetwork);

        CcnFieldData embeddedFieldData = new CcnFieldData(ccnAddress);
        embeddedFieldData.fetchFieldsForEmbeddedGateway(ipAddress);

        CcnGateway gateway = createIntegratorGateway(embeddedFieldData, (CoreSiteNode) groupNode.findMySite());

		deviceUpdater.createCcnDeviceFromFieldData(embeddedFieldData, groupNode);

		return gateway;
	}

    /**
     * The device manager that serves the address must exist, otherwise CcnException is thrown. The
     * equipment is created, validated against that manager's driver and limits, and attached
     * before its display name and view are set.
     */
    public CoreBACnetEquipmentNode attachNewEquipment(CcnAddress ccnAddress, String eqDefinition, File view, CoreNode geoLocation, CoreCcnGroup ccnGroup) throws CJException {
        CoreBACnetHWDevice ivuIntegrator = finder.findDeviceManagerForAddress(ccnAddress, ccnGroup);
        if (ivuIntegrator == null)
        {
            throw new CcnException("Failed to find an iVu integator for  " + ccnAddress);
        }

        CoreBACnetEquipmentNode equipmentNode = deviceUpdater.createCcnEquipment(ccnAddress, eqDefinition, geoLocation);
        validateAttach(ivuIntegrator, equipmentNode);
        addEquipmentToDeviceManager(ivuIntegrator, equipmentNode);
        // When a CCN device is found at the same address, its display name is copied onto the
        // equipment; otherwise the name from creation stays.
        CoreCcnHWDevice deviceNode = finder.findDevice(ccnGroup, ccnAddress);
        if (deviceNode != null) {
            equipmentNode.setDisplayName(deviceNode.getDisplayName());
        }
        assignView(equipmentNode, view);
        return equipmentNode;
    }

    /**
     * A null view leaves the equipment untouched; otherwise the view is added to the equipment's
     * action set and saved in one step.
     */
    private void assignView(CoreEquipmentNode eq, File view) throws CJException {
        if (view != null) {
            ActionSetFileManager fileManager = new ActionSetFileManager(eq);
            fileManager.add(view);
            fileManager.save();
        }
    }

    /**
     * The model is validated first, so an unsupported model throws before any network, device or
     * CCN node is created or changed.
     */
    public CcnGateway createGateway(CcnFieldData fieldData, CoreCcnGroup ccnGroup) throws CJException {
        validateDeviceManagerType(fieldData);
        CcnGateway gateway = createIntegratorGateway(fieldData, (CoreSiteNode) ccnGroup.findMySite());
        deviceUpdater.createCcnDeviceFromFieldData(fieldData, ccnGroup);
        return gateway;
    }

    /**
     * Steps run in order: network lookup or creation, device reuse or creation, BACnet settings
     * (IP, mask, gateway, device number), CCN settings (element, baud), then wrapping. For address
     * 0,5 the display name is the localized "Gateway" text, a space and the address's string form.
     */
    private CcnGateway createIntegratorGateway(CcnFieldData fieldData, CoreSiteNode site) throws CJException {
        CoreNetwork ipNetwork = findOrCreateNetworkNode(site);
        PropertyResource resource = new PropertyResource(LanguageManager.getSystemLocale(), "StaticText");

        String displayName = resource.lookup("Gateway") + " " + fieldData.getCcnAddress();

        CoreBACnetHWDevice device = reInstantiateBACnetDevice(ipNetwork, displayName, fieldData);
        setBACnetParameters(ipNetwork, device, fieldData);
        setCcnParameters(device, fieldData);
        CcnDeviceManager manager = ccnFactory.createCcnDeviceManager(device);
        CcnGateway gateway = ccnFactory.createCcnGateway(manager);
        gateway.setCcnTimeBroadcaster(fieldData.isCcnTimeBroadcaster());
        // Registers the new device manager as the gateway of the network it belongs to, after the
        // time-broadcaster flag is set.
        gateway.getNetwork().setGateway(gateway.toCcnDeviceManager());
        return gateway;
    }

    /**
     * getChildByType signals absence with CoreNotFoundException; that case falls through to
     * creating the network, so an existing BACnet/IP network under the site is reused rather than
     * duplicated.
     */
    private CoreNetwork findOrCreateNetworkNode(CoreSiteNode site) throws PasteException {
        CoreNetwork ipNetwork = null;
        try {
            // 202: BACnet/IP network node type
            ipNetwork = (CoreNetwork) site.getChildByType((short) 202);
        } catch (CoreNotFoundException e) {
            ipNetwork = createNetworkNode(site);
        }
        return ipNetwork;
    }

    /**
     * The new network takes the ref name "bacnetip", BACnet/IP media type and, as its network
     * number, the value stored at the tool-settings networknumber_base node; that value is used as
     * read, not incremented here.
     */
    private CoreNetwork createNetworkNode(CoreSiteNode site) throws PasteException {
        ProxyNetworkNode networkProxyNode = ProxyNetworkNode.newBacnetNetwork();
        networkProxyNode.setRefName("bacnetip");

        setNetworkDisplayNames(networkProxyNode);
        networkProxyNode.setMediaType(MediaType.BACNET_IP);
        CoreNode defNetNumBase = site.getSession().getExpectedNode("/trees/config/system/toolsettings/networknumber_base");
        int nextNetworkNumber = defNetNumBase.getIntAttribute(CoreNodeConstants.VALUE);
        networkProxyNode.setNetworkNumber(nextNetworkNumber);

        CoreNetwork ipNetwork = (CoreNetwork) networkProxyNode.createAsChildOf(site);
        return ipNetwork;
    }

    /**
     * For each active language the display name is looked up under key "new_ivu_bnet" in that
     * language's locale and stored under the locale's string form, giving one entry per active
     * language.
     */
    private void setNetworkDisplayNames(ProxyNetworkNode node)
    {
        List<LanguageManager.LangInfo> activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        for(LanguageManager.LangInfo info : activeLangs){
            Locale locale = info.getLangLocale();
            String dispValue = LanguageManager.getLanguageManager().lookupKey(locale, "new_ivu_bnet");
            node.setDisplayName(locale.toString(), dispValue);
        }
    }

    /**
     * Builds a non-gateway device manager on the network of the group's existing gateway. The
     * gateway's MAC attribute is stored as this device's gateway IP address, and the device is
     * explicitly marked as not being a gateway.
     */
    public CoreBACnetHWDevice createDeviceManager(CcnFieldData fieldData, CoreCcnGroup ccnGroup) throws CJException {
        CoreBACnetHWDevice gateway = ccnGroup.findGateway();
        CoreNetwork ipNetwork = (CoreNetwork)gateway.findMyNetwork();
        String gatewayMACAddress = gateway.getAttribute(CoreNode.MAC_ADDRESS);
        // Passing false selects the bridge ref name; the model is validated inside
        // instantiateBACnetDevice before anything is created.
        CoreBACnetHWDevice device = instantiateBACnetDevice(ipNetwork, fieldData, false);
        setBACnetParameters(ipNetwork, device, fieldData);
        setCcnParameters(device, fieldData);

        coreNodeAdapter.setGatewayIpAddress(device, gatewayMACAddress);
        coreNodeAdapter.setAsGateway(device, false);
        return device;
    }

    /**
     * The element number comes from the field data's CCN address, for example 7 for address 0,7;
     * the baud rate is the field data's primary baud.
     */
    private void setCcnParameters(CoreBACnetHWDevice device, CcnFieldData fieldData) throws CJException {
        int myElement =  fieldData.getCcnAddress().getElement();
        coreNodeAdapter.setElementNumber(device, myElement);
        coreNodeAdapter.setBaudRate(device, fieldData.getPrimaryBaud());
    }

    /**
     * The IP address must pass the MAC format check for the network's media type and be unique on
     * the network apart from this device, or CJDataValueException is thrown before anything is
     * written.
     */
    private void setBACnetParameters(CoreNetwork ipNetwork, CoreBACnetHWDevice device, CcnFieldData fieldData) throws CJDataValueException {
        String ipAddress = fieldData.getIpInfo().getIpAddress();
        if (!CoreNetworkUtility.isValidMacAddress(ipAddress, ipNetwork.getMediaType())) {
            throw new CJDataValueException("Failed to create CCN device manager at " + fieldData.getCcnAddress() + " : ip address " + ipAddress + " is invalid.");
        }
        if (!ipNetwork.isUniqueMacAddress(ipAddress, device)) {
            throw new CJDataValueException("Failed to create CCN device manager at " + fieldData.getCcnAddress() + ": ip address " + ipAddress + " is not unique.");
        }
        device.setAttribute(CoreNode.MAC_ADDRESS, ipAddress);
        // Subnet mask and default gateway are written only when non-empty, so empty field values
        // leave any existing attributes unchanged.
        if (!fieldData.getIpInfo().getSubnetMask().isEmpty()) {
            device.setAttribute(CoreNode.SUBNET_MASK, fieldData.getIpInfo().getSubnetMask());
        }
        if (!fieldData.getIpInfo().getDefaultGwIp().isEmpty()) {
            device.setAttribute(CoreNode.DEFAULT_GATEWAY, fieldData.getIpInfo().getDefaultGwIp());
        }
        // Takes the next device number from the session each time this runs, including for reused
        // device nodes.
        device.setDeviceNumber(CoreHWDevice.getNextDeviceNumber(device.getSession()));
    }

    /**
     * Validates the model, then creates the device from the template path using the vendor name
     * and the model's BACnet definition name. Its display name is the definition's display name
     * followed by the CCN address, and its download options are set to MARKER.
     */
    private CoreBACnetHWDevice instantiateBACnetDevice(CoreNetwork ipNetwork, CcnFieldData fieldData, boolean isGateway) throws CJException {
        CcnDeviceType deviceManagerType = validateDeviceManagerType(fieldData);

        String refName = REF_NAME_BRIDGE;
        if (isGateway) {
            refName = REF_NAME_GATEWAY;
        }
        String vendor = DeviceDefinition.Vendor.carrier.name();
        CoreBACnetHWDevice device = (CoreBACnetHWDevice)DeviceNodeHelper.createDevice(ipNetwork, INTEGRATOR_CLONE_PATH, vendor, deviceManagerType.getBacnetDefinitionName(), refName);
        DeviceDefinition deviceDefinition = device.getDeviceDefinition();
        String displayName = deviceDefinition.getDisplayName(ipNetwork.getSession()) + " " + fieldData.getCcnAddress();
        device.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        device.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.MARKER.toString());
        return device;
    }

    /**
     * A device already at the field data's IP address is reused only if its definition path is the
     * auto-discovered router clone; it is then converted in place to the model's definition with
     * the latest driver matching that definition's pattern. Any other definition at that IP throws
     * "not unique"; with no device there, a new node is created with the bridge ref name.
     */
    private CoreBACnetHWDevice reInstantiateBACnetDevice(CoreNetwork ipNetwork, String displayName, CcnFieldData fieldData) throws CJException {
        String ipAddress = fieldData.getIpInfo().getIpAddress();
        String modelString = fieldData.getModel();
        // The model is mapped to a device type here without the checks in
        // validateDeviceManagerType.
        CcnDeviceType deviceManagerType = CcnDeviceType.valueOfCcnModel(modelString);
        CoreHWDevice device = ipNetwork.findDevice(ipAddress);
        if (device == null) {
            device = DeviceNodeHelper.createDevice(ipNetwork, INTEGRATOR_CLONE_PATH, DeviceDefinition.Vendor.carrier.name(), deviceManagerType.getBacnetDefinitionName(), REF_NAME_BRIDGE);
        } else {
            String definitionPath = device.getDeviceDefinition().getPath();
            if (!definitionPath.equals("/defs/core/autodiscoveryclones/bacnet_device_router_def")) {
                throw new CJDataValueException("Failed to create CCN device manager at " + fieldData.getCcnAddress() + ": ip address " + ipAddress + " is not unique.");
            } else {
                DeviceNodeHelper helper = new DeviceNodeHelper(device);
                DeviceDefinition devDef = DeviceDefinition.getDefinition(device.getNodeType(),DeviceDefinition.Vendor.carrier.name(), deviceManagerType.getBacnetDefinitionName());
                String driverPattern = devDef.getDriverPattern();
                String driverDef = CoreHWDevice.getLatestDriverDefinitionFromPattern(driverPattern);
                helper.changeDeviceType(devDef, driverDef, false);
            }
        }
        // Display name and MARKER download options are set on both the reused and the newly
        // created node.
        device.setDisplayName(displayName);
        device.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.MARKER.toString());
        return (CoreBACnetHWDevice) device;
    }

    /**
     * Checks run in order: the type must be a device-manager type, then CCN-discoverable, then,
     * for a linking router, the LinkingRouter feature must be supported. A type that is not
     * CCN-discoverable gets the "use open discovery" message only if it is BACnet-discoverable.
     * The type is returned when all checks pass.
     */
    private CcnDeviceType validateDeviceManagerType(CcnFieldData fieldData) throws CcnException {
        String modelString = fieldData.getModel();
        CcnDeviceType deviceType = CcnDeviceType.valueOfCcnModel(modelString);
        if (!deviceType.isIvuDeviceManager()) {
            throw new CcnException( "There is no iVu Integrator with PIC type " + fieldData.getModel());
        } else if (!deviceType.isCcnDiscoverable()) {
            if (deviceType.isBacnetDiscoverable())
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.DISCOVERY_CREATION_IS_NOT_SUPPORTED_USE_OPEN_DISCOVERY, null, null, new String[]{fieldData.getModel()});
            else
                throw new CcnDiscoveryException(CcnDiscoveryException.MSG.DISCOVERY_CREATION_IS_NOT_SUPPORTED, null, null, new String[]{fieldData.getModel()});
        } else if (!Feature.LinkingRouter.isSupported() && deviceType.isLinkingRouter()) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.DISCOVERY_CREATION_IS_NOT_SUPPORTED_IN_THIS_PRODUCT, null, null, new String[]{fieldData.getModel()});
        }
        return deviceType;
    }

    /**
     * Equipment whose DEVICE attribute already has the integrator's dbid is left as is. Equipment
     * on another device is detached from it first, and equipment with no device attribute goes
     * straight to attach.
     */
    public void addEquipmentToDeviceManager(CoreBACnetHWDevice integrator, CoreBACnetEquipmentNode equipment) {
        try {
            CoreHWDevice currentIntegrator = (CoreHWDevice)equipment.getCoreNodeAttribute(CoreNode.DEVICE);
            if (currentIntegrator.getDbid() == integrator.getDbid()) {
                return;
            }
            equipment.detachFromDevice(currentIntegrator, true);
        } catch (CoreNotFoundException e) {
            // equipment is not attached to any device yet
        }
        integrator.attachEquipment(Collections.singletonList(equipment));
    }

    /**
     * The driver check is asked about attaching one item; any CJException it throws is wrapped in
     * EquipmentValidationException. The CCN limits of the integrator are then checked against
     * system limits, and reaching a limit throws CcnException with code 9012.
     */
    public void validateAttach(CoreBACnetHWDevice integrator, CoreEquipmentNode equipment) throws CcnException, EquipmentValidationException
    {
        try {
            equipment.canAttachToDriver(integrator.getDriver(), 1);
        } catch (CJException e) {
            throw new EquipmentValidationException("Failed to validate attachment", e);
        }
        CcnLimits ccnLimits = new CcnLimits(integrator);
        SystemLimitsCheckResult result = SystemLimits.check(ccnLimits, integrator.getSession());
        if (result.isLimitReached()) {
            throw new CcnException(9012);
        }
    }

    /**
     * The integrator's element number is used as the bus; each equipment found on that bus in the
     * integrator's group is attached to the integrator. If the group or a device cannot be found,
     * the error is traced only when tracing is on and the remaining equipment is not processed.
     */
    public void moveEquipmentIntoDeviceManager(CoreBACnetHWDevice integrator) {
        int bus = findDeviceElementNumber(integrator);
        try {
            CoreCcnGroup ccnGroup = new CcnFinder().findGroup(integrator);
            for (CoreEquipmentNode equipment : findEquipmentsOnBus(bus, ccnGroup))
                addEquipmentToDeviceManager(integrator, (CoreBACnetEquipmentNode) equipment);
        } catch (CoreNotFoundException e) {
            if (trace.on)
                trace.error("Error finding all equipments on bus " + bus, e);
        }
    }

    /**
     * Falls back to 0 when the element number cannot be read, so the bus search runs on bus 0.
     */
    private int findDeviceElementNumber(CoreBACnetHWDevice integrator) {
        try {
            return coreNodeAdapter.getElementNumber(integrator);
        } catch (CJException e) {
            return 0;
        }
    }

    /**
     * Collects equipment from the group's CCN devices on the bus plus the device at address 0,bus
     * when one exists; for bus 5 that is every device on bus 5 and the device at 0,5. Only devices
     * with equipment children contribute.
     */
    private List<CoreEquipmentNode> findEquipmentsOnBus(int bus, CoreCcnGroup ccnGroup) throws CoreNotFoundException {
        List<CoreEquipmentNode> eqs = new ArrayList<>();

        List<CoreCcnHWDevice> ccnDevicesOnBus = ccnGroup.findCcnDevicesOnBus(bus);
        try {
            CoreCcnHWDevice ccnDeviceAtAddress = ccnGroup.findCcnDeviceAtAddress(new CcnAddress(0, bus));
            ccnDevicesOnBus.add(ccnDeviceAtAddress);
        } catch (CoreNotFoundException e){
            //not found
        }

        for (CoreCcnHWDevice device : ccnDevicesOnBus) {
            // 71: equipment node type
            if (device.hasChildrenOfType((short) 71)) {
                List<CoreEquipmentNode> myEqs = device.getEquipment(false, true);
                eqs.addAll(myEqs);
            }
        }
        return eqs;
    }

    /**
     * CcnElementMismatch compares the device's cached element with its real address. On a mismatch
     * the linked equipment addresses are rewritten first, while the cached element still locates
     * the router's CCN device, and the device's own element is set afterwards. The result is
     * returned either way.
     */
    public CcnElementMismatch updateCachedRouterElement(CoreBACnetHWDevice deviceNode) throws CJException {
        CcnElementMismatch mismatch = new CcnElementMismatch(deviceNode);
        if (mismatch.isMismatched()) {
            changeCcnAddressForCcnDevice(deviceNode, mismatch.getRealAddress().getElement());
            changeCcnAddressForBacnetDevice(deviceNode, mismatch.getRealAddress().getElement());
        }
        return mismatch;
    }

    /**
     * An unchanged element number returns at once. Element 0 skips the uniqueness check; any other
     * value must not be used by another CCN-capable device on the same site. For example, moving
     * from 5 to 7 throws DuplicateCcnAddressException if a device on the site already has element
     * 7.
     */
    public void updateRouterElementNumber(CoreBACnetHWDevice deviceNode, int newElementNumber) throws CcnException, DuplicateCcnAddressException {
        int currentElementNumber = coreNodeAdapter.getCachedElementNumber(deviceNode);

        if (currentElementNumber == newElementNumber) {
            return;
        }

        if (newElementNumber != 0 && !isCcnElementNumberUnique(deviceNode, newElementNumber)) {
            throw new DuplicateCcnAddressException("Duplicate element number on device manager: " + newElementNumber);
        }

        changeCcnAddressForCcnDevice(deviceNode, newElementNumber);
        changeCcnAddressForBacnetDevice(deviceNode, newElementNumber);
    }

    private void changeCcnAddressForBacnetDevice(CoreBACnetHWDevice deviceNode, int newElementNumber) throws CcnException {
        coreNodeAdapter.setElementNumber(deviceNode, newElementNumber);
    }

    /**
     * Finds the CCN device at address 0 plus the current cached element, and for each of its
     * equipment attached to this device manager keeps the bus and replaces the element: address
     * 3,5 becomes 3,7 for new element 7. A CcnException skips only that equipment; a missing group
     * or node ends the update with no change.
     */
    private void changeCcnAddressForCcnDevice(CoreBACnetHWDevice deviceNode, int newElementNumber) {
        try {
            int currentElementNumber = coreNodeAdapter.getCachedElementNumber(deviceNode);
            CoreCcnGroup ccnGroup = finder.findGroup(deviceNode);
            CcnAddress routerAddress = new CcnAddress(0, currentElementNumber);
            CoreCcnHWDevice ccnDeviceForRouter = finder.findDevice(ccnGroup, routerAddress);
            if (ccnDeviceForRouter != null) {
                List<CoreEquipmentNode> equipmentLink = ccnDeviceForRouter.getEquipment(false);
                for (CoreEquipmentNode equipmentNode : equipmentLink) {
                    if (equipmentNode.findMyDevice().equals(deviceNode)) {
                        try {
                            CcnEquipment ccnEquipment = ccnFactory.createCcnEquipment(equipmentNode);
                            int originalBus = ccnEquipment.getCcnAddress().getBus();
                            CcnAddress newAddress = new CcnAddress(originalBus, newElementNumber);
                            ccnEquipment.setCcnAddress(newAddress);
                        } catch (CcnException e) {
                        }
                    }
                }
            }
        } catch (CoreNotFoundException e) {
        }
    }

    /**
     * A device with no site counts as unique. Otherwise every BACnet device in the session that
     * supports CCN is compared, and a match on both element number and site returns false. Devices
     * whose element number cannot be read are skipped.
     */
    private boolean isCcnElementNumberUnique(CoreBACnetHWDevice deviceNode, int element)
    {
        CoreSiteNode site;
        try {
            site = (CoreSiteNode) deviceNode.findMySite();
        } catch (CoreNotFoundException e) {
            return true;
        }
        List deviceList = CoreBACnetHWDevice.getAllBACnetDevices(deviceNode.getSession());
        for( Object aDeviceList : deviceList)
        {
            CoreBACnetHWDevice bdevice = (CoreBACnetHWDevice) aDeviceList;
            if (bdevice.supportsCCN()) {
                try {
                    if (coreNodeAdapter.getElementNumber(bdevice) == element) {
                        if (site.equals(bdevice.findMySite())) {
                            return false;
                        }
                    }
                } catch (CJException e) {
                }
            }
        }
        return true;
    }
}
