package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.JComponent;

/**
 * <p>Title: MinLimitValidator</p>
 * <p>Description: validation for numeric strings only</p>
 */
public class MinLimitValidator extends BasePostValidator
{
	private int minLimit = 0;

	/**
	 * <p>Constructor</p>
	 * @param minLimit int minimum allowed value
	 */
	public MinLimitValidator(JComponent component, int minLimit)
	{
		super(component, null, false);
		this.minLimit = minLimit;
	}

	/**
	 * set the validation state if the string is a number of at least minLimit
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValidPost(String str)
	{
		super.isValid(str);
		boolean valid = false;

		// Only digits pass, so a minus sign fails and negative values are rejected even when
		// minLimit is negative; empty text passes this check but then fails parseInt.
		valid = isNumeric(str);
		if (valid)
		{
			int val = 0;
			try
			{
				val = Integer.parseInt(str);
				valid = (val >= minLimit);
			}
			catch(NumberFormatException nfe)
			{
				// Digit strings too large for an int land here and are reported with the minimum
				// message.
				valid = false;
			}
		}

		if (valid)
			hideValidationTip();
		else
			popupValidationTip("value must be at least " + minLimit);

		return valid;
	}

	/**
	 * set the validation state if the string is a number of at least minLimit
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValid(String str)
	{
		return isValidPost(str);
	}

	/**
	 * is a string only consisting of numbers
	 * @param str string to check for number validity
	 * @return true if formatted number, otherwise false
	 */
	public boolean isNumeric(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	public String getErrorMessage()
	{
		return "";
	}
}
