package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

/**
 * Validates a display name field. validate returns null when the value is valid, otherwise a Fatal
 * error.
 */
public class DisplayNameValidator {
	/**
	 * Compared case-insensitively, so "Phantom" is also rejected.
	 */
	public static final String[] DISPLAY_NAME_RESERVED_NAMES = new String[]{"phantom"};
	private static final int DISPLAY_NAME_MAXIMUM_LENGTH = 1024;
	public String fieldName;
	private boolean isRequired;
	public DisplayNameValidator(String fieldName, boolean isRequired) {
		this.fieldName = fieldName;
		this.isRequired = isRequired;
	}
	public boolean isValidCharacter(char characterTypedByUser) {
		// every character is accepted
		return true;
	}

	/**
	 * The checks run in order: required, then length, then reserved word. userValue must be
	 * non-null. An empty value is accepted when the field is not required.
	 */
	public EditorFieldError validate(String userValue) {
		// make sure value is not blank
		if (isRequired && userValue.length() == 0) 
			return new BasicEditorFieldError("The " + fieldName + " is a required field.", ErrorLevel.Fatal);
		// make sure the value is not longer than 1024 characters
		if (userValue.length() > DISPLAY_NAME_MAXIMUM_LENGTH)
		{
			// The limit allows exactly 1024 characters, despite the "less than" wording in the
			// message. For example, 1026 characters reports "2 characters too long".
			int numberTooMany = userValue.length() - DISPLAY_NAME_MAXIMUM_LENGTH;
			if (numberTooMany == 1) // be a little fancy here to make sure to use plural / singular correctly
				return new BasicEditorFieldError("The " + fieldName + " must be less than " + DISPLAY_NAME_MAXIMUM_LENGTH + " characters long. This is 1 character too long.", ErrorLevel.Fatal);
			else
				return new BasicEditorFieldError("The " + fieldName + " must be less than " + DISPLAY_NAME_MAXIMUM_LENGTH + " characters long. This is " + numberTooMany + " characters too long.", ErrorLevel.Fatal);
		}
		// ensure the value does not match a reserved name
		if (isReservedWebCrtlWord(userValue, DISPLAY_NAME_RESERVED_NAMES))
			return new BasicEditorFieldError("The " + fieldName + " ''{0}'' is a reserved word.", ErrorLevel.Fatal, userValue);

		// the value is valid and may be used - return null
		return null;
	}

	/**
	 * Exact match ignoring case, not a substring test, so "phantom1" is allowed.
	 */
	private static boolean isReservedWebCrtlWord(String value, String[] listOfReservedNames)
	{
		for (int index = 0; index < listOfReservedNames.length; index++)
		{
			if (value.equalsIgnoreCase(listOfReservedNames[index]) == true)
				return true;
		}
		return false;
	}
}
