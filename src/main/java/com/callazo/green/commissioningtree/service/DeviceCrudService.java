/*
 * Handles device commissioning requests by turning a persistent lookup string into a network or
 * geographic Location, checking its LocationType, and wrapping the CoreNode behind
 * CoreNodeLocationInternal in a Device (or CcnDevice) that applies or reports values. Reads return
 * their DomainResponse directly from runReadAction. Writes run through runWriteAction, which takes
 * a lambda that cannot return a value, so the result goes out through an AtomicReference. Each
 * write stores its response there before calling abortIfDomainResponseError, so an error response
 * is in place before that check runs. Unresolvable ids, invalid values and bad arguments become
 * DomainResponse errors rather than thrown exceptions. Edits that can touch several devices gather
 * the affected set first, change the selected device, and then repeat the change on the others
 * only when more than one device is affected.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.WriteAbortedException;
import com.callazo.green.addonsupport.access.WriteActionAbortException;
import com.callazo.green.commissioningtree.nodes.CcnDevice;
import com.callazo.green.commissioningtree.nodes.Device;
import com.callazo.green.commissioningtree.nodes.Equipment;
import com.callazo.green.commissioningtree.record.DeviceRecord;
import com.callazo.green.commissioningtree.record.DeviceResponseRecord;
import com.callazo.green.commissioningtree.record.DeviceType;
import com.callazo.green.commissioningtree.record.DriverRecord;
import com.callazo.green.commissioningtree.record.DriverResponseRecord;
import com.callazo.green.commissioningtree.record.UpdateStatusRecord;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.web.util.AffectState;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Manages create, read, update and delete services for Device
 */
public class DeviceCrudService extends BaseCommissioningService {

    /**
     * Builds a template based on device type, protocol and parent location.
     *
     * @param connection system connection
     * @param parentId   the persistent lookup string of a location which can contain the template location type
     * @param type       the device type (router or module)
     * @param protocol   the device protocol
     * @return response record relating to the created template
     */
    public DomainResponse<DeviceResponseRecord> newTemplate(@NotNull SystemConnection connection,
                                                            @NotNull String parentId,
                                                            @NotNull DeviceType type,
                                                            @NotNull DeviceDefinition.Protocol protocol) throws SystemException, ActionExecutionException, WriteAbortedException {

        // Runs as a read action, so this method writes nothing itself; the template record is
        // built from the parent node and the computed node type.
        return connection.runReadAction((systemAccess) -> {
            Location parentLocation = getNetLocation(parentId, systemAccess);

            // Only locations backed by a CoreNode can supply the parent node that the child rules
            // need; any other location type falls through to the UnresolvableException below.
            if (parentLocation instanceof CoreNodeLocationInternal) {

                //determine the node type;
                short nodeType = determineNodeType(type, protocol);

                //check if value node type can be added to parent node
                CoreNode parentNode = ((CoreNodeLocationInternal) parentLocation).getNode();
                // NodeChildrenRules decides whether the parent may hold this node type; when it
                // may not, the method does not return here and ends in the same exception as an
                // unsupported location.
                if (NodeChildrenRules.canAddChild(nodeType, parentNode)) {
                    return new DomainResponse<>(Device.getNewTemplateRecord(parentNode, nodeType));
                }
            }
            // Both failure paths, a location without a CoreNode and a disallowed child type, end
            // here with one message, so the caller cannot tell them apart from the message alone.
            throw new UnresolvableException("Parent location invalid");
        });

    }

