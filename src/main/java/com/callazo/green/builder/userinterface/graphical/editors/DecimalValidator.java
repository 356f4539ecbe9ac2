package com.callazo.green.builder.userinterface.graphical.editors;

import javax.swing.JComponent;

/**
 * <p>Title: DecimalValidator</p>
 * <p>Description: validation for numeric strings with decimals</p>
 */
public class DecimalValidator extends BaseValidator
{
	public DecimalValidator(JComponent component, String characterSet, boolean allowCharacters)
	{
		super(component, characterSet, allowCharacters);
	}

	/**
	 * set the validation state if all items in the string are part of the valid character set and represent
	 * a formatted number
	 * @param  str a string
	 * @return true if valid, otherwise false
	 */
	public boolean isValid(String str)
	{
		// Called only to clear the invalid flag; its result is ignored.
		super.isValid(str);
		boolean status = false;

		try
		{
			// convert to float to verify
			float val = Float.valueOf(str).floatValue();
			
			// verify this was not formatted as a float (ex: 2.0f) or a double (ex: 3.0d)
			// which is valid for Java but not for either the UI or the database
			if (str.endsWith("f") || str.endsWith("F") || str.endsWith("d") || str.endsWith("D"))
				status = false;

			// verify this was not formatted as scientific notation
			// which is valid for Java but not for either the UI or the database
			else if (str.contains("e") || str.contains("E"))
				status = false;
			
			// everything checks out
			else
				status = true;
		}
		catch (NumberFormatException nfe)
		{
		}
		
		// perhaps the number is not fully formed, therefore try to just attach a digit to see if it helps
		// EX: 3. --> 3.0
			if (!status)
			{
				try
				{
					float val2 = Float.valueOf(str+"0").floatValue();
	
					// verify this was not formatted as scientific notation
					// which is valid for Java but not for either the UI or the database
					if (str.contains("e") || str.contains("E"))
						status = false;
					
					// everything checks out
					else
						status = true;
				}
				catch (NumberFormatException nfe)
				{
				}
			}

		if (status)
			hideValidationTip();
		else
		{
			popupValidationTip("decimal only");
		}

		return status;
	}
}
