/*
 * Represents the status flags as a four-entry boolean set from BACnetBoolSet, with in-alarm,
 * fault, overridden and out-of-service at positions 0 to 3. Each getter and setter reads or writes
 * that position of the array returned by getValue.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.objects.primitives.BACnetBoolSet;

public class BACnetStatusFlags extends BACnetBoolSet
{
public BACnetStatusFlags()
	{
	// Size 4 fixes the valid positions 0 to 3 used by the accessors below.
	super(4);
	}
//-------------------------------------------------------------------------------
public BACnetStatusFlags(int context, boolean can_be_context)
	{
	super(context, can_be_context, 4);
	}

//-------------------------------------------------------------------------------
public boolean isInAlarm()
	{
	return getValue()[0];
	}

//-------------------------------------------------------------------------------
public void setInAlarm(boolean set)
	{
	// Assigns in place into the array from getValue; no parent setter is called afterward.
	getValue()[0] = set;
	}

//-------------------------------------------------------------------------------
public boolean isFault()
	{
	return getValue()[1];
	}

//-------------------------------------------------------------------------------
public void setFault(boolean set)
	{
	getValue()[1] = set;
	}

//-------------------------------------------------------------------------------
public boolean isOverridden()
	{
	return getValue()[2];
	}

//-------------------------------------------------------------------------------
public void setOverridden(boolean set)
	{
	getValue()[2] = set;
	}

//-------------------------------------------------------------------------------
public boolean isOutOfService()
	{
	return getValue()[3];
	}

//-------------------------------------------------------------------------------
public void setOutOfService(boolean set)
	{
	getValue()[3] = set;
	}

}
