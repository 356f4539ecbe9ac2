/*
 * Integer node implementing IntegerData. Each new VALUE string is decoded and then checked against
 * a minimum, a maximum and a resolution step counted from the minimum. For node types 327 and 336
 * the bounds are fixed to the short and byte ranges, whatever the MINIMUM or MAXIMUM attributes
 * hold. Values are stored as decimal text and read back with Integer.decode, so the canonical
 * string normalizes other notations.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

public class CoreIntegerNode extends WeakNode implements IntegerData
{
	//
	// WeakNode validation
	//

	@Override
	public void validate(NodeAttribute attr, String testStr) throws CJDataValueException {
		super.validate(attr, testStr);
		if (attr == VALUE && testStr != null) {
			int val = 0;
			try {
				// Integer.decode accepts a sign, hex with 0x, 0X or #, and octal with a leading 0.
				// For example "010" is 8 and "0x1F" is 31.
				val = Integer.decode(testStr);
			} catch (NumberFormatException ex) {
				throw new CJDataValueFormatException("value \"" + testStr + "\" is not a valid numeric format: "+ex);
			}
			
			if (val < getMinimum()) {
				throw new CJDataValueRangeException("value \"" + val + " cannot be < " + getMinimum());
			}
			if (val > getMaximum()) {
				throw new CJDataValueRangeException("value \"" + val + " cannot be > " + getMaximum());
			}
			// A RESOLUTION of 0, which setResolution allows, sets no steps.
			if (hasResolution() && getResolution() != 0) {
				// For types 327 and 336, hasMinimum is true, so steps count from the type minimum.
				// Example: type 336 with resolution 10 accepts 2, because 2 - (-128) = 130 and 130
				// % 10 = 0.
				int min = (hasMinimum()) ? getMinimum() : 0;
				int testVal = val - min;
				// Java's % keeps the sign of the dividend, and a nonzero remainder still signals
				// an off-step value for negative offsets.
				if (testVal % getResolution() != 0) {
					throw new CJDataValueRangeException("value \"" + val + "\" has an invalid resolution (" + getResolution() + ")");
				}
			}
		}
	}

	//
	// setValue
	//

	@Override
	public final void setValue(int val) {
		super.setValueString(Integer.toString(val));
	}

	@Override
	public final void setTransientValue(int val) {
		super.setTransientValueString(Integer.toString(val));
	}

	//
	// getValue
	//

	@Override
	public final int getValue() throws CJDataValueException {
		checkValueNotNull();
		return parseValue(getValueString());
	}
	
	@Override
	public int getValue(int defaultVal) {	
		try	{
			String s = getValueString();
			// The default is returned only when no text is stored; empty text still gives 0.
			// Format errors are rethrown as CJRuntimeException.
			return (s == null) ? defaultVal : parseValue(s);
		} catch (CJDataValueException e) {
			throw new CJRuntimeException(e.getMessage());
		}
	}
	
	final int getDbValue() throws CJDataValueException {
		checkDbValueNotNull();
		return parseValue(getDbValueString());
	}

	@Override
	public final String getCanonicalValueString() throws CJDataValueException {
		return Integer.toString(getValue());
	}

	@Override
	public final String getDbCanonicalValueString() throws CJDataValueException {
		return Integer.toString(getDbValue());
	}

	@Override
	protected boolean hasDisplayValuePotential() { return true; }

	private int parseValue(String s) throws CJDataValueException {
		if (s == null || s.length() == 0) {
			return 0;
		}
		try {
			// Stored text "0x10" reads as 16, so the canonical string for it is "16".
			return Integer.decode(s);
		} catch (NumberFormatException ex) {
			throw new CJDataValueFormatException(getFullPath() + " cannot parseInt(" + s + ") : " + ex);
		}
	}
	
	//
	// CoreIntegerNode
	//

	public CoreIntegerNode(CoreDataSession session, DbNodeData data) {
		super(session, data);
	}

	//
	// Overrides of minimum and maximum bounds based on node type.
	//
	
	@Override
	public int getMaximum() {
		// Types 327 and 336 ignore the MAXIMUM attribute. A MAXIMUM of 100 on a type 327 node
		// still yields 32767.
		int max = getIntAttribute(MAXIMUM , Integer.MAX_VALUE);
		switch(getNodeType()) {
			case 327:
				return Short.MAX_VALUE;
			case 336:
				return Byte.MAX_VALUE;
			default:
				return max;
		}
	}

	@Override
	public boolean hasMaximum() {
		if(hasAttribute(MAXIMUM))	return  true;
		
		switch(getNodeType()) {
			case 327:
			case 336:
				return true;
			default:
				return false;
		}
	}

	public void setMaximum(int maximum) throws CJDataValueException {
		setAttribute(MAXIMUM, Integer.toString(maximum));
	}

	//
	// Minimum 
	//

	@Override
	public int getMinimum() {
		int min = getIntAttribute(MINIMUM, Integer.MIN_VALUE);
		switch(getNodeType()) {
			case 327:
				return Short.MIN_VALUE;
			case 336:
				return Byte.MIN_VALUE;
			default:
				return min;
		}
	}
	
	@Override
	public boolean hasMinimum() {
		// These types report a minimum even with no attribute set, which makes validate count
		// resolution steps from the type minimum instead of 0.
		if(hasAttribute(MINIMUM)) return true;
		
		switch(getNodeType()) {
			case 327:
			case 336:
				return true;
			default:
				return false;
		}
	}
	
	public void setMinimum(int minimum) throws CJDataValueException {
		setAttribute(MINIMUM, Integer.toString(minimum));
	}

	//
	// Resolution
	//
	
	@Override
	public int getResolution() {
		// With no RESOLUTION attribute the requested default is 1.
		return getIntAttribute(RESOLUTION, 1);
	}
	
	@Override
	public boolean hasResolution() {
		return hasAttribute(RESOLUTION);
	}

	public void setResolution(int resolution) throws CJDataValueException {
		// Only negatives are rejected. A resolution of 0 is stored, and validate then skips the
		// step check.
		if (resolution < 0) 
			throw new CJDataValueException("Resolution " + resolution + " must be >= 0");
		setAttribute(RESOLUTION, Integer.toString(resolution));
	}
}
