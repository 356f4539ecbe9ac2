/*
 * Reads and writes the field access type. fromString takes the context tag and, if present, the
 * optional flag from the tokens after the type name; getPosition also reports the context tag;
 * toString always writes all three parts.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

/**
 * Access type "field,&lt;context&gt;[,&lt;optional&gt;]": a field of a constructed BACnet value, by its
 * context tag; optional is 1 when the field may be absent.
 */
public class FieldAccessType extends NullAccessTypeImpl
{
    private int context = -1;
    /**
     * Stays 0 when the optional part is left out, so "field,3" is written back as "field,3,0".
     */
    private int optional = 0;

    public FieldAccessType()
    {
        super(AccessType.ACCESS_TYPE_FIELD);
    }

    @Override
    public int getContext()
    {
        return context;
    }

    @Override
    public int getOptional()
    {
        return optional;
    }

    @Override
    public int getPosition()
    {
        return context;
    }

    @Override
    public void fromString(StringTokenizer st) throws InvalidAccessSpecifierException
    {
        try
        {
            context = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                optional = Integer.parseInt(st.nextToken());
        }
        catch (RuntimeException e)
        {
            // A failed parse puts the context back to -1, its unset value.
            context = -1;
            throw new InvalidAccessSpecifierException("Invalid format for field type. Should be 'field,<context>,<optional>'. Was " + st);
        }
    }

    @Override
    public String toString()
    {
        return getType() + "," + context + "," + optional;
    }
}
