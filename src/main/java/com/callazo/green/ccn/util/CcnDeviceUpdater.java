package com.callazo.green.ccn.util;

import com.callazo.green.ccn.CcnCoreNodeResolver;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.discovery.CcnEquipmentBuilderData;
import com.callazo.green.ccn.discovery.CcnFieldData;
import com.callazo.green.ccn.discovery.equipmentbuilder.StandardCcnEquipmentBuilderData;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

/**
 * Class providing functionality to perform changes and updates related to CCN objects.
 */
public class CcnDeviceUpdater {
    private static final CJTrace trace = new CJTrace(CcnDeviceUpdater.class);

    private static final String CCN_DEVICE_CLONE_PATH = "/defs/master/carrier/new_device";
    private static final String CCN_ROUTER_CLONE_PATH = "/defs/master/carrier/new_device_router";
    private static final String CCN_DEVICE_DEF_REF_NAME = "ccndevice";
    private static final String CCN_ROUTER_DEF_REF_NAME = "ccnrouter";

    private final CcnFinder ccnFinder;
    private final CcnCoreNodeAdapter ccnCoreNodeAdapter;
    private final CcnFactory ccnFactory;
    private final CcnCoreNodeResolver resolver;

    public CcnDeviceUpdater() {
        ccnFinder = new CcnFinder();
        ccnCoreNodeAdapter = new CcnCoreNodeAdapter();
        ccnFactory = CcnFactory.instance();
        resolver = ccnFactory.createCcnCoreNodeResolver();
    }

    /**
     * Constructor allowing the collaborators to be supplied.
     *
     * @param ccnFinder         CcnFinder
     * @param ccnCoreNodeAdapter CcnCoreNodeAdapter
     * @param ccnFactory        CcnFactory
     * @param resolver          CcnCoreNodeResolver
     */
    public CcnDeviceUpdater(final CcnFinder ccnFinder,
                            final CcnCoreNodeAdapter ccnCoreNodeAdapter,
                            final CcnFactory ccnFactory,
                            final CcnCoreNodeResolver resolver) {
        this.ccnFinder = ccnFinder;
        this.ccnCoreNodeAdapter = ccnCoreNodeAdapter;
        this.ccnFactory = ccnFactory;
        this.resolver = resolver;
    }

    /**
     * Updates the control device of the equipment to the new or existing CCN device node.
     * The equipment is detached from its current control device if its CCN address cannot be
     * determined or if the control device has changed.
     *
     * @param equipmentNode equipment node
     * @throws CJException if updating the control device fails
     */
    public void updateControlDevice(final CoreBACnetEquipmentNode equipmentNode) throws CJException {
        // The current device is read before the address is worked out, so it can still be detached
        // when the address cannot be determined.
        CcnDevice currentControlDevice = getControlDevice(equipmentNode);

        CcnAddress address = null;
        try {
            final CcnEquipment ccnEquipment = ccnFactory.createCcnEquipment(equipmentNode);
            address = ccnEquipment.getCcnAddress();
        } catch (CcnException e) {
            // address not available: detach from the current control device
            if (currentControlDevice != null) detachFromControlDevice(equipmentNode, currentControlDevice);
            // When the address lookup fails, no control device can be resolved or created, so the
            // update stops here.
            return;
        }

        if (trace.verbose) {
            if (currentControlDevice != null) {
                trace.info("updateControlDevice - Updating " + equipmentNode.getReferenceName()
                        + " from " + currentControlDevice.getCcnAddress() + " to " + address);
            } else {
                trace.info("updateControlDevice - Adding " + equipmentNode.getReferenceName() + " to " + address);
            }
        }
        CcnDevice newControlDevice = findOrCreateControlDevice(equipmentNode, address);

        // Only an existing control device that differs from the one just resolved is detached. A
        // null new device also counts as different, so equipment with no resolvable group or
        // address loses its current device and gets no new one.
        if (isWrongControlDevice(currentControlDevice, newControlDevice)) {
            detachFromControlDevice(equipmentNode, currentControlDevice);
        }
        // The new device's children are checked before attaching, so calling this again for
        // equipment already attached does not attach it a second time.
        if (newControlDevice != null && !isEquipmentAttachedToControlDevice(equipmentNode, newControlDevice)) {
            // Attach the equipment to the underlying CORE node of the new control device
            CoreCcnHWDevice newCoreCcnHWDevice = resolver.toCoreCcnHWDevice(newControlDevice);
            if (trace.verbose) {
                trace.info("updateControlDevice - Attaching "
                        + equipmentNode.getReferenceName() + " " + address + " to " + newCoreCcnHWDevice.getDisplayName());
            }
            newCoreCcnHWDevice.attachControllingEquipment(Collections.singletonList(equipmentNode));
        }
    }

