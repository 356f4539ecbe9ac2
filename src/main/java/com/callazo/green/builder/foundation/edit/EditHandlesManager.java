/*
 * Keeps one 11×11 EditHandle centred on each handle point the control reports. It paints the
 * handles with the last movement point so the hovered one is highlighted. Hit-tests return the
 * position of the matching handle in the control's point order. The constructor builds the handles
 * at once, and loadHandles must be called again whenever the control's handle points change.
 */
package com.callazo.green.builder.foundation.edit;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;

public class EditHandlesManager
{
    private Control control;
    private ArrayList<EditHandle> handles = new ArrayList<EditHandle>();
    /**
     * Half of the 11-pixel handle size, so a point at (100,100) gets a handle spanning 95 to 105
     * with the point as its centre pixel.
     */
    private static int HANDLE_OFFSET = 5;

	public EditHandlesManager(Control control)
    {
        this.control = control;
        loadHandles();
	}

    public Entity getControl()
    {
        return control;
    }

    public void loadHandles(Point[] handlePoints)
    {
		// Clearing first replaces the old handles instead of adding to them on reload.
		handles.clear();

		Dimension handle = new Dimension(11, 11);
		for (Point handleLocation : handlePoints)
        {
			handles.add(new EditHandle(handleLocation.x - HANDLE_OFFSET, handleLocation.y - HANDLE_OFFSET, handle.width, handle.height));
		}
	}

    public void loadHandles()
    {
        loadHandles(getEntityHandlePoints());
    }

	private Point[] getEntityHandlePoints()
    {
		return control.getHandlePoints();
	}

	public void paint(Graphics2D graphics)
    {
		for (EditHandle editHandle : handles)
            editHandle.paint(graphics, movementPoint);
	}

    private Point movementPoint = null;
	public void setMovementPoint(Point point)
    {
		// The point is copied, so later changes to the caller's Point object do not move the
		// highlight.
		movementPoint = point != null ? new Point(point) : null;
	}

    public boolean isPointOnAHandle(Point point)
    {
        return contains(point) != -1;
    }

    /**
     * Returns the index of the first handle hit, in getHandlePoints order, or -1 when there is no
     * hit or the point is null.
     */
    public int contains(Point point)
    {
        int index = 0;
        for (EditHandle editHandle : handles){
            if (editHandle.contains(point)) return index;
            index++;
        }

        return -1;
	}

	public int getCorner(Point point)
    {
        return contains(point);
    }

}
