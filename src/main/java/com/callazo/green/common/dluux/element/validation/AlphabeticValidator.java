package com.callazo.green.common.dluux.element.validation;

import javax.swing.JComponent;

/**
 * <p>Title: AlphabeticValidator</p>
 * <p>Description: validation for alphabetic strings</p>
 */
public class AlphabeticValidator extends BaseValidator
{
	public AlphabeticValidator(JComponent component, String characterSet, boolean allowCharacters)
	{
		super(component, characterSet, allowCharacters);
	}

	/**
	 * set validation state if all items in the string are part of the valid character set and have the right format
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValid(String str)
	{
		boolean status = false;

		if (isAlphabetic(str))
		{
			status = true;
		}

		// The character-set check can override the letters-only result: when characters are
		// allowed, a string made entirely of set characters passes even if it has non-letters;
		// when they are excluded, any set character fails it.
		if (isSetCheckNeeded())
		{
			if (allowCharacters)
			{
				if (allCharsInTheSet(str))
					status = true;
			}
			else
			{
				if (anyCharsInTheSet(str))
					status = false;
			}
		}

		if (status)
			hideValidationTip();
		else
		{
			// The same message is shown whatever caused the failure, including a disallowed set
			// character.
			popupValidationTip("alphabetic only");
		}
		return status;
	}

	/**
	 * is a string only consisting of letters
	 * @param str string to check
	 * @return true if every character is a letter, otherwise false
	 */
	public boolean isAlphabetic(String str)
	{
		// An empty string counts as alphabetic.
		for (int i = 0; i < str.length(); i++)
		{
			if (!Character.isLetter(str.charAt(i)))
				return false;
		}
		return true;
	}
}
