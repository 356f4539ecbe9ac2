/*
 * Rejects a proposed device instance number with a PropertyValidationException unless it lies in
 * 0..0x3FFFFF and is unused in the given session.
 */
package com.callazo.green.commissioningtree.utility;

import com.callazo.green.commissioningtree.properties.PropertyValidationException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;

public class DeviceNodeValidator {

	public static void validateInstanceNumber(CoreDataSession cds, int newNumber) throws PropertyValidationException {

		if(newNumber < 0) {
			throw new PropertyValidationException("Device instance cannot be negative.");
		}
		if(newNumber > 0x3FFFFF) {
			throw new PropertyValidationException("Device instance exceeds maximum allowed value.");
		}
		
		// The range checks come first, so only in-range numbers reach the uniqueness lookup.
		if(!CoreHWDevice.isUniqueDeviceNumber(cds, newNumber)) {
			throw new PropertyValidationException(newNumber + " is already in use.");
		}
		
	}
}
