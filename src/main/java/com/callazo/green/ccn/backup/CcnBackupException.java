package com.callazo.green.ccn.backup;

import com.callazo.green.common.CJException;

/**
 * This class represents any error performed when attempting to backup or restore a CCN controller.
 */

public class CcnBackupException extends CJException
{
	/**
	 * Used when there is no underlying exception to chain.
	 */
	public CcnBackupException(String errorMsg)
	{
		super(errorMsg);
	}
	/**
	 * Keeps the underlying cause for error reporting.
	 */
	public CcnBackupException(String message, Throwable cause)
	{
		super(message,cause);
	}
}
