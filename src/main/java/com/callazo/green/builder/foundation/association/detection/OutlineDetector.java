/*
 * Traces the outer border of the pixels marked 1 in an AssociationImage. From a start pixel a
 * PathWalker sweeps headings for an unvisited marked pixel with an unmarked or out-of-bounds cell
 * in its 3x3 block, backtracking through the recorded path when none is found. The walk continues
 * until it returns to the start or runs out of steps, and OptimizedOutlineDetector then thins the
 * path.
 */
package com.callazo.green.builder.foundation.association.detection;

import com.callazo.green.builder.foundation.association.AssociationImage;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OutlineDetector {
	private static int MAX_ATTEMPTS_BEFORE_ASSUMING_ENDLESS_LOOP = 5000;

	public class EdgeInfoContainer {
		public List<EdgePoint> fullPath = new ArrayList<EdgePoint> ();
		public List<Point> allTestedPoints = new ArrayList<Point> ();
		public PathWalker texasRanger = null;
		public Point pointBeingTested = null;
		public Point startingPoint = null;
		public int endlessLoopCounter = MAX_ATTEMPTS_BEFORE_ASSUMING_ENDLESS_LOOP;

		public EdgeInfoContainer() {
		}

		public EdgeInfoContainer(Point startingPoint) {
			initialize(startingPoint, MAX_ATTEMPTS_BEFORE_ASSUMING_ENDLESS_LOOP);
		}

		/**
		 * Walker and lists are rebuilt only while texasRanger is null, so on a used container this
		 * just refills endlessLoopCounter and the walk keeps its path.
		 */
		public void initialize(Point startingPoint, int maxAttempts) {
			if (texasRanger == null) {
				texasRanger = new PathWalker(startingPoint);
				fullPath = new ArrayList<EdgePoint> ();
				allTestedPoints = new ArrayList<Point> ();
				this.startingPoint = startingPoint;
			}
			endlessLoopCounter = maxAttempts;
		}

		public void addPathPoint(Point point, double direction) {
			EdgePoint ep = new EdgePoint(point, direction);
			this.fullPath.add(ep);
		}
	
	}

	public EdgeInfoContainer getBlankEdgeInfo() {
		return new EdgeInfoContainer();
	}
	
	/**
	 * Scans column by column, so it returns the topmost marked pixel of the leftmost column that
	 * holds any; null when none is marked.
	 */
	public Point getTopLeftMostEdgePoint(AssociationImage foundImageArray) {
		int currentX = 0;	
		int currentY = 0;
		Point foundPoint = null;
		for (currentX = 0; (currentX < foundImageArray.getWidth()) && (foundPoint == null); currentX++ ) {
			for (currentY = 0; (currentY < foundImageArray.getHeight()) && (foundPoint == null); currentY++) {
				if (foundImageArray.getColor(currentX,currentY) == 1) {
					foundPoint = new Point(currentX,currentY);
				}
			}
		}
		return foundPoint; 
	}
	
	public List<Point> followEdge(AssociationImage foundImageArray, int tolerance) {
		Point startingPoint = getTopLeftMostEdgePoint(foundImageArray);
		if (startingPoint == null) {
			return Collections.emptyList();
		}
		return followEdgeInternal(foundImageArray, startingPoint, tolerance, new EdgeInfoContainer(startingPoint));
	}

	private List<Point> followEdgeInternal(AssociationImage foundImageArray,
			Point startingPoint, int tolerance, EdgeInfoContainer info) {
		
		if (info.fullPath.isEmpty()) {
			info.addPathPoint(startingPoint, info.texasRanger.getDirection());
		}
		// pointBeingTested starts null, so a fresh container takes at least one step.
		while (!startingPoint.equals(info.pointBeingTested) && (info.endlessLoopCounter > 0)) {
			info.pointBeingTested = new Point();
			// On failure getNextPoint has put the pixel behind the walker in pointBeingTested;
			// backtracking replaces it when it finds a point from an earlier path point.
			if (!getNextPoint(info, foundImageArray, tolerance)) {
				backTrackToNextPoint(info, foundImageArray, tolerance);
			}
			info.texasRanger.setPosition(info.pointBeingTested);
			info.addPathPoint(info.pointBeingTested, info.texasRanger.getDirection());
			info.allTestedPoints.add(info.pointBeingTested);
			info.endlessLoopCounter--;
		}
		// With the constructor's counter, this means no step was taken in this call.
		if (info.endlessLoopCounter == MAX_ATTEMPTS_BEFORE_ASSUMING_ENDLESS_LOOP)
			return null;

		OptimizedOutlineDetector pe = new OptimizedOutlineDetector();
		return pe.extractPath(info.fullPath);
	}
	private static double STARTING_ANGLE = Math.toRadians(90);
	private static double ENDING_ANGLE = Math.toRadians(-145);
	private static double ANGLE_INCREMENTS = Math.toRadians(15);
	/**
	 * Offsets run from +90 down by 15 degrees while at least -145, so sixteen headings from 90 to
	 * -135 are tried relative to the walker.
	 */
	private boolean getNextPoint(EdgeInfoContainer info, AssociationImage foundImageArray, int tolerance) {
		double angle = STARTING_ANGLE;
		boolean foundIt = false;
		while ((angle >= ENDING_ANGLE) && !foundIt) {
			if (findPointInCurrentDirection(info, foundImageArray, tolerance, angle))
				foundIt = true;
			angle -= ANGLE_INCREMENTS;
		}

		if (foundIt)
			return true;

		info.texasRanger.goBackwards(info.pointBeingTested);
		return false;
	}
	private boolean findPointInCurrentDirection(EdgeInfoContainer info, AssociationImage foundImageArray, int tolerance, double angle) {
		// Distances 1 to tolerance - 1 are tried, e.g. tolerance 3 tests 1 and 2; a tolerance of 1
		// or less tests nothing, and the sweep fails.
		for (int toleranceIndex = 1; toleranceIndex < tolerance; toleranceIndex++) {
			info.texasRanger.getPoint(toleranceIndex, angle, info.pointBeingTested);
			// The start pixel is accepted without the other checks, which lets the walk close.
			if (info.startingPoint.equals(info.pointBeingTested)) {
				info.texasRanger.turn(angle);
				return true;
			} else if (foundImageArray.isInBounds(info.pointBeingTested)) {
				if (!info.texasRanger.isSame(info.pointBeingTested)) {
						int color = foundImageArray.getColor(info.pointBeingTested.x, info.pointBeingTested.y);
						if (color == 1) {
							if (!contains(info.fullPath, info.pointBeingTested)) {
								if (isOutsideEdge(foundImageArray,info.pointBeingTested)) {
									info.texasRanger.turn(angle);
									return true;
								}
							}
						}
				}
			}
		}
		return false;
	}
	private boolean contains(List edgePointList, Point point) {
		boolean foundIt = false;
		Iterator iterator = edgePointList.iterator();
		while(iterator.hasNext() && !foundIt) {
			EdgePoint edgePoint = (EdgePoint)iterator.next();
			if (edgePoint.equals(point)) {
				foundIt = true;
			}			
		}
		return foundIt;
	}
	/**
	 * Counts marked pixels in the 3x3 block including the point; out-of-bounds cells count as
	 * unmarked, so a marked pixel on the image border is always an edge.
	 */
	private boolean isOutsideEdge(AssociationImage foundImageArray, Point point) {
		int contiguousPointCount = 0;
		for (int widthIndex = point.x - 1; widthIndex < point.x + 2; widthIndex++) {
			for (int heightIndex = point.y - 1; heightIndex < point.y + 2; heightIndex++) {
				if (foundImageArray.isInBounds(widthIndex, heightIndex)) {
					if (foundImageArray.getColor(widthIndex, heightIndex) == 1) {
						contiguousPointCount++;
					}
				}
			}
		}
		return (contiguousPointCount < 9);
	}

	/**
	 * Retries the sweep from each recorded point, newest first, with the walker reset to that
	 * point's stored heading, and stops at the first success.
	 */
	private void backTrackToNextPoint(EdgeInfoContainer info,
			AssociationImage foundImageArray, int tolerance) {
		int index = info.fullPath.size() - 1;
		boolean foundNewPoint = false;
		while ((index >= 0) && !foundNewPoint) {
			EdgePoint edge = info.fullPath.get(index);
			info.texasRanger.reset(edge.getPoint(), edge.getDirection());
			foundNewPoint = getNextPoint(info, foundImageArray, tolerance);
			index--;
		}
	}
}
