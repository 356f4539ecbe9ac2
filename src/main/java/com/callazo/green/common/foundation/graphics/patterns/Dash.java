package com.callazo.green.common.foundation.graphics.patterns;

import java.awt.Point;

/**
 * Base of the dashed line strokes: a dash length and a gap length, in pixels.
 */
public abstract class Dash extends StrokePattern
{
    /**
     * Defaults only: a subclass that declares its own dash and gap fields hides these instead of
     * setting them.
     */
    protected int dash = 6;
    protected int gap = 4;
    private Point offSet = new Point();

    public Point getOffSet()
    {
        return offSet;
    }

    public void setOffSet(Point offSet)
    {
        this.offSet = offSet;
    }
}
