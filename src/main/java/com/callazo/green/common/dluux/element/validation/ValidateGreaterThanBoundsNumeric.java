package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

/**
 * Implementation of Validate interface that makes sure given number is greater than test boundary
 */
public class ValidateGreaterThanBoundsNumeric implements Validate
{
	/**
	 * The boundary value to compare against
	 */
	private int boundaryValue;

	/**
	 * Message to display when the value entered is invalid
	 */
	private static final String INVALID_MESSAGE = "The value entered must be greater than {0}.";


	public String getErrorMessage()
	{
		// Format the string with the boundary value
		String message = MessageFormat.format(INVALID_MESSAGE, String.valueOf(boundaryValue));
		return message;
	}

	/**
	 * Constructor
	 * @param value the value of the boundary
	 *
	 */
	public ValidateGreaterThanBoundsNumeric( String value )
	{
		// The boundary is truncated toward zero, so "4.9" becomes 4 and "-4.9" becomes -4.
		// Unparsable text throws NumberFormatException.
		boundaryValue = new Double( value ).intValue();
	}

	/**
	 * Constructor
	 * @param value the value of the boundary
	 *
	 */
	public ValidateGreaterThanBoundsNumeric( double value )
	{
		boundaryValue = new Double( value ).intValue();
	}

	/**
	 * Test whether the given value is greater than the boundary value.
	 * @param compareThisValue the value to test
	 * @return true if the value is correct according to the test, false otherwise
	 */
	public boolean isValid( String compareThisValue )
	{
		// Values like "4.0000" or scientific notation cannot be parsed as an Integer,
		// so parse as a Double.
		try
		{
		    // Do an explicit conversion to get it in a consistent format
			double toIntegerValue = new Double( compareThisValue ).doubleValue();
			// The value is compared without truncation, so with boundary 4 the value "4.9"
			// passes, while "4.0" fails.
			if (toIntegerValue > boundaryValue)
			{
				return true;
			}
		}
		catch(Exception exc){}

		// Unparsable or null input ends up here as invalid, never as an exception.
		return( false );
	}
}
