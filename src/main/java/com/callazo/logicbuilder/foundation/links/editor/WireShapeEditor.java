package com.callazo.logicbuilder.foundation.links.editor;

import com.callazo.logicbuilder.foundation.interfaces.Paintable;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * This interface represents the functionality that is required to edit the line segments of a wire without changing any
 * existing connections.
 * This may also entail moving joints on the wire for the movement of horizontal and vertical line segments
 */
public interface WireShapeEditor extends Paintable {
    /**
     *
     * @param movementDelta amount that the user has requested that the segment move
     */
    void move(Point movementDelta);
    /**
     * The points being edited, changed live during moves.
     */
    List<Point> getWorkingPoints();
    /**
     * The points to commit once editing is done.
     */
    List<Point> getFinalPoints();
    Rectangle getBounds();
}
