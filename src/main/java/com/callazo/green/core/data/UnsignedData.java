/*
 * Declares access to an int value, set either normally or transiently, with an optional maximum
 * and minimum given as strings and an optional int resolution.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

public interface UnsignedData
{
	public void setValue(int value);
	public void setTransientValue(int value);

	public int getValue() throws CJDataValueException;

	/**
	 * Unlike the no-argument getValue, this overload declares no CJDataValueException.
	 */
	public int getValue(int defaultValue);

	public boolean hasMaximum();
	public String getMaximum();

	public boolean hasMinimum();
	public String getMinimum();

	public boolean hasResolution();
	public int getResolution();
}
