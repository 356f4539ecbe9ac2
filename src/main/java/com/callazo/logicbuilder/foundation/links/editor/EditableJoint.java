package com.callazo.logicbuilder.foundation.links.editor;

import java.awt.Point;

/**
 * A point on a wire that can be modified.
 * <br>
 * This point can be made visible and invisible
 * by setting the {@link #setVisible(boolean)}.
 */

public
class  EditableJoint
{
    /**
     * The joint keeps its own copy of the point, so moving it never shifts the caller's Point.
     */
    private Point point;
    private boolean isVisible      = true;  // default is drawn on screen
    private boolean isInserted     = false; // default is provided by the wire itself

    public
    EditableJoint(
        Point point
    )
    {
        this( point, true, false );
    }

    public
    EditableJoint(
        Point   point,
        boolean isVisible,
        boolean isInserted
    )
    {
        this.isVisible = isVisible;
        this.point = new Point( point );
        this.isInserted = isInserted;
    }

    public Point getPoint()
    {
        return point;
    }

    public boolean isInserted()
    {
        return isInserted;
    }

    public boolean isVisible()
    {
        return isVisible;
    }

    public void setVisible( boolean isVisible )
    {
        this.isVisible = isVisible;
    }

    public void setLocation( int x, int y )
    {
        point.setLocation( x, y );
    }

    public void setLocation( Point newLoc )
    {
        point.setLocation( newLoc );
    }

    public int getX()
    {
        return point.x;
    }

    public int getY()
    {
        return point.y;
    }

    @Override
    public String toString()
    {
        return
            "(" + point.x + ", " + point.y + ") " +
            (isVisible ? "Visible " : "Hidden ") +
            (isInserted ? "Inserted ": "Original ");
    }
}
