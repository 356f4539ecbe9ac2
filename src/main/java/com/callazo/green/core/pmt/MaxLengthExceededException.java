/*
 * Checked exception thrown by setters given a string longer than permitted.
 */
package com.callazo.green.core.pmt;

public class MaxLengthExceededException extends Exception
{
	public MaxLengthExceededException(String message)
	{
		super(message);
	}

	public MaxLengthExceededException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
