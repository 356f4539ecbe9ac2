/*
 * Stores a 32-bit unsigned number as its decimal string, using a long for range checks and an int
 * for the public get and set calls. Setters turn the int into its unsigned decimal form, so -1 is
 * stored as "4294967295". Getters parse the string as a long and keep its low 32 bits, so callers
 * who need the unsigned value must mask with 0xFFFFFFFFL. validate checks each new value string
 * against the minimum, maximum and resolution attributes, and node types 313 and 314 replace any
 * maximum attribute with fixed limits.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

/**
 * Implements <code>UnsignedData</code> within the Core Database.
 * Internal data representation is a 'String'.
 *
 */
public class CoreUnsignedNode extends WeakNode implements UnsignedData
{
    @Override
    protected boolean hasDisplayValuePotential()
    {
        return true;
    }

    @Override
    public void validate(NodeAttribute attribute, String testStr) throws CJDataValueException
    {
        super.validate(attribute, testStr);

        // Only value writes are checked, and a null value passes; other attribute writes get only
        // the superclass check.
        if (attribute == VALUE && testStr != null)
        {
            long val = 0L;

            try
            {
                // Parsing as long lets the full unsigned range up to 4294967295 be compared
                // without wrapping into negative ints.
                val = Long.parseLong(testStr);
            }
            catch(NumberFormatException ex)
            {
                throw new CJDataValueFormatException("value \"" + testStr + "\" is not a valid numeric format: " + ex);
            }

            if (val < getLongMinimum())
                throw new CJDataValueRangeException("value \"" + val + " cannot be < " + getMinimum());

            if (val > getLongMaximum())
                throw new CJDataValueRangeException("value \"" + val + " cannot be > " + getMaximum());

            // A resolution attribute of 0 sets no steps.
            if (hasResolution() && getResolution() != 0)
            {
                // Steps count from the minimum when one is set, otherwise from 0: with minimum 10
                // and resolution 5, a value of 25 gives 15 % 5 = 0 and passes, while 27 gives 2
                // and is rejected.
                long min = hasMinimum() ? getLongMinimum() : 0;
                long testVal = val - min;
                if ((testVal % getResolution()) != 0)
                    throw new CJDataValueRangeException("value \"" + val + "\" has an invalid resolution (" + getResolution() + ")");
            }
        }
    }


    /**
     * Converts an int holding an unsigned value to its string form.
     * 
     * @param val an unsigned int value
     * @return a <code>long</code> string of the unsigned value.
     */
    private String toUnsignedString(int val)
    {
        // Reads the int's bits as unsigned, so -1 becomes "4294967295" and 5 stays "5".
        return Integer.toUnsignedString(val);
    }

    @Override
    final public void setValue(int val)
    {
        super.setValueString(toUnsignedString(val));
    }

    @Override
    final public void setTransientValue(int val)
    {
        super.setTransientValueString(toUnsignedString(val));
    }

    @Override
    final public int getValue() throws CJDataValueException
    {
        checkValueNotNull();
        // Fails first when the stored string is null, so a null value never reaches the 0 that
        // parseValue returns for null.
        return parseValue(getValueString());
    }

