/*
 * An error holder for a missing image that passes its message, details and level straight to
 * ErrorHolder.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;

public class ImageNotFoundError extends ErrorHolder
{
	public ImageNotFoundError(String message, String details, ErrorLevel errorLevel)
	{
		super(message, details, errorLevel);
	}
}
