/*
 * Edits a hardware device's non-IP address, which is stored in its MAC_ADDRESS attribute, and
 * checks it against a numeric range. initialize reads the stored address, records whether the
 * device is on an MS/TP network, and subscribes to the dynamic-IP field. That subscription makes
 * the address follow the dynamic flag: it disables this field and rewrites its text. validate
 * picks the inclusive range 0–254 for MS/TP and 1–255 otherwise. save instead asks
 * ValidationService to check the node and writes the attribute only when that check passes.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.BaseDeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.EnumSet;

public class DeviceNonIPAddressCoreNodeField extends AbstractNumberEditorCoreNodeField<CoreHWDevice> {
	/**
	 * Inclusive bounds used by validate: 1–255 unless the device is on MS/TP, where 0–254 applies.
	 */
	public static final int MAXIMUM_ARCNET = 255;
	public static final int MINIMUM_ARCNET = 1;
	public static final int MAXIMUM_MSTP = 254;
	public static final int MINIMUM_MSTP = 0;


	/**
	 * Set only in initialize; before that it stays false, so validate would use the 1–255 range.
	 */
	private boolean isMSTP;
	/**
	 * Shared with the caller; while its value is true this field is disabled and holds the dynamic
	 * marker text.
	 */
	private UseDynamicIPAddressField useDynamicIPAddressField;

	public DeviceNonIPAddressCoreNodeField(boolean enabled, UseDynamicIPAddressField useDynamicIPAddressField) {
		super(enabled);
		this.useDynamicIPAddressField = useDynamicIPAddressField;
	}

	@Override
	public String getFieldName() {
		return "Address";
	}

	/**
	 * Runs as an observer each time the dynamic-IP flag changes. Turning the flag on writes
	 * "dynamic" as the address. Turning it off clears the text only if the current value is
	 * recognised as a dynamic marker, so the user must enter a real address, which validate then
	 * reports as required.
	 */
	public void updateAddressBasedOnDynamicSetting() {
		if (useDynamicIPAddressField.getValue()){
			setValueInternal("dynamic", false);
		} else if (DynamicBindingUtility.isDynamicAddressMarker(getValue())){
			setValueInternal("", false);
		}

		revalidate();  // need to revalidate if the address was changed.
		// Tells the UI to refresh, since both the enabled state and the text may have changed.
		editorFieldUIObserverLord.notifyStateUpdated();
	}

	@Override
	public boolean isEnabled() {
		// The dynamic flag overrides the enabled state given to the constructor.
		if (useDynamicIPAddressField.getValue()){
			return false;
		} else {
			return super.isEnabled();
		}
	}

	@Override
	public void initialize(CoreHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
		String address = getModuleAddress(coreNode);
		// Must run before validation so the MS/TP range is chosen rather than the default one.
		isMSTP = BaseDeviceBACnetPropertiesEditor.isOnNetwork(coreNode, MediaType.MS_TP);
        // Registered here rather than in the constructor, so toggles are only followed once the
        // field is bound to a node.
        useDynamicIPAddressField.addEditorFieldValueChangeObserver(this::updateAddressBasedOnDynamicSetting);
		initialize(address, propertiesEditor);
	}

	public static String getModuleAddress(CoreHWDevice device) {
		return device.getAttribute(CoreNodeConstants.MAC_ADDRESS);
	}

	/**
	 * Returns null when the field is disabled or the value is in range, otherwise an error naming
	 * the bounds. For example, "255" on MS/TP parses but exceeds 254 and is rejected, and "0" off
	 * MS/TP falls below 1.
	 */
	public EditorFieldError validate(String value) {
		if (!isEnabled()) {
			return null;
		}

		final int minimumValue;
		final int maximumValue;
		int numericValue;

		int minimum = MINIMUM_ARCNET;
		int maximum = MAXIMUM_ARCNET;
		if (isMSTP) {
			minimum = MINIMUM_MSTP;
			maximum = MAXIMUM_MSTP;
		}

		minimumValue = minimum;
		maximumValue = maximum;
		numericValue = 0;

		// Null or whitespace-only input gets the "required" message instead of the "invalid" one.
		if ((value == null) || value.trim().equals("")) {
			return new BasicEditorFieldError("Address is required. Must be between, and including, " + minimumValue + " and " + maximumValue + ".");
		}

		try {
			// parseInt does not trim, so " 12 " is rejected as invalid. A number too large for an
			// int also lands in the catch below.
			numericValue = Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return new BasicEditorFieldError(buildInvalidAddressError(minimumValue, maximumValue));
		}

		if (numericValue < minimumValue || numericValue > maximumValue) {
			return new BasicEditorFieldError(buildInvalidAddressError(minimumValue, maximumValue));
		}

		return null;
	}

	private String buildInvalidAddressError(int minimumValue, int maximumValue) {
		return "Invalid address. Must be between, and including, " + minimumValue + " and " + maximumValue + ".";
	}

	@Override
	public EditorFieldError save(CoreHWDevice saveToNode) {
		// Remembered so that clearing an earlier error still triggers a UI update.
		boolean previousHadAnError = (error != null);

		// While disabled, for example when dynamic addressing is on, nothing is written and any
		// error is dropped.
		if (!isEnabled()) {
			error = null;
		}
		else {
			String address = getValue();
			error = ValidationService.validateNonIPDeviceAddress(address, saveToNode);

            if (error == null) {
                try {
                    saveToNode.setAttribute(CoreNodeConstants.MAC_ADDRESS, address);
                    error = null;
                } catch (CJDataValueException e) {
                    // Should never reach here since validation has already occurred.
                    e.printStackTrace();
                    error = new BasicEditorFieldError("Internal error. Failed to set module address.");
                }
            }
		}

		// Notifies when there is an error now or there was one before; stays silent when both are
		// clear.
		if ((error != null) || previousHadAnError) {
			editorFieldUIObserverLord.notifyStateUpdated();
		}

		return error;
	}

	@Override
	public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
		// Responds only to the Address field type.
		return types.contains(CoreEditorFieldTypes.Address);
	}



}
