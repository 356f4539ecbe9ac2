/*
 * Pairs an outline pixel with the walker's heading, in radians, at the time it was recorded.
 */
package com.callazo.green.builder.foundation.association.detection;

import java.awt.Point;

public class EdgePoint {
	private Point p;
	private double direction;
	public EdgePoint(Point p,double direction) {
		this.p = p;
		this.direction = direction;
	}
	/**
	 * Overloads rather than overrides Object.equals, so collections do not use it.
	 */
	public boolean equals(Point point) {
		return p.equals(point);
	}

	/**
	 * @return Returns the p.
	 */
	public Point getPoint() {
		return p;
	}
	/**
	 * @return Returns the direction.
	 */
	public double getDirection() {
		return direction;
	}
}
