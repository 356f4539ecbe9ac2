package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * <p>Title: LengthValidator</p>
 * <p>Description: length validation for strings</p>
 */
public class LengthValidator extends BaseValidator
{
	private int maxLength = Integer.MAX_VALUE;
	private int minLength = 0;
	private boolean allowEmpty;
	private String message;

	/**
	 * @param component the field being validated
	 * @param maxLength the longest text allowed
	 */
	public LengthValidator(JComponent component, int maxLength)
	{
		this(component, 0, maxLength, true);
	}

	public LengthValidator(JComponent component, int minLength, int maxLength)
	{
		this(component, minLength, maxLength, false);
	}

	/**
	 * @param allowEmpty whether empty text passes even below the minimum length
	 */
	public LengthValidator(JComponent component, int minLength, int maxLength, boolean allowEmpty)
	{
		// No character set is passed; only the length is checked.
		super(component, null, true);
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.allowEmpty = allowEmpty;
		// Examples: 0 and 20 give "must be at most 20 characters"; 5 and 5 give "must be exactly 5
		// characters".
		if (minLength == 0)
			message = "must be at most " + maxLength + " characters";
		else if (minLength == maxLength)
			message = "must be exactly " + minLength + " characters";
		else
			message = "must be between " + minLength + " and " + maxLength + " characters";
	}

	/**
	 * set the validation state if the string length is within the allowed range
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValid(String str)
	{
		// str must not be null. With allowEmpty, "" passes even when minLength is 3; the
		// two-argument constructor sets allowEmpty.
		boolean valid = (str.length() <= maxLength && str.length() >= minLength) || (allowEmpty && str.length() == 0);
		if (valid)
			hideValidationTip();
		else
			popupValidationTip(message);
		return valid;
	}

	public String getErrorMessage()
	{
		return message;
	}
}
