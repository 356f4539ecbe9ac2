package com.callazo.green.ccn.exception;

import com.callazo.green.common.CJException;

/**
 * This exception may be thrown when adding a new CCN equipment if the address is already in use.
 */
public class DuplicateCcnAddressException extends CJException
{
	/**
	 * Takes only a message; no cause is chained.
	 */
	public DuplicateCcnAddressException(String message)
	{
		super(message);
	}
}
