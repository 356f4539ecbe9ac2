package com.callazo.green.builder.foundation.association.parts.navigation;

import com.callazo.green.builder.foundation.association.Mask;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Produces a point that represents the center of a shape.
 * If this is not in the raster then getCenterMaskedPoint from the mask
 * If that still can't be found, use the existing center point.
 */
public class CenterPointFinder {

    private Shape shape;
    private Mask mask;
    private Point existingCenterPoint;

    public CenterPointFinder(Shape shape, Mask mask, Point existingCenterPoint) {
        this.shape = shape;
        this.mask = mask;
        this.existingCenterPoint = existingCenterPoint;
    }

    public Point findCenter() {

        // With no shape there is no fallback: the existing center point is only used when a shape
        // is present.
        if (shape == null) return null;

        Point point = getCenterPoint();

        // The bounds center of a concave or ring shape can fall outside the shape itself, so it is
        // kept only when the mask marks that pixel. When the mask is null the bounds center is
        // kept as is.
        if (mask != null && !rasterContains(point))
            point = mask.getCenterMaskedPoint();
        if (point != null) return point;

        // if raster center cant be found, return the given point
        return existingCenterPoint;

    }

    private boolean rasterContains(Point point) {
        return (this.mask != null && mask.get(point.x, point.y));
    }

    private Point getCenterPoint() {
        if (shape == null) return null;

        Rectangle bounds = shape.getBounds();
        // Example: bounds at (10,20) with size 5x4 give a center of (12.5,22.0), which the cast
        // truncates to (12,22).
        double x = bounds.getCenterX();
        double y = bounds.getCenterY();
        return new Point((int) x, (int) y);
    }

}
