/*
 * Checked exception carrying a keytool failure message and, optionally, its cause.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

public class KeyToolException extends Exception
{
	public KeyToolException(String message)
	{
		super(message);
	}

	public KeyToolException(String message, Exception e)
	{
		super(message, e);
	}
}
