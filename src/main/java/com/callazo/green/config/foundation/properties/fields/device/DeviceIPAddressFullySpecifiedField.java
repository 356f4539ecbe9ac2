/*
 * Edits a hardware device's full IP address, which is read from and saved to the node's
 * MAC_ADDRESS attribute. The field can be edited only while the dynamic address option is off and
 * the selected device type supports IP networks. Turning the dynamic option on replaces the value
 * with the "dynamic" marker, and turning it off clears a marker value. initialize registers this
 * field on the device type field and an inner observer on the dynamic field, and cleanup removes
 * both, so the two calls belong together. Saving checks the address for uniqueness unless the site
 * uses device NAT, then writes it through a CCN device manager for CCN-capable types or straight
 * to the attribute.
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
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.EnumSet;

public class DeviceIPAddressFullySpecifiedField
        extends AbstractIPAddressEditorCoreNodeField<CoreHWDevice>
        implements EditorField.EditorFieldValueChangeObserver {

    /**
     * Read by isEnabled to lock the field, and watched through dialSettingObserver rather than
     * through this field itself.
     */
    private UseDynamicIPAddressField useDynamicIPAddressField;
    /**
     * A separate observer object lets dynamic-toggle changes rewrite the value, while changes to
     * the device type, observed by this field directly, only revalidate.
     */
    private final DialSettingSynchronizationChangeObserver dialSettingObserver = new DialSettingSynchronizationChangeObserver();

    private AbstractDeviceTypeField abstractDeviceTypeField;    //Used to determine viability of this field. If device doesn't support IP...
    private AbstractDeviceTypeField deviceTypeField;            //Used for other determination, i.e. can we be CCN capable, etc.

    public DeviceIPAddressFullySpecifiedField(
            boolean isEnabled,
            UseDynamicIPAddressField useDynamicIPAddressField,
            AbstractDeviceTypeField abstractDeviceTypeField,
            AbstractDeviceTypeField deviceTypeField) {
        super(isEnabled, "IP Address", true);

        this.useDynamicIPAddressField = useDynamicIPAddressField;
        this.abstractDeviceTypeField = abstractDeviceTypeField;
        this.deviceTypeField = deviceTypeField;
    }


    @Override
    public String getFieldName() {
        return "Fully Specified IP Address";
    }

    @Override
    public void valueChanged() {
        // Revalidating before notifying lets the UI show an error state that matches the current
        // enabled state, since validate reports nothing while the field is disabled.
        revalidate();
        editorFieldUIObserverLord.notifyStateUpdated();
    }
    
    //Switches the stored value to or from the dynamic address marker:
    private void updateAddressBasedOnDynamicSetting() {   //Used to update our address fields' value upon a dynamic setting change ...
        if (useDynamicIPAddressField.getValue())
            setValueInternal("dynamic", false);
        else if (DynamicBindingUtility.isDynamicAddressMarker(this.getValue()))
            setValueInternal("", false);

        // Runs in every branch because toggling dynamic changes isEnabled even when the stored
        // value stays the same.
        valueChanged();
    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled())   //The field may already be disabled when created.
            return false;
        
        if (useDynamicIPAddressField.getValue())   //A dynamic address isn't edited here ...
            return false;
        
        // A null choice, meaning no device type is selected yet, disables the field.
        AbstractDeviceTypeField.DeviceTypeChoice choice = abstractDeviceTypeField.getCurrentChoice();
        return (choice != null && choice.isIPNetworkSupported());
    }

    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // The whole MAC_ADDRESS attribute is shown as is, with no octet extraction.
        String address = getIPAddress(coreNode);
        initialize(address, propertiesEditor);
        
        // Device type changes come to this field's own valueChanged, which only revalidates and
        // notifies.
        abstractDeviceTypeField.addEditorFieldValueChangeObserver(this);
        useDynamicIPAddressField.addEditorFieldValueChangeObserver(dialSettingObserver);
    }

    private class DialSettingSynchronizationChangeObserver implements EditorField.EditorFieldValueChangeObserver {
        @Override
        public void valueChanged() {
            updateAddressBasedOnDynamicSetting();
        }
    }

    /**
     * Static so the stored address can be read from a node without building a field.
     */
    public static String getIPAddress(CoreHWDevice coreNode) {
        String ipAddress = coreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        return ipAddress;
    }

    @Override
    public EditorFieldError validate(String value) {
        if (!isEnabled()) {
            return null;    //If this is disabled, technically it's valid ..
        }

        // Base IP address validation runs only while the field is enabled.
        return super.validate(value);
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        // Kept so that a save which clears an earlier error still notifies the UI.
        boolean previousHadAnError = error != null;

        if (!isEnabled())
            error = null;   //a disabled field is not validated or saved
        else {
            String address = this.getValue();
            // When the site's use_device_nat child is true, uniqueness is not checked. If the
            // lookup throws CoreNotFoundException, only the stack trace is printed, and the save
            // goes on with whatever error value was already held.
            try {
                //We ignore address uniqueness IF we are using a device NAT:
                if (!saveToNode.findMySite().getChild("use_device_nat").getBooleanAttribute(CoreNode.VALUE))
                    error = ValidationService.validateAddressUniqueness(address, saveToNode);
            } catch (CoreNotFoundException e) {
                e.printStackTrace();
            }

            if (error == null) {
                try {
                    // CCN support is decided by deviceTypeField, not abstractDeviceTypeField, and
                    // that branch casts the node to CoreBACnetHWDevice.
                    if (deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
                        try {
                            CcnDeviceManager ccnDeviceManager = CcnFactory.instance().createCcnDeviceManager((CoreBACnetHWDevice) saveToNode);
                            ccnDeviceManager.setIpAddress(address);
                        } catch (CcnException e) {
                            saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, address);    //Fall back to setting the attribute directly.
                        }
                    } else {
                        saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, address);
                    }

                    error = null;   //it saved fine ..
                } catch (CJDataValueException e) {
                    e.printStackTrace();
                    error = new BasicEditorFieldError("Internal error. Failed to set " + getAddressFieldName());
                }
            }
        }

        // The UI is refreshed when there is an error now or there was one before, so a clean save
        // over a clean state does not notify.
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    @Override
    public void cleanup() {
        super.cleanup();

        // Removes the inner DialSettingSynchronizationChangeObserver instance registered on
        // useDynamicIPAddressField and this field from the device type field.
        useDynamicIPAddressField.removeEditorFieldValueChangeObserver(dialSettingObserver);
        abstractDeviceTypeField.removeEditorFieldValueChangeObserver(this);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
        // Reports this field as an Address-type field for callers that filter by
        // CoreEditorFieldTypes.
        return types.contains(CoreEditorFieldTypes.Address);
    }
}
