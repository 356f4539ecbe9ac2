package com.callazo.green.comm.objects.structures;

/**
 * Event-State property value (BACnetEventState); the ordinal is the wire code.
 */
public enum EventStateValues
{
NORMAL(0, "normal"),
FAULT(1, "fault"),
OFFNORMAL(2, "offnormal"),
HIGH_LIMIT(3, "high-limit"),
LOW_LIMIT(4, "low-limit"),
LIFE_SAFETY_ALARM(5, "life-safety-alarm");


/**
 * value equals the ordinal for every constant here. fromValue compares value, not the ordinal.
 */
private int value;
private String name;


EventStateValues(int val, String name)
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
public static EventStateValues fromValue(int val)
	{
	// A code with no constant, such as 6, gives null.
	for (EventStateValues v : values())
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
