/*
 * Stores a real-number node value as text and converts it to and from float, using the superclass
 * string storage for both the live copy and the database copy of the value. validate checks a
 * candidate value string against three kinds of constraint, in this order: the minimum and
 * maximum, an optional resolution grid given as a numerator/denominator pair with a tolerance, and
 * an optional decimal precision. Constraint values are kept as node attributes written through
 * floatToString. Their getters fall back to defaults when an attribute is absent, and most also do
 * so when it cannot be parsed. Node types 318 and 319 replace the range with fixed bounds.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

public class CoreRealNode extends WeakNode
{
    /**
     * Formats through floatToString, so for node type 340 a whole number such as 3.0 is stored as
     * "3".
     */
    public final void setValue(float val)
    {
        super.setValueString(floatToString(val));
    }

    public final void setTransientValue(float val)
    {
        super.setTransientValueString(floatToString(val));
    }

    /**
     * The null check runs first; an empty stored string still reaches parseValue and yields 0.
     */
    public final float getValue() throws CJDataValueException
    {
        checkValueNotNull();
        return parseValue(getValueString());
    }

    final float getDbValue() throws CJDataValueException
    {
        checkDbValueNotNull();
        return parseValue(getDbValueString());
    }

    /**
     * Round-trips the stored text through float, so a stored "3.50" comes back as "3.5".
     */
    public final String getCanonicalValueString() throws CJDataValueException
    {
        return floatToString(getValue());
    }

    public final String getDbCanonicalValueString() throws CJDataValueException
    {
        return floatToString(getDbValue());
    }

    public void validate(NodeAttribute attr, String testStr) throws CJDataValueException
    {
        // Superclass checks run first; the numeric checks below apply only to the VALUE attribute
        // with a non-null string.
        super.validate(attr, testStr);

        // check range, resolution and precision constraints of the value
        if (attr != VALUE || testStr == null)
            return;

        float val = 0;
        try
        {
            val = parseFloat(testStr);
        }
        catch (CJRuntimeException ex)
        {
            throw new CJDataValueFormatException(
                    "value \"" + testStr + "\" is not a valid numeric format: " + ex);
        }

        // Without MINIMUM or MAXIMUM attributes the bounds are negative and positive infinity, so
        // these tests do not reject ordinary numbers.
        if (val < getMinimum())
            throw new CJDataValueRangeException("value \"" + val + " cannot be < " + getMinimum());
        if (val > getMaximum())
            throw new CJDataValueRangeException("value \"" + val + " cannot be > " + getMaximum());

        if (hasResNumerator() && hasResDenominator())
        {
            // The grid is anchored at the minimum when one exists, otherwise at 0. Example: min 0,
            // num 1, den 4, val 2.3 gives 2.3*4/1 = 9.2, which rounds to 9 and maps back to 9*1/4
            // = 2.25; the gap of 0.05 exceeds the default tolerance of 0, so the value is
            // rejected, while 2.25 passes.
            float min = hasMinimum() ? getMinimum() : 0;
            float num = getResNumerator();
            float den = getResDenominator();
            float testVal = val - min;
            testVal *= den;
            testVal /= num;
            testVal = min + (float) Math.round(testVal) * num / den;
            if (Math.abs(testVal - val) > getResTolerance())
                throw new CJDataValueRangeException("value \"" + val +
                        "\" has an invalid resolution (" +
                        num + "/" + den + "+-" + getResTolerance() + ")");
        }

        if (hasPrecision())
        {
            // Scales by 10^precision and requires a whole result: with precision 2, 1.25 becomes
            // 125 and passes, while 1.257 becomes 125.7 and fails.
            float exp = (float) Math.pow(10, getPrecision());
            float testVal = val * exp;
            if (Math.round(testVal) - testVal != 0.0)
                throw new CJDataValueRangeException("value \"" + val + "\" may only have " + getPrecision() + " significant digits");
        }
    }

    private float parseValue(String s)
            throws CJDataValueException
    {
        // Missing or empty text reads as 0, and "NaN" in any letter case reads as Float.NaN; both
        // cases are handled before the general parser is tried.
        if (s == null || s.length() == 0)
            return 0;
        else if (s.equalsIgnoreCase("NaN"))
            return Float.NaN;
        try
        {
            return parseFloat(s);
        }
        catch (CJRuntimeException ex)
        {
            // Parse failures from parseFloat are rethrown as a checked format exception carrying
            // the original message.
            throw new CJDataValueFormatException(ex.toString());
        }
    }

    private String floatToString(float f)
    {
        String str = Float.toString(f);
        // Only node type 340 drops the trailing ".0" that Float.toString adds to whole numbers;
        // other types keep "3.0".
        if (getNodeType() == 340 && str.endsWith(".0"))
            str = str.substring(0, str.length() - 2);
        return str;
    }

    public CoreRealNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    //
    // RANGE CONSTRAINTS
    //
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public float getMaximum()
    {
        // An unparseable MAXIMUM attribute is ignored, leaving positive infinity.
        float max = +Float.POSITIVE_INFINITY;
        try
        {
            if (hasAttribute(MAXIMUM))
                max = parseFloat(getAttribute(MAXIMUM));
        }
        catch (CJRuntimeException ignored)
        {
        }

        // For types 318 and 319 the fixed bound wins even if a MAXIMUM attribute is set; type 318
        // yields 2047.9375.
        switch (getNodeType())
        {
            case 318:
                return (2048 - 0.0625F);
            case 319:
                return 15.94F;
            default:
                return max;
        }
    }

    public boolean hasMaximum()
    {
        // Reports true for types 318 and 319 even without the attribute, matching the fixed bounds
        // in getMaximum.
        if (hasAttribute(MAXIMUM))
            return true;
        switch (getNodeType())
        {
        case 318:
        case 319:
            return true;
        default:
            return false;
        }
    }

    public void setMaximum(float maximum) throws CJDataValueException
    {
        setAttribute(MAXIMUM, floatToString(maximum));
    }

    public float getMinimum()
    {
        float min = Float.NEGATIVE_INFINITY;
        try
        {
            if (hasAttribute(MINIMUM))
                min = parseFloat(getAttribute(MINIMUM));
        }
        catch (CJRuntimeException ignored)
        {
        }

        // Follows the same pattern as getMaximum: type 318 gives -2048 and type 319 gives 0,
        // regardless of any MINIMUM attribute.
        switch (getNodeType())
        {
        case 318:
            return -2048;
        case 319:
            return 0;
        default:
            return min;
        }
    }

    public boolean hasMinimum()
    {
        if (hasAttribute(MINIMUM))
            return true;
        switch (getNodeType())
        {
        case 318:
        case 319:
            return true;
        default:
            return false;
        }
    }

    public void setMinimum(float minimum) throws CJDataValueException
    {
        setAttribute(MINIMUM, floatToString(minimum));
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // RESOLUTION CONSTRAINTS
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    public float getResNumerator()
    {
        try
        {
            // A missing or badly formatted numerator counts as 1.
            return hasAttribute(RES_NUMERATOR) ? parseFloat(getAttribute(RES_NUMERATOR)) : 1;
        }
        catch (CJRuntimeException ex)
        {
            // badly formatted!
            return 1;
        }
    }

    public boolean hasResNumerator()
    {
        return hasAttribute(RES_NUMERATOR);
    }

    public void setResNumerator(float resnumerator) throws CJDataValueException
    {
        // Negative values are refused; zero is accepted.
        if (resnumerator < 0)
            throw new CJDataValueException("ResNumerator " + resnumerator + " must be >= 0");
        setAttribute(RES_NUMERATOR, floatToString(resnumerator));
    }

    public float getResDenominator()
    {
        // A missing denominator counts as 1.
        return hasResDenominator() ? parseFloat(getAttribute(RES_DENOMINATOR)) : 1;
    }

    public boolean hasResDenominator()
    {
        return hasAttribute(RES_DENOMINATOR);
    }

    public void setResDenominator(float resdenominator) throws CJDataValueException
    {
        if (resdenominator < 0)
            throw new CJDataValueException("ResDenominator " + resdenominator + " must be >= 0");
        setAttribute(RES_DENOMINATOR, floatToString(resdenominator));
    }

    public float getResTolerance()
    {
        try
        {
            // The default tolerance of 0 means a value must fall exactly on the resolution grid.
            return hasAttribute(RES_TOLERANCE) ? parseFloat(getAttribute(RES_TOLERANCE)) : 0;
        }
        catch (CJRuntimeException ex)
        {
            // badly formatted!
            return 0;
        }
    }

    public boolean hasResTolerance()
    {
        return hasAttribute(RES_TOLERANCE);
    }

    public void setResTolerance(float tolerance) throws CJDataValueException
    {
        if (tolerance < 0)
            throw new CJDataValueException("Tolerance " + tolerance + " must be >= 0");
        setAttribute(RES_TOLERANCE, floatToString(tolerance));
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // PRECISION CONSTRAINTS
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    public int getPrecision()
    {
        // Integer.MAX_VALUE is returned when no precision is set; validate reads this only after
        // hasPrecision is true.
        return getIntAttribute(PRECISION, Integer.MAX_VALUE);
    }

    public boolean hasPrecision()
    {
        return hasAttribute(PRECISION);
    }

    public void setPrecision(int precision) throws CJDataValueException
    {
        if (precision < 0)
            throw new CJDataValueException("Precision " + precision + " must be >= 0");
        setAttribute(PRECISION, Integer.toString(precision));
    }
}
