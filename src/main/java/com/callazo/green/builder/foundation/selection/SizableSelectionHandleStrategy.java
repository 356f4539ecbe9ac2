/*
 * Draws larger, hollow selection handles for fully sizable entities. It reuses the standard
 * strategy's point gathering and hit testing, but overrides the handle size and the painting.
 */
package com.callazo.green.builder.foundation.selection;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public class SizableSelectionHandleStrategy extends StandardSelectionHandleStrategy {

    public SizableSelectionHandleStrategy(Entity entity) {
        super(entity);
        updateHandlePositions();
    }

    public void paint(Graphics2D g2d, final Color color) {

        g2d.setColor(color);

        for (Rectangle r : handles) {

            // A hidden control gets no handles, and the colour is restored after each handle's
            // black outlines.
            if(!((Control)getEntity()).isHidden()) {
                g2d.drawRect(r.x, r.y, r.width, r.height);

                // Each handle gets a black outline one pixel outside it and one pixel inside it,
                // so handle (8,8,4,4) yields black rectangles (7,7,6,6) and (9,9,2,2).
                Rectangle r2 = new Rectangle( r.x - 1, r.y - 1, r.width + 2, r.height + 2);
                g2d.setColor(Color.BLACK);
                g2d.drawRect(r2.x, r2.y, r2.width, r2.height);

                r2 = new Rectangle( r.x + 1, r.y + 1, r.width - 2, r.height - 2);
                g2d.drawRect(r2.x, r2.y, r2.width, r2.height);

                g2d.setColor(color);
            }
        }
    }


    protected void setHandlePosition(Point[] points) {
        Point point;
        int offset = 2;

        Dimension size = new Dimension(4, 4);
        handles = new Rectangle[points.length];

        for (int i = 0; i < points.length; i++) {
            point = points[i];
            // A 4x4 box offset by 2 centres on its point, so point (10,10) gives
            // Rectangle(8,8,4,4).
            handles[i] = new Rectangle(point.x - offset, point.y - offset, size.width, size.height);
        }
    }
}
