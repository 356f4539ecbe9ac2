/*
 * Behaves like RectangularDirtyRegion except that the bounds start as null, meaning nothing is
 * dirty yet. The first add copies its rectangle in. Until then intersects answers false,
 * intersection answers null, and clearRegion and expand do nothing.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class RectangularDirtyRegionSmarter implements DirtyRegion {
    /**
     * Null stands for an empty region.
     */
    private Rectangle bounds = null;

    public RectangularDirtyRegionSmarter() {
    }

    public RectangularDirtyRegionSmarter(Rectangle bounds) {
        this.bounds = bounds;
    }

    public boolean intersects(Rectangle r) {
        if (bounds == null) {
            return false;
        }

        return bounds.intersects(r);
    }

    public void clearRegion(Graphics2D g2) {
        if (bounds == null) {
            return;
        }
        g2.fillRect(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
    }

    public Rectangle intersection(Rectangle r) {
        if (bounds == null) {
            return null;
        }
        return bounds.intersection(r);
    }

    public String toString() {
        return "Rectangular Dirty Region (" + bounds.x + ", " + bounds.y + ") Width: " + bounds.width + ". Height: " + bounds.height + " ( Max X:" + (bounds.x + bounds.width) + ". Max Y: " + (bounds.y + bounds.height) + " )";
    }

    public void paint(Graphics2D g2) {
        g2.setColor(Color.orange);
        g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g2.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
    }

    public void setBounds(Rectangle newBounds) {
        bounds.setBounds(newBounds);
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void add(Rectangle boundsIn) {
        if (bounds == null) {
            // The first rectangle is taken as a copy even when its width or height is zero, since
            // there is nothing yet for it to stretch.
            bounds = new Rectangle(boundsIn);
            return;
        }

        if (boundsIn.width != 0 && boundsIn.height != 0) {
            bounds.add(boundsIn);
        }
    }

    public void expand(int amt) {
        if (bounds == null) {
            return;
        }
        int dbl = 2 * amt;
        // grow moves each side out by dbl, so amt 3 turns (10,10,20,20) into (4,4,32,32), the same
        // result RectangularDirtyRegion gives.
        bounds.grow(dbl, dbl);
    }
}
