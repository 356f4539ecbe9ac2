package com.callazo.green.common.foundation;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Point helpers of the drawing tools.
 */
public class PointUtility
{
    private PointUtility()
    {
    }

    /**
     * @return the eight handle points of the rectangle, clockwise from the top left corner: the
     *         corners and the middles of the sides
     */
    public static Point[] getRectanglePoints(Rectangle rectangle)
    {
        int left = rectangle.x;
        int top = rectangle.y;
        // Right and bottom are x + width and y + height; x 10 and width 5 give 15.
        int right = rectangle.x + rectangle.width;
        int bottom = rectangle.y + rectangle.height;
        // Integer division rounds down for positive sizes; x 10 and width 5 give a centre of 12.
        int centerX = rectangle.x + rectangle.width / 2;
        int centerY = rectangle.y + rectangle.height / 2;
        // Corners have even indexes (0 top left, 4 bottom right), and side middles have odd ones.
        return new Point[] {
            new Point(left, top), new Point(centerX, top), new Point(right, top), new Point(right, centerY),
            new Point(right, bottom), new Point(centerX, bottom), new Point(left, bottom), new Point(left, centerY)
        };
    }
}
