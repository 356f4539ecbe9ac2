package com.callazo.green.comm.objects.structures;

/**
 * Notify-Type property value (BACnetNotifyType); the ordinal is the wire code.
 */
public enum NotifyTypeValues
{
ALARM(0, "alarm"),
EVENT(1, "event"),
ACK_NOTIFICATION(2, "ack-notification");


/**
 * value equals the ordinal for every constant here. fromValue compares value, not the ordinal.
 */
private int value;
private String name;


NotifyTypeValues(int val, String name)
	{
	this.value = val;
	this.name = name;
	}


	public int getValue()
	{
	return value;
	}

public String getName()
	{
	return name;
	}

/**
 * @return the value with the given wire code, or null
 */
public static NotifyTypeValues fromValue(int val)
	{
	// Any code outside 0 to 2 gives null.
	for (NotifyTypeValues v : values())
		if (v.value == val)
			return v;
	return null;
	}

/**
 * Returns the hyphenated name, not the constant name.
 */
public String toString()
	{
	return name;
	}
}
