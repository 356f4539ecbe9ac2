/*
 * CJException subtype that prefixes every message with "Illegal Operation: "; the second
 * constructor also keeps the cause.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.common.CJException;

public class EquipmentNetworkRequestNotAttachedException extends CJException
{
	
	public EquipmentNetworkRequestNotAttachedException(String msg)
	{
		super("Illegal Operation: "+msg);
	}
	public EquipmentNetworkRequestNotAttachedException(String msg, Exception e)
	{
		super("Illegal Operation: "+msg, e);
	}

}