    /**
     * @param equipmentNode the equipment node
     * @param currentControlDevice the current CCN control device of the equipment
     * @throws CoreNotFoundException if the control device can not be found
     */
    private void detachFromControlDevice(final CoreBACnetEquipmentNode equipmentNode, final CcnDevice currentControlDevice) throws CoreNotFoundException {
        CoreCcnHWDevice currentCcnHWDevice = resolver.toCoreCcnHWDevice(currentControlDevice);
        equipmentNode.detachFromControlDevice(currentCcnHWDevice, true);

        // If there are no equipments, delete the device
        if (isUnusedCcnDevice(currentCcnHWDevice)) {
            try {
                if (trace.verbose)
                    trace.info("updateControlDevice - Deleting empty " + currentControlDevice.getCcnAddress());
                currentCcnHWDevice.delete();
            } catch (CoreDatabaseException e) {
                trace.error("updateControlDevice - Failed to delete empty " + currentControlDevice.getCcnAddress(), e);
            }
        }
    }

    /**
     * Is the specified device deletable for being unused.
     * @param currentCcnHWDevice the CCN device node to check
     * @return true if device node is deletable
     */
    private boolean isUnusedCcnDevice(CoreCcnHWDevice currentCcnHWDevice) throws CoreNotFoundException {
        // A device with no children of node type 71 has no equipment left under it. A router is
        // kept even when empty while a device manager in its group still uses its CCN address.
        boolean empty = !currentCcnHWDevice.hasChildrenOfType((short) 71);
        if (empty && currentCcnHWDevice.isRouter()) {
            final CoreCcnGroup group = ccnFinder.findGroup(currentCcnHWDevice);
            final CoreBACnetHWDevice deviceManager = ccnFinder.findDeviceManagerWithAddress(currentCcnHWDevice.getCcnAddress(), group);
            return deviceManager == null;
        }
        return empty;
    }

    /**
     * Returns true if there is a control device and it does not correspond to the calculated control device.
     *
     * @param currentControlDevice the current control device, or null if there is none (see 'getControlDevice()')
     * @param ccnDevice            null if no device can be found for the new location
     */
    private boolean isWrongControlDevice(final CcnDevice currentControlDevice, final CcnDevice ccnDevice) {
        // Relies on CcnDevice.equals to compare the two domain wrappers, since they are separate
        // objects created from core nodes.
        return currentControlDevice != null && !currentControlDevice.equals(ccnDevice);
    }

    /**
     * Does the specified device have a child whose target attribute refers to the equipment.
     *
     * @param equipmentNode    the equipment node
     * @param newControlDevice a CCN device
     * @return false if no child of the device is targeting the equipment
     */
    private boolean isEquipmentAttachedToControlDevice(final CoreBACnetEquipmentNode equipmentNode, final CcnDevice newControlDevice) {
        try {
            // The lookup is done only for the exception it may throw. A child whose target
            // attribute equals the equipment path means the equipment is attached.
            resolver.toCoreCcnHWDevice(newControlDevice).getChildByAttribute(CoreNode.TARGET, equipmentNode.getPath());
        } catch (final CoreNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the CCN control device of the equipment.
     *
     * @param equipmentNode a node representing a CCN equipment
     * @return the CCN control device of the equipment, or <code>null</code> if there is none.
     */
    @Nullable
    private CcnDevice getControlDevice(final CoreEquipmentNode equipmentNode) {
        if (!equipmentNode.hasAttribute(CoreNode.CONTROL_DEVICE)) {
            return null;
        }
        try {
            // The cast assumes the control device of CCN equipment is always a CCN hardware device
            // node.
            CoreCcnHWDevice currentCtrlDevice = (CoreCcnHWDevice) equipmentNode.getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);
            return ccnFactory.createCcnDevice(currentCtrlDevice);
        } catch (CoreNotFoundException e) {
            // Having the control device attribute but failing to resolve its node means the
            // database is inconsistent. That is raised as an integrity error rather than treated
            // as "no device".
            throw new CoreIntegrityException("Error finding control device of CCN equipment", e);
        }
    }

    /**
     * Determines the CCN control device for the location.
     *
     * @param equipmentNode node representing a CCN equipment
     * @param address       CCN address of the equipment
     * @return CCN device, or a router as device if the address is on the gateway, or null if the address is not within a defined group
     */
    private CcnDevice findOrCreateControlDevice(final CoreEquipmentNode equipmentNode, final CcnAddress address) throws CJException {
        try {
            final CoreCcnGroup group = ccnFinder.findGroup(equipmentNode); // no group found: return null
            if (group == null) {
                return null;
            }

            CoreCcnHWDevice ccnDevice = ccnFinder.findDevice(group, address);
            if (ccnDevice == null) {
                // MyGateway is BACnet Device so use BACNet method "findMyDevice" to find abstract device.
                CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice) equipmentNode.findMyDevice();
                // Create the address of the gateway on bus 0, based on the element number of the BACnet device.
                CcnAddress routerAddress = new CcnAddress(0, ccnCoreNodeAdapter.getElementNumber(bacnetDevice));
                // Is the address referring to the gateway?
                if (routerAddress.equals(address)) {
                    ccnDevice = createCcnRouter(group, address);
                } else {
                    ccnDevice = createCcnDevice(group, address);
                }
            }
            return ccnFactory.createCcnDevice(ccnDevice);
        } catch (Exception e) {
            // Any failure, including a failed cast, a missing BACnet device or a RuntimeException
            // from createCcnDevice, is passed on to the caller, so the equipment keeps its current
            // control device.
            throw new CJException("Error finding or creating CCN control device", e);
        }
    }

