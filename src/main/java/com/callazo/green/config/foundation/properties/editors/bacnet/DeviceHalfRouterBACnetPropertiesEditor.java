/*
 * Builds the properties editor for a BACnet half router device, reusing the base BACnet device
 * fields with a 1 to 253 dial address range and only swapping in a half router device type field.
 * The constructor initializes the fields from the node, applies default address information,
 * registers the device-type observer and then recomputes the error status.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceTypeBACnetDeviceHalfRouterField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.core.data.CoreBACnetHWDevice;

/**
 * Properties editor for a top level BACnet device that is a half router.
 *
 * This class should be used for any BACnet device that identifies itself as a half router type.
 *
 */
public class DeviceHalfRouterBACnetPropertiesEditor extends BaseDeviceBACnetPropertiesEditor {
    /**
     * Same dial setting address range as the non-routing device editor, 1 to 253.
     */
    private static final int MIN_DIAL_SETTING_ADDRESS_VALUE = 1;
    private static final int MAX_DIAL_SETTING_ADDRESS_VALUE = 253;

    public DeviceHalfRouterBACnetPropertiesEditor(CoreBACnetHWDevice editedNode, PropertiesEditorSessionManager sessionManager,
                                                  boolean isEditable, boolean isNewNode,
                                                  ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction,
                                                  AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction, AffectedNodes affectedNodes,
                                                  DownloadOptionsField.SetDownloadOptionInteraction downloadOptionInteraction) {
        super(editedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, deviceTypeInteraction, affectedNodes,
                downloadOptionInteraction, MIN_DIAL_SETTING_ADDRESS_VALUE, MAX_DIAL_SETTING_ADDRESS_VALUE);

        // Runs after the base constructor has added its fields, so every field is loaded from the
        // node.
        initializeEditorFields(editorFields, editedNode);

        setDefaultAddressInformation();

        // Registered after default address information is applied.
        addDeviceTypeFieldObserver(editedNode, this);

        errorStatusChanged();
    }

    @Override
    protected AbstractDeviceTypeField createDeviceTypeField(AbstractDeviceTypeField.DeviceTypeInteraction deviceTypeInteraction, CoreBACnetHWDevice editedNode, boolean isEditable, boolean isNewNode) {
        // Unlike the other device type fields here, this one is not given the edited node or the
        // allowIpDevicesOnSC flag.
        return new DeviceTypeBACnetDeviceHalfRouterField(deviceTypeInteraction, isEditable, isNewNode, affectedNodes);
    }
}
