/*
 * Accumulates points, rectangles and point lists into a running bounding box, then returns it as
 * an inclusive or plain Rectangle or as its corners. Reset starts the extreme fields inverted so
 * the first point sets both minimum and maximum, and wasExpanded records whether any point
 * arrived, so the getters return null for an empty box.
 */
package com.callazo.green.common.foundation;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public class SmallestRectangle {

    boolean wasExpanded = false;
    int minimumX = -1;
    int minimumY = -1;
    int maximumX = -1;
    int maximumY = -1;

    public SmallestRectangle() {
        reset();
    }

    public void reset() {
        wasExpanded = false;
        minimumX = Integer.MAX_VALUE;
        minimumY = Integer.MAX_VALUE;
        maximumX = Integer.MIN_VALUE;
        maximumY = Integer.MIN_VALUE;
    }

    public void sizeToAccomodate(Point point) {
        sizeToAccomodate(point.x, point.y);
    }

    public void sizeToAccomodate(Rectangle rectangle) {
        if (rectangle == null) {
            return;
        }
        sizeToAccomodate(rectangle.x, rectangle.y);
        // Only the top-left and bottom-right corners are added; a rectangle at (2,3) of size 4x5
        // contributes (2,3) and (6,8).
        sizeToAccomodate(rectangle.x + rectangle.width, rectangle.y + rectangle.height);
    }

    /**
     * Only the far corner (x+width, y+height) is added; the origin x,y is not included.
     */
    public void sizeToAccommodate(int x, int y, int width, int height) {
        sizeToAccomodate(x + width, y + height);
    }

    public void sizeToAccomodate(int x, int y) {
        if (x < minimumX) {
            minimumX = x;
            wasExpanded = true;
        }
        if (x > maximumX) {
            maximumX = x;
            wasExpanded = true;
        }
        if (y < minimumY) {
            minimumY = y;
            wasExpanded = true;
        }
        if (y > maximumY) {
            maximumY = y;
            wasExpanded = true;
        }
    }

    public Rectangle getRectangle() {
        if (!wasExpanded) {
            return null;
        }
        // Width and height count both edges inclusively: points (0,0) and (3,2) give a 4x3
        // rectangle.
        return new Rectangle(minimumX, minimumY, maximumX - minimumX + 1, maximumY - minimumY + 1);
    }

    /**
     * Returns null when no point was added. Unlike getRectangle the size is the plain distance
     * between the corners, so the single point (3,4) gives a 0x0 rectangle.
     */
    public Rectangle getPureRectangle() {
        if (!wasExpanded) {
            return null;
        }
        return new Rectangle(minimumX, minimumY, maximumX - minimumX, maximumY - minimumY);
    }

    /** The minimum corner, or null when no point was added. */
    public Point getTopLeft() {
        return wasExpanded ? new Point(minimumX, minimumY) : null;
    }

    /** The maximum corner, or null when no point was added. */
    public Point getBottomRight() {
        return wasExpanded ? new Point(maximumX, maximumY) : null;
    }

    /**
     * Moves the box so its minimum corner sits at x,y while keeping its size: minimum (2,3) and
     * maximum (6,8) moved to (0,0) give maximum (4,5). wasExpanded is left unchanged.
     */
    public void setLocation(int x, int y) {
        int differenceX = minimumX - x;
        int differenceY = minimumY - y;
        minimumX = x;
        maximumX = maximumX - differenceX;
        minimumY = y;
        maximumY = maximumY - differenceY;
    }

    public void sizeToAccomodate(List listOfPoints) {
        if (listOfPoints == null) {
            return;
        }
        for (Object listOfPoint : listOfPoints) {
            Point point = (Point) listOfPoint;
            sizeToAccomodate(point);
        }
    }

    /**
     * Returns null for a null or empty list, since nothing expands the box.
     */
    public static Rectangle getSmallestRect(List points) {
        SmallestRectangle rect = new SmallestRectangle();
        rect.sizeToAccomodate(points);
        return rect.getRectangle();
    }
}
