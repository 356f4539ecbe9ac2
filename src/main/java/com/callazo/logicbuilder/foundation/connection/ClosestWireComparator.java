package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.links.WireJunctionInformation;

import java.util.Comparator;

/**
 * Orders wire candidates nearest first, optionally preferring wires whose type equals matchType.
 */
public class ClosestWireComparator implements Comparator
{
    private static final int ONE_IS_FIRST = -1;
    private static final int SECOND_IS_FIRST = 1;

    private boolean ignoreType = false;
    private Type matchType = null;

    public void initialize(boolean ignoreType, Type matchType)
    {
        this.ignoreType = ignoreType;
        this.matchType = matchType;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        WireJunctionInformation wp1 = (WireJunctionInformation)o1;
        WireJunctionInformation wp2 = (WireJunctionInformation) o2;

        if (wp1.distance < wp2.distance)
        {
            // When ignoreType is true, the nearer wire wins outright, without any type check.
            if (ignoreType)
                return ONE_IS_FIRST;

            // Type matching is only applied when ignoreType is false; the else branch below
            // does the same.
            if (wp1.wire.getType() == matchType)
                return ONE_IS_FIRST;
            else
                return SECOND_IS_FIRST;
        }
        else
        {
            if (ignoreType)
                return SECOND_IS_FIRST;

            // Equal distances fall into this branch and favour the second wire.
            if (wp2.wire.getType() == matchType)
                return SECOND_IS_FIRST;
            else
                return ONE_IS_FIRST;
        }
    }
}