    /**
     * Maps device type and protocol to a node type code: a router gets 233, 305 or 601 for bacnet,
     * cmnet or ccn, and a module gets 204, 301 or 602. For example, DEVICE_MODULE with ccn returns
     * 602. Any other protocol, or any type other than router or module, throws
     * IllegalArgumentException, which newTemplate does not catch.
     */
    private short determineNodeType(DeviceType type, DeviceDefinition.Protocol protocol) {
        short nodeType;
        if (DeviceType.DEVICE_ROUTER == type) {
            if (protocol == DeviceDefinition.Protocol.bacnet) {
                nodeType = 233;
            } else if (protocol == DeviceDefinition.Protocol.cmnet) {
                nodeType = 305;
            } else if (protocol == DeviceDefinition.Protocol.ccn) {
                nodeType = 601;
            } else {
                throw new IllegalArgumentException("unknown protocol " + protocol);
            }
        } else if (DeviceType.DEVICE_MODULE == type) {
            if (protocol == DeviceDefinition.Protocol.bacnet) {
                nodeType = 204;
            } else if (protocol == DeviceDefinition.Protocol.cmnet) {
                nodeType = 301;
            } else if (protocol == DeviceDefinition.Protocol.ccn) {
                nodeType = 602;
            } else {
                throw new IllegalArgumentException("unknown protocol " + protocol);
            }
        } else {
            throw new IllegalArgumentException("Unknown device type '" + type + "'");
        }
        return nodeType;
    }

