/*
 * Parses and writes the file access type shared by the par, stat, ospc, ispc, core and base types,
 * which differ only in the AccessType passed to the constructor. fromString reads size, encoding,
 * pad and skip in that order, then an optional index; toString writes them back and leaves the
 * index out when it is 0.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;

import java.util.StringTokenizer;

/**
 * Access type of a value in a controller file: "&lt;type&gt;,&lt;size&gt;,&lt;encoding&gt;,&lt;pad&gt;,&lt;skip&gt;[,&lt;index&gt;]"
 * with type par, stat, ospc, ispc, core or base, e.g. "par,4,real,0,0". Size, pad and skip are
 * in bytes; the index (default 0) places an ISPC entry.
 */
public class FileAccessType extends NullAccessTypeImpl
{
    private int size = -1;
    /**
     * Null until fromString reads an encoding; while null, getEncoding gives an empty string.
     */
    private Encoding encoding;
    private int pad = 0;
    private int skip = 0;
    private int index = 0;

    public FileAccessType(AccessType type)
    {
        super(type);
    }

    @Override
    public int getSize()
    {
        return size;
    }

    @Override
    public String getEncoding()
    {
        return encoding == null ? "" : encoding.toString();
    }

    @Override
    public Encoding getEncodingAsEnum()
    {
        return encoding;
    }

    @Override
    public int getPad()
    {
        return pad;
    }

    @Override
    public int getSkip()
    {
        return skip;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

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

    @Override
    public void fromString(StringTokenizer st) throws InvalidAccessSpecifierException
    {
        try
        {
            size = Integer.parseInt(st.nextToken());
            // The text must be one of the Encoding names; otherwise CJDataValueException is raised
            // and reported below as a format error.
            encoding = Encoding.fromString(st.nextToken());
            pad = Integer.parseInt(st.nextToken());
            skip = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens())
                index = Integer.parseInt(st.nextToken());
        }
        catch (RuntimeException | CJDataValueException e)
        {
            // Too few tokens raise NoSuchElementException and a non-numeric field raises
            // NumberFormatException; both are RuntimeExceptions and end up here as one
            // InvalidAccessSpecifierException carrying the cause's message.
            throw new InvalidAccessSpecifierException("Invalid format for " + getType() + " type. "
                + "Should be '" + getType() + ",<size>,<encoding>,<pad>,<skip>'. " + e.getMessage());
        }
    }

    @Override
    public String toString()
    {
        // For example, size 4, real, pad 0, skip 0 and index 2 give "par,4,real,0,0,2"; with index
        // 0 the last part is dropped.
        return getType() + "," + size + "," + getEncoding() + "," + pad + "," + skip
            + (index != 0 ? "," + index : "");
    }
}
