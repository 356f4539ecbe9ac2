package com.callazo.green.common.dluux.element.validation;

import java.text.MessageFormat;

/**
 * Implementation of Validate interface that makes sure given string is less than test boundary
 */
public class ValidateLessThanBoundsAlphanumeric implements Validate
{
	/**
	 * The boundary value to compare against
	 */
	private String boundaryValue;

	/**
	 * Message to display when the value entered is invalid
	 */
	private static final String INVALID_MESSAGE = "The value entered must be less than ''{0}''.";


	/**
	 * The doubled quotes in the pattern make MessageFormat print literal single quotes around the
	 * boundary.
	 */
	public String getErrorMessage()
	{
		// Format the string with the boundary value
		String message = MessageFormat.format(INVALID_MESSAGE, boundaryValue);
		return message;
	}

	/**
	 * Constructor
	 * @param value the boundary value.
	 */
	public ValidateLessThanBoundsAlphanumeric( String value )
	{
		boundaryValue = value;
	}

	/**
	 * Test whether the given string is less than the boundary value.
	 * @param compareThisValue the value to test
	 * @return true if the value is correct according to the test, false otherwise
	 */
	public boolean isValid( String compareThisValue )
	{
		// This is a lexicographic comparison by char value, not numeric, so "10" is less than "9".
		// An equal string is invalid. A null argument throws.
		if( compareThisValue.compareTo( boundaryValue ) < 0 )
			return( true );
		else
			return( false );
	}
}
