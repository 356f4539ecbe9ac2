/*
 * Creates one device node in a working data session from an imported addressing record and reports
 * failures on that record. addDevice looks up the driver, builds a properties editor under the
 * device's network node through createEditor, and fills in the display name and the device type
 * that matches the model. It then commits with editingComplete(true). Every failure goes through
 * reportError, which records an error on the imported device, cancels the editor if one exists and
 * yields an empty Optional. On success the caller gets a copy of the imported record that refers
 * to the newly created node.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.addressing.common.importing.DataSession;
import com.callazo.green.config.foundation.addressing.common.importing.ErrorType;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.ManuallyManagedSessionManager;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.editors.bacnet.BaseDeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.services.AddNodeService;
import com.callazo.green.core.data.CoreNode;

import java.util.List;
import java.util.Optional;

public class DeviceAdder {
    /**
     * Handed to AddNodeService when each node is created, and fixed for the adder's lifetime.
     */
    private final boolean prefersGlobalReferenceNames;

    public DeviceAdder(boolean prefersGlobalReferenceNames) {
        this.prefersGlobalReferenceNames = prefersGlobalReferenceNames;
    }

    /**
     * Returns empty when no driver is known, when the network node has no working-session
     * counterpart, when no device-type choice matches the model, or when anything is thrown while
     * editing.
     */
    public Optional<ImportedDeviceInfo<DeviceAddressingNode>> addDevice(ImportedDeviceInfo<DeviceAddressingNode> importedDevice, DataSession dataSession) {

        DeviceAddressingNode addressingNode = importedDevice.getAddressingNode();
        String model = addressingNode.getModel();
        Optional<DriverInfo> optional = importedDevice.getDriverInfo();
        // Checked before any editor exists, so reportError gets a null editor and has nothing to
        // cancel.
        if (optional.isEmpty()) {
            return reportError(importedDevice, null, "Unknown model '"+model+"'.", ErrorType.Model);
        }
        DriverInfo driverInfo = optional.get();

        // Stays null until the commit succeeds; every failure path returns before it is read.
        CoreNode createdDeviceNodeInWorkingSession = null;
        BaseDeviceBACnetPropertiesEditor editor = createEditor(importedDevice, driverInfo, dataSession);
        if (editor == null) {
            // editor is null here, so reportError only records the error.
            return reportError(importedDevice, editor, "Failed to add device.", ErrorType.Unknown);
        }
        try {
            editor.getDisplayNameField().setValue(addressingNode.getDisplayName());
            List<AbstractDeviceTypeField.DeviceTypeChoice> choices = editor.getDeviceTypeField().getChoices();
            // Matching ignores case and takes the first hit in the field's choice order: model
            // "ab-12" selects a choice whose model name is "AB-12".
            Optional<AbstractDeviceTypeField.DeviceTypeChoice> optionalChoice = choices.stream()
                    .filter(c -> model.equalsIgnoreCase(c.getModelName()))
                    .findFirst();

            if (optionalChoice.isEmpty()) {
                return reportError(importedDevice, editor, "Couldn't find driver for model '"+model+"'.", ErrorType.Model);
            }

            editor.getDeviceTypeField().setValue(optionalChoice.get());
            // Commits the edits; the created node is read from the data session only after this
            // commit.
            editor.editingComplete(true);
            createdDeviceNodeInWorkingSession = dataSession.getWorkingSessionNode(editor);
        }
        catch (Throwable e) {
            return reportError(importedDevice, editor, "Internal error while trying to add device.", ErrorType.Unknown);
        }
        return Optional.of(importedDevice.copyWithNewDevice(createdDeviceNodeInWorkingSession));
    }

    /**
     * The device goes under the working-session copy of the imported network node; if there is
     * none, no node is created and null tells addDevice to fail.
     */
    private BaseDeviceBACnetPropertiesEditor createEditor(ImportedDeviceInfo<DeviceAddressingNode> importedDevice, DriverInfo driverInfo, DataSession dataSession) {
        Optional<CoreNode> optional = dataSession.getWorkingSessionNode(importedDevice.getNetworkNode());
        if (optional.isEmpty()) {
            return null;
        }
        // The node is created in its parent's session without committing; addDevice later commits
        // or cancels it through the editor.
        SiteBuilderNode<CoreNode, BaseDeviceBACnetPropertiesEditor> workingNode = createNodeWithoutCommitting(optional.get(), driverInfo, prefersGlobalReferenceNames);
        CoreNode workingCoreNode = workingNode.getCoreNode();
        PropertiesEditorSessionManager sessionManager = new ManuallyManagedSessionManager(workingCoreNode);
        AffectedNodes affectedNodes = new AffectedNodes();

        // Both node arguments are the new node, and the UI adapter returns null for every UI
        // editor, so only the model editor is built.
        BaseDeviceBACnetPropertiesEditor editor = workingNode.createEditor(workingCoreNode, workingCoreNode, true, sessionManager, true,
                new CreatePropertyEditorUIInteractionAdapter(), affectedNodes);
        return editor;
    }

    /**
     * Package-private and returns a raw SiteBuilderNode that the caller assigns to a typed
     * variable; the rawtypes warning is suppressed for that.
     */
    @SuppressWarnings("rawtypes" )
    SiteBuilderNode createNodeWithoutCommitting(CoreNode parent, DriverInfo driverInfo, boolean prefersGlobalReferenceNames) {
        return AddNodeService.createNodeInSameSession(driverInfo.getNodeInfo(), parent, prefersGlobalReferenceNames);
    }

    /**
     * Always returns empty so callers can return its result directly; editor is null when the
     * failure came before one was built.
     */
    private Optional<ImportedDeviceInfo<DeviceAddressingNode>> reportError(ImportedDeviceInfo<DeviceAddressingNode> importedDevice, BaseDeviceBACnetPropertiesEditor editor, String msg, ErrorType errorType) {
        importedDevice.addError(msg, errorType);
        if (editor != null) {
            editor.editingComplete(false);
        }
        return Optional.empty();
    }
}
