/*
 * Stores a warning message that toString returns; getMessage is inherited, and because super()
 * gets no message it returns null.
 */
package com.callazo.green.config.foundation;

public class ConfigNodeValidationWarningException extends Exception
{
	
	private String message = null;

	
	public ConfigNodeValidationWarningException( String message )
	{
		super();

		this.message = message;
	}
	


	public String toString()
	{
		return ( message );
	}


}
