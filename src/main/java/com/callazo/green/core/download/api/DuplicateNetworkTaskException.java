/*
 * Its message reads "Illegal Operation: Duplicate Operation: " followed by msg.
 */
package com.callazo.green.core.download.api;

public class DuplicateNetworkTaskException extends IllegalNetworkTaskException
{
	
	public DuplicateNetworkTaskException(String msg)
	{
		super("Duplicate Operation: "+msg);
	}

}
