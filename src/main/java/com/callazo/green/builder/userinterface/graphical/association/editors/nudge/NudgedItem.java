package com.callazo.green.builder.userinterface.graphical.association.editors.nudge;

import java.awt.Point;

/**
 * Provides information about a movable class to a nudge handler.
 * @see NudgeHandler
 */
public interface NudgedItem
{

    /**
     * Sets the current location. The point passed in is assumed free of any sort of exclusion handling.
     *
     * @param location the location to which to move the item
     */
    public void setLocation(Point location);


    /**
     * Gets the current location. The reference point returned here will take care of tracking prior to nudge after mouse moves.
     * @return the reference point for move
     */
    public Point getLocation();
}
