/*
 * Adds to the object properties editor a read-only editor for the device returned by
 * object.getDevice(), built in the constructor so it is ready before any getter call.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.thirdparty.foundation.DiscoveredObject;

public class ExtendedObjectPropertiesEditor extends ObjectPropertiesEditor {
	
	private DevicePropertiesEditor devicePropertiesEditor;


	public ExtendedObjectPropertiesEditor(DiscoveredObject object, LanguageInfo applicationLanguageInfo) {
		super(object, applicationLanguageInfo);
		devicePropertiesEditor = new DevicePropertiesEditor (object.getDevice());
	}
	
	/**
	 * Returns the device editor, building one from object.getDevice() if the field is null.
	 */
	public DevicePropertiesEditor getDevicePropertiesEditor ()
	{
		if (devicePropertiesEditor == null)
			devicePropertiesEditor = new DevicePropertiesEditor(object.getDevice());
		return devicePropertiesEditor;
	}

}
