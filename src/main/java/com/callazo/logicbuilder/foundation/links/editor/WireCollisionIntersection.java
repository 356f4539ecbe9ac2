/*
 * Tests a polyline against a rectangle. Consecutive points form segments, and the first segment
 * touching the area makes intersects return the collidable given at construction; if none touches,
 * it returns null.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public class WireCollisionIntersection implements CollisionIntersection {
    private final List<Point> points;
    private final Collidable wireCollidable;

    public WireCollisionIntersection(List<Point> points, Collidable wireCollidable) {
        this.points = points;
        this.wireCollidable = wireCollidable;
    }

    @Override
    public Collidable intersects(Rectangle areaToCheck) {
        Point previousPoint = null;

        // The first point only primes previousPoint, so an empty or single-point list forms no
        // segment and returns null.
        for (Point point : points) {
            if (previousPoint != null && areaToCheck.intersectsLine(previousPoint.x, previousPoint.y, point.x, point.y)) {
                return wireCollidable;
            }
            previousPoint = point;
        }

        return null;
    }
}
