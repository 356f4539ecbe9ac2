package com.callazo.logicbuilder.foundation.shape;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * Image made of one filled vector shape in one colour, read from an XML shape definition.
 */
public class VectorImage implements LBImage
{
    private String id;
    private Shape shape;
    private Dimension size;
    private Color color;

    public VectorImage(String id, Shape shape, Dimension size, Color color)
    {
        this.id = id;
        this.shape = shape;
        this.size = size;
        this.color = color;
    }

    public String getID()
    {
        return id;
    }

    public Shape getShape()
    {
        return shape;
    }

    public Color getColor()
    {
        return color;
    }

    public PathIterator getPathIterator()
    {
        // Null transform: the coordinates come out exactly as stored in the shape.
        return shape.getPathIterator(null);
    }

    /**
     * Fills the shape translated to (x, y) in the image's colour; the graphics' colour is put
     * back afterwards.
     */
    public void paint(Graphics2D graphics, int x, int y)
    {
        Color oldColor = graphics.getColor();
        graphics.setColor(color);
        // Translates a copy of the shape, so neither the shape nor the graphics' transform
        // changes.
        graphics.fill(AffineTransform.getTranslateInstance(x, y).createTransformedShape(shape));
        graphics.setColor(oldColor);
    }

    public int getHeight()
    {
        // Height and width come from the given size, not from the shape's bounds, so size must not
        // be null.
        return size.height;
    }

    public int getWidth()
    {
        return size.width;
    }
}
