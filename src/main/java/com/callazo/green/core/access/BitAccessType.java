/*
 * Parses and writes the bit access type. fromString reads the single position token after the type
 * name, and toString writes the type and position back in the same form.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

/**
 * Access type "bit,&lt;position&gt;": one bit of its parent's bit set, numbered from 0.
 */
public class BitAccessType extends NullAccessTypeImpl
{
    /**
     * -1 means no position has been read yet or the last parse failed.
     */
    private int position = -1;

    public BitAccessType()
    {
        super(AccessType.ACCESS_TYPE_BIT);
    }

    @Override
    public int getPosition()
    {
        return position;
    }

    @Override
    public int getContext()
    {
        // Context and optional are not part of this type's text, so both return -1.
        return -1;
    }

    @Override
    public int getOptional()
    {
        return -1;
    }

    @Override
    public void fromString(StringTokenizer st) throws InvalidAccessSpecifierException
    {
        try
        {
            position = Integer.parseInt(st.nextToken());
        }
        catch (RuntimeException e)
        {
            position = -1;
            throw new InvalidAccessSpecifierException("Invalid format for bit type. Should be 'bit,<position>'. Was " + st);
        }
    }

    @Override
    public String toString()
    {
        return getType() + "," + position;
    }
}
