/*
 * Exception for encoding or decoding failures that can carry the raw bytes being processed;
 * getMessage appends those bytes, formatted by CJIO.byteArrayToString, after the base message.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.common.CJIO;

public class EncodeDecodeException extends BACnetException
{
	byte[] bytes = null;

	public EncodeDecodeException(String message)
	{
		super(message);
	}

	public EncodeDecodeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EncodeDecodeException(String message, Throwable cause, byte[] bytes)
	{
		super(message, cause);
		this.bytes = bytes;
	}

	public EncodeDecodeException(String message, byte[] bytes)
	{
		super(message);
		this.bytes = bytes;
	}

	@Override
	public String getMessage()
	{
		// With no bytes supplied (null), the base message is returned with nothing appended.
		return super.getMessage() + (bytes == null ? "" : " Bytes: " + CJIO.byteArrayToString(bytes));
	}
}
