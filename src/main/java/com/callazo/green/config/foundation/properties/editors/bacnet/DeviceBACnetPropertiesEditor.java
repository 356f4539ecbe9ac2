/*
 * Builds the properties editor for a BACnet device that does not route, adding a lighting field to
 * the base BACnet device fields and holding back a saving edit until that field is confirmed. The
 * constructor adds the lighting field and initializes all fields from the edited node. It then
 * runs a lighting configurability check for the current device type and registers a device-type
 * observer that runs the same check again on every change. Each check marks the editor busy and
 * clears busy when it finishes. editingComplete refuses a saving completion while an active
 * lighting field is unconfirmed, notifying fieldConfirmationObserverLord instead.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.LightingField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceTypeBACnetDeviceField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.FieldConfirmationObserverLord;

/**
 * Properties editor for a top level BACnet device.
 *
 * Provides field editors for BACnet devices, including the lighting field.
 *
 * This class should be used for any BACnet device that does not support routing.
 *
 */
public class DeviceBACnetPropertiesEditor extends BaseDeviceBACnetPropertiesEditor {
    /**
     * Dial setting address range 1 to 253, passed to the base constructor along with the maximum
     * below.
     */
    private static final int MIN_DIAL_SETTING_ADDRESS_VALUE = 1;
    private static final int MAX_DIAL_SETTING_ADDRESS_VALUE = 253;
    CoreBACnetHWDevice editedNode;

    /**
     * False by default. The constructor's own lighting check therefore always runs on the calling
     * thread, because this setter cannot be called before the constructor returns.
     */
    private boolean runConfigurableCheckOnThread = false;

    public void setRunConfigurableCheckOnThread(boolean runConfigurableCheckOnThread)
    {
        this.runConfigurableCheckOnThread = runConfigurableCheckOnThread;
    }

    /**
     * Receives fieldConfirmationNeeded from editingComplete when the lighting field still needs
     * confirming.
     */
    private FieldConfirmationObserverLord fieldConfirmationObserverLord = new FieldConfirmationObserverLord();


    public FieldConfirmationObserverLord getFieldConfirmationObserverLord() {
        return fieldConfirmationObserverLord;
    }

    protected LightingField lightingField;

    public DeviceBACnetPropertiesEditor(CoreBACnetHWDevice editedNode, PropertiesEditorSessionManager sessionManager, boolean isEditable,
                                        boolean isNewNode, ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                        AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction, AffectedNodes affectedNodes,
                                        DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction) {
        super(editedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, deviceTypeInteraction, affectedNodes,
                downloadOptionInteraction, MIN_DIAL_SETTING_ADDRESS_VALUE, MAX_DIAL_SETTING_ADDRESS_VALUE);

        // The lighting field is added before initializeEditorFields so that it is loaded from the
        // node with the other fields.
        lightingField = new LightingField(true);
        this.editedNode = editedNode;
        add(lightingField);


        initializeEditorFields(editorFields, editedNode);
        //for those cases when we have a preselected device type, we need to set the editable part
        setLightingConfigurable(editedNode, deviceTypeField.getCurrentChoice().getValue());

        // Registered after the initial lighting check, so that check is not repeated by the
        // observer during construction.
        addDeviceTypeFieldObserver(editedNode, this);

        setDefaultAddressInformation();

        // Recomputes the error state once every field has been added and initialized.
        errorStatusChanged();
    }

    /**
     * The parameters are copied into locals for the anonymous observer to capture. On every device
     * type change it refreshes the auto-assigned id status, reruns the lighting check for the
     * newly chosen type node, and updates the screen field.
     */
    private void addDeviceTypeFieldObserver(CoreBACnetHWDevice editedNode, DeviceBACnetPropertiesEditor propertiesEditor) {
        CoreBACnetHWDevice modNode = editedNode;
        DeviceBACnetPropertiesEditor editor = propertiesEditor;

        deviceTypeField.addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
            @Override
            public void valueChanged() {
                editor.updateAllowAutoAssignedIdsStatus(modNode, deviceTypeField.getCurrentChoice());
                editor.setLightingConfigurable(modNode, deviceTypeField.getCurrentChoice().getValue());
                updateScreenField(modNode);
            }
        });
    }

    public LightingField getLightingField() {
        return lightingField;
    }

    /**
     * Sets busy before the check, and ConfigurableRunnable clears it after
     * initLightingConfigurable. When threading is enabled the caller returns while still busy, and
     * the lighting field is initialized and busy is cleared on the new thread.
     */
    public void setLightingConfigurable(CoreBACnetHWDevice coreBACnetHWDevice, CoreNode deviceTypeNode)
    {
        setBusy(true);

        ConfigurableRunnable configurableRunnable = new ConfigurableRunnable(coreBACnetHWDevice, deviceTypeNode);
        if (runConfigurableCheckOnThread)
            new Thread(configurableRunnable).start();
        else
            configurableRunnable.run();
    }


    /**
     * Captures the device and type node so the check can run later on another thread.
     */
    private class ConfigurableRunnable implements Runnable {
        private CoreBACnetHWDevice coreBACnetHWDevice;
        private CoreNode deviceTypeNode;

        public ConfigurableRunnable(CoreBACnetHWDevice coreBACnetHWDevice, CoreNode deviceTypeNode) {
            this.coreBACnetHWDevice = coreBACnetHWDevice;
            this.deviceTypeNode = deviceTypeNode;
        }

        @Override
        public void run() {
            lightingField.initLightingConfigurable(coreBACnetHWDevice, deviceTypeNode);
            setBusy(false);
        }
    }

    @Override
    protected AbstractDeviceTypeField createDeviceTypeField(AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction, CoreBACnetHWDevice editedNode, boolean isEditable, boolean isNewNode) {
        // The BACnet device type field receives the edited node and the inherited
        // allowIpDevicesOnSC flag.
        return new DeviceTypeBACnetDeviceField(deviceTypeInteraction, isEditable, isNewNode, affectedNodes, editedNode, allowIpDevicesOnSC);
    }

    @Override
    public boolean editingComplete( boolean saveSettings ) {
        // Only a saving completion with an active, unconfirmed lighting field is blocked. It
        // returns false so editing stays open. Cancelling, or a confirmed or inactive field, goes
        // on to the base check.
        if (lightingField.isActive() && saveSettings && !lightingField.isConfirmed()) {
            fieldConfirmationObserverLord.fieldConfirmationNeeded(lightingField);
            return false;
        }
        return super.editingComplete(saveSettings);
    }
}
