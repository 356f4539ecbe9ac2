package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.entities.Entity;

import java.awt.Point;

/**
 * Told where the cursor is on the view and which entity is being dragged or resized, e.g. to show
 * positions and sizes in the status bar.
 */
public interface CursorInformationObserver
{
    void cursorPositionChanged(Point newPoint);

    /**
     * Called while focusedEntity is being dragged.
     */
    void draggedEntity(Entity focusedEntity);

    /**
     * Called while focusedEntity is being resized.
     */
    void resize(Entity focusedEntity);
}
