/*
 * Imports device addressing data from a tree of sites, networks and devices into a core data
 * store. beginImport walks the tree and splits its devices into existing ones, wrapped with change
 * flags, and ones marked deleted; it also resolves driver info for added devices by their model.
 * Callers then validate the new devices, the deleted devices and the combined device set before
 * calling importDevices and deleteDevices. Each device that passes the early checks in those
 * methods gets its own DataSession, which is committed on success or closed on failure, and every
 * outcome is recorded in the given ImportResults.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.addressing.common.importing.AddressingNodeImportAssistant;
import com.callazo.green.config.foundation.addressing.common.importing.DataSession;
import com.callazo.green.config.foundation.addressing.common.importing.DataSessionFactory;
import com.callazo.green.config.foundation.addressing.common.importing.DeletedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.importing.ErrorType;
import com.callazo.green.config.foundation.addressing.common.importing.ImportResults;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfoFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.LocalAddressingSupport;
import com.callazo.green.config.foundation.addressing.common.nodes.NetworkAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.RootAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SiteAddressingNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressingNodeImporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddressingNodeImporter.class);

    private final ImportedDeviceInfoFactory importedDeviceInfoFactory;
    private final AddressingNodeImportAssistant<DeviceAddressingNode> importAssistant;
    private final LocalAddressingSupport localAddressingSupport;
    /**
     * Queried once per distinct model of the added devices, not once per device.
     */
    private final DriverLocator driverLocator;
    private final DataSessionFactory dataSessionFactory;
    private final DeviceAdder deviceAdder;
    /**
     * Used only to resolve the core nodes of deleted devices by path.
     */
    private final CoreDataSession rootSession;

    public AddressingNodeImporter(ImportedDeviceInfoFactory importedDeviceInfoFactory, AddressingNodeImportAssistant<DeviceAddressingNode> importAssistant,
                                  LocalAddressingSupport localAddressingSupport, DriverLocator driverLocator, DataSessionFactory dataSessionFactory,
                                  DeviceAdder deviceAdder, CoreDataSession rootSession) {
        this.importedDeviceInfoFactory = importedDeviceInfoFactory;
        this.importAssistant = importAssistant;
        this.localAddressingSupport = localAddressingSupport;
        this.driverLocator = driverLocator;
        this.dataSessionFactory = dataSessionFactory;
        this.deviceAdder = deviceAdder;
        this.rootSession = rootSession;
    }

    /**
     * Added devices come from rootNode.getAddedDevices, not from the tree walk. Change flags are
     * recorded only for existing devices, and deleted devices are returned as plain addressing
     * nodes; validateDeletedDevices later resolves them to core nodes.
     */
    public ImportedInfo<DeviceAddressingNode> beginImport(RootAddressingNode rootNode) {
        Devices devices = gatherDevices(rootNode);
        recordChanges(devices.existingDevices);

        List<ImportedDeviceInfo<AddedDeviceAddressingNode>> addedDevices = gatherNewDevices(rootNode.getAddedDevices());
        return new ImportedInfo<>(devices.existingDevices, addedDevices, devices.devicesMarkedForDeleted);
    }

    /**
     * Locate the driver info associated with each added device
     *
     * @param addedDevices added devices (may be an empty list)
     * @return list of imported devices
     */
    private List<ImportedDeviceInfo<AddedDeviceAddressingNode>> gatherNewDevices(List<AddedDeviceAddressingNode> addedDevices) {
        // The map is built first so each model is looked up once: three added devices using two
        // models cause two findDriverPattern calls.
        Map<String, DriverInfo> modelToDriverInfoMap = gatherDriverInfo(addedDevices);

        return addedDevices.stream()
                .map(d -> createImportedInfoForNewDevice(d, modelToDriverInfoMap))
                .collect(Collectors.toList());
    }

    private Map<String, DriverInfo> gatherDriverInfo(List<AddedDeviceAddressingNode> addedDevices) {
        // Devices without a model are dropped here, and the set removes duplicate models.
        Set<String> uniqueModels = addedDevices.stream().filter(AddedDeviceAddressingNode::hasModel).map(AddedDeviceAddressingNode::getModel).collect(Collectors.toSet());

        Map<String, DriverInfo> modelToDriverInfoMap = new HashMap<>();
        for (String model : uniqueModels) {
            Optional<DriverInfo> optional = driverLocator.findDriverPattern(model);
            // A model with no driver gets no map entry, so the later lookup for it returns null.
            if (optional.isPresent()) {
                modelToDriverInfoMap.put(model, optional.get());
            }
        }

        return modelToDriverInfoMap;
    }

    private ImportedDeviceInfo<AddedDeviceAddressingNode> createImportedInfoForNewDevice(AddedDeviceAddressingNode device, Map<String, DriverInfo> modelToDriverInfoMap) {
        // The new device has no core node yet; the last argument is true, unlike
        // reportDeleteNodeError, which passes false.
        ImportedDeviceInfo<AddedDeviceAddressingNode> info = new ImportedDeviceInfo<>(device, null, null, true);

        // A model absent from the map, such as one with no driver, leaves the driver info null.
        DriverInfo driverInfo = modelToDriverInfoMap.get(device.getModel());
        info.setDriverInfo(driverInfo);

        return info;
    }

    /**
     * Validate any newly added devices
     *
     * @param addedDeviceAddressingNodes added devices and status information
     */
    public void validateNewDevices(List<ImportedDeviceInfo<AddedDeviceAddressingNode>> addedDeviceAddressingNodes) {
        // Validation of new devices is left entirely to the import assistant.
        importAssistant.validateNewDevices(addedDeviceAddressingNodes);
    }

    public List<DeletedDeviceInfo<DeviceAddressingNode>> validateDeletedDevices(List<DeviceAddressingNode> devicesMarkedForDelete) {
        // One DeletedDeviceInfo is produced per input node, in the same order.
        return devicesMarkedForDelete.stream().map(this::convertDeletedDevice).collect(Collectors.toList());
    }

    /**
     * Find the device in the tree
     *
     * @param deleted addressing node to find
     * @return corresponding DeletedDeviceInfo
     */
    private DeletedDeviceInfo<DeviceAddressingNode> convertDeletedDevice(DeviceAddressingNode deleted) {
        // For example, a full path of "SiteA/Net1/Dev1" is evaluated as
        // "/trees/network/SiteA/Net1/Dev1".
        String path = "/trees/network/" + deleted.getFullPath();
        try {
            CoreNode node = rootSession.getRoot().evalToNode(path);
            return new DeletedDeviceInfo<>(node, deleted);
        } catch (CoreExpressionException e) {
            return new DeletedDeviceInfo<>(null, deleted);
        }
    }

    /**
     * Validate the set of devices
     *
     * @param existingDevicesToImport list of existing devices to import
     * @param newlyAddedDevices       list of newly added devices to import
     */
    public void validate(List<ImportedDeviceInfo<DeviceAddressingNode>> existingDevicesToImport,
                         List<ImportedDeviceInfo<DeviceAddressingNode>> newlyAddedDevices) {
        // Errors are cleared first so errors from an earlier validation call do not carry over
        // into this one.
        existingDevicesToImport.forEach(ImportedDeviceInfo::clearValidationErrors);
        newlyAddedDevices.forEach(ImportedDeviceInfo::clearValidationErrors);

        // The two lists are copied into a new list, so the caller's lists are not changed.
        List<ImportedDeviceInfo<DeviceAddressingNode>> devices = new ArrayList<>(existingDevicesToImport);
        devices.addAll(newlyAddedDevices);

        validate(devices);
    }

    private void validate(List<ImportedDeviceInfo<DeviceAddressingNode>> devices) {
        for (ImportedDeviceInfo<DeviceAddressingNode> device : devices) {
            // New devices skip the local checks below and are checked only by the import
            // assistant.
            if (device.isNew()) {
                continue;
            }

            // A missing core node gets a BadPath error, and the loop moves on because the local
            // addressing check needs that node.
            if (device.deviceNode == null) {
                device.addError("Device not found at '" + device.getAddressingNode().getFullPath() + "'", ErrorType.BadPath);
                continue;
            }

            // The error is added only when the addressing node asks for a local network address
            // and the core node does not support local addressing.
            if (device.getAddressingNode().isLocalNetworkAddressSet() && (!localAddressingSupport.supportsLocalAddressing(device.deviceNode))) {
                device.addError("Device does not support local addressing", ErrorType.LocalNetworkAddressUnsupported);
            }
        }

        // The assistant runs over every device, including those that already have errors, and
        // marking for import comes after all errors have been added.
        importAssistant.validate(devices);
        importAssistant.markValidDevicesForImport(devices);
    }

    /**
     * Only devices reachable through a site and then one of its networks are collected.
     */
    private Devices gatherDevices(RootAddressingNode rootNode) {
        Devices devices = new Devices();
        for (SiteAddressingNode site : rootNode.getSites()) {
            for (NetworkAddressingNode network : site.getNetworks()) {
                gatherDevicesFromNetwork(network, devices);
            }
        }
        return devices;
    }

    /**
     * Depth-first recursion: each device is added before the devices on its sub-networks, so a
     * parent comes before its children in the lists.
     */
    private void gatherDevicesFromNetwork(NetworkAddressingNode network, Devices devices) {
        for (DeviceAddressingNode device : network.getDevices()) {
            addDevice(device, devices);
            for (NetworkAddressingNode subNetwork : device.getNetworks()) {
                gatherDevicesFromNetwork(subNetwork, devices);
            }
        }
    }

    private static class Devices {
        List<ImportedDeviceInfo<DeviceAddressingNode>> existingDevices = new ArrayList<>();
        List<DeviceAddressingNode> devicesMarkedForDeleted = new ArrayList<>();
    }

    private void addDevice(DeviceAddressingNode device, Devices destination) {
        // Deleted devices are not wrapped by the factory and get no change flags.
        if (device.isDeleted()) {
            destination.devicesMarkedForDeleted.add(device);
        } else {
            ImportedDeviceInfo<DeviceAddressingNode> deviceInfo = importedDeviceInfoFactory.create(device);
            destination.existingDevices.add(deviceInfo);
        }
    }

    /**
     * The flags are stored on each info; importDeviceInSession reads didDisplayNameChange to
     * decide whether to write the name.
     */
    private void recordChanges(List<ImportedDeviceInfo<DeviceAddressingNode>> devices) {
        for (ImportedDeviceInfo<DeviceAddressingNode> device : devices) {
            boolean didDisplayNameChange = importAssistant.didDisplayNameChange(device);
            device.setDidDisplayNameChange(didDisplayNameChange);

            boolean didAddressChange = importAssistant.didAddressChange(device);
            device.setDidAddressChange(didAddressChange);
        }
    }

    /**
     * Import the set of devices
     *
     * @param existingDevicesToImport info for existing devices to import
     * @param newlyAddedDevices       info for newly added devices to import
     * @param importAddresses         if true, import addresses
     * @param importDisplayName       if true, import display names
     * @param statusFeedback          callback to report status
     * @param results                 import results to record success and failure information
     */
    public void importDevices(List<ImportedDeviceInfo<DeviceAddressingNode>> existingDevicesToImport,
                              List<ImportedDeviceInfo<DeviceAddressingNode>> newlyAddedDevices,
                              boolean importAddresses, boolean importDisplayName,
                              Consumer<String> statusFeedback, ImportResults<DeviceAddressingNode> results) {

        // Existing devices are processed before new ones, and status feedback is given once per
        // device before it is imported.
        for (ImportedDeviceInfo<DeviceAddressingNode> info : existingDevicesToImport) {
            statusFeedback.accept(info.getAddressingNode().getDisplayName());
            if (importDevice(info, importAddresses, importDisplayName)) {
                results.addSuccess(info);
            } else {
                results.addFailure(info);
            }
        }

        for (ImportedDeviceInfo<DeviceAddressingNode> info : newlyAddedDevices) {
            statusFeedback.accept(info.getAddressingNode().getDisplayName());
            // On success the info returned by the device adder is recorded; on failure the
            // original input info is recorded.
            Optional<ImportedDeviceInfo<DeviceAddressingNode>> newDevice = importNewDevice(info);
            if (newDevice.isPresent()) {
                results.addSuccess(newDevice.get());
            } else {
                results.addFailure(info);
            }
        }
    }

    private boolean importDevice(ImportedDeviceInfo<DeviceAddressingNode> importedDevice, boolean importAddress, boolean importDisplayName) {
        // A session that cannot be created is reported as an error on the device itself.
        Optional<DataSession> optionalDataSession = createSession(importedDevice::addError);
        if (optionalDataSession.isEmpty()) {
            return false;
        }

        DataSession dataSession = optionalDataSession.get();
        boolean result = importDeviceInSession(importedDevice, importAddress, importDisplayName, dataSession);
        // A successful device is committed; a failed one has its session closed, which drops its
        // changes.
        if (result) {
            dataSession.commit();
        } else {
            dataSession.close();
        }
        return result;
    }

    private boolean importDeviceInSession(ImportedDeviceInfo<DeviceAddressingNode> importedDevice, boolean importAddress, boolean importDisplayName, DataSession dataSession) {
        // No error is added here, because validate already adds a BadPath error for a device
        // without a core node.
        if (importedDevice.deviceNode == null) {
            return false;
        }

        // Changes are made to the session's copy of the node, so they only persist if the session
        // is committed.
        Optional<CoreNode> optional = dataSession.getWorkingSessionNode(importedDevice.deviceNode);
        if (optional.isEmpty()) {
            importedDevice.addError("Internal error. Failed to locate corresponding node", ErrorType.Unknown);
            return false;
        }
        CoreNode workingNode = optional.get();

        // Addresses are imported only when requested and there is no Address error. If
        // importAddress fails, the whole device fails and no name or serial number is written.
        if (importAddress && importedDevice.isValid(ErrorType.Address)) {
            if (!importAssistant.importAddress(importedDevice, dataSession)) {
                return false;
            }

            // The local network flag is set only when the addressing node requests it and no
            // LocalNetworkAddressUnsupported error was recorded.
            if (importedDevice.getAddressingNode().isLocalNetworkAddressSet() && importedDevice.isValid(ErrorType.LocalNetworkAddressUnsupported)) {
                workingNode.setBooleanAttribute(CoreNodeConstants.LOCAL_NETWORK_ADDRESS_SET, true);
            }
        }
        // The name is written only when requested and recordChanges found that it changed.
        if (importDisplayName && importedDevice.didDisplayNameChange()) {
            workingNode.setDisplayName(importedDevice.getAddressingNode().getDisplayName());
        }

        try {
            // A serial number error fails the whole device even after the address and name were
            // set, and the caller then closes the session, discarding those changes.
            if (!importedDevice.isValid(ErrorType.SerialNumber)) {
                return false;
            }

            String serialNumber = importedDevice.getAddressingNode().getSerialNumber();
            // Null, empty or whitespace-only serials such as "  " are skipped and leave the
            // existing attribute alone.
            if (serialNumber != null && !serialNumber.trim().equals("")) {
                workingNode.setAttribute(CoreNodeConstants.SERIAL_NUMBER, serialNumber);
            }
        } catch (Exception e) {
            LOGGER.error("Error setting address", e);
            importedDevice.addError("Unexpected error setting serial number.", ErrorType.SerialNumber);
            return false;
        }

        return true;
    }

    private Optional<ImportedDeviceInfo<DeviceAddressingNode>> importNewDevice(ImportedDeviceInfo<DeviceAddressingNode> importedDevice) {
        // Invalid new devices get no session and are recorded as failures by importDevices.
        if (!importedDevice.isValid()) {
            return Optional.empty();
        }

        Optional<DataSession> optionalDataSession = createSession(importedDevice::addError);
        if (optionalDataSession.isEmpty()) {
            return Optional.empty();
        }

        DataSession dataSession = optionalDataSession.get();
        Optional<ImportedDeviceInfo<DeviceAddressingNode>> optional = importNewDeviceInSession(importedDevice, dataSession);
        if (optional.isEmpty()) {
            dataSession.close();
            return Optional.empty();
        }
        dataSession.commit();
        return optional;
    }

    private Optional<ImportedDeviceInfo<DeviceAddressingNode>> importNewDeviceInSession(ImportedDeviceInfo<DeviceAddressingNode> importedDevice, DataSession dataSession) {
        // The device adder creates the device in this session and returns the info for the created
        // device, which is what gets imported next.
        Optional<ImportedDeviceInfo<DeviceAddressingNode>> optional = deviceAdder.addDevice(importedDevice, dataSession);
        if (optional.isEmpty()) {
            return Optional.empty();
        }

        ImportedDeviceInfo<DeviceAddressingNode> actualDevice = optional.get();
        // For a new device the address is always imported and the display name never is.
        if (importDeviceInSession(actualDevice, true, false, dataSession)) {
            return optional;
        }

        return Optional.empty();
    }

    /**
     * Each deletion runs on its own, so one failure does not stop the later deletions.
     */
    public void deleteDevices(List<DeletedDeviceInfo<DeviceAddressingNode>> devices, ImportResults<DeviceAddressingNode> results, Consumer<String> statusFeedback) {
        for (DeletedDeviceInfo<DeviceAddressingNode> device : devices) {
            statusFeedback.accept(device.getDisplayName());
            deleteDevice(results, device);
        }
    }

    private void deleteDevice(ImportResults<DeviceAddressingNode> results, DeletedDeviceInfo<DeviceAddressingNode> device) {
        CoreNode deviceCoreNode = device.getCoreNode();
        // A null core node means convertDeletedDevice could not resolve the device's path.
        if (deviceCoreNode == null) {
            reportDeleteNodeError(device, results, "Device not found at '" + device.getFullPath() + "'");
            return;
        }

        // Session creation errors are sent to the results as delete failures instead of onto the
        // device.
        Optional<DataSession> optionalSession = createSession((message, error) -> reportDeleteNodeError(device, results, message));
        if (optionalSession.isEmpty()) {
            return;
        }

        DataSession dataSession = optionalSession.get();
        try {
            Optional<CoreNode> optional = dataSession.getWorkingSessionNode(deviceCoreNode);
            if (optional.isEmpty()) {
                // When the node cannot be found in the session, nothing is deleted or committed.
                reportDeleteNodeError(device, results, "Failed to delete device. Internal error: Could not locate corresponding device: " + deviceCoreNode.getPath());
            } else {
                // Success is recorded before the commit, and it records the original core node,
                // not the session copy.
                optional.get().delete();
                results.addSuccessfullyDeleteNode(deviceCoreNode);
                dataSession.commit();
            }
        } catch (CoreDatabaseException e) {
            LOGGER.error("Failed to delete device.", e);
            reportDeleteNodeError(device, results, "Failed to delete device. Internal error: " + e.getMessage());
        }
        dataSession.close();
    }

    private void reportDeleteNodeError(DeletedDeviceInfo<DeviceAddressingNode> device, ImportResults<DeviceAddressingNode> results, String message) {
        // The failure entry is built from the deleted device's addressing and core nodes, with
        // false as the last argument, so deletion failures appear in the same results list as
        // import failures.
        ImportedDeviceInfo<DeviceAddressingNode> deviceInfo = new ImportedDeviceInfo<>(device.getAddressingNode(), device.getCoreNode(), null, false);
        deviceInfo.addError(message, ErrorType.Unknown);
        results.addFailure(deviceInfo);
    }

    /**
     * Any exception from the factory is logged and passed to the callback with ErrorType.Unknown,
     * and an empty Optional tells the caller to give up on that device.
     */
    private Optional<DataSession> createSession(final BiConsumer<String, ErrorType> errorReporter) {
        try {
            return Optional.of(dataSessionFactory.create());
        } catch (Exception e) {
            LOGGER.error("Internal error adding device.", e);
            errorReporter.accept("Internal error adding device: " + e.getMessage(), ErrorType.Unknown);
            return Optional.empty();
        }
    }
}
