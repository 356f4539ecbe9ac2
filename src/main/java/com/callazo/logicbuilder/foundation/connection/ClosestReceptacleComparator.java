/*
 * Ranks ReceptacleJunctionInformation entries so that a sort puts first the nearer receptacle
 * whose input or output side matches the wanted one. Call initialize before sorting, because
 * compare reads the two flags it sets. The static isConnected reports whether a receptacle already
 * has any junctions.
 */
package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.microblock.ReceptacleJunctionInformation;

import java.util.Comparator;

public class ClosestReceptacleComparator implements Comparator
{
    private static final int ONE_IS_FIRST = -1;
    private static final int SECOND_IS_FIRST = 1;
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
        ReceptacleJunctionInformation mrp1 = (ReceptacleJunctionInformation) o1;
        ReceptacleJunctionInformation mrp2 = (ReceptacleJunctionInformation) o2;
        if (mrp1.distance < mrp2.distance)
        {
            // The nearer entry wins only if the side is ignored or matches; otherwise the farther
            // one goes first. For example, with isInput true and mrp1 an output at distance 1
            // against mrp2 at 3, the result is 1.
            if (ignoreIsInput || isInput == mrp1.receptacle.isInput())
                return ONE_IS_FIRST;
            else
                return SECOND_IS_FIRST;
        }
        else
        {
            // Equal distances also land here, so compare never returns 0.
            if (ignoreIsInput || isInput == mrp2.receptacle.isInput())
                return SECOND_IS_FIRST;
            else
                return ONE_IS_FIRST;
        }
    }

    public static boolean isConnected(ReceptacleJunctionInformation receptaclePlus)
    {
        return (receptaclePlus.receptacle.getJunctions().size() > 0);
    }
}
