package com.callazo.green.core.access;

import java.util.StringTokenizer;

/**
 * Access method "sub": the value is a part of its parent's value (e.g. one bit of a bit set) and
 * is read and written with the parent, so it has no field address of its own.
 */
public class SubMethod extends NullAccessMethodImpl
{
    public SubMethod()
    {
        super(AccessMethod.ACCESS_METHOD_SUB);
    }

    @Override
    public void fromString(StringTokenizer methodTokens)
    {
        // "sub" has no further fields
    }

    /**
     * Writes only the method name, matching fromString, which reads nothing after it.
     */
    @Override
    public String toString()
    {
        return getMethod();
    }
}
