/*
 * Bundles a label, a point, a distance and a junction in public mutable fields, set by the
 * constructor and readable or writable directly afterwards.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.logicbuilder.foundation.junction.Junction;

import java.awt.Point;

public class LabelJunctionInformation {

    public Label label;
    public double distance;
    public Point point;
    public Junction junction;

    public LabelJunctionInformation(Label aLabel, Point aPoint, double aDistance, Junction aJunction) {
        label = aLabel;
        point = aPoint;
        distance = aDistance;
        junction = aJunction;
    }
}
