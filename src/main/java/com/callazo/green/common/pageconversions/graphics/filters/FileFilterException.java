package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.CJException;

/**
 * Thrown by a file content filter that cannot be set up or cannot filter its content.
 */
public class FileFilterException extends CJException
{
	public FileFilterException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause so its stack trace is not lost.
	 */
	public FileFilterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
