package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.view.DragHelperInfo;

import java.awt.Graphics2D;
import java.awt.Point;

/**
 * A DragInteraction object is one "session" of a drag interaction, from the left button mouse press
 * to the left button mouse release.
 */
public interface DragInteraction {

    /**
     * Draws the drag feedback for the current session using the helper info.
     */
    public abstract void paint(Graphics2D graphics2d, DragHelperInfo dhi);

    /**
     * Returns true if the graphic view should be repainted.
     * @param p Point
     * @return boolean True if needs repainted
     */
    public abstract boolean update(Point p);

    /**
     * Ends the session by placing the dragged items at the last drag location.
     */
    public abstract void drop(DragHelperInfo dragHelperInfo, Point lastDragLocation, boolean useMaxRowHeight);

    /**
     * Ends the session without a drop.
     */
    public abstract void stop();

}
