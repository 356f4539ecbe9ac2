/*
 * Checked exception for a device whose stored address does not suit the selected connection type.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJException;

public class AddressWrongForConnectionException extends CJException
{
	public AddressWrongForConnectionException(String msg)
	{
		super(msg);
	}
}
