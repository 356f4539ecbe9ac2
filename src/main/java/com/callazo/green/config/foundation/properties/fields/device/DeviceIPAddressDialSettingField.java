package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CcnException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.advanced.IPAddressEditorField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.EnumSet;

/**
 * Editor field for the dial setting, the last octet of a device IP address of the form
 * 192.168.168.x, enabled only when the default address is used and the address is not dynamic.
 */
public class DeviceIPAddressDialSettingField
        extends AbstractNumberEditorCoreNodeField<CoreHWDevice>
        implements EditorField.EditorFieldValueChangeObserver {

    private UseDefaultIPAddressField useDefaultIPAddressField;
    private UseDynamicIPAddressField useDynamicIPAddressField;

    private AbstractDeviceTypeField deviceTypeField;

    /**
     * Bounds are passed unchanged to ValidationService when a dial setting is validated.
     */
    private int minDialSettingAddressField, maxDialSettingAddressField;

    public DeviceIPAddressDialSettingField(boolean isEnabled,
                                           UseDefaultIPAddressField useDefaultIPAddressField,
                                           UseDynamicIPAddressField useDynamicIPAddressField,
                                           AbstractDeviceTypeField abstractDeviceTypeField,
                                           int minDialSettingAddressField,
                                           int maxDialSettingAddressField) {
        super(isEnabled);

        this.useDefaultIPAddressField = useDefaultIPAddressField;
        this.useDynamicIPAddressField = useDynamicIPAddressField;
        this.deviceTypeField = abstractDeviceTypeField;

        this.minDialSettingAddressField = minDialSettingAddressField;
        this.maxDialSettingAddressField = maxDialSettingAddressField;
    }

    @Override
    public String getFieldName() {
        return "Device Address Dial Setting";
    }

    @Override
    public void valueChanged() {
        // Any watched field change can flip isEnabled, so the value is revalidated before the UI
        // is told to refresh.
        revalidate();
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    @Override
    public boolean isEnabled() {
        if (!super.isEnabled())   //The field may already be disabled when created.
            return false;
        
        // The dynamic check comes first, so the default setting is ignored while dynamic is on.
        if (useDynamicIPAddressField.getValue())   //If we're dynamic, we don't have a dial setting ...
            return false;
        
        return useDefaultIPAddressField.getValue();   //The dial setting only applies when the default IP address is used.
    }

    //We need to display the last portion of the address, as set by the "dial setting":
    @Override
    public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String address = getDialSettingAddressValue(coreNode);  //this needs to extract the dial setting off the node's address ...
        initialize(address, propertiesEditor);

        // Observers are registered after the value is loaded, so loading does not trigger
        // valueChanged; cleanup removes these same three.
        useDefaultIPAddressField.addEditorFieldValueChangeObserver(this);
        useDynamicIPAddressField.addEditorFieldValueChangeObserver(this);
        deviceTypeField.addEditorFieldValueChangeObserver(this);    //The device type decides how the address gets saved.
    }

    //The dial setting is the 4th octet of the full MAC IP address used for the module:
    public static String getDialSettingAddressValue(CoreHWDevice coreNode) {
        String ipAddress = coreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        String address = IPAddressEditorField.extractOctet(ipAddress, 3);   //The 4th octet of the MAC address IP is the dial setting:
        return address;
    }

    // Sets the dial setting from the 4th octet of a full IP address.
    public void setValueFromFullIPAddress(String ipAddress) {
        String address = IPAddressEditorField.extractOctet(ipAddress, 3);
        setValue(address);
    }

    //We simply take in the octet specified by the user, and use it in the 4th octet of the IP address from host 192.168.168.x:
    public EditorFieldError validate(String value) {
        if (!isEnabled()) {
            return null;    //If this is disabled, technically it's valid ..
        }

        return ValidationService.validateIPAddressFromModuleDialSetting(value, minDialSettingAddressField, maxDialSettingAddressField);
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        // Remembered so the UI is still notified when an earlier error is cleared by this save.
        boolean previousHadAnError = error != null;

        if (!isEnabled())
            error = null;   //a disabled field is not validated or saved
        else {
            // Uniqueness is checked on the full address, e.g. dial 42 is checked as
            // 192.168.168.42.
            String address = getFullIPAddress();
            try {
                error = ValidationService.validateAddressUniqueness(address, saveToNode);
                if (error == null) {
                    // For CCN device types the address goes through the CCN manager, which needs
                    // the node as a CoreBACnetHWDevice.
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
                    
                    error = null;   //it saved fine..
                }
            } catch (CJDataValueException e) {
                e.printStackTrace();
                error = new BasicEditorFieldError("Internal error. Failed to set module address.");
            }
        }

        // Notifies on a new error or on the change from error to no error; a clean save after a
        // clean save stays silent.
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    /**
     * The prefix is fixed, so the stored octet alone decides the address; an empty value gives
     * "192.168.168.".
     */
    public String getFullIPAddress() {
        return "192.168.168." + this.getValue();
    }

    @Override
    public void cleanup() {
        super.cleanup();

        useDefaultIPAddressField.removeEditorFieldValueChangeObserver(this);
        useDynamicIPAddressField.removeEditorFieldValueChangeObserver(this);
        deviceTypeField.removeEditorFieldValueChangeObserver(this);
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
        return types.contains(CoreEditorFieldTypes.Address);
    }
}
