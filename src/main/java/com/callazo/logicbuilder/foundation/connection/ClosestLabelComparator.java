/*
 * Orders LabelJunctionInformation entries by their distance field alone, and compare never returns
 * 0.
 */
package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.links.LabelJunctionInformation;

import java.util.Comparator;

public class ClosestLabelComparator implements Comparator
{
    private boolean ignoreIsInput;
    private boolean isInput;

    public void initialize(boolean ignoreIsInput, boolean isInput)
    {
        this.ignoreIsInput = ignoreIsInput;
        this.isInput = isInput;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        LabelJunctionInformation lp1 = (LabelJunctionInformation) o1;
        LabelJunctionInformation lp2 = (LabelJunctionInformation) o2;
        // With distances 2 and 5 this returns 1, so an ascending sort puts the distance-5 entry
        // first; equal distances return -1.
        if (lp1.distance < lp2.distance)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
}
