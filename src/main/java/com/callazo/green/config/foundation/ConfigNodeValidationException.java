/*
 * Carries a validation message that the class stores in its own field and returns from both
 * toString and getMessage, so the superclass message stays unused. The format-and-arguments
 * constructors build that message with MessageFormat and then chain to the plain constructors.
 */
package com.callazo.green.config.foundation;

import java.text.MessageFormat;

public class ConfigNodeValidationException extends Exception
{
	
	private String message = null;

	
	public ConfigNodeValidationException( String message )
	{
		super();

		this.message = message;
	}


	public ConfigNodeValidationException( String message, Throwable cause )
	{
		super( cause );

		this.message = message;
	}


	/**
	 * The single argument is wrapped in a one-element array, so only the {0} placeholder in the
	 * format gets filled.
	 */
	public ConfigNodeValidationException( String format, String args, Throwable cause )
	{
		this( format, new String[] { args }, cause );
	}


	public ConfigNodeValidationException( String format, String args )
	{
		this( format, new String[] { args } );
	}


	public ConfigNodeValidationException( String format, String[] args, Throwable cause )
	{
		this( MessageFormat.format( format, (Object[])args ), cause );
	}


	public ConfigNodeValidationException( String format, String[] args )
	{
		this( MessageFormat.format( format, (Object[])args ) );
	}


	public String toString()
	{
		return ( message );
	}


	public String getMessage()
	{
        return ( toString() );
	}


}
