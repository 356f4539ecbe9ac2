/*
 * Computes, paints and hit-tests small square selection handles around an entity. The constructor
 * and updateHandlePositions gather handle points and turn them into cached rectangles. The points
 * come from the entity itself, or from the bounding box of a group's controls. paint and contains
 * then use that cache until the positions are updated again. Subclasses change the handle size by
 * overriding setHandlePosition.
 */
package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.common.foundation.PointUtility;
import com.callazo.green.common.foundation.SmallestRectangle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public class StandardSelectionHandleStrategy implements SelectionHandleStrategy {

    protected Entity entity;
    /**
     * Starts empty, so paint draws nothing and contains returns -1 before any positions are set.
     */
    protected Rectangle[] handles = new Rectangle[0];

    public Entity getEntity() {
        return entity;
    }

    public StandardSelectionHandleStrategy(Entity entity) {

        this.entity = entity;
        updateHandlePositions();
    }

    public void updateHandlePositions() {
        Point[] points = getEntityHandlePoints();
        setHandlePosition(points);
    }

    protected void setHandlePosition(Point[] points) {
        Point point;
        int offset = 2;

        Dimension size = new Dimension(3, 3);
        handles = new Rectangle[points.length];
        // The effective offset is 1, so a 3x3 handle centres on its point and (10,10) gives
        // Rectangle(9,9,3,3).
        offset = 1;

        for (int i = 0; i < points.length; i++) {
            point = points[i];

            handles[i] = new Rectangle(point.x - offset, point.y - offset, size.width, size.height);
        }
    }

    private Point[] getEntityHandlePoints() {

        Point[] points;
        Entity entity = getEntity();
        // A group's handles surround the smallest rectangle that holds the bounds of all its
        // grouped controls. A null result becomes an empty rectangle at the origin.
        if (entity instanceof Group) {
            List controls = GroupFacilitator.getGroupedControls((Group) entity);
            Rectangle rect = getBoundingRectangleOfEntities(controls);

            if (rect == null) {
                rect = new Rectangle(0, 0, 0, 0);
            }
            points = PointUtility.getRectanglePoints(rect);
        } else {
            points = entity.getHandlePoints();
        }
        return points;
    }

    private Rectangle getBoundingRectangleOfEntities(final List controls) {
        SmallestRectangle sRect = new SmallestRectangle();
        Entity entity;

        for (int i = 0; i < controls.size(); i++) {
            entity = (Entity) controls.get(i);
            sRect.sizeToAccomodate(entity.getBounds());
        }
        return sRect.getRectangle();
    }

    public void paint(Graphics2D g2d, final Color color) {

        g2d.setColor(color);

        for (Rectangle r : handles) {

            // Entities that are not controls are always painted, while hidden controls are
            // skipped.
            if(!(entity instanceof Control) || !((Control)entity).isHidden()) {
                g2d.fillRect(r.x, r.y, r.width, r.height);

                // The black outline sits one pixel outside the fill, so fill (9,9,3,3) gets
                // outline drawRect(8,8,4,4).
                Rectangle r2 = new Rectangle( r.x - 1, r.y - 1, r.width + 1, r.height + 1);
                g2d.setColor(Color.BLACK);
                g2d.drawRect(r2.x, r2.y, r2.width, r2.height);

                g2d.setColor(color);
            }
        }
    }

    public int contains(Point aPoint) {

        int count = 0;
        for (Rectangle r : handles) {

            // Returns the index of the first handle that contains the point, in handle-point
            // order, or -1 if none does.
            if (r.contains(aPoint)) {
                return count;
            }
            ++count;
        }
        return -1;
    }

    public int getCorner(final Point aPoint) {

        return contains(aPoint);
    }

}
