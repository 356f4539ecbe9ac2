/*
 * Holds one result that links a wire, a point, a distance and a junction, in public mutable
 * fields.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.logicbuilder.foundation.junction.Junction;

import java.awt.Point;

public
class WireJunctionInformation
{
    public Wire wire;
    public double distance;
    public Point point;
    public Junction junction;

    /**
     * The arguments come in the order wire, point, distance, junction, which is not the order of
     * the fields.
     */
    public
    WireJunctionInformation(
        Wire     wire,
        Point    point,
        double   distance,
        Junction junction
    )
    {
        this.point = point;
        this.wire = wire;
        this.distance = distance;
        this.junction = junction;
    }
}