    @Override
    public int getValue(int defaultVal)
    {
        try
        {
            String s = getValueString();
            // A null string returns the default, while an empty string parses to 0; a checked
            // exception from parsing is rethrown unchecked.
            return (s == null) ? defaultVal : parseValue(s);
        }
        catch (CJDataValueException e)
        {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    final int getDbValue() throws CJDataValueException
    {
        checkDbValueNotNull();
        return parseValue(getDbValueString());
    }


    @Override
    final public String getCanonicalValueString() throws CJDataValueException
    {
        // Round-trips through int, so a stored "4294967295" comes back as "4294967295" and an
        // empty string comes back as "0".
        return toUnsignedString(getValue());
    }

    @Override
    final public String getDbCanonicalValueString() throws CJDataValueException
    {
        return toUnsignedString(getDbValue());
    }


    private int parseValue(String s) throws CJDataValueException
    {
        // Empty or null input reads as 0.
        if (s == null || s.length() == 0)
            return 0;

        try
        {
            long lval = Long.parseLong(s);
            // The cast keeps the low 32 bits, so 4294967295 becomes -1, which are the same bits
            // the setters store.
            return (int) lval;
        }
        catch (CJRuntimeException ex)
        {
            throw new CJDataValueFormatException(ex.toString());
        }
    }


    public CoreUnsignedNode(CoreDataSession session, DbNodeData dbNodeData)
    {
        super(session, dbNodeData);
    }


    /**
     * Uses a long for an unsigned int
     *
     * @return The maximum value allowed.
     */
    protected long getLongMaximum()
    {
        // The MAXIMUM attribute is parsed first and then replaced for the two fixed types, so for
        // type 314 an attribute of 1000 still yields 255.
        String maxstr = getMaximum();
        long max = Long.parseLong(maxstr);

        switch (getNodeType())
        {
            case 313:
                max = 65535;
                break;
            case 314:
                max = 255;
                break;
        }

        return max;
    }

    @Override
    public String getMaximum()
    {
        // With no attribute, the default is the largest unsigned int value.
        return getAttribute(MAXIMUM, Long.toString(0xFFFFFFFFL));
    }

    @Override
    public boolean hasMaximum()
    {
        // Types 313 and 314 report a maximum even without the attribute, matching the fixed limits
        // in getLongMaximum.
        if (hasAttribute(MAXIMUM))
            return true;

        switch (getNodeType())
        {
            case 313:
                return true;
            case 314:
                return true;
        }

        return false;
    }

    protected void setMaximum(long maximum) throws CJDataValueException
    {
        if (maximum < 0) throw new CJDataValueException("Maximum "+maximum+" must be >= 0");
        // A value above Integer.MAX_VALUE keeps its unsigned bits through the int cast: 4294967295
        // becomes -1 and is written as "4294967295", while values above 4294967295 lose their high
        // bits.
        setAttribute(MAXIMUM, toUnsignedString((int)maximum));
    }

    protected long getLongMinimum()
    {
        String minStr = getMinimum();
        long min = Long.parseLong(minStr);
        return min;
    }

    @Override
    public String getMinimum()
    {
        // Without a MINIMUM attribute the lower bound is "0".
        return getAttribute(MINIMUM, "0");
    }

    @Override
    public boolean hasMinimum()
    {
        return hasAttribute(MINIMUM);
    }

    protected void setMinimum(long minimum) throws CJDataValueException
    {
        if (minimum < 0) throw new CJDataValueException("Minimum "+minimum+" must be >= 0");
        setAttribute(MINIMUM, toUnsignedString((int)minimum));
    }

    @Override
    public int getResolution()
    {
        // Defaults to 1 when no attribute exists, but validate applies steps only when the
        // attribute is present and nonzero.
        return getIntAttribute(RESOLUTION, 1);
    }

    @Override
    public boolean hasResolution()
    {
        return hasAttribute(RESOLUTION);
    }

    public void setResolution(int resolution) throws CJDataValueException
    {
        // Zero is accepted here and means no step rule in validate.
        if (resolution < 0) throw new CJDataValueException("Resolution "+resolution+" must be >= 0");
        setAttribute(RESOLUTION,Integer.toString(resolution));
    }

    public static void main(String[] args)
    {
        int val = -1408234643;
        // Worked example of the unsigned conversion: -1408234643 widened to long prints
        // -1408234643, and masking with 0xFFFFFFFFL gives 4294967296 - 1408234643 = 2886732653.
        long lval = val;
        System.out.println("Value=" + lval);
        System.out.println("Value=" + (val & 0x00000000ffffffffL));

        // Shifting left and then unsigned right by 32 clears the sign-extended high bits, which
        // gives the same 2886732653.
        long tmp = lval << 32;
        long nval = tmp >>> 32;
        System.out.println("Value=" + nval);

        String str = String.valueOf(nval);
        System.out.println("String version=" + str);

        int result = 0;

        try
        {
            // "2886732653" exceeds Integer.MAX_VALUE, so parseInt throws and the fallback parses a
            // long and casts it back to -1408234643.
            result = Integer.parseInt(str);
        }
        catch (NumberFormatException e)
        {
            long lresult = Long.parseLong(str);
            result = (int)lresult;
        }

        System.out.println("Result as int again=" + result);
    }
}
