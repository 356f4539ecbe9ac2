/*
 * Turns an oval part into a list of outline points for its navigation region. It gets the
 * positioned mask from OvalMaskFactory, traces its edge with OutlineDetector, then shifts each
 * point by the oval's top-left.
 */
package com.callazo.green.builder.foundation.association.parts.oval;

import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.association.detection.OutlineDetector;

import java.awt.Point;
import java.util.List;
import java.util.stream.Collectors;

public class OvalNavigationRegionGenerator {
    private OvalMaskFactory ovalMaskFactory;

    public OvalNavigationRegionGenerator(OvalMaskFactory ovalMaskFactory) {
        this.ovalMaskFactory = ovalMaskFactory;
    }

    public List<Point> generate(OvalAssociationPart part) {
        Mask mask = this.ovalMaskFactory.create(part);
        OutlineDetector outlineDetective = new OutlineDetector();
        List<Point> points = outlineDetective.followEdge(mask.createImage(), 5);
        // Adds the top-left to each traced point. For example, point (2,3) with top-left (10,5)
        // becomes (12,8). The points in the returned list are new instances.
        return offsetPoints(points, part.getOvalTopLeft());
    }

    private List<Point> offsetPoints(List<Point> points, Point offset) {
        return points.stream()
                .map(point -> new Point(point.x + offset.x, point.y + offset.y))
                .collect(Collectors.toList());
    }
}
