package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

/**
 * Checks text typed into a device instance field against the 22-bit range 0 to 4194303 (0x3FFFFF).
 */
public class DeviceInstanceValidator {
	private static final int MINIMUM_VALUE = 0;
	private static final int MAXIMUM_VALUE = 0x3FFFFF; //That is 22 bits

	public String fieldName;
	private boolean isRequired;

	public DeviceInstanceValidator(String field, boolean required) {
		fieldName = field;
		isRequired = required;
	}

	/**
	 * Every character is accepted while typing. Non-numeric text is only caught later, when
	 * validate parses it.
	 */
	public boolean isValidCharacter(char c) {
		return true;
	}

	/**
	 * Returns null when the text is acceptable and an error object otherwise. Empty text is a
	 * Fatal error for a required field and acceptable for an optional one. A null string throws
	 * NullPointerException on the length check.
	 */
	public EditorFieldError validate(String string) {

		if ((isRequired)&&(string.length() == 0))
			return new BasicEditorFieldError("The " + fieldName + " is a required field.", ErrorLevel.Fatal);

		// An optional field may be left empty
		if (string.length() == 0)
			return null;

		// Integer.parseInt throws NumberFormatException for non-digits, spaces or values beyond
		// the int range, such as "12a" or "9999999999". Those are reported as an
		// EditorFieldError.
		int val;
		try {
			val = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			return new BasicEditorFieldError("The Device Instance has to be between " + MINIMUM_VALUE + " and " + MAXIMUM_VALUE + ".");
		}
		// Both bounds are inclusive, so 0 and 4194303 pass while -1 and 4194304 fail. This error
		// is built without an ErrorLevel, unlike the required-field error.
		if ((val > MAXIMUM_VALUE)||(val < MINIMUM_VALUE))
			return new BasicEditorFieldError("The Device Instance has to be between " + MINIMUM_VALUE + " and " + MAXIMUM_VALUE + ".");

		return null;
	}
}
