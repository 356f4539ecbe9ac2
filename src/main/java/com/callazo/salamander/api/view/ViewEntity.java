package com.callazo.salamander.api.view;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * One item (control) on a rendered graphic, as the layout compactor moves and removes items.
 */
public interface ViewEntity
{
    Rectangle getExtents();

    void setPosition(int x, int y);

    void setLocation(int x, int y);

    /** Z-order position of the item on its view. */
    int getEntityPosition();

    String getType();

    String getName();

    String getReferenceName();

    /**
     * Reads the flag that markForDelete(boolean) sets; passing false clears it.
     */
    boolean isMarkForDelete();

    void markForDelete(boolean markForDelete);

    void setIsMoveable(boolean isMoveable);

    boolean isMovable();

    Dimension getPageSize();
}