    /**
     * Creates a CCN equipment with the given CCN address and attached to the location.
     *
     * @param ccnAddress         CCN address of the equipment
     * @param eqDefName          the defname of the equipment
     * @param geoLocation        AREA or TREE location
     * @return the new equipment node
     * @throws CJException if location is not AREA or TREE
     */
    public CoreBACnetEquipmentNode createCcnEquipment(final CcnAddress ccnAddress, final String eqDefName, final CoreNode geoLocation) throws CJException {
        // node types 9 and 5: AREA and TREE
        if (geoLocation.getNodeType() != 9 && geoLocation.getNodeType() != 5) {
            throw new CJException("The specified location should be an AREA or TREE node");
        }
        // generate unique nodename
        final String referenceName = geoLocation.makeUniqueRefName("#eq_" + ccnAddress.getBus() + "_" +ccnAddress.getElement());
        // make a clone under the location
        final CoreNode prototype = geoLocation.evalToNode("/defs/master/bacnet/new_equipment");
        CoreBACnetEquipmentNode equipment = (CoreBACnetEquipmentNode) prototype.clone(geoLocation, referenceName);

        equipment.setDefinition(eqDefName);

        // The CCN address is only written when the applied definition makes the clone CCN
        // equipment. Otherwise ccnAddress is used only in the name.
        if (equipment.isCcn()) {
            // refresh CCN extension
            ccnFactory.createCcnEquipment(equipment).setCcnAddress(ccnAddress);
        }

        // The location's children are re-sorted so that the new clone takes its place among its
        // siblings.
        NodeTypeSort.sortMyChildren(geoLocation);

        return equipment;
    }

    /**
     * Creates a new CCN device node, according to the specified CCN address.
     *
     * @param ccnGroupNode Parent CCN Group node.
     * @param address      New device address.
     * @return New device node.
     */
    public CoreCcnHWDevice createCcnDevice(CoreCcnGroup ccnGroupNode, CcnAddress address) {
        return createCcnDevice(ccnGroupNode, address, false);
    }

    /**
     * Creates a new CCN router device node, according to the specified CCN address.
     *
     * @param ccnGroupNode Parent CCN Group node.
     * @param address      New router address.
     * @return New router device node.
     */
    public CoreCcnHWDevice createCcnRouter(final CoreCcnGroup ccnGroupNode, final CcnAddress address) {
        return createCcnDevice(ccnGroupNode, address, true);
    }

    /**
     * Creates a new CCN device node, according to the specified CCN address and device name.
     *
     * @param fieldData data from raw record.
     * @param ccnGroup  Parent CCN Group node.
     * @return New device node.
     */
    public CoreCcnHWDevice createCcnDeviceFromFieldData(final CcnFieldData fieldData, final CoreCcnGroup ccnGroup) throws CJException {
        CoreCcnHWDevice device = createCcnDevice(ccnGroup, fieldData.getCcnAddress(), fieldData.isRouter());

        // A fresh StandardCcnEquipmentBuilderData is passed. Unless it reports itself loaded,
        // non-ALC devices get empty model name and description.
        updateDeviceInformation(device, fieldData, new StandardCcnEquipmentBuilderData());

        // This sets the same display name that updateDeviceInformation has just set, in the form
        // trimmed device name, a space, then the address.
        final String displayName = fieldData.getDeviceName().trim() + " " + fieldData.getCcnAddress();
        device.setDisplayName(displayName);
        return device;
    }

