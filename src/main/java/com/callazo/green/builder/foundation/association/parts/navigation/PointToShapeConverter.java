/*
 * Builds a closed path that joins the points in list order, and this path is what Shape.contains
 * tests against.
 */
package com.callazo.green.builder.foundation.association.parts.navigation;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.Iterator;
import java.util.List;

/**
 * Converts a list of points into a closed shape.
 */
public class PointToShapeConverter {

    public Shape getShape(List<Point> joints) {
        Iterator<Point> points = joints.iterator();
        final GeneralPath myPath = new GeneralPath();
        Point point;
        // The iterator also yields this first point, so the first lineTo is a zero-length segment;
        // an empty list throws here.
        Point lastPoint = joints.get(0);
        myPath.moveTo((float)lastPoint.getX(), (float)lastPoint.getY());
        while (points.hasNext()) {
            point = points.next();
            myPath.lineTo((float)point.getX(), (float)point.getY());
        }
        // Adds the closing edge from the last point back to the first.
        myPath.closePath();
        return myPath;
    }
}
