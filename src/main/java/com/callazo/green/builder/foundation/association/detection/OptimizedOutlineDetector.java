/*
 * Thins a traced outline into a polygon. extractPath first keeps only the points where the
 * recorded heading changes, then drops points lying within about one pixel of the line between the
 * last kept point and the following point. The band test builds a rotated rectangle with getAngle
 * and getPoint and asks Shape.contains. An empty input returns null.
 */
package com.callazo.green.builder.foundation.association.detection;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OptimizedOutlineDetector {
	private class InLinePoints {
		EdgePoint previousPoint;
		EdgePoint currentPoint;
		EdgePoint nextPoint;
	}

	/**
	 * Perpendicular half-width of the band in pixels, before getPoint rounds it.
	 */
	private double TOLERANCE = 1.4;

	public List<Point> extractPath(List<EdgePoint> sourcePoints) {
		if (sourcePoints.isEmpty())
			return null;

		final List<Point> pathPoints = new ArrayList<Point>();
		List<EdgePoint> points;
		points = extractCorners(sourcePoints);
		points = extractSameSlopePoints(points);

		Iterator<EdgePoint> iterator = points.iterator();
		while (iterator.hasNext()) {
			EdgePoint edgePoint = iterator.next();
			pathPoints.add(edgePoint.getPoint());
		}

		return pathPoints;
	}

	/**
	 * Headings are scaled by 100 and rounded, so changes below about 0.005 radians are not
	 * corners. A point is kept only when the point after it has a different heading, so the list's
	 * last point is never added.
	 */
	private List<EdgePoint> extractCorners(List<EdgePoint> sourcePoints) {
		final List<EdgePoint> cornerPoints = new ArrayList<EdgePoint>();
		Iterator<EdgePoint> iterator = sourcePoints.iterator();

		double lastDirection = 0.0;
		double currentDirection = 0.0;
		EdgePoint lastEdgePoint = null;
		// sourcePoints must be non-empty; extractPath checks this.
		EdgePoint edgePoint = iterator.next();
		lastDirection = edgePoint.getDirection();
		lastEdgePoint = edgePoint;
		while (iterator.hasNext()) {
			edgePoint = iterator.next();
			currentDirection = edgePoint.getDirection();
			currentDirection = Math.round(currentDirection * 100.0);
			if (currentDirection != lastDirection) {
				cornerPoints.add(lastEdgePoint);
				lastDirection = currentDirection;
			}
			lastEdgePoint = edgePoint;
		}
		return cornerPoints;
	}

	private List<EdgePoint> extractSameSlopePoints(List<EdgePoint> sourcePoints) {
		List<EdgePoint> resultPoints = new ArrayList<EdgePoint> ();

		int index = 0;
		// An empty list, which extractCorners returns for a single-direction outline, gives an empty result.
		if (sourcePoints.isEmpty())
			return resultPoints;
		EdgePoint lastPoint = sourcePoints.get(0);
		resultPoints.add(lastPoint);
		// Each point is tested against the last kept point, not its direct predecessor, so a slow
		// curve drops points until its drift leaves the band.
		for (index = 1; index < sourcePoints.size(); index++) {
			if (!isWithinSurroundingPoints(lastPoint, sourcePoints, index)) {
				lastPoint = sourcePoints.get(index);
				resultPoints.add(lastPoint);
			}
		}
		return resultPoints;
	}

	private boolean isWithinSurroundingPoints(EdgePoint lastPoint, List<EdgePoint> sourcePoints, int startingIndex) {
		final InLinePoints inLinePoints = getInLinePoints(lastPoint, sourcePoints, startingIndex);
		Shape shape = getSurroundingPointsRectangle(inLinePoints);
		return shape.contains(inLinePoints.currentPoint.getPoint());
	}

	private InLinePoints getInLinePoints(EdgePoint lastPoint, List<EdgePoint> sourcePoints, int startingIndex) {
		final InLinePoints result = new InLinePoints();
		result.currentPoint = sourcePoints.get(startingIndex);
		int forwardIndex;
		// The last point pairs with the first, closing the outline.
		if (startingIndex == sourcePoints.size() - 1)
			forwardIndex = 0;
		else
			forwardIndex = startingIndex + 1;

		result.previousPoint = lastPoint;
		result.nextPoint = sourcePoints.get(forwardIndex);
		return result;
	}

	private Shape getSurroundingPointsRectangle(InLinePoints inLinePoints) {
		double angle = getAngle(inLinePoints.previousPoint.getPoint(), inLinePoints.nextPoint.getPoint());
		if (angle % 90.0 == 0.0) {
			angle += 0.1;
		}

		// Corners sit TOLERANCE away on both perpendiculars of the previous and next points,
		// giving a band about two pixels wide along the segment.
		final double positivePerpendicularAngle = angle + 90.0;
		final double negativePerpendicularAngle = angle - 90.0;

		Point p;
		final GeneralPath rectangle = new GeneralPath();
		p = getPoint(inLinePoints.previousPoint.getPoint(), positivePerpendicularAngle, TOLERANCE);
		rectangle.moveTo(p.x, p.y);
		p = getPoint(inLinePoints.nextPoint.getPoint(), positivePerpendicularAngle, TOLERANCE);
		rectangle.lineTo(p.x, p.y);
		p = getPoint(inLinePoints.nextPoint.getPoint(), negativePerpendicularAngle, TOLERANCE);
		rectangle.lineTo(p.x, p.y);
		p = getPoint(inLinePoints.previousPoint.getPoint(), negativePerpendicularAngle, TOLERANCE);
		rectangle.lineTo(p.x, p.y);
		rectangle.closePath();
		return rectangle;
	}

	private Point getPoint(Point startingPoint, double angle, double distance) {
		final double y;
		final double x;
		angle = Math.toRadians(angle);
		y = Math.sin(angle) * distance ;
		x = Math.cos(angle) * distance;
		// Offsets are rounded to the nearest pixel; with TOLERANCE 1.4 at 45 degrees each offset is about
		// 0.99 and becomes 1.
		return new Point(startingPoint.x + (int)Math.round(x), startingPoint.y + (int)Math.round(y));
	}

	// Angle in degrees of point as seen from centerPoint, the vertex of the angle.
	public static double getAngle(Point centerPoint,Point point) {
		// The result is in [0, 360): atan of |dy|/|dx| gives 0 to 90, then the signs choose the
		// quadrant; e.g. dx -1, dy 2 gives 63.43, then 180 - 63.43 = 116.57.
		final int xDifferencei = point.x - centerPoint.x;
		final int yDifferencei = point.y - centerPoint.y;
		final int xDifference = Math.abs(xDifferencei);
		final int yDifference = Math.abs(yDifferencei);

		// Equal signed differences include the coincident point, where rise/run would be 0/0.
		if (xDifferencei == yDifferencei) {
			return 0;
		}
		int rise = yDifference;
		int run = xDifference;
		// With run 0 and rise above 0 the division gives positive infinity and atan gives 90; e.g.
		// dx 0, dy -3 ends at 270.
		double x = (double)rise/run ;
		x = Math.atan(x);
		x = Math.toDegrees(x);
		if (xDifferencei >= 0) {
			if (yDifferencei >= 0) {
			} else if (yDifferencei < 0) {
				x = 90 - x + 270;
			}
		} else if (xDifferencei < 0) {
			if (yDifferencei >= 0) {
				x = 90 - x + 90;
			} else if (yDifferencei < 0) {
				x = x + 180;
			}
		}
		return x;
	}

}
