/*
 * Prefixes messages with "Illegal Operation: "; the two-argument constructor also passes the
 * cause.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;

public class IllegalNetworkTaskException extends CJException
{
	
	public IllegalNetworkTaskException(String msg)
	{
		super("Illegal Operation: "+msg);
	}
	public IllegalNetworkTaskException(String msg, Exception e)
	{
		super("Illegal Operation: "+msg, e);
	}

}
