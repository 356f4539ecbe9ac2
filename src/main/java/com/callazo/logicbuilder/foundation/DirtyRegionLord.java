package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;

import java.awt.Rectangle;

/**
 * Keeps track of dirty regions, for example for rendering.
 * There are 2 dirty regions to keep track of: the current one being built up and the
 * previous one, handed out by the last call to operationComplete.
 */

public class DirtyRegionLord
{
    /**
     * Grows by union on each addRegion and is reset to empty by each operationComplete call.
     */
    private Rectangle currentDirtyRegion = new Rectangle(); //the current dirty region
    private Rectangle lastDirtyRegion = new Rectangle(); //the region handed out last time

    /**
     * A single instance reused on every operationComplete call, so callers receive the same object
     * each time and it changes on the next call.
     */
    private RectangularDirtyRegion dirtyRegion = new RectangularDirtyRegion();

    public DirtyRegionLord()
    {
    }

    //add a rect to the current region
    public void addRegion(Rectangle dirtyRect)
    {
        //rectangles with no width or height are ignored
        if (dirtyRect.width == 0 || dirtyRect.height == 0)
            return;

        // Union with an empty starting rectangle; Rectangle.add may still include the origin of
        // the initial empty rectangle.
        currentDirtyRegion.add(dirtyRect);
    }

    /**
     * Call this method after all operations on the dirty region are complete. This
     * combines the current dirty region with the last dirty region and returns the result.
     * Care should be taken to make sure all operations on this rect are complete before
     * calling this method.
     */
    public DirtyRegion operationComplete()
    {
        // Order matters: the union with the last region must be built before lastDirtyRegion is
        // overwritten below.
        dirtyRegion.setBounds(currentDirtyRegion);
        // Example: current (10,10,5,5) and last (0,0,4,4) give (0,0,15,15).
        dirtyRegion.add(lastDirtyRegion);
        //remember the current region as the last one for next time
        lastDirtyRegion.setBounds(currentDirtyRegion);
        //start building up a fresh current region
        currentDirtyRegion.setBounds(0, 0, 0, 0);
        return dirtyRegion;
    }

    @Override
    public String toString()
    {
        return "Dirty Region Lord. " +
                "Current: (" + currentDirtyRegion.x + ", "  + currentDirtyRegion.y + ")" + " Width: " + currentDirtyRegion.width + ". Height: " + currentDirtyRegion.height +
                " ( Max X:" +  (currentDirtyRegion.x +  currentDirtyRegion.width) + ". Max Y: " +  (currentDirtyRegion.y +  currentDirtyRegion.height) + " )" +
                " Last: (" + lastDirtyRegion.x + ", "  + lastDirtyRegion.y + ")" +
                " Width: " +  lastDirtyRegion.width + ". Height: " + lastDirtyRegion.height +
                " ( Max X:" +  (lastDirtyRegion.x +  lastDirtyRegion.width) + ". Max Y: " +  (lastDirtyRegion.y +  lastDirtyRegion.height) + " )";
    }
}
