/*
 * Reduces a wire's joint list to fewer points that trace the same path, with the wire's junctions
 * placed in it. buildOrderedListOfAllPoints merges the junctions into the joint sequence as
 * PointInfo entries; the junctions on each segment are ordered by the segment's travel direction
 * using the four comparators. optimizeJoints then runs two walkJoints passes with PointWalker
 * callbacks. The first pass drops points inside straight horizontal or vertical runs. The second
 * drops repeated locations and points lying between their neighbours on one axis. The surviving
 * entries are converted back to plain points, and the Wire overload writes them to the wire only
 * when at least two remain.
 */
package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.links.Wire;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WireOptimizer {
    /**
     * One stateless comparator per travel direction, shared by every call. getJunctionSorter picks
     * one so that the junctions on a segment come out in the order met when walking from its first
     * point to its second.
     */
    private static final NorthBoundDirectionComparator northBoundComparator = new NorthBoundDirectionComparator();
    private static final SouthBoundDirectionComparator southBoundComparator = new SouthBoundDirectionComparator();
    private static final WestBoundDirectionComparator westBoundComparator = new WestBoundDirectionComparator();
    private static final EastBoundDirectionComparator eastBoundComparator = new EastBoundDirectionComparator();

    /**
     * Optimizes the list from getCopyOfJoints together with the wire's junctions. If fewer than
     * two points result, the wire is left unchanged and false is returned; otherwise the points
     * replace the wire's joints.
     */
    public static boolean optimizeJoints(Wire wire) {
        List<Point> allPoints = optimizeJoints(wire.getCopyOfJoints(), wire.getJunctions());

        if (allPoints.size() < 2)
            return false;

        wire.setJoints(allPoints);
        return true;
    }

    public static List<Point> optimizeJoints(List<Point> joints, List<Junction> junctions) {
        // Junctions become PointInfo entries in path order, so both passes see them as ordinary
        // neighbours.
        List<PointInfo> allPoints = buildOrderedListOfAllPoints(joints, junctions);
        
        // first pass - remove any point whose view from the source and destination
        // is along the same vertical or horizontal axis
        walkJoints(allPoints, new PointWalker() {
            @Override
            public boolean keepPoint(PointInfo currentPoint, PointInfo previousPoint, PointInfo nextPoint,
                                     PointInfo previousPreviousPoint, PointInfo nextNextPoint) {

                // The first pass never removes a junction entry.
                if (currentPoint.isJunction)
                    return true;
                
                // An end point is dropped only when it shares its location with its single
                // neighbour. For [(a),(a)], index 0 is removed; the remaining point then has no
                // neighbours and is kept.
                if (previousPoint == null) {
                    return ! currentPoint.arePointsEqual(nextPoint);
                }

                if (nextPoint == null) {
                    return ! currentPoint.arePointsEqual(previousPoint);
                }

                // This removes a middle point in a straight axis-aligned run. For
                // (0,0),(0,5),(0,10) all x are 0, so (0,5) goes, and (0,10) slides into its index
                // to be judged against (0,0).
                if (areOnSameVerticalPlane(previousPoint, currentPoint, nextPoint))
                    return false;
                
                if (areOnSameHorizontalPlane(previousPoint, currentPoint, nextPoint))
                    return false;

                return true;
            }
        });
        
        // now that we've eliminated any cases where a point shares vertical or horizontal lines, we also
        // need to eliminate the cases where a point is between a previous and next point on the same
        // vertical or horizontal line
        walkJoints(allPoints, new PointWalker() {
            @Override
            public boolean keepPoint(PointInfo currentPoint, PointInfo previousPoint, PointInfo nextPoint,
                                     PointInfo previousPreviousPoint, PointInfo nextNextPoint) {

                // This pass has no junction check, so a junction entry can be removed here. A
                // start point is dropped when it lies between its next two points on one axis: for
                // (0,5),(0,0),(0,10), 5 is within 0..10, so (0,5) goes.
                if (previousPoint == null) {
                    if (currentPoint.arePointsEqual(nextPoint))
                        return false;

                    return ! isBetweenOnSamePlane(nextNextPoint, currentPoint, nextPoint);
                }

                // From here a previous point exists, and a repeat of its location is always
                // dropped.
                if (currentPoint.arePointsEqual(previousPoint))
                    return false;

                // The last point is checked against the two points before it, mirroring the start
                // case.
                if (nextPoint == null) {
                    return ! isBetweenOnSamePlane(previousPreviousPoint, currentPoint, previousPoint);
                }

                if (currentPoint.arePointsEqual(nextPoint))
                    return false;

                return ! isBetweenOnSamePlane(previousPoint, currentPoint, nextPoint);
            }
        });

        return convertToPointList(allPoints);
    }

    /**
     * Walks each segment of sourcePoints and inserts the junctions lying on it in travel order.
     * sourcePoints must hold at least one point, or iterator.next throws NoSuchElementException.
     * The entries hold the joint Point objects themselves, not copies.
     */
    public static List<PointInfo> buildOrderedListOfAllPoints(List<Point> sourcePoints, List<Junction> junctions) {
        List<PointInfo> allPoints = new ArrayList<PointInfo>();

        // A local copy, so that junctions can be removed as they are placed without changing the
        // caller's list.
        junctions = new ArrayList<Junction>(junctions);

        Iterator<Point> iterator = sourcePoints.iterator();
        Point previousPoint = iterator.next();
        // A junction on the first point is added by the first segment's scan, which includes both
        // segment ends, so the plain point is skipped to avoid a duplicate.
        if (!hasJunctionAt(junctions, previousPoint))
            allPoints.add(new PointInfo(previousPoint, false));

        while (iterator.hasNext()) {
            Point currentPoint = iterator.next();
            boolean addedJunctionAtCurrentPoint = false;

            // These are the junctions exactly on this segment, ends included, ordered from
            // previousPoint to currentPoint.
            List<Junction> junctionsBetweenPoints = getOrderedJunctionsBetweenPoints(previousPoint, currentPoint, junctions);
            for (Junction junction : junctionsBetweenPoints) {
                Point junctionLocation = junction.getJunctionLocation();
                allPoints.add(new PointInfo(junctionLocation, true));
                // Removing each placed junction means one lying on a shared joint is emitted only
                // by the earlier segment.
                junctions.remove(junction);

                if (junctionLocation.equals(currentPoint)) {
                    addedJunctionAtCurrentPoint = true;
                }
            }


            // A junction at currentPoint stands in for it; otherwise the joint itself is appended.
            if (!addedJunctionAtCurrentPoint) {
                allPoints.add(new PointInfo(currentPoint, false));
            }

            previousPoint = currentPoint;
        }

        return allPoints;
    }


    /**
     * for a given wire and junction, we want an ordered list of the points including that junction
     *
     * @param sourcePoints - list of points to add junction to it
     * @param junction - junction to add to our point list
     * @return allPoints - list of all the points on the wire
     */
    public static List<Point> buildOrderedListOfAllPoints(List<Point> sourcePoints, Junction junction) {

        // The single junction goes into a one-element list so the general builder can merge it.
        List<Junction> junctionsToAdd = new LinkedList<Junction>();
        junctionsToAdd.add(junction);

        List<PointInfo> infoList = buildOrderedListOfAllPoints(sourcePoints, junctionsToAdd );
        return convertToPointList(infoList);


    }







    private static List<Junction> getOrderedJunctionsBetweenPoints(Point pointA, Point pointB, List junctions) {
        List<Junction> junctionsBetweenPoints = getJunctionsBetweenPoints(pointA, pointB, junctions);

        Comparator<Junction> comparator = getJunctionSorter(pointA, pointB);

        Collections.sort(junctionsBetweenPoints, comparator);
        return junctionsBetweenPoints;
    }

    public static List<Junction> getJunctionsBetweenPoints(Point pointA, Point pointB, List junctions) {
        List<Junction> foundJunctions = new LinkedList<Junction>();

        Line2D line = new Line2D.Double(pointA, pointB);

        for (Iterator iterator = junctions.iterator(); iterator.hasNext();) {
            Junction junction = (Junction) iterator.next();
            // ptSegDist measures distance to the closed segment, so zero means exactly on it, end
            // points included. The raw list must hold Junction objects, or the cast fails.
            if (line.ptSegDist(junction.getJunctionLocation()) == 0) {
                foundJunctions.add(junction);
            }
        }
        return foundJunctions;
    }

    private static	Comparator<Junction> getJunctionSorter(Point pointA, Point pointB) {
        // Equal x is treated as a vertical segment; any other pair is ordered by x alone. For
        // example, (0,10) to (0,0) has the larger pointA.y, so the north comparator orders
        // junctions at y 7 and 3 as 7, then 3.
        if (pointA.x == pointB.x) {
            if (pointA.y > pointB.y) {
                return northBoundComparator;
            }
            return southBoundComparator;
        } else {
            if (pointA.x > pointB.x) {
                return westBoundComparator;
            }
            return eastBoundComparator;
        }
    }

    /**
     * The index advances only when a point is kept. After a removal, the next point moves into the
     * same index and is judged against its updated neighbours, so removals can cascade forward,
     * but earlier points are not revisited. Neighbours outside the list are passed as null.
     */
    private static void walkJoints(List<PointInfo> points, PointWalker pointWalker) {
        int index = 0;

        while (index < points.size()) {
            PointInfo currentPoint = points.get(index);
            PointInfo previousPreviousPoint = getPointAt(points, index - 2);
            PointInfo previousPoint = getPointAt(points, index - 1);
            PointInfo nextPoint = getPointAt(points, index + 1);
            PointInfo nextNextPoint = getPointAt(points, index + 2);

            if (!pointWalker.keepPoint(currentPoint, previousPoint, nextPoint, previousPreviousPoint, nextNextPoint)) {
                points.remove(index);
            } else {
                index++;
            }
        }
    }


    private static boolean areOnSameVerticalPlane(PointInfo firstPoint, PointInfo middlePoint, PointInfo lastPoint) {
        return ((firstPoint.point.x == middlePoint.point.x) && (middlePoint.point.x == lastPoint.point.x));
    }

    private static boolean areOnSameHorizontalPlane(PointInfo firstPoint, PointInfo middlePoint, PointInfo lastPoint) {
        return ((firstPoint.point.y == middlePoint.point.y) && (middlePoint.point.y == lastPoint.point.y));
    }

    /**
     * An inclusive range test that works whichever outer point is higher. For y values 10, 5 and
     * 0, the else branch checks 0 <= 5 <= 10 and returns true.
     */
    private static boolean isBetweenVertically(PointInfo firstPoint, PointInfo middlePoint, PointInfo lastPoint) {
        if (firstPoint.point.y < lastPoint.point.y) {
            return ((firstPoint.point.y <= middlePoint.point.y) && (middlePoint.point.y <= lastPoint.point.y));
        } else {
            return ((lastPoint.point.y <= middlePoint.point.y) && (middlePoint.point.y <= firstPoint.point.y));
        }
    }

    private static boolean isBetweenHorizontally(PointInfo firstPoint, PointInfo middlePoint, PointInfo lastPoint) {
        if (firstPoint.point.x < lastPoint.point.x) {
            return ((firstPoint.point.x <= middlePoint.point.x) && (middlePoint.point.x <= lastPoint.point.x));
        } else {
            return ((lastPoint.point.x <= middlePoint.point.x) && (middlePoint.point.x <= firstPoint.point.x));
        }
    }


    private static PointInfo getPointAt(List<PointInfo> points, int index) {
        if ((index < 0) || index >= points.size())
            return null;
        return points.get(index);
    }

    private interface PointWalker {
        boolean keepPoint(PointInfo currentPoint, PointInfo previousPoint, PointInfo nextPoint, PointInfo previousPreviousPoint,
                          PointInfo nextNextPoint);
    }


    /**
     * Returns -1, 0 or 1 for ascending order.
     */
    private static int integerCompare(int a, int b) {
        if (a == b)
            return 0;
        return (a < b) ? -1 : 1;
    }

    /**
     * The south and east comparators sort ascending; north and west swap their arguments to sort
     * descending.
     */
    private static class SouthBoundDirectionComparator implements Comparator<Junction> {
        @Override
        public int compare(Junction junctionA, Junction junctionB) {
            return integerCompare(junctionA.getJunctionLocation().y, junctionB.getJunctionLocation().y);
        }
    }

    private static class EastBoundDirectionComparator implements Comparator<Junction>{
        @Override
        public int compare(Junction junctionA, Junction junctionB) {
            return integerCompare(junctionA.getJunctionLocation().x, junctionB.getJunctionLocation().x);
        }
    }

    private static class NorthBoundDirectionComparator implements Comparator<Junction> {
        @Override
        public int compare(Junction junctionA, Junction junctionB) {
            return integerCompare(junctionB.getJunctionLocation().y, junctionA.getJunctionLocation().y);
        }
    }

    private static class WestBoundDirectionComparator implements Comparator<Junction> {
        @Override
        public int compare(Junction junctionA, Junction junctionB) {
            return integerCompare(junctionB.getJunctionLocation().x, junctionA.getJunctionLocation().x);
        }
    }


    /**
     * Pairs a location with whether it came from a junction. arePointsEqual compares only
     * locations, while equals also requires the same junction flag.
     */
    public static class PointInfo {
        private Point point;
        private boolean isJunction;

        public PointInfo(Point point, boolean isJunction) {
            this.point = point;
            this.isJunction = isJunction;
        }

        @Override
        public String toString() {
            return point.x + ", " + point.y + " " + (isJunction ? "junction" : "");
        }

        /**
         * A null neighbour never counts as equal, so an end point whose missing neighbour is
         * passed in is not treated as a repeat.
         */
        public boolean arePointsEqual(PointInfo otherPointInfo) {
            if (otherPointInfo == null)
                return false;
            else
                return otherPointInfo.point.equals(point);
        }

        @Override
        public boolean equals(Object object) {

            if (object instanceof PointInfo) {
                PointInfo otherPointInfo = (PointInfo)object;

                if (!point.equals(otherPointInfo.point))
                    return false;

                return isJunction == otherPointInfo.isJunction;
            }

            return false;
        }

        public Point getPoint() {
            return point;
        }

        public boolean isJunction() {
            return isJunction;
        }
    }

    private static List<PointInfo> convertToPointInfoList(List<Point> points, boolean isJunction) {
        List<PointInfo> pointInfo = new ArrayList<PointInfo>();

        for (Iterator iterator = points.iterator(); iterator.hasNext();) {
            Point point = (Point)iterator.next();
            pointInfo.add(new PointInfo(point, isJunction));
        }

        return pointInfo;
    }

    private static List<Point> convertToPointList(List<PointInfo> pointInfoList) {
        List<Point> points = new ArrayList<Point>();

        for (Iterator iterator = pointInfoList.iterator(); iterator.hasNext();) {
            PointInfo pointInfo = (PointInfo)iterator.next();
            points.add(pointInfo.point);
        }

        return points;
    }

    private static boolean hasJunctionAt(List<Junction> junctions, Point point) {
        for (Iterator iterator = junctions.iterator(); iterator.hasNext();) {
            Junction junction = (Junction) iterator.next();
            if (junction.getJunctionLocation().equals(point))
                return true;
        }

        return false;
    }

    /**
     * Returns false when either outer point is missing. Otherwise all three points must share x or
     * y, and the middle must lie inclusively between the outer two on the other coordinate. Points
     * that match on both axes take the vertical branch first.
     */
    private static boolean isBetweenOnSamePlane(PointInfo previousPoint, PointInfo middlePoint, PointInfo nextPoint) {
        if ((previousPoint == null) || (nextPoint == null))
            return false;
        else if (areOnSameVerticalPlane(previousPoint, middlePoint, nextPoint))
            return isBetweenVertically(previousPoint, middlePoint, nextPoint);
        else if (areOnSameHorizontalPlane(previousPoint, middlePoint, nextPoint))
            return isBetweenHorizontally(previousPoint, middlePoint, nextPoint);
        else
            return false;
    }


}
