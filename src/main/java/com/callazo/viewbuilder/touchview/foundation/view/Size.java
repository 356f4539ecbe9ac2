/*
 * Holds a mutable width and height in a java.awt.Dimension, and Jackson writes width before
 * height.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.awt.Dimension;

@JsonPropertyOrder({"width", "height"})
public class Size {
    // Every constructor but the no-argument one builds its own Dimension, so a Size never shares
    // the caller's Dimension object.
    private Dimension dimension = new Dimension();

    public Size(int w, int h) {
        this.dimension = new Dimension(w, h);
    }

    /**
     * Default constructor, needed by Jackson.
     *
     * @deprecated use Size(Dimension)
     */
    @Deprecated
    public Size() {
    }

    public Size(Size size) {
        this.dimension = new Dimension(size.getWidth(), size.getHeight());
    }

    public Size(Dimension d) {
        this.dimension = new Dimension(d);
    }

    public int getWidth() {
        return dimension.width;
    }

    public void setWidth(int w) {
        dimension.width = w;
    }

    public int getHeight() {
        return dimension.height;
    }

    public void setHeight(int h) {
        dimension.height = h;
    }

    // Returns a copy through getSize, so changing the result does not resize this Size.
    public Dimension dimension() {
        return this.dimension.getSize();
    }

    public Size size() {
        return new Size(dimension.width, dimension.height);
    }

    // Compares width and height only; for example Size(3,4) equals new Size(new Dimension(3,4)).
    @Override
    public boolean equals(Object object) {
        if (object instanceof Size) {
            Size compareSize = (Size) object;
            return dimension.equals(compareSize.dimension());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Dimension.getWidth returns a double, so a 3 by 4 size prints as "Size [3.0,4.0]".
        return "Size [" + dimension.getWidth() + "," + dimension.getHeight() + "]";
    }
}
