/*
 * Edits a hardware device's IPv6 address, which is read from and saved to the node's RAW_ADDRESS
 * attribute. The field can be edited only while auto assign is off and the selected device type
 * supports IP networks. initialize registers this field on the device type field and an inner
 * observer on the auto assign field, and cleanup removes both. validate reports no error for any
 * text. Saving checks uniqueness unless the site uses device NAT, then writes the address through
 * a CCN device manager for CCN-capable types or straight to RAW_ADDRESS.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CcnException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractIPAddressEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.EnumSet;

public class DeviceIPv6AddressFullySpecifiedField
        extends AbstractIPAddressEditorCoreNodeField<CoreHWDevice>
        implements EditorField.EditorFieldValueChangeObserver {

    /**
     * Read by isEnabled to lock the field, and watched through dialSettingObserver.
     */
    private AutoAssignIPv6AddressField autoAssignIPv6AddressField;
    /**
     * A separate observer object sends auto assign changes to updateAddressBasedOnDialSetting,
     * while device type changes reach this field's own valueChanged.
     */
    private final DialSettingSynchronizationChangeObserver dialSettingObserver = new DialSettingSynchronizationChangeObserver();

    private AbstractDeviceTypeField abstractDeviceTypeField;    //Used to determine viability of this field. If device doesn't support IP...
    private AbstractDeviceTypeField deviceTypeField;            //Used for other determination, i.e. can we be CCN capable, etc.

    public DeviceIPv6AddressFullySpecifiedField(
            boolean isEnabled,
            AutoAssignIPv6AddressField autoAssignIPv6AddressField,
            AbstractDeviceTypeField abstractDeviceTypeField,
            AbstractDeviceTypeField deviceTypeField) {
        super(isEnabled, "IPv6 Address", true, true);

        this.autoAssignIPv6AddressField = autoAssignIPv6AddressField;
        this.abstractDeviceTypeField = abstractDeviceTypeField;
        this.deviceTypeField = deviceTypeField;
    }


    @Override
    public String getFieldName() {
        return "Fully Specified IPv6 Address";
    }

    @Override
    public void valueChanged() {
        // Revalidates first so the notified UI sees an error state that matches the current
        // enabled state.
        revalidate();
        editorFieldUIObserverLord.notifyStateUpdated();
    }
    
    //Refreshes the stored value when the auto assign setting changes:
    private void updateAddressBasedOnDialSetting() {
       // While auto assign is on, the current value is stored again through setValueInternal
       // without being changed.
       if (autoAssignIPv6AddressField.getValue()) {
            setValueInternal(this.getValue(), false);
       }

        // Runs in both cases because toggling auto assign changes isEnabled even when the value
        // stays the same.
        valueChanged();
    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled())   //The field may already be disabled when created.
            return false;
        
        if (autoAssignIPv6AddressField.getValue())   //An auto assigned address isn't edited here ...
            return false;
        
        AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
        // A null choice, meaning no device type is selected, disables the field.
        return (choice != null && choice.isIPNetworkSupported());
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // The whole RAW_ADDRESS attribute is shown as is.
        String address = getIPv6Address(coreNode);
        initialize(address, propertiesEditor);
        
        abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
        autoAssignIPv6AddressField.addEditorFieldValueChangeObserver(dialSettingObserver);
    }

    private class DialSettingSynchronizationChangeObserver implements EditorField.EditorFieldValueChangeObserver {
        @Override
        public void valueChanged() {
            updateAddressBasedOnDialSetting();
        }
    }

    /**
     * Static so the stored IPv6 address can be read from a node without building a field.
     */
    public static String getIPv6Address(CoreHWDevice coreNode) {
        String ipAddress = coreNode.getAttribute(CoreNodeConstants.RAW_ADDRESS);
        return ipAddress;
    }

    @Override
    public EditorFieldError validate(String value) {
        // Every value, including empty text, returns no error here, whether or not the field is
        // enabled.
        return null;
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        // Kept so that a save which clears an earlier error still notifies the UI.
        boolean previousHadAnError = error != null;

        if (!isEnabled())
            error = null;   //a disabled field is not validated or saved
        else {
            String address = this.getValue();
            // When the site's use_device_nat child is true, uniqueness is not checked. On
            // CoreNotFoundException, only the stack trace is printed and the save goes on with the
            // error value already held.
            try {
                //We ignore address uniqueness IF we are using a device NAT:
                if (!saveToNode.findMySite().getChild("use_device_nat").getBooleanAttribute(CoreNode.VALUE))
                    error = ValidationService.validateAddressUniqueness(address, saveToNode);
            } catch (CoreNotFoundException e) {
                e.printStackTrace();
            }

            if (error == null) {
                try {
                    // CCN support is decided by deviceTypeField, and that branch casts the node to
                    // CoreBACnetHWDevice.
                    if (deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
                        try {
                            CcnDeviceManager ccnDeviceManager = CcnFactory.instance().createCcnDeviceManager((CoreBACnetHWDevice) saveToNode);
                            ccnDeviceManager.setIpAddress(address);
                        } catch (CcnException e) {
                            saveToNode.setAttribute(CoreNodeConstants.RAW_ADDRESS, address);    //Fall back to setting the attribute directly.
                        }
                    } else {
                        saveToNode.setAttribute(CoreNodeConstants.RAW_ADDRESS, address);
                    }

                    error = null;   //it saved fine ..
                } catch (CJDataValueException e) {
                    e.printStackTrace();
                    error = new BasicEditorFieldError("Internal error. Failed to set " + getAddressFieldName());
                }
            }
        }

        // The UI is refreshed when there is an error now or there was one before.
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    @Override
    public void cleanup() {
        super.cleanup();

        autoAssignIPv6AddressField.removeEditorFieldValueChangeObserver(dialSettingObserver);
        abstractDeviceTypeField.removeEditorFieldValueChangeObserver(this);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
        return types.contains(CoreEditorFieldTypes.Address);
    }
}
