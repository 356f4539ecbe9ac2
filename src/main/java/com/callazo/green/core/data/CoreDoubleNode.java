/*
 * Numeric node that keeps a double as value text and checks each new VALUE string against minimum,
 * maximum, resolution-step and decimal-place precision attributes before it is accepted. The limit
 * getters read node attributes and fall back to defaults when an attribute is absent. setValue
 * writes Double.toString text, and getValue reads it back through parseValue. The static
 * limitPrecision helper truncates a double toward zero to a multiple of a resolution.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CoreDoubleNode extends WeakNode
{
	//
	// WeakNode validation
	//

	@Override
	public void validate(NodeAttribute attr, String testStr) throws CJDataValueException {
		// Base validation runs first. Only a non-null VALUE string gets the numeric checks that
		// follow.
		super.validate(attr, testStr);
		if (attr == VALUE && testStr != null)
		{
			double val = 0;
			try {
				// parseDouble also accepts forms such as "1e3", "NaN" and surrounding whitespace.
				// A NaN value compares false against both bounds, so it passes the range checks.
				val = Double.parseDouble(testStr);
			} catch (NumberFormatException ex) {
				throw new CJDataValueFormatException("value \"" + testStr + "\" is not a valid numeric format: "+ex);
			}

			// With no MINIMUM attribute the bound is negative infinity, so this check cannot fail.
			if (val < getMinimum()) {
				throw new CJDataValueRangeException("value \"" + val + " cannot be < " + getMinimum());
			}
			if (val > getMaximum()) {
				throw new CJDataValueRangeException("value \"" + val + " cannot be > " + getMaximum());
			}
			// The step check runs only when both a numerator and a denominator are set, with steps
			// of num/den counted from the minimum or from 0. Example: min 0, num 1, den 4 and val
			// 0.6 gives 0.6*4/1 = 2.4, which rounds to 2 and maps back to 0.5. The difference of
			// 0.1 is over the default tolerance of 0, so the value is rejected; 0.75 maps back
			// exactly.
			if (hasResNumerator() && hasResDenominator()) {
				double min = (hasMinimum()) ? getMinimum() : 0;
				double num = getResNumerator();
				double den = getResDenominator();
				double testVal = val - min;
				testVal = (testVal * den) / num;
				testVal = min + (Math.round(testVal) * num) / den;
				// The default tolerance of 0 demands an exact match after double arithmetic.
				if (Math.abs(testVal - val) > getResTolerance()) {
					throw new CJDataValueRangeException("value \"" + val + "\" has an invalid resolution (" + num + "/" + den + "+-" + getResTolerance() + ")");
				}
			}
			if (hasPrecision()) {
				// Allows at most precision decimal places. Example: precision 2 accepts 1.25
				// and rejects 1.255.
				if (Double.isNaN(val) || Double.isInfinite(val) || BigDecimal.valueOf(val).stripTrailingZeros().scale() > getPrecision()) {
					throw new CJDataValueRangeException("value \"" + val + "\" may only have " + getPrecision() +" significant digits");
				}
			}
		}
	}

	//
	// setValue
	//

	public void setValue(double val) {
		// Stored text uses Double.toString form, for example "1.0E10" for large values.
		setValueString(Double.toString(val));
	}

	public void setTransientValue(double val) {
		super.setTransientValueString(Double.toString(val));
	}

	//
	// getValue
	//

	public final double getValue() throws CJDataValueException {
		// The null check comes first, but parseValue still maps empty text to 0.
		checkValueNotNull();
		return parseValue(getValueString());
	}
	
	final double getDbValue() throws CJDataValueException {
		checkDbValueNotNull();
		return parseValue(getDbValueString());
	}

	@Override
	public final String getCanonicalValueString()  throws CJDataValueException {
		// The canonical form re-renders the parsed number, so stored "1.50" becomes "1.5".
		return Double.toString(getValue());
	}

	@Override
	public final String getDbCanonicalValueString() throws CJDataValueException {
		return Double.toString(getDbValue());
	}

	private double parseValue(String s) throws CJDataValueException {
		// Null or empty text reads as 0. "NaN" in any letter case maps to Double.NaN before the
		// inherited parseDouble is tried, and a CJRuntimeException from that parse is rethrown as
		// a format exception.
		if (s == null || s.length() == 0) return 0;
		if (s.equalsIgnoreCase("NaN")) return Double.NaN;
		try {
			return parseDouble(s);
		} catch (CJRuntimeException ex) {
			throw new CJDataValueFormatException(ex.toString());
		}
	}

	//
	// CoreDoubleNode
	//

	public CoreDoubleNode(CoreDataSession session, DbNodeData data) {
		super(session, data);
	}

	//
	// Maximum
	//

	public double getMaximum() 
	{	
		try {
			// An absent or unparseable MAXIMUM gives positive infinity, so the upper bound never
			// rejects.
			if (!hasAttribute(MAXIMUM)) 
				return Double.POSITIVE_INFINITY;

			return parseDouble(getAttribute(MAXIMUM));
		} 
		catch (CJRuntimeException ex) {
			return Double.POSITIVE_INFINITY;
		}
	}
	
	public boolean hasMaximum()
	{	
		return hasAttribute(MAXIMUM);
	}

	public void setMaximum(double maximum) throws CJDataValueException {
		setAttribute(MAXIMUM, Double.toString(maximum));
	}

	//
	// Minimum
	//
	
	public double getMinimum() 
	{		
		try {
			if (!hasAttribute(MINIMUM)) 
				return Double.NEGATIVE_INFINITY;
			
			return parseDouble(getAttribute(MINIMUM));
		} catch (CJRuntimeException ex) {
			return Double.NEGATIVE_INFINITY;
		}
	}
	
	public boolean hasMinimum()
	{
		return hasAttribute(MINIMUM);
	}

	public void setMinimum(double minimum) throws CJDataValueException {
		setAttribute(MINIMUM, Double.toString(minimum));
	}

	//
	// ResNumerator
	//
	
	public double getResNumerator() {
		try {
			// An absent or unparseable numerator gives 1.
			if (!hasAttribute(RES_NUMERATOR)) 
				return 1.0;

			return parseDouble(getAttribute(RES_NUMERATOR));
		} catch (CJRuntimeException ex) {
			return 1;
		}
	}
	
	public boolean hasResNumerator() {
		return hasAttribute(RES_NUMERATOR);
	}

	public void setResNumerator(double resnumerator) throws CJDataValueException {
		// Only negatives are rejected; a numerator of 0 can be stored.
		if (resnumerator < 0) throw new CJDataValueException("ResNumerator " + resnumerator + " must be >= 0");
		setAttribute(RES_NUMERATOR, Double.toString(resnumerator));
	}

	//
	// ResDenominator
	//

	public double getResDenominator() {
		// An absent denominator gives 1. A parse error is not caught here and reaches the caller.
		if (hasResDenominator()) 
			return parseDouble(getAttribute(RES_DENOMINATOR));
		else
			return 1;
	}
	
	public boolean hasResDenominator()
	{
		return hasAttribute(RES_DENOMINATOR);
	}

	public void setResDenominator(double resdenominator) throws CJDataValueException {
		if (resdenominator < 0) throw new CJDataValueException("ResDenominator " + resdenominator + " must be >= 0");
		setAttribute(RES_DENOMINATOR, Double.toString(resdenominator));
	}

	//
	// Tolerance
	//

	public double getResTolerance() {
		try {
			if (!hasAttribute(RES_TOLERANCE)) 
				return 0;

			return parseDouble(getAttribute(RES_TOLERANCE));
		} catch (CJRuntimeException ex) {
			return 0;
		}
	}
	
	public boolean hasResTolerance()
	{
		return hasAttribute(RES_TOLERANCE);
	}

	public void setResTolerance(double tolerance) throws CJDataValueException {
		if (tolerance < 0) throw new CJDataValueException("Tolerance " + tolerance + " must be >= 0");
		setAttribute(RES_TOLERANCE, Double.toString(tolerance));
	}

	//
	// Precision
	//

	public int getPrecision() {
		// When PRECISION is absent the requested default is Integer.MAX_VALUE, but validate reads
		// this only when hasPrecision is true.
		return getIntAttribute(PRECISION, Integer.MAX_VALUE);
	}
	
	public boolean hasPrecision() {
		return (hasAttribute(PRECISION));
	}

	public void setPrecision(int precision) throws CJDataValueException {
		if (precision < 0) throw new CJDataValueException("Precision " + precision + " must be >= 0");
		setAttribute(PRECISION, Integer.toString(precision));
	}
	
	//
	// limitPrecision
	//
	
	/**
	 * Limits double value precision based on resolution.  The value is always truncated 
	 * toward zero to a multiple of the resolution, so a resolution of .1 on a value of 2.79 returns 2.7.
	 * There is no guarantee that the resulting double will actually match a string produced 
	 * with the resolution constraint; for example 4000.1 may be returned and this might convert
	 * to a string of "4000.10000001".  Generally it is best if the resolution itself also be 
	 * limited to fairly reasonable precision values.
	 * @param value double value
	 * @param resolution resolution or maximum precision
	 * @return limited value
	 */
	public static double limitPrecision(double value, double resolution) {
		
		// NaN and infinities come back unchanged, since BigDecimal cannot hold them.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		
		// String.valueOf gives the short decimal text, so 2.79 becomes exactly 2.79 rather than
		// its binary expansion.
		BigDecimal bigValue = new BigDecimal(String.valueOf(value));
		BigDecimal bigRes   = new BigDecimal(String.valueOf(resolution));
		
		// A resolution of zero or below leaves the value untouched.
		if (resolution > 0) {
			RoundingMode roundingMode;
			// FLOOR for positives and CEILING otherwise both truncate toward zero. Example: -2.79
			// with resolution 0.1 gives -27.9, which ceils to -27 and multiplies back to -2.7.
			if (value > 0)
				roundingMode = RoundingMode.FLOOR;
			else
				roundingMode = RoundingMode.CEILING;
			
			// The quotient keeps 6 places, then is cut to a whole count in the same mode. Example:
			// 2.79 / 0.1 = 27.900000, which becomes 27 and then 2.7.
			return bigValue.divide(bigRes, 6, roundingMode).setScale(0, roundingMode).multiply(bigRes).doubleValue();
		}
		return value;
	}
}
