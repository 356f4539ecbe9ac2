/*
 * Tracks one rectangle of screen area that needs repainting: callers grow it with add and expand,
 * test it against other rectangles, and clear it by filling it with the current graphics colour.
 * The bounds start as an empty rectangle at the origin. Equality and hash code are derived by
 * reflection over the bounds field, so two regions holding equal rectangles compare equal.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class RectangularDirtyRegion implements DirtyRegion {
    private Rectangle bounds = new Rectangle();

    public RectangularDirtyRegion() {
    }

    /**
     * Keeps the given rectangle itself, so later add, expand and setBounds calls change the
     * caller's object too.
     */
    public RectangularDirtyRegion(Rectangle bounds) {
        this.bounds = bounds;
    }

    public boolean intersects(Rectangle r) {
        return bounds.intersects(r);
    }

    public void clearRegion(Graphics2D g2) {
        // The extra pixel on width and height covers the right and bottom edges that drawRect
        // strokes but a plain fillRect of the same size would leave out.
        g2.fillRect(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
    }

    public Rectangle intersection(Rectangle r) {
        return bounds.intersection(r);
    }

    public String toString() {
        return "Rectangular Dirty Region (" + bounds.x + ", " + bounds.y + ") Width: " + bounds.width + ". Height: " + bounds.height + " ( Max X:" + (bounds.x + bounds.width) + ". Max Y: " + (bounds.y + bounds.height) + " )";
    }

    public void paint(Graphics2D g2) {
        g2.setColor(Color.orange);
        g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        // The second outline sits 2 pixels inside the first, giving a doubled orange border.
        g2.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4);
    }

    public void setBounds(Rectangle newBounds) {
        bounds.setBounds(newBounds);
    }

    /**
     * Returns the live rectangle, so a caller that changes it changes the region.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public void add(Rectangle boundsIn) {
        // Rectangles with a zero width or height are ignored, so an empty rectangle at some
        // distant point cannot stretch the region toward it.
        if (boundsIn.width != 0 && boundsIn.height != 0) {
            bounds.add(boundsIn);
        }
    }

    /**
     * Moves the corner out by 2*amt and grows each side by 2*amt; with amt 3, (10,10,20,20) becomes
     * (4,4,32,32), a margin of 6 around the old box.
     */
    public void expand(int amt) {
        int dbl = 2 * amt;
        bounds.translate(-dbl, -dbl);
        bounds.setSize(bounds.width + 2 * dbl, bounds.height + 2 * dbl);
    }

    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
