/*
 * Keeps a pixel position and a heading in radians, starting at 90 degrees, and yields rounded
 * points at a given distance and angle offset from that heading.
 */
package com.callazo.green.builder.foundation.association.detection;

import java.awt.Point;

public class PathWalker {
	double direction = Math.toRadians(90);
	private int sourceX;
	private int sourceY;

	public PathWalker(Point p) {
		setPosition(p);
	}

	public void reset(Point p, double direction) {
		this.sourceX = p.x;
		this.sourceY = p.y;
		this.direction = direction;
	}
	
	public void setPosition(Point p) {
		this.sourceX = p.x;
		this.sourceY = p.y;
	}

	public double getDirection() {
		return direction;
	}

	public void goBackwards(Point p) {
		getPoint(1, Math.toRadians(180), p);
	}
	
	public String getDirectionAsString() {
		return Double.toString(direction);
	}

	/**
	 * The y offset is subtracted, so positive angles point toward smaller y; e.g. heading 90,
	 * offset 0, distance 1 gives (x, y - 1).
	 */
	public void getPoint(int distance, double angleOffset, Point outputPoint) {
		double realAngle = direction + angleOffset;
		final double cosine = Math.cos(realAngle);
		final double sine = Math.sin(realAngle);
		double x = 0;
		double y = 0;
		x = cosine * (double)distance;
		y = sine * (double)distance;
		x = Math.round(x);
		y = Math.round(y);
		outputPoint.x = sourceX + (int)x;
		outputPoint.y = sourceY - (int)y;
	}

	/**
	 * Adds the offset to the heading with no wrapping; the trigonometry in getPoint makes that
	 * harmless.
	 */
	public void turn(double direction) {
		this.direction += direction;	
	}

	public boolean isSame(Point point) {
		return ((sourceX == point.x) && (sourceY == point.y));
	}

	public int getX() {
		return sourceX;
	}

	public int getY() {
		return sourceY;
	}
}
