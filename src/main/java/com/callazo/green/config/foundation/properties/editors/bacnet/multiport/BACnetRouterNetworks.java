/*
 * Builds one router-network editor for each network around a device, starting with the network the
 * device belongs to and then each child of type 202, and acts as the observer on every field of
 * every editor. Each edit runs valueChanged. It clears old duplicate-port errors, and when the
 * owning editor is a NetworkBACnetPropertiesEditor it checks the typed network number against the
 * session and copies it into the matching entry. It then runs validatePorts to flag repeated port
 * labels, repeated UDP ports and repeated network numbers, and tells the device editor its error
 * status changed. initialize must be called before the list holds anything, and save writes each
 * entry to the work session.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.config.foundation.properties.editors.AbstractPropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.factory.BACnetRouterNetworkPropertiesEditorFactory;
import com.callazo.green.config.foundation.properties.fields.network.NetworkNumberField;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ErrorCodes;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BACnetRouterNetworks implements EditorField.EditorFieldValueChangeObserver {
    /**
     * List order is the device's own network first, then its child networks in the order
     * getChildrenByType returns them.
     */
    private List<BACnetRouterNetworkPropertiesEditor> networkPortInfoList;
    private AbstractPropertiesCoreNodeEditor deviceEditor;
    private CoreNode deviceNode;

    public BACnetRouterNetworks(CoreNode deviceNode, AbstractPropertiesCoreNodeEditor deviceEditor) {
        this.deviceNode = deviceNode;
        this.deviceEditor = deviceEditor;
        this.networkPortInfoList = new ArrayList<>();
    }

    public void initialize(final BACnetRouterNetworkPropertiesEditorFactory baCnetRouterNetworkPropertiesEditorFactory) {
        // Clearing first means a repeated initialize rebuilds the list rather than appending a
        // second set of editors.
        this.networkPortInfoList.clear();

        addParentNetwork(baCnetRouterNetworkPropertiesEditorFactory);
        addChildNetworks(baCnetRouterNetworkPropertiesEditorFactory);
        // Runs the checks once straight after building, so duplicates already in the data are
        // shown before any edit.
        valueChanged();
    }

    private void addChildNetworks(final BACnetRouterNetworkPropertiesEditorFactory baCnetRouterNetworkPropertiesEditorFactory) {
        for (CoreNode netNode : deviceNode.getChildrenByType((short) 202)) {
            CoreNetwork coreNetwork = (CoreNetwork) netNode;
            createAndAddNetworkEditor(baCnetRouterNetworkPropertiesEditorFactory, coreNetwork);
        }
    }

    private void addParentNetwork(final BACnetRouterNetworkPropertiesEditorFactory baCnetRouterNetworkPropertiesEditorFactory) {
        try {
            // findMyNetwork reports a missing network with a checked CoreNotFoundException, which
            // is rethrown unchecked so initialize fails outright.
            CoreNetwork deviceNodeNetwork = (CoreNetwork) deviceNode.findMyNetwork();
            createAndAddNetworkEditor(baCnetRouterNetworkPropertiesEditorFactory, deviceNodeNetwork);
        } catch (CoreNotFoundException e) {
            //This should never happen...
            throw new RuntimeException("Unexpected fatal error!", e);
        }
    }

    private void createAndAddNetworkEditor(final BACnetRouterNetworkPropertiesEditorFactory baCnetRouterNetworkPropertiesEditorFactory, CoreNetwork coreNetwork) {
        // Each network editor is enabled or disabled to match the device editor.
        final BACnetRouterNetworkPropertiesEditor networkPropertiesEditor = baCnetRouterNetworkPropertiesEditorFactory.create(deviceNode, coreNetwork, deviceEditor.isEnabled());
        // Registering this object is what makes every later field edit come back into
        // valueChanged.
        networkPropertiesEditor.addFieldsObserver(this);
        networkPortInfoList.add(networkPropertiesEditor);
    }

    public List<BACnetRouterNetworkPropertiesEditor> getNetworkPortInfoList() {
        // Returns the live list itself, so changes made by callers affect later validation and
        // save.
        return networkPortInfoList;
    }

    public void save(final CoreDataSession workSession) throws Exception {
        for(BACnetRouterNetworkPropertiesEditor propertiesEditor : networkPortInfoList) {
            propertiesEditor.save(workSession);
        }
    }

    @Override
    public void valueChanged() {
        // Old duplicate errors are removed first so a conflict that has been resolved does not
        // keep its error, and UDP fields are revalidated so their own errors return.
        clearDuplicateErrors();

        final boolean isNetworkBACnetPropertiesEditor = deviceEditor instanceof NetworkBACnetPropertiesEditor;
        // -1 means no network number is being edited; getNetworkPortMap checks for this value.
        int networkNumberValue = -1;
        String editedRouterNetworkPath = "";

        if (isNetworkBACnetPropertiesEditor) {
            NetworkNumberField networkNumberField = ((NetworkBACnetPropertiesEditor)deviceEditor).getNetworkNumberEditorField();
            networkNumberField.clearErrorOnUI();
            networkNumberValue = networkNumberField.getNumericValue();
            editedRouterNetworkPath = ((NetworkBACnetPropertiesEditor) deviceEditor).getEditedNodePath();

            for (BACnetRouterNetworkPropertiesEditor portInfo : networkPortInfoList) {
                // The path match is case-insensitive and picks out the entry for the network being
                // edited.
                if (portInfo.getNetworkNodePath().equalsIgnoreCase(editedRouterNetworkPath)) {
                    CoreDataSession session = deviceNode.getSession();
                    CoreNode modifiedNode = ((NetworkBACnetPropertiesEditor) deviceEditor).getEditedNode(session);
                    int portId = portInfo.getPortLabelField().getCurrentPortIdentifier();

                    boolean isValidNetworkNumber = CoreNetworkUtility.isValidNetworkNumber(session, (short) 202, networkNumberValue, modifiedNode, portId);
                    if (!isValidNetworkNumber) {
                        networkNumberField.setError(new NetworkNumberField.DuplicateNetworkNumberError());
                        // Stops before port checks, so no port errors are set while the network
                        // number is a duplicate; errorStatusChanged is still called on this
                        // path.
                        deviceEditor.errorStatusChanged();
                        return;
                    } else {
                        // Copies the typed number into the shared display info so the grouping in
                        // validatePorts counts the edited value; break stops after the first
                        // matching entry.
                        portInfo.setNetworkNumber(networkNumberValue);
                        break;
                    }
                }
            }
        }

        validatePorts(networkNumberValue, editedRouterNetworkPath);

        deviceEditor.errorStatusChanged();
    }

    public void validatePorts(int networkNumberValue, String editedRouterNetworkPath) {
        // Each conflicting pair is found in both directions, but a field appears only once in the
        // list.
        List<EditorField> duplicatePorts = findDuplicatePorts();

        if (!duplicatePorts.isEmpty()) {
            // Maps each port label among the duplicates to the set of network numbers that use it.
            Map<String, Set<Integer>> networkPortMap = getNetworkPortMap(duplicatePorts, networkNumberValue, editedRouterNetworkPath);

                    for (EditorField port : duplicatePorts) {
                        // The cast applies only to PortLabelField entries; UDP port fields added by
                        // findDuplicatePorts are flagged directly.
                        if (!(port instanceof PortLabelField) || networkPortMap.get(((PortLabelField)port).getValueOfCurrentChoice()).size() > 1) {
                            port.setError(new PortLabelField.DuplicatePortError());
                        }
                    }

        }

        try {
            // Editors whose keys (network number, media type, label) are equal count once, so only
            // different ports sharing a network number are counted.
            List<BACnetRouterNetworkPropertiesEditor> netPortInfoList = getUniqueNetworkPortInfoList();
            Map<Integer, Long> portsGroupedByNetworkNumber = netPortInfoList.stream().
                    collect(Collectors.groupingBy(BACnetRouterNetworkPropertiesEditor::getNetworkNumber, Collectors.counting()));

            // On a router device editor, every port on a repeated network number is flagged.
            // Example: two unique entries both on network 3 give a count of 2, so both port labels
            // get an error.
            if (deviceEditor instanceof DeviceRouterBACnetPropertiesEditor) {
                portsGroupedByNetworkNumber.forEach((key, networkNumberUsages) -> {
                    if (networkNumberUsages > 1) {
                        netPortInfoList.forEach(p -> {
                            if (p.getNetworkNumber() == key) {
                                p.getPortLabelField().setError(new PortLabelField.DuplicatePortError());
                            }
                        });
                    }
                });
            } else {
                // Otherwise only the entry for the network being edited is looked up and flagged.
                BACnetRouterNetworkPropertiesEditor currentNetworkEditor = netPortInfoList.stream().
                        filter(p -> p.getNetworkNodePath().equalsIgnoreCase(((NetworkBACnetPropertiesEditor) deviceEditor).getEditedNodePath()))
                        .findFirst().orElse(null);

                if (currentNetworkEditor!=null &&
                        portsGroupedByNetworkNumber.get(currentNetworkEditor.getNetworkNumber()) > 1) {
                    currentNetworkEditor.getPortLabelField().setError(new PortLabelField.DuplicatePortError());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only PortLabelField entries match an editor here, compared by identity, so UDP port fields
     * add nothing to the map.
     */
    protected Map<String, Set<Integer>> getNetworkPortMap (List<EditorField> duplicatePorts, int networkNumberFieldValue, String deviceEditorNodePath) {
        Map<String, Set<Integer>> networkPortMap = new HashMap<>();

        for (EditorField port : duplicatePorts) {
            for (BACnetRouterNetworkPropertiesEditor networkPort : networkPortInfoList) {
                if (networkPort.getPortLabelField() == port) {
                    // For the network being edited, the number typed in the field is used in place
                    // of the stored one when a number is present.
                    if (networkNumberFieldValue != -1 && deviceEditorNodePath.equals(networkPort.getNetworkNodePath())) {
                        String key = networkPort.getPortLabel();
                        networkPortMap.computeIfAbsent(key, k -> new HashSet<>()).add(networkNumberFieldValue);
                    } else {
                        String key = networkPort.getPortLabel();
                        networkPortMap.computeIfAbsent(key, k -> new HashSet<>()).add(networkPort.getNetworkNumber());
                    }
                }
            }
        }
        return networkPortMap;
    }

    private void clearDuplicateErrors() {
        for (BACnetRouterNetworkPropertiesEditor propertiesEditor : networkPortInfoList) {
            clearDuplicateError(propertiesEditor.getPortLabelField());
            clearDuplicateError(propertiesEditor.getUdpPortField());
            // Revalidation follows the clear, so a UDP field keeps its own range or format error
            // even after its duplicate error is removed.
            revalidateUDPField(propertiesEditor.getUdpPortField());
        }
    }

    private void revalidateUDPField(final UDPPortNumberField udpPortField) {
        EditorFieldError error = udpPortField.validate(udpPortField.getValue());
        if (error != null) udpPortField.setError(error);
    }

    /**
     * Only errors with the DuplicatePorts code are removed; other validation errors stay on the
     * field.
     */
    private void clearDuplicateError(EditorField editorField) {
        EditorFieldError fieldError = editorField.getError();
        if(fieldError != null && fieldError.getErrorCode() == ErrorCodes.DuplicatePorts) {
            editorField.removeError();
        }
    }

    /**
     * Compares every editor with every other editor, so the work grows with the square of the list
     * size. The first two checks collect port label fields and the third collects UDP port fields.
     */
    List<EditorField> findDuplicatePorts() {
        List<EditorField> duplicatePorts = new ArrayList<>();
        for(BACnetRouterNetworkPropertiesEditor propertiesEditor : networkPortInfoList) {
            networkPortInfoList.stream()
                    .filter(propertiesEditor::hasSameMediaTypeAndPort)
                    .forEach(otherPropertiesEditor -> {
                        ListUtil.addIfUnique(duplicatePorts, propertiesEditor.getPortLabelField());
                        ListUtil.addIfUnique(duplicatePorts, otherPropertiesEditor.getPortLabelField());
                    });

            networkPortInfoList.stream()
                    .filter(propertiesEditor::hasMediaTypeWithSamePhysicalPortAndSamePort)
                    .forEach(otherPropertiesEditor -> {
                        ListUtil.addIfUnique(duplicatePorts, propertiesEditor.getPortLabelField());
                        ListUtil.addIfUnique(duplicatePorts, otherPropertiesEditor.getPortLabelField());
                    });

            networkPortInfoList.stream()
                    .filter(propertiesEditor::hasSameUDPPort)
                    .forEach(otherPropertiesEditor -> {
                        ListUtil.addIfUnique(duplicatePorts, propertiesEditor.getUdpPortField());
                        ListUtil.addIfUnique(duplicatePorts, otherPropertiesEditor.getUdpPortField());
                    });
        }

        return duplicatePorts;
    }

    /**
     * Returns true at the first entry that reports changes, and false for an empty list.
     */
    public boolean hasMadeChanges() {
        for (BACnetRouterNetworkPropertiesEditor propertiesEditor : networkPortInfoList) {
            if(propertiesEditor.hasMadeChanges()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the first editor for each key in list order; a null list gives an empty result.
     */
    public List<BACnetRouterNetworkPropertiesEditor> getUniqueNetworkPortInfoList() {
        return networkPortInfoList != null ? networkPortInfoList.stream().
                filter(distinctByKey(BACnetRouterNetworkPropertiesEditor::generateUniqueKey)).collect(Collectors.toList()) : new ArrayList<>();
    }

    /**
     * Each call makes a fresh seen-set, and the predicate returns true only the first time a key
     * appears. It holds state, so each stream needs a new predicate.
     */
    public static <T> Predicate<T> distinctByKey(
            Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
