package com.callazo.green.builder.userinterface.graphical.association.editors.nudge;

import com.callazo.green.builder.foundation.actuators.MoveEntityActuator;

import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * Handles the nudging (moving by arrow keys) of items, usually bounds! Instances of this class are expected to only operate from <code>keyPressed</code> and
 * <code>keyReleased</code>.
 * <p/>
 * One of the key aspects of this class is that it doesn't actually move the item but instead moves the item's reference point. This reference point may be
 * appropriate for only a specific item type. For example, the point used for nudging a point would not make any sense for a multi pointed object.
 * <p/>
 * example usage:
 * <pre>
 * boolean isHBias = true;
 * boolean isLarge = false;
 * NudgeHandler nudgeHandler = new NudgeHandler(isHBias, isLarge, new NudgedItem() {
 *     public Point getLocation() {
 *         // return state
 *         ...
 *     }
 *     public void setLocation(Point point) {
 *         // update state
 *     }
 * });
 *
 * public void keyPressed(KeyEvent keyEvent) {
 *     // fire to nudge handler
 *     nudgeHandler.keyPressed(keyEvent);
 * }
 *
 * public void keyReleased(KeyEvent keyEvent) {
 *     if (somethingWeDontCareAbout) {
 *          return;
 *     }
 *
 *     // fire to nudge handler
 *     nudgeHandler.keyReleased(keyEvent);
 * }
 * </pre>
 */
public class NudgeHandler
{
    // true if a bias towards horizontal should be used
    private boolean isHorizontalBias = false;

    // true if intervals should get large
    private boolean isLargeNudge = false;

    private NudgedItem nudgedItem;

    /**
     * Constucts an instance.
     * @param isHorizontalBias true if a bias towards horizontal should be used
     * @param isLargeNudge true if intervals should get large
     * @param nudgedItem the item being nudged
     */
    public NudgeHandler(boolean isHorizontalBias, boolean isLargeNudge, NudgedItem nudgedItem)
    {
        this.isHorizontalBias = isHorizontalBias;
        this.isLargeNudge = isLargeNudge;
        this.nudgedItem = nudgedItem;
    }

    /**
     * Handles a press event.
     * @param keyEvent key information
     */
    public void keyPressed(KeyEvent keyEvent)
    {
        switch (keyEvent.getKeyCode())
        {

            // arrow keys
            case KeyEvent.VK_RIGHT:
                moveHorizontally(false);
                break;
            case KeyEvent.VK_LEFT:
                moveHorizontally(true);
                break;
            case KeyEvent.VK_UP:
                moveVertically(true);
                break;
            case KeyEvent.VK_DOWN:
                moveVertically(false);
                break;


            // control
            case KeyEvent.VK_CONTROL:
                isHorizontalBias = true;
                break;

            // shift
            case KeyEvent.VK_SHIFT:
                isLargeNudge = true;
                break;
        }
    }

    /**
     * Handles a release event.
     * @param keyEvent key information
     */
    public void keyReleased(KeyEvent keyEvent)
    {
        switch (keyEvent.getKeyCode())
        {
            case KeyEvent.VK_CONTROL:
                isHorizontalBias = false;
                break;

            case KeyEvent.VK_SHIFT:
                isLargeNudge = false;
                break;
        }
    }

    /**
     * Moves the bound left or right.
     * @param left true if it should move left otherwise right
     */
    private void moveHorizontally(boolean left)
    {
        final int increment = getIncrement();

        // get current point and adjust
        Point currPoint = nudgedItem.getLocation();

        if (left)
        {
            currPoint.x = currPoint.x - increment;
        }
        else
        {
            currPoint.x = currPoint.x + increment;
        }

        // update
        nudgedItem.setLocation(currPoint);
    }

    /**
     * Returns the current increment value based on large nudge indicator value.
     * @return either {@link com.callazo.green.builder.foundation.actuators.MoveEntityActuator#LARGE_NUDGE}
     *         or 1 depending on large nudge indicator
     */
    private int getIncrement()
    {
        return isLargeNudge ? MoveEntityActuator.LARGE_NUDGE : 1;
    }

    /**
     * Moves the bound up or down.
     * @param up true if it should move up otherwise down
     */
    private void moveVertically(boolean up)
    {
        final int increment = getIncrement();

        // get current point and adjust
        Point currPoint = nudgedItem.getLocation();

        if (up)
        {
            currPoint.y = currPoint.y - increment;
        }
        else
        {
            currPoint.y = currPoint.y + increment;
        }

        // update
        nudgedItem.setLocation(currPoint);
    }

// -------------------------- INFO METHODS --------------------------

    /**
     * Helps determine if horizontal bias is set
     * @return helps determines horizontal bias
     */
    boolean isHorizontalBias()
    {
        return isHorizontalBias;
    }

    /**
     * Helps determine if a large nudge is in effect
     * @return true if large nudges will be applied
     */
    boolean isLargeNudge()
    {
        return isLargeNudge;
    }

}
