/*
 * Describes the "special" access type: fromString reads an optional size in bytes and then an
 * optional encoding from the remaining tokens, and toString writes them back in the same comma
 * form. Padding and skip are always 0, and context and optional are always -1.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;

import java.util.StringTokenizer;

/**
 * Access type "special[,&lt;size&gt;[,&lt;encoding&gt;]]": a value the module keeps outside its files
 * (read through memory access), with its size in bytes and encoding when given.
 */
public class SpecialAccessType extends NullAccessTypeImpl
{
    /**
     * -1 means no size token was read; toString then prints the bare type and leaves out the
     * encoding.
     */
    private int size = -1;
    private Encoding encoding = Encoding.ENCODING_NORMAL;

    public SpecialAccessType()
    {
        super(AccessType.ACCESS_TYPE_SPECIAL);
    }

    @Override
    public int getSize()
    {
        return size;
    }

    @Override
    public String getEncoding()
    {
        return encoding.toString();
    }

    @Override
    public Encoding getEncodingAsEnum()
    {
        return encoding;
    }

    @Override
    public int getPad()
    {
        return 0;
    }

    @Override
    public int getSkip()
    {
        return 0;
    }

    @Override
    public int getContext()
    {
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
            // Tokens are positional, so an encoding can only be given after a size; a missing
            // token keeps the default.
            if (st.hasMoreTokens())
                size = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                encoding = Encoding.fromString(st.nextToken());
        }
        catch (RuntimeException | CJDataValueException e)
        {
            // A non-numeric size (NumberFormatException) and an unknown encoding both become one
            // specifier error; a size read before a bad encoding keeps its new value.
            throw new InvalidAccessSpecifierException("Invalid format for special type. Should be 'special,<size>,<encoding>'. Was " + st);
        }
    }

    @Override
    public String toString()
    {
        return size == -1 ? getType() : getType() + "," + size + "," + encoding;
    }
}
