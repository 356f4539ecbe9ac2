/*
 * Subtype of CJInvalidSessionException that only forwards a reason, and optionally a cause, to its
 * parent, so callers can catch it on its own.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;

public class ReconnectedSessionException extends CJInvalidSessionException 
{
	public ReconnectedSessionException(String reason) 
	{
		super(reason);
	}

	public ReconnectedSessionException(String reason, Throwable cause)
	{
		super(reason, cause);
	}
}
