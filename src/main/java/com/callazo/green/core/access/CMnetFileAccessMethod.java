package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

/**
 * Access method "cmnet,&lt;site&gt;,&lt;gateway&gt;,&lt;module&gt;,&lt;fb&gt;,&lt;offset&gt;": a value in a file
 * (parameters, status, spaces) of a CMnet module, at a byte offset. The offset is "?" until the
 * access computer of the module has laid the file out.
 */
public class CMnetFileAccessMethod extends CMnetAccessMethod
{
    private int offset = -1;

    public CMnetFileAccessMethod(CoreNode node)
    {
        super(node, AccessMethod.ACCESS_METHOD_CMNET);
    }

    public CMnetFileAccessMethod(CoreNode node, int offset)
    {
        this(node);
        this.offset = offset;
    }

    @Override
    public int getOffset()
    {
        return offset;
    }

    @Override
    public void fromString(StringTokenizer methodTokens) throws InvalidAccessSpecifierException
    {
        super.fromString(methodTokens);
        // Without an offset field the offset keeps its current value: -1, or the one given to the
        // constructor.
        if (!methodTokens.hasMoreTokens())
            return;
        String tmp = methodTokens.nextToken();
        try
        {
            // "?" maps to -1, so -1 means the offset is not yet known.
            offset = tmp.equals("?") ? -1 : Integer.parseInt(tmp);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidAccessSpecifierException("Access Specifier for cmnet method has an invalid offset: " + tmp);
        }
    }

    @Override
    public String toString()
    {
        // -1 is written back as "?", so "cmnet,1,2,3,4,?" round-trips unchanged.
        return super.toString() + "," + (offset == -1 ? "?" : String.valueOf(offset));
    }
}
