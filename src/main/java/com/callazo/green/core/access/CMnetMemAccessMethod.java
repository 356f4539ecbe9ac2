package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

/**
 * Access method "cmem,&lt;site&gt;,&lt;gateway&gt;,&lt;module&gt;,&lt;fb&gt;[,&lt;address&gt;]": a value read
 * from the memory of a CMnet module (special values) rather than from one of its files.
 */
public class CMnetMemAccessMethod extends CMnetAccessMethod
{
    private int address = -1;

    public CMnetMemAccessMethod(CoreNode node)
    {
        super(node, AccessMethod.ACCESS_METHOD_CMEM);
    }

    /** The memory address, -1 when not given. */
    @Override
    public int getOffset()
    {
        return address;
    }

    @Override
    public void fromString(StringTokenizer methodTokens) throws InvalidAccessSpecifierException
    {
        super.fromString(methodTokens);
        if (!methodTokens.hasMoreTokens())
            return;
        String tmp = methodTokens.nextToken();
        try
        {
            // Integer.decode accepts hex and octal: "0x1F" gives 31 and "010" gives 8.
            address = tmp.equals("?") ? -1 : Integer.decode(tmp);
        }
        catch (NumberFormatException e)
        {
            throw new InvalidAccessSpecifierException("Access Specifier for cmem method has an invalid address: " + tmp);
        }
    }

    @Override
    public String toString()
    {
        // The address is written in decimal, so "0x1F" comes back as ",31". When the address is -1
        // it is left out entirely, including "?".
        return address == -1 ? super.toString() : super.toString() + "," + address;
    }
}
