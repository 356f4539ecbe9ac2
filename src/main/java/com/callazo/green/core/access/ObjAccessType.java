/*
 * Parses and writes the obj access type, where both the property and the index may be left out.
 * fromString fills them from left to right, so an index can only be given after a property, and
 * toString writes back only the parts that are set.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

/**
 * Access type "obj[,&lt;property&gt;[,&lt;index&gt;]]": a BACnet object as a whole, or one property of
 * it. Property and index are -1 when not given.
 */
public class ObjAccessType extends NullAccessTypeImpl
{
    private int property = -1;
    private int index = -1;

    public ObjAccessType()
    {
        super(AccessType.ACCESS_TYPE_OBJ);
    }

    @Override
    public int getProperty()
    {
        return property;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    /**
     * Lets the index be set after parsing; toString writes it only while a property is set.
     */
    @Override
    public void setIndex(int index)
    {
        this.index = index;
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

    /**
     * Context, optional and priority are not part of this type's text, so each returns -1.
     */
    @Override
    public int getPriority()
    {
        return -1;
    }

    @Override
    public void fromString(StringTokenizer st) throws InvalidAccessSpecifierException
    {
        try
        {
            if (st.hasMoreTokens())
                property = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                index = Integer.parseInt(st.nextToken());
        }
        catch (RuntimeException e)
        {
            throw new InvalidAccessSpecifierException("Invalid format for obj type. Should be 'obj[,<property>[,<index>]]'. Was " + st);
        }
    }

    @Override
    public String toString()
    {
        // Without a property the index is not written either, even if setIndex gave one.
        if (property == -1)
            return getType();
        // For example, property 5 with index -1 gives "obj,5"; with index 3 it gives "obj,5,3".
        return getType() + "," + property + (index == -1 ? "" : "," + index);
    }
}
