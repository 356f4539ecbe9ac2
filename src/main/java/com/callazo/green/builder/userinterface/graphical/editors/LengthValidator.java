package com.callazo.green.builder.userinterface.graphical.editors;

import com.callazo.green.builder.common.validators.ValidationResult;
import com.callazo.green.builder.common.validators.Validator;

import javax.swing.JComponent;

/**
 * <p>Title: LengthValidator</p>
 * <p>Description: length validation for strings</p>
 */
public class LengthValidator extends BasePostValidator implements Validator
{
	private int maxLength = Integer.MAX_VALUE;
	private boolean allowEmpty;
	private int minLength = 0;
	private String message;

	/**
	 * <p>Constructor</p>
	 * minLength will be 0 and allowEmpty will be true
	 * @param maxLength int maximum length value
	 */
	public LengthValidator(JComponent component, int maxLength)
	{
		// A null character set turns off the character-set checks inherited from BaseValidator.
		super(component, null, false);
		this.maxLength = maxLength;
		this.minLength = 0;
		this.allowEmpty = true;
		// This message names only the maximum because the minimum is 0 and empty text is allowed.
		message = "cannot exceed " + maxLength + " characters";
	}

	/**
	 * <p>Constructor</p>
	 * allowEmpty will be false
	 * @param minLength int minimum length
	 * @param maxLength int maximum length
	 */
	public LengthValidator(JComponent component, int minLength, int maxLength)
	{
		this(component, minLength, maxLength, false);
	}

	/**
	 * <p>Constructor</p>
	 * @param minLength int minimum length
	 * @param maxLength int maximum length
	 * @param allowEmpty boolean allows content to be empty length zero
	 */
	public LengthValidator(JComponent component, int minLength, int maxLength, boolean allowEmpty)
	{
		// No check that minLength is at most maxLength; if it is larger, only empty text with
		// allowEmpty can pass.
		super(component, null, false);
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.allowEmpty = allowEmpty;
		if (minLength == maxLength)
			message = "must be exactly " + minLength + " characters";
		else
			message = "must be between " + minLength + " and " + maxLength + " characters";
	}

	/**
	 * set the validation state if the string length is within the allowed range
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValidPost(String str)
	{
		super.isValid(str);
		// Boxed, then unboxed in the test and the return below.
		Boolean valid = isValidLength(str);

		if (valid)
			hideValidationTip();
		else
			popupValidationTip(message);

		return valid.booleanValue();
	}

	/**
	 * set the validation state if the string length is within the allowed range
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValid(String str)
	{
		return isValidPost(str);
	}

	/**
	 * validate the value and return the result together with the length message
	 * @param value String to validate
	 */
	public ValidationResult validate(String value)
	{
		// The result always carries the length message, even when the value is valid.
		return  new ValidationResult(isValid(value), message);
	}

	/**
	 * is the string length within the allowed range, or empty when empty is allowed
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	private boolean isValidLength(String str)
	{
		// Empty text passes when allowEmpty is set even if minLength is above 0; with min 3, max 5
		// and allowEmpty, "" and "abcd" pass while "ab" fails.
		return (str.length() <= maxLength && str.length() >= minLength || (allowEmpty && str.length() == 0));
	}

	public String getErrorMessage()
	{
		return "";
	}
}