    /**
     * See createCcnDevice and createCcnRouter
     *
     * @param ccnGroupNode Parent CCN Group node.
     * @param address      New device address.
     * @param isRouter     If true create Router node.
     * @return New device node.
     */
    private CoreCcnHWDevice createCcnDevice(CoreCcnGroup ccnGroupNode, CcnAddress address, boolean isRouter) {
        String clonePath = CCN_DEVICE_CLONE_PATH;
        String defRefName = CCN_DEVICE_DEF_REF_NAME;
        String defaultDisplayName = "CCN Device " + address;
        if (isRouter) {
            clonePath = CCN_ROUTER_CLONE_PATH;
            defRefName = CCN_ROUTER_DEF_REF_NAME;
            defaultDisplayName = "CCN Router " + address;
        }

        // generate unique nodename
        final String referenceName = ccnGroupNode.makeUniqueRefName(CCN_DEVICE_DEF_REF_NAME);
        // make a clone
        final CoreNode prototype = ccnGroupNode.getSession().getExpectedNode(clonePath);
        CoreCcnHWDevice device = (CoreCcnHWDevice) prototype.clone(ccnGroupNode, referenceName);

        try {
            // Instantiation must come before loading the driver and setting the address
            // attributes, because those operate on the instantiated device.
            device.instantiateDevice(DeviceDefinition.Vendor.carrier.name(), defRefName, false);

            // use the most recent Carrier driver available
            loadLatestDriver(device);

            device.setIntAttribute(CoreNode.NETWORK_NUMBER, address.getBus());
            // The element is stored as a decimal string in the MAC address attribute, while the
            // bus is stored as an integer network number.
            device.setAttribute(CoreNode.MAC_ADDRESS, Integer.toString(address.getElement()));
            device.setDisplayName(defaultDisplayName);

            return device;
        } catch (CJException e) {
            // The checked exception is wrapped so that the public creators do not declare
            // CJException. Note that the clone created above has already been made under the group
            // at this point.
            throw new RuntimeException("Error creating CCN side of device.", e);
        }
    }

    private void loadLatestDriver(CoreCcnHWDevice device) throws CJException {
        CoreEquipmentNode driver = device.getDriver();
        // The newest definition matching the Carrier driver pattern is chosen. If none exists,
        // device creation fails.
        String realDriverName = CoreHWDevice.getLatestDriverDefinitionFromPattern("drv_carrier_*");
        if (realDriverName == null) {
            throw new CJException("Could not locate Carrier driver file.");
        }
        driver.setDefinition(realDriverName);
    }

    /**
     * Updates device node with additional information from a raw record.
     *
     * @param fieldData Raw data.
     */
    private void updateDeviceInformation(CoreCcnHWDevice deviceNode, CcnFieldData fieldData, CcnEquipmentBuilderData ebData) throws CJDataValueException {
        updateDeviceModel(deviceNode, fieldData.getModel(), getModelName(fieldData, ebData), getDescription(fieldData, ebData));

        final String displayName = fieldData.getDeviceName().trim() + " " + fieldData.getCcnAddress();
        deviceNode.setDisplayName(displayName);
    }

    /**
     * Updates the model number, model name and description attributes on the CcnDeviceNode.
     *
     * @param modelNumber   String.
     * @param modelName     String.
     * @param description   String.
     */
    public void updateDeviceModel(final CoreCcnHWDevice deviceNode, final String modelNumber, final String modelName, final String description) throws CJDataValueException {
        deviceNode.setAttribute(CoreNode.MODEL_NUMBER, modelNumber);
        deviceNode.setAttribute(CoreNode.MODEL_NAME, modelName);
        deviceNode.setAttribute(CoreNode.DESCRIPTION, description);
    }

    /**
     * Find the model name.
     *
     * @param fieldData Raw data.
     * @return String model name.
     */
    private String getModelName(CcnFieldData fieldData, CcnEquipmentBuilderData ebData) {
        // For ALC devices, the model name comes from the raw record. Otherwise it comes from the
        // builder data only when that data is loaded, and is an empty string when it is not.
        if (fieldData.isAlcType())
            return fieldData.getModelName();
        if (ebData.isLoaded())
            return ebData.getModelName();
        return "";
    }

    /**
     * Find the description.
     *
     * @param fieldData Raw data.
     * @return String description.
     */
    private String getDescription(CcnFieldData fieldData, CcnEquipmentBuilderData ebData) {
        // The description follows the same precedence as the model name: the raw record for ALC,
        // then loaded builder data, then an empty string.
        if (fieldData.isAlcType())
            return fieldData.getDescription();
        if (ebData.isLoaded())
            return ebData.getDescription();
        return "";
    }
}
