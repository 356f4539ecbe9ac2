/*
 * Shows the properties of one discovered device as text fields that cannot be edited. The
 * constructor reads each value from the device once and binds each field to this editor, and the
 * getters hand those fields to whatever displays them. Because nothing can change, finishing an
 * edit only calls cleanup and reports success, whether the caller asked to save or to cancel.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.ReadOnlyTextEditorField;
import com.callazo.thirdparty.foundation.DiscoveredDevice;

/** 
 * Editor for a DiscoveredDevice. All fields are read-only.
 *
 */
public class DevicePropertiesEditor extends BasicPropertiesEditor implements CancelablePropertiesEditor {
	/**
	 * The device the fields were read from; it is never written here, and the fields are filled
	 * only once, in the constructor, so they hold the values the device had then.
	 */
	private DiscoveredDevice device;
	
	private ReadOnlyTextEditorField idField;
	private ReadOnlyTextEditorField nameField;
	private ReadOnlyTextEditorField descriptionField;
	private ReadOnlyTextEditorField vendorNameField;
	private ReadOnlyTextEditorField vendorIdField;
	private ReadOnlyTextEditorField locationField;
	private ReadOnlyTextEditorField modelField;
	private ReadOnlyTextEditorField discoveryDateTimeField;
	
	public DevicePropertiesEditor(DiscoveredDevice device)
	{
		super(false);
		this.device = device;
		idField = new ReadOnlyTextEditorField();
		idField.initialize(device.getId(), this);
		nameField = new ReadOnlyTextEditorField();
		nameField.initialize(device.getName(), this);
		descriptionField = new ReadOnlyTextEditorField();
		descriptionField.initialize(device.getDescription(), this);
		vendorNameField = new ReadOnlyTextEditorField();
		vendorNameField.initialize(device.getVendorName(), this);
		vendorIdField = new ReadOnlyTextEditorField();
		vendorIdField.initialize(device.getVendorId(), this);
		locationField = new ReadOnlyTextEditorField();
		locationField.initialize(device.getLocation(), this);
		modelField = new ReadOnlyTextEditorField();
		modelField.initialize(device.getModel(), this);
		discoveryDateTimeField = new ReadOnlyTextEditorField();
		// The discovery time is turned into text by DiscoveredDevice.formatDate, because this
		// field, like the others, holds text.
		discoveryDateTimeField.initialize(DiscoveredDevice.formatDate(device.getDiscoveryDateTime()), this);
	}

	public ReadOnlyTextEditorField getIdField()
	{
		return idField;
	}
	
	public ReadOnlyTextEditorField getNameField()
	{
		return nameField;
	}
	
	public ReadOnlyTextEditorField getDescriptionField()
	{
		return descriptionField;
	}
	
	public ReadOnlyTextEditorField getVendorNameField()
	{
		return vendorNameField;
	}
	
	public ReadOnlyTextEditorField getVendorIdField()
	{
		return vendorIdField;
	}
	
	public ReadOnlyTextEditorField getLocationField()
	{
		return locationField;
	}
	
	public ReadOnlyTextEditorField getModelField()
	{
		return modelField;
	}
	
	public ReadOnlyTextEditorField getDiscoveryDateTimeField()
	{
		return discoveryDateTimeField;
	}

	/**
	 * The saveSettings flag is ignored: there is nothing to write back, so save and cancel both
	 * just call cleanup and return true.
	 */
	public boolean editingComplete(boolean saveSettings) {
		cleanup();
		return true;
	}

}
