/*
 * Plain holder pairing a receptacle with an actual point and a distance value, all kept in public
 * mutable fields.
 */
package com.callazo.logicbuilder.foundation.microblock;

import java.awt.Point;

public class ReceptacleJunctionInformation {
    public Receptacle receptacle;
    public Point actualPoint;
    public double distance;
    
    public ReceptacleJunctionInformation(Receptacle receptacle, Point actualPoint, double distance) {
        this.receptacle = receptacle;
        this.actualPoint = actualPoint;
        this.distance = distance;
    }
}
