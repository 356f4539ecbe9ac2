package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

/**
 * Implementation of Validate interface that makes sure given number is less than test boundary.
 */
public class ValidateLessThanBoundsNumeric implements Validate
{
	/**
	 * The boundary value to compare against
	 */
	private int boundaryValue;

	/**
	 * Message to display when the value entered is invalid
	 */
	private static final String INVALID_MESSAGE = "The value entered must be less than {0}.";


	public String getErrorMessage()
	{
		// Format the string with the boundary value
		String message = MessageFormat.format(INVALID_MESSAGE, String.valueOf(boundaryValue));
		return message;
	}

	/**
	 * Constructor
	 * @param value the value of the given boundary
	 */
	public ValidateLessThanBoundsNumeric( String value )
	{
		// The boundary is truncated toward zero, so "4.9" becomes 4. Unparsable text throws
		// NumberFormatException.
		boundaryValue = new Double( value ).intValue();
	}

	/**
	 * Constructor
	 * @param value the value of the given boundary
	 */
	public ValidateLessThanBoundsNumeric( double value )
	{
		boundaryValue = new Double( value).intValue();
	}


	/**
	 * Test whether the given value is less than the boundary value.
	 * @param compareThisValue the value to test
	 * @return true if the value is correct according to the test, false otherwise
	 */
	public boolean isValid( String compareThisValue )
	{
		// Values like "4.0000" or scientific notation cannot be parsed as an Integer,
		// so parse as a Double, then convert to integer.
		try
		{
		    // Do an explicit conversion to get it in a consistent format
			double toIntegerValue = new Double( compareThisValue ).intValue();
			// Both sides are truncated first, so with boundary 5 the value "4.9" becomes 4 and
			// passes, while "5.5" becomes 5 and fails.
			if (toIntegerValue < boundaryValue)
			{
				return true;
			}
		}
		catch(Exception exc){}

		// Unparsable or null input is reported as invalid rather than thrown.
		return( false );
	}
}
