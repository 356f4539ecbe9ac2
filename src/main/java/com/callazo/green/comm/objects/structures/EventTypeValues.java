/*
 * Lists the event types as constants that each pair a numeric code with a hyphenated text name.
 * Codes run from 0 to 22 in declaration order, so each code equals the constant's ordinal.
 * toString returns the hyphenated name, so string concatenation shows, for example,
 * change-of-value rather than CHANGE_OF_VALUE.
 */
package com.callazo.green.comm.objects.structures;

/**
 * Event-Type property value
 */
public enum EventTypeValues
{
CHANGE_OF_BITSTRING(0, "change-of-bitstring"),
CHANGE_OF_STATE(1, "change-of-state"),
CHANGE_OF_VALUE(2, "change-of-value"),
COMMAND_FAILURE(3, "command-failure"),
FLOATING_LIMIT(4, "floating-limit"),
OUT_OF_RANGE(5, "out-of-range"),
COMPLEX_EVENT_TYPE(6, "complex-event-type"),
/**
 * Codes 7 and 12 have placeholder constants, which keeps code and ordinal equal for every later
 * constant.
 */
DEPRECATED_7(7, "deprecated-7"),
CHANGE_OF_LIFE_SAFETY(8, "change-of-life-safety"),
EXTENDED(9, "extended"),
BUFFER_READY(10, "buffer-ready"),
UNSIGNED_RANGE(11, "unsigned-range"),
FUTURE_12(12, "future-12"),
ACCESS_EVENT(13, "access-event"),
DOUBLE_OUT_OF_RANGE(14, "double-out-of-range"),
SIGNED_OUT_OF_RANGE(15, "signed-out-of-range"),
UNSIGNED_OUT_OF_RANGE(16, "unsigned-out-of-range"),
CHANGE_OF_CHARACTERSTRING(17, "change-of-characterstring"),
CHANGE_OF_STATUS_FLAGS(18, "change-of-status-flags"),
CHANGE_OF_RELIABILITY(19, "change-of-reliability"),
NONE(20, "none"),
CHANGE_OF_DISCRETE_VALUE(21, "change-of-discrete-value"),
CHANGE_OF_TIMER(22, "change-of-timer");


/**
 * Set once in the constructor and only read afterward.
 */
private int value;
private String name;


EventTypeValues(int val, String name)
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

public String toString()
	{
	return name;
	}
}
