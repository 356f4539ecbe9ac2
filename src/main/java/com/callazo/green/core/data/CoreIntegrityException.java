/*
 * Exception subclass of CJRuntimeException that takes a reason, a reason with a cause, or a cause
 * alone whose message becomes the reason.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

public class CoreIntegrityException extends CJRuntimeException
{
	public CoreIntegrityException(String reason)
	{
		super(reason);
	}
	
	public CoreIntegrityException(Throwable cause) {
		this(cause.getMessage(), cause);
	}

	public CoreIntegrityException(String reason, Throwable cause)
	{
		super(reason, cause);
	}
}
