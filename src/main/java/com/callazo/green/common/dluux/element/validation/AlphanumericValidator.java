package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * <p>Title: AlphanumericValidator</p>
 */
public class AlphanumericValidator extends BaseValidator
{
	public AlphanumericValidator(JComponent component, String characterSet, boolean allowCharacters)
	{
		super(component, characterSet, allowCharacters);
	}

	/**
	 * set validation state if all items in the string are part of the valid character set
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValid(String str)
	{
		boolean status = true;

		// Without a character set every string is accepted, and no validation tip is ever shown by
		// this class.
		if (isSetCheckNeeded())
		{
			// With allowCharacters the set lists the only characters allowed; otherwise it lists
			// the characters that make the text fail.
			if (allowCharacters)
			{
				if (!allCharsInTheSet(str))
					status = false;
			}
			else
			{
				if (anyCharsInTheSet(str))
					status = false;
			}
		}
		return status;
	}
}