    /**
     * Creates a new device under the given parent.
     *
     * @param connection   system connection
     * @param parentId     the persistent lookup string of the parent of the new device
     * @param deviceRecord the new device record
     * @return response record containing the new device record
     */
    public DomainResponse<DeviceResponseRecord> create(@NotNull SystemConnection connection,
                                                       @NotNull String parentId,
                                                       @NotNull DeviceRecord deviceRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        // The lambda passed to runWriteAction cannot return a value or reassign a local variable,
        // so the response travels out through this holder and is read after the action ends.
        AtomicReference<DomainResponse<DeviceResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Create Device", (systemAccess) -> {
            Device device = null;
            try {
                // The selection is checked before any location lookup or node creation, so a
                // record with missing selection fields fails before anything is added to the tree.
                Device.assertNothingNull(deviceRecord.deviceSelection);
                Location parentLocation = getNetLocation(parentId, systemAccess);
                if (!(parentLocation instanceof CoreNodeLocationInternal)) {
                    throw new IllegalArgumentException("Parent location invalid");
                }

                CoreNode parentNode = ((CoreNodeLocationInternal) parentLocation).getNode();
                // A parent in the CMnet category stores a "Device type unsupported" error in rval
                // and ends the action here; that exception is not among the ones caught below.
                assertNotCmnet(rval, parentNode);
                device = Device.createDevice(parentNode, deviceRecord.deviceSelection.type, deviceRecord.deviceSelection.vendor,
                        deviceRecord.deviceSelection.protocol, deviceRecord.deviceSelection.name);
                // Auditing is started right after the device node exists and before its values are
                // applied, so the value changes that follow happen with the audit location already
                // set on the new device.
                device.auditHere();

                device.applyValues(deviceRecord);

                // The response id comes from the new child location, found under the parent by the
                // device's reference name, and not from parentId.
                Location newDeviceLoc = parentLocation.getChild(device.getReferenceName());
                DeviceResponseRecord result = createDeviceResponseRecord(newDeviceLoc, device);
                rval.set(new DomainResponse<>(result, device.getInformationMessages()));
            } catch (UnresolvableException ex) {
                rval.set(returnInvalidLocIdResponse("parentId", parentId, ex));
            } catch (CJException ex) {
                // If createDevice has not yet returned, device is still null, so the error is
                // reported against "deviceSelection"; after creation the device names the field
                // that failed, for example one set during applyValues.
                String errorField = device == null ? "deviceSelection" : device.getErrorField();
                rval.set(returnFieldError("Invalid value", ex.getMessage(), errorField));
            } catch (IllegalArgumentException | NullPointerException ex) {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            // Runs after every catch branch, so both a success response and any error response
            // stored above pass through the same check before the write action ends.
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Checks the node's own category, so it works for a parent, a device or an equipment node.
     * When the node is in the CMnet category, it stores a generic error in the shared holder first
     * and then calls the abort check, so the caller can still read that error after the write
     * action stops.
     */
    private void assertNotCmnet(AtomicReference<DomainResponse<DeviceResponseRecord>> rval, CoreNode deviceOrParentNode) throws WriteActionAbortException {
        // 524288 is the CMnet device category
        if (deviceOrParentNode.isInCategory(NodeType.PROTOCOL_CMNET)) {
            rval.set(returnGenericError("Device type unsupported", "Device type is not supported yet."));
            abortIfDomainResponseError(rval.get());
        }
    }

    /**
     * Reads one device: the id must resolve to a Device location, and getDevice picks the CCN form
     * when the node accepts it. An unresolvable id comes back as an invalid-location response
     * instead of an exception.
     */
    public DomainResponse<DeviceResponseRecord> read(@NotNull SystemConnection connection,
                                                     @NotNull String deviceId) throws SystemException, ActionExecutionException {

        return connection.runReadAction((systemAccess) -> {
            try {
                Location deviceLocation = getDeviceLocation(deviceId, systemAccess);

                // The cast is made without an instanceof check; getDeviceLocation has already
                // required LocationType.Device.
                CoreNode deviceNode = ((CoreNodeLocationInternal) deviceLocation).getNode();
                Device device = getDevice(deviceNode);

                return new DomainResponse<>(createDeviceResponseRecord(deviceLocation, device));
            } catch (UnresolvableException ex) {
                return returnInvalidLocIdResponse("deviceId", deviceId, ex);
            }
        });
    }

    /**
     * Applies a DeviceRecord to an existing device and spreads its screen file to the other
     * affected devices, turning each known failure into its own DomainResponse error before the
     * abort check.
     */
    public DomainResponse<DeviceResponseRecord> update(@NotNull SystemConnection connection,
                                                       @NotNull String deviceId,
                                                       @NotNull DeviceRecord deviceRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException {

        AtomicReference<DomainResponse<DeviceResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Update Device", (systemAccess) -> {
            Device device = null;
            try {
                Location deviceLocation = getDeviceLocation(deviceId, systemAccess);

                CoreNode deviceNode = ((CoreNodeLocationInternal) deviceLocation).getNode();
                device = getDevice(deviceNode);
                device.auditHere();

                // The affected set is gathered before applyValues changes anything, so it reflects
                // the device as it was when the request arrived and the record's affectState.
                List<CoreHWDevice> affectedDevices = device.getAllScreenFileAffected(deviceRecord.affectState);
                device.applyValues(deviceRecord);
                // This runs after applyValues has set the screen file on the selected device, so
                // with exactly one affected device nothing more is done.
                applyScreenFileForAffected(deviceRecord, affectedDevices);

                DeviceResponseRecord result = createDeviceResponseRecord(deviceLocation, device);
                rval.set(new DomainResponse<>(result, device.getInformationMessages()));
            } catch (UnresolvableException ex) {
                rval.set(returnInvalidLocIdResponse("deviceId", deviceId, ex));
            } catch (DeviceNodeHelper.DeviceException ex) {
                rval.set(returnGenericError("unsupportedModification", ex.getMessage()));
            } catch (CJException ex) {
                rval.set(returnFieldError("Invalid value", ex.getMessage(), device.getErrorField()));
            } catch (IllegalArgumentException ex) {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Deletes one device, records the deletion as an audit detail, and returns an empty
     * DomainResponse on success.
     */
    public DomainResponse<Void> delete(@NotNull SystemConnection connection,
                                       @NotNull String deviceId)
            throws SystemException, ActionExecutionException, WriteAbortedException {

        AtomicReference<DomainResponse<Void>> rval = new AtomicReference<>();
        runWriteAction(connection, "Delete Device", (systemAccess) -> {
            try {
                Location deviceLocation = getDeviceLocation(deviceId, systemAccess);

                CoreNode deviceNode = ((CoreNodeLocationInternal) deviceLocation).getNode();
                AuditLog auditLog = deviceNode.getSession().getAuditLog();
                // The audit location is moved to the parent before the device is deleted, because
                // the device node is the thing being removed.
                auditLog.setLocation(deviceNode.getParent());
                Device device = new Device(deviceNode);
                // The detail is added and the delete runs inside the AuditSuppressor scope;
                // try-with-resources closes the suppressor when the block ends, even if delete
                // throws.
                try (AuditSuppressor auditSuppressor = new AuditSuppressor(deviceNode.getSession())) {
                    auditLog.addDetail(deviceNode.getPath() + " deleted");
                    device.delete();
                }

                rval.set(new DomainResponse<>());
            } catch (UnresolvableException ex) {
                rval.set(returnInvalidLocIdResponse("deviceId", deviceId, ex));
            } catch (CJException ex) {
                rval.set(returnGenericError("Database error", ex.getMessage()));
            } catch (IllegalArgumentException ex) {
                rval.set(returnGenericError("Invalid argument", ex.getMessage()));
            }
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Builds the response for a device: the id comes from the location's persistent lookup string,
     * and properties and traits come from the Device wrapper. create, read and update all use it.
     */
    @NotNull
    private DeviceResponseRecord createDeviceResponseRecord(Location deviceLoc, Device device) {
        DeviceResponseRecord result = new DeviceResponseRecord();
        result.id = deviceLoc.getPersistentLookupString(false);
        result.properties = device.asRecord();
        result.traits = device.getTraits();
        return result;
    }

    /**
     * The driver form of createDeviceResponseRecord: the id and traits are the same, but
     * properties come from asDriverRecord.
     */
    @NotNull
    private DriverResponseRecord createDriverResponseRecord(Location deviceLoc, Device device) {
        DriverResponseRecord result = new DriverResponseRecord();
        result.id = deviceLoc.getPersistentLookupString(false);
        result.properties = device.asDriverRecord();
        result.traits = device.getTraits();
        return result;
    }

    @NotNull
    private String createLatestDriverResponse(Device device) {
        return device.getLatestDriver();
    }

    /**
     * Resolves the id as a network location and accepts it only when it is a Device. Any other
     * type raises UnresolvableException, which callers turn into an invalid deviceId response.
     */
    @NotNull
    private Location getDeviceLocation(@NotNull String deviceId, SystemAccess systemAccess) throws UnresolvableException {
        Location deviceLocation = getNetLocation(deviceId, systemAccess);

        if (deviceLocation.getType() != LocationType.Device) {
            throw new UnresolvableException("Device location type invalid");
        }
        return deviceLocation;
    }

    /**
     * Equipment ids are resolved through getGeoLocation rather than getNetLocation; only a
     * location of type Equipment is accepted.
     */
    @NotNull
    private Location getEquipmentLocation(@NotNull String equipmentId, SystemAccess systemAccess) throws UnresolvableException {
        Location equipmentLocation = getGeoLocation(equipmentId, systemAccess);

        if (equipmentLocation.getType() != LocationType.Equipment) {
            throw new UnresolvableException("Equipment location type invalid");
        }
        return equipmentLocation;
    }

    public DomainResponse<DeviceResponseRecord> assign(@NotNull SystemConnection connection,
                                                       @NotNull String deviceId,
                                                       @NotNull String equipmentId)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        // Attach an existing equipment to this device, detaching it from any other device first
        // equipmentId is geoLocationId

        AtomicReference<DomainResponse<DeviceResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Assign Equipment", (systemAccess) -> {
            // These lookups are not wrapped in a try, so an unresolvable device or equipment id
            // leaves the action as an UnresolvableException instead of an invalid-location
            // response.
            Location deviceLocation = getDeviceLocation(deviceId, systemAccess);
            Location equipmentLocation = getEquipmentLocation(equipmentId, systemAccess);

            CoreHWDevice deviceNode = (CoreHWDevice) ((CoreNodeLocationInternal) deviceLocation).getNode();
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode) ((CoreNodeLocationInternal) equipmentLocation).getNode();

            // Both the target device and the equipment must be outside the CMnet category;
            // whichever check fails first stores the error and ends the action.
            assertNotCmnet(rval, deviceNode);
            assertNotCmnet(rval, equipmentNode);
            if (equipmentNode.isAttachedToDevice()) {
                CoreHWDevice oldDevice = (CoreHWDevice) equipmentNode.findMyDevice();
                // Assigning equipment to the device it is already on returns before rval is set,
                // so in that case the method returns null rather than a DomainResponse.
                if (deviceNode == oldDevice) {
                    return; // assigning to present device: no-op
                }
                // The old device's alternate audit location receives the "unassigned" detail, so
                // the detach is recorded against the device that loses the equipment.
                AuditLog auditLog = new Device(oldDevice).auditAlternateLocation();
                try (AuditSuppressor auditSuppressor = new AuditSuppressor(deviceNode.getSession())) {
                    auditLog.addDetail(equipmentNode.getPath() + " unassigned");
                    equipmentNode.detachFromDevice(oldDevice, true);
                }
            }

            // Attaching happens only after any earlier attachment has been removed above, so the
            // equipment belongs to one device when this step runs.
            DeviceNodeHelper deviceNodeHelper = new DeviceNodeHelper(deviceNode);
            try {
                AuditLog auditLog = new Device(deviceNode).auditAlternateLocation();
                try (AuditSuppressor auditSuppressor = new AuditSuppressor(deviceNode.getSession())) {
                    auditLog.addDetail(equipmentNode.getPath() + " assigned");
                    deviceNodeHelper.attachEquipment(equipmentNode);
                }
                rval.set(new DomainResponse<>());
            } catch (DeviceNodeHelper.DeviceException ex) {
                rval.set(returnGenericError("Assignment error", ex.getMessage()));
            }
            // A DeviceException from attachEquipment leaves an "Assignment error" response here,
            // and this check then runs on that error after the detach from any old device has
            // already happened in this action.
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Detaches equipment from whatever device holds it. When the equipment is not attached,
     * nothing changes and a success response is still returned.
     */
    public DomainResponse<DeviceResponseRecord> unassign(@NotNull SystemConnection connection,
                                                         @NotNull String equipmentId)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        // Detach the specified equipment from its device and don't assign it to anything else
        // equipmentId is geoLocationId

        AtomicReference<DomainResponse<DeviceResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Unassign Equipment", (systemAccess) -> {
            Location equipmentLocation = getEquipmentLocation(equipmentId, systemAccess);

            CoreEquipmentNode equipmentNode = (CoreEquipmentNode) ((CoreNodeLocationInternal) equipmentLocation).getNode();

            assertNotCmnet(rval, equipmentNode);
            // Only attached equipment has a device to detach from, so this test guards the
            // findMyDevice call and the cast below it.
            if (equipmentNode.isAttachedToDevice()) {
                AuditLog auditLog = equipmentNode.getSession().getAuditLog();
                try (AuditSuppressor auditSuppressor = new AuditSuppressor(equipmentNode.getSession())) {
                    auditLog.addDetail(equipmentNode.getPath() + " unassigned");
                    CoreHWDevice oldDevice = (CoreHWDevice) equipmentNode.findMyDevice();
                    // Auditing starts on the old device before the detach, while the equipment is
                    // still attached to it.
                    new Device(oldDevice).auditHere();
                    equipmentNode.detachFromDevice(oldDevice, true);
                }
            }

            rval.set(new DomainResponse<>());
        });
        return rval.get();
    }

    /**
     * Reads the driver view of a device. It uses the plain Device wrapper rather than getDevice,
     * so the CCN form is not tried here.
     */
    public DomainResponse<DriverResponseRecord> readDriver(@NotNull SystemConnection connection,
                                                           @NotNull String deviceId) throws SystemException, ActionExecutionException {
        return connection.runReadAction((systemAccess) -> {
            try {
                Location deviceLocation = getDeviceLocation(deviceId, systemAccess);

                CoreNode deviceNode = ((CoreNodeLocationInternal) deviceLocation).getNode();
                Device device = new Device(deviceNode);

                return new DomainResponse<>(createDriverResponseRecord(deviceLocation, device));
            } catch (UnresolvableException ex) {
                return returnInvalidLocIdResponse("deviceId", deviceId, ex);
            }
        });
    }

    /**
     * Applies a DriverRecord to one device, then repeats the driver change and the screen file
     * change on each affected device set. Each set is chosen by its own affect state in the
     * record.
     */
    public DomainResponse<DriverResponseRecord> updateDriver(@NotNull SystemConnection connection,
                                                             @NotNull String deviceId,
                                                             @NotNull DriverRecord driverRecord)
            throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<DriverResponseRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Update Driver", (systemAccess) -> {
            Location deviceLocation = getDeviceLocation(deviceId, systemAccess);

            CoreNode deviceNode = ((CoreNodeLocationInternal) deviceLocation).getNode();
            Device device = new Device(deviceNode);
            // Both affected lists are gathered before any driver value changes, so each one
            // reflects the device as it was when the request arrived.
            List<CoreHWDevice> affectedDevices = device.getAllDriverAffected(driverRecord.affectState);
            List<CoreHWDevice> affectedDevicesForScreenFiles = device.getAllScreenFileAffected(driverRecord.affectStateScreenFile);
            try {
                device.applyDriverValues(driverRecord);
                applyDriverForAffected(driverRecord, affectedDevices, device);
                // applyScreenFileForAffected takes a DeviceRecord, so a fresh record carrying only
                // the screen file from the driver record is built to reuse it.
                DeviceRecord newRec = new DeviceRecord();
                newRec.screenFile = driverRecord.screenFile;
                applyScreenFileForAffected(newRec, affectedDevicesForScreenFiles);
                DriverResponseRecord result = createDriverResponseRecord(deviceLocation, device);
                rval.set(new DomainResponse<>(result, device.getInformationMessages()));
            } catch (DeviceNodeHelper.DeviceException ex) {
                rval.set(returnGenericError("unsupportedModification", ex.getMessage()));
            } catch (CJException ex) {
                rval.set(returnFieldError("Invalid value", ex.getMessage(), device.getErrorField()));
            }
            abortIfDomainResponseError(rval.get());
        });
        return rval.get();
    }

    /**
     * Returns the device's latest driver as a plain string response; an unresolvable id becomes an
     * invalid-location response.
     */
    public DomainResponse<String> readLatestDriver(@NotNull SystemConnection connection,
                                                   @NotNull String deviceId) throws SystemException, ActionExecutionException {
        return connection.runReadAction((systemAccess) -> {
            try {
                Location deviceLocation = getDeviceLocation(deviceId, systemAccess);

                CoreNode deviceNode = ((CoreNodeLocationInternal) deviceLocation).getNode();
                Device device = new Device(deviceNode);
                return new DomainResponse<>(createLatestDriverResponse(device));
            } catch (UnresolvableException ex) {
                return returnInvalidLocIdResponse("deviceId", deviceId, ex);
            }
        });
    }

    /**
     * Sets the screen file on every listed device. With one device the caller has already set it
     * on that device, and an empty list also changes nothing.
     */
    private void applyScreenFileForAffected(DeviceRecord deviceRecord, List<CoreHWDevice> devices) throws DeviceNodeHelper.DeviceException {
        if (devices.size() == 1) {
            return; // already been applied, no need to repeat
        }
        for (CoreHWDevice deviceNode : devices) {
            Device device = new Device(deviceNode);
            device.setScreenFile(deviceRecord.screenFile);
        }
    }

    /**
     * Applies only the driver part of the record to each listed device. A CJException on one
     * device does not stop the loop; its message and the device's display path are added to the
     * original device's information messages, so the update still succeeds and the failures appear
     * in the response.
     */
    private void applyDriverForAffected(DriverRecord driverRecord, List<CoreHWDevice> devices, Device origDevice) {
        if (devices.size() == 1) {
            return; // already been applied, no need to repeat
        }
        for (CoreHWDevice deviceNode : devices) {
            Device device = new Device(deviceNode);
            try {
                device.applyDriverOnly(driverRecord);
            } catch (CJException e) {
                origDevice.addInformationMessage(e.getMessage() + " " + device.getNode().getDisplayPath());
            }
        }
    }

    /**
     * Lists the display paths of the devices a screen file change would touch for the given affect
     * state; it shares getAffectedDevices with the driver variant.
     */
    public DomainResponse<List<String>> getAffectedDevicesByScreenFile(@NotNull SystemConnection connection,
                                                                       @NotNull String deviceId, AffectState affect) throws SystemException, ActionExecutionException {
        return getAffectedDevices(connection, deviceId, affect, true);
    }

    public DomainResponse<List<String>> getAffectedDevicesByDriver(@NotNull SystemConnection connection,
                                                                   @NotNull String deviceId, AffectState affect) throws SystemException, ActionExecutionException {
        return getAffectedDevices(connection, deviceId, affect, false);
    }

    private DomainResponse<List<String>> getAffectedDevices(@NotNull SystemConnection connection, @NotNull String deviceId,
                                                            AffectState affect, boolean byScreenFile) throws SystemException, ActionExecutionException {
        AtomicReference<DomainResponse<List<String>>> rval = new AtomicReference<>();
        // The cast selects the ReadAction form of runReadAction for a lambda that returns nothing,
        // so the list goes out through rval. An UnresolvableException from the lookup is not
        // caught here.
        connection.runReadAction((ReadAction) systemAccess -> {
            Location deviceLocation = getDeviceLocation(deviceId, systemAccess);
            CoreNode deviceNode = ((CoreNodeLocationInternal) deviceLocation).getNode();

            Device device = new Device(deviceNode);
            List<CoreHWDevice> devices = byScreenFile ? device.getAllScreenFileAffected(affect) : device.getAllDriverAffected(affect);
            // Each affected device is reported by its display path, not by its persistent lookup
            // string, so the list is meant for display rather than for later lookups.
            rval.set(new DomainResponse<>(devices.stream().map(BaseNode::getDisplayPath).collect(Collectors.toList())));
        });
        return rval.get();
    }

    /**
     * Tries the CCN-specific wrapper first; when the CcnDevice constructor rejects the node with
     * CcnException, the generic Device wrapper is used instead. read and update rely on this
     * choice.
     */
    public static Device getDevice(CoreNode node) {
        Device device;
        try {
            device = new CcnDevice(node);
        } catch (CcnException e) {
            device = new Device(node);
        }
        return device;
    }

    /**
     * Updates the device's driver from the library for the given affect state and force flag, and
     * returns the status record that Equipment produces.
     */
    public DomainResponse<UpdateStatusRecord> updateFromSal(@NotNull SystemConnection connection,
                                                            @NotNull String deviceId, @NotNull AffectState affects,
                                                            boolean force) throws SystemException, ActionExecutionException, WriteAbortedException {
        AtomicReference<DomainResponse<UpdateStatusRecord>> rval = new AtomicReference<>();
        runWriteAction(connection, "Update from library", (systemAccess) -> {
            // The Device type check is done inline here; a wrong type or an unresolvable id is not
            // turned into a DomainResponse but leaves the write action as an exception.
            Location deviceLocation = getNetLocation(deviceId, systemAccess);
            if (deviceLocation.getType() != LocationType.Device) {
                throw new UnresolvableException("Device location type invalid");
            }
            CoreHWDevice deviceNode = (CoreHWDevice) ((CoreNodeLocationInternal) deviceLocation).getNode();
            // The update runs on an Equipment wrapper built from the device's driver rather than
            // on the device node itself.
            UpdateStatusRecord updateStatusRecord = new Equipment(deviceNode.getDriver()).updateFromSal(affects, force);
            rval.set(new DomainResponse<>(updateStatusRecord));
        });
        return rval.get();
    }

    /**
     * Reads the module status report from the device over a live connection obtained from
     * ConnectionManager.
     */
    public DomainResponse<String> modstat(@NotNull SystemConnection connection,
                                          @NotNull String deviceId) throws SystemException, ActionExecutionException {

        return connection.runReadAction((systemAccess) -> {
            try {
                Location deviceLocation = getDeviceLocation(deviceId, systemAccess);
                CoreHWDevice deviceNode = (CoreHWDevice) ((CoreNodeLocationInternal) deviceLocation).getNode();
                try {
                    Connection connect = ConnectionManager.connectTo(deviceNode).getConnection();
                    // A NoConnectConnection cannot reach the device, so it is refused up front
                    // with a CJException that the catch below turns into a "Modstat failed"
                    // response.
                    if (connect instanceof NoConnectConnection) {
                        throw new CJException("Modstat is unavailable while using No Connect Connection.");
                    }
                    String reportText = CommServiceUtility.getModuleStatus(connect, deviceNode);
                    return new DomainResponse<>(reportText);
                } catch (CJException ex) {
                    return (returnGenericError("Modstat failed", ex.getMessage()));
                }

            } catch (UnresolvableException ex) {
                return returnInvalidLocIdResponse("deviceId", deviceId, ex);
            }
        });
    }
}
