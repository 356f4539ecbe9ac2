/*
 * Keeps an ordered, changeable list of Point objects with lookup by index or reference name,
 * counts per column and a cap on user-defined points. Column numbers 0 to 7 come from
 * Point.getTypeIndex, and 8, 9 and 10 mean trend, alarm and graphic, the same layout as
 * Point.getAsHtmlTableRow. iterator returns the points grouped by column and sorted by name within
 * each group, while listIterator keeps insertion order. The backing list is shared as is through
 * getPoints, addPoints and the list constructor.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.types.PointType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PointList extends Instance  implements Comparable{
    private List<Point> points = new Vector<Point>();
    /**
     * Limit on user-defined points, checked by both hasMaxUserPoints methods.
     */
    public static final int MAX_USER_POINTS = 5;

    public PointList() {
		super();
	}

	/**
	 * Stores the caller's list without copying, so later changes on either side show in both.
	 */
	public PointList( List<Point> points ) {
		super();
		this.points = points;
	}

	public Point addPoint( String displayName, PointType type, boolean isTrend, boolean isAlarm, boolean isShowOnGraphic ){
		Point point = new Point(displayName, type, isTrend, isAlarm, isShowOnGraphic);
		points.add( point );
		return point;
	}

    /**
     * Makes a new list but reuses the same Point objects, so changing a point through the copy
     * also changes the original.
     */
    public PointList copy(){
        PointList copy = new PointList();
        for(Point point:points){
            copy.addPoint(point);
        }
        return(copy);
    }

	public void addPoint( Point point ) {
		points.add( point );
	}

    /**
     * Appends the other list's Point objects by reference; afterwards both lists hold the same
     * instances.
     */
    public void addPoints(PointList addTo){
        points.addAll(addTo.getPoints());
    }

	public boolean removePoint( Point point ){
        return(points.remove(point));
	}

	/**
	 * List.remove(int) throws IndexOutOfBoundsException for an index out of range. The method
	 * returns false only when the removed element was null.
	 */
	public boolean removePoint( int index ){
		return(points.remove(index)!=null);
	}

    public void removeAllPoints(){
        points.clear();
	}

    /**
     * Removes through the iterator so that deleting while traversing raises no
     * ConcurrentModificationException.
     */
    public void removeAllUserPoints(){
        Iterator<Point> pointIt = points.iterator();
        while(pointIt.hasNext()){
            if(pointIt.next().isUserDefined()){
                pointIt.remove();
            }
        }
    }

    public List<Point> getPoints() {
        return points;
    }

    /**
     * Only the upper bound is checked: an index at or past the size gives null, and a negative
     * index still throws from the list.
     */
    public Point getPoint(int index){
		if( index<points.size() ){
            return( points.get( index) );
		}
		return null;
	}

    /**
     * Returns the first point whose reference name matches ignoring case, or null when none
     * matches.
     */
    public Point getPoint(String referenceName){
        Point foundPoint = null;
        Iterator pointIt = getPoints().iterator();
        while(pointIt.hasNext() && foundPoint == null){
            Point aPoint = (Point)pointIt.next();
            if(aPoint.getReferenceName().equalsIgnoreCase(referenceName)){
                foundPoint = aPoint;
            }
        }
        return foundPoint;
    }

	public int getSize() {
		return points.size();
	}

    public int getNumUserPoints() {
        int numPoints = 0;
        for(Point point : points){
            if(point.isUserDefined()){
                numPoints++;
            }
        }
        return numPoints;
    }

    public boolean hasMaxUserPoints() {
        int currentNumUserPoints = getNumUserPoints();
        return (currentNumUserPoints >= MAX_USER_POINTS);
    }

    /**
     * Tests a proposed total count against the number of original points plus the cap. Example:
     * with 12 points, 2 of them user-defined, there are 10 originals and the limit is 15, so 15
     * returns true and 14 returns false.
     */
    public boolean hasMaxUserPoints(int newNumPoints) {
        int originalPoints = getSize() - getNumUserPoints();
        int maxPoints = originalPoints + MAX_USER_POINTS;
        return (newNumPoints >= maxPoints);
    }

    /**
     * Any value above 10 counts nothing. A negative value takes the type branch, so -1 counts
     * points whose type has no column.
     */
    public int getSize(int pointType){
        int size = 0;
        for(Point point:points){
            if(pointType < 8){
                if(point.getTypeIndex() == pointType){
                    size++;
                }
            }
            else if(pointType == 8){
                if(point.isTrend()){
                    size++;
                }
            }
            else if(pointType == 9){
                if(point.isAlarm()){
                    size++;
                }
            }
            else if(pointType == 10){
                if(point.isShowOnGraphic()){
                    size++;
                }
            }
        }
        return(size);
    }

	public boolean hasPoints() {
		return !points.isEmpty();
	}

	public Iterator<Point> iterator(){
        return(getSortedList().iterator());
	}

    /**
     * Iterates the raw list in insertion order, unlike iterator.
     */
    public Iterator listIterator(){
        return(points.iterator());
    }

    /**
     * Each point lands in exactly one bucket: its type column if it has one, otherwise the first
     * set flag among trend, alarm and graphic. A point with an unmapped type and no flag is left
     * out, so the result can be shorter than getSize().
     */
    public List<Point> getSortedList(){
        int numTypes = 11;
        List<List<Point>> pointTypeSets = new ArrayList<List<Point>>();
        for(int i = 0;i < numTypes;i++){
            pointTypeSets.add(new ArrayList<Point>());
        }
        for(Point point:points){
            int type = point.getTypeIndex();
            if((type >= 0) && (type < 8)){
                pointTypeSets.get(type).add(point);
            }
            else if(point.isTrend()){
                pointTypeSets.get(8).add(point);
            }
            else if(point.isAlarm()){
                pointTypeSets.get(9).add(point);
            }
            else if(point.isShowOnGraphic()){
                pointTypeSets.get(10).add(point);
            }
        }

        List<Point> sortedPoints = new ArrayList<Point>();
        for(int i = 0;i < numTypes;i++){
            List<Point> aList = pointTypeSets.get(i);
            // Sorts with Point.compareTo, which compares names ignoring case. Collections.sort is
            // stable, so points with equal names keep their insertion order.
            Collections.sort((List)aList);
            sortedPoints.addAll(aList);
        }
        return(sortedPoints);
    }

    /**
     * Returns 1 at the first name that differs and 0 if all match. Any exception, including the
     * other list being shorter, gives -1. Extra points in the other list give 1.
     */
    public int compareTo(Object obj) {
        try{
            PointList aList = (PointList)obj;
            int index = 0;
            for(Point point1:points){
                Point point2 = aList.points.get(index);
                if(point1.compareTo(point2) != 0){
                    return(1);
                }
                index++;
            }
            if(index < aList.points.size()){
                return(1);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return(-1);
        }
        return(0);
    }
}
