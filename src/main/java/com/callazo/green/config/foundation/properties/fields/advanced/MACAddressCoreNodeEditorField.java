/*
 * MAC address field for a BACnet hardware node, linked to a dynamic-IP checkbox field and a device
 * instance field. initialize loads the node's MAC attribute and subscribes to the checkbox. After
 * that, each checkbox change runs updateAddressBasedOnDynamicSetting, which rewrites the value,
 * revalidates and notifies the UI. While the checkbox is on, the field reports itself disabled.
 * save checks address uniqueness against the node before writing the attribute back. The field
 * also answers text searches and claims the Address field type.
 */
package com.callazo.green.config.foundation.properties.fields.advanced;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.DeviceInstanceField;
import com.callazo.green.config.foundation.properties.fields.device.UseDynamicIPAddressField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.MACAddressEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.EnumSet;

/**
 * A MAC Address field specific to CoreNodes
 */
public class MACAddressCoreNodeEditorField extends MACAddressEditorField
        implements EditorCoreNodeField<CoreBACnetHWDevice>,
        SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria> {

    /**
     * Dereferenced without a null check in isEnabled and updateAddressBasedOnDynamicSetting, so
     * the constructor must receive a non-null checkbox field.
     */
    private UseDynamicIPAddressField useDynamicIPAddressField;
    /**
     * May be null; the update method then falls back to an empty address.
     */
    private DeviceInstanceField deviceInstanceField;

    public MACAddressCoreNodeEditorField(boolean isEnabled, UseDynamicIPAddressField useDynamicIPAddressField, DeviceInstanceField deviceInstanceField) {
        super(isEnabled);

        this.useDynamicIPAddressField = useDynamicIPAddressField;
        this.deviceInstanceField = deviceInstanceField;
    }

    /**
     * With the checkbox on, the value becomes the text "dynamic". With it off, only a value that
     * is still a dynamic marker is replaced, so an address the user typed survives the toggle. The
     * replacement is the SC MAC for the current device instance number.
     */
    public void updateAddressBasedOnDynamicSetting() {
        if(useDynamicIPAddressField.getValue()) {
            setValueInternal("dynamic", false);
        } else {
            //means we need to repopulate the mac address field
            //mac address needs to reflect the sc-global id for the node that matches its device instance
            if(DynamicBindingUtility.isDynamicAddressMarker(getValue())) {
                String newValue = "";
                if(deviceInstanceField != null) {
                    //we almost always should have a deviceInstanceField, but we are not guaranteed that.
                    int deviceInstance = deviceInstanceField.getNumericValue();
                    newValue = CoreBACnetHWDevice.getSCMacForDeviceInstance(deviceInstance);
                }
                setValueInternal(newValue, false);
            }
        }

        //value changed so we need to revalidate
        revalidate();
        // Runs after revalidation so observers see the new value and error together, along with
        // the enabled state, which isEnabled derives from the checkbox.
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    @Override
    public boolean isEnabled() {
        // Read on every call rather than cached, so the field disables as soon as the checkbox is
        // ticked, regardless of the enabled flag given at construction.
        if(useDynamicIPAddressField.getValue()) {
            return false;
        }

        return super.isEnabled();
    }

    @Override
    public String getFieldName() {
        return "MAC Address";
    }

    @Override
    public void initialize(CoreBACnetHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String macAddress = coreNode.getAttribute(CoreNodeConstants.MAC_ADDRESS);
        initialize(macAddress, propertiesEditor);

        // Registered only after the stored address has been loaded by the call above.
        useDynamicIPAddressField.addEditorFieldValueChangeObserver(this::updateAddressBasedOnDynamicSetting);
    }

    @Override
    public EditorFieldError save(CoreBACnetHWDevice saveToNode) {
        String address = getValue();
        try {
            // The error field records any uniqueness failure, which the second block returns to
            // the caller.
            error = ValidationService.validateAddressUniqueness(address, saveToNode);
            // A null result means the address is unique, and only then is the attribute written
            // here.
            if (error == null) {
                saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, address);
                error = null;
            }
        } catch (CJDataValueException e) {
            e.printStackTrace();
            // A CJDataValueException from either the uniqueness check or the write replaces any
            // previous error with this internal-error message.
            error = new BasicEditorFieldError("Internal error. Failed to set module address.");
        }

        try {
            // This write runs only when the uniqueness check passed; otherwise the recorded error
            // is returned to the caller.
            if (error != null) {
                return error;
            }
            saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, address);
            return null;
        } catch (CJDataValueException e) {
            e.printStackTrace();
            // The message names the field, e.g. "Internal error. Failed to set MAC Address".
            return new BasicEditorFieldError("Internal error. Failed to set " + getFieldName());
        }
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
        // Only membership of Address matters; any other types in the set are ignored.
        return types.contains(CoreEditorFieldTypes.Address);
    }

    @Override
    public BasicTextMatchingResults matches(BasicTextSearchCriteria searchCriteria) {
        // Returns null when the criteria exclude this field or the current value does not match.
        // Otherwise it pairs the field name with the value.
        if (searchCriteria.shouldSearch(this) && searchCriteria.isTextuallyAMatch(getValue()))
            return new BasicTextMatchingResults(getFieldName(), getValue());
        return null;
    }

}
