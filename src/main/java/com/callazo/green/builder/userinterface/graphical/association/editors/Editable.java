package com.callazo.green.builder.userinterface.graphical.association.editors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyListener;

/**
 * Editors receive key events directly, so an implementation can react to the keyboard (for example
 * nudging) while it is the active editor.
 */
public interface Editable extends KeyListener {
    /**
     * Indicates whether a point (in the image coordinate space) is on this Editable
     * @return true if the point should be considered contained in the editable
     */
    public boolean contains(Point point);

    /**
     * Informs this Editable that the associated association was clicked
     * @param pointOnImage Location of mouse click in image pixel coordinates
     * @param clickCount The number of click events (double-click or single-click)
     * @param isRightDown Indicates if the right mouse button was pressed
     * @param isShiftKeyDown Indicates if the shift key was pressed
     */
    public void handleClick(Point pointOnImage, int clickCount, boolean isRightDown, boolean isShiftKeyDown);

    /**
     * Informs this Editable that the user wants to start editing this association
     */
    public void startEditing(Point point);

    /**
     * Inform this editor that the user wants to move the current association/editor to a new location.
     * @param graphics for scaling the specified point to user space. Clients should never alter the graphics context
     */
    public void setLocation(Point absolutePoint, Graphics graphics);

    /**
     * The location of the rectangle containing the location of the node-association in the image coordinate space
     * @return Location of the node-association rectangle
     */
    public Point getLocation();

    /**
     * Gets the user representation of this Editable's location
     * @return user representation of location
     */
    public Point getUserLocation();

    /**
     * Draws the preview for this node-association onto the supplied Graphics 2D. The provided coordinates are
     * identical to those in the Image coordinate space.
     * @param g Graphics in image coordinate space
     * @param associationIsSelected indicates whether we should render this association as if it is selected
     */
    public void paint(Graphics2D g, boolean associationIsSelected);

    /**
     * Asks this Editable to display an options popup at the specified location.
     * @return true if a popup was displayed, false otherwise
     */
    public boolean displayPopup(Component parent, Point pointOnScreen, Point pointOnImage);

    /**
     * Asks this Editable to stop editing the current association. This may not succeed.
     * @return whether this editor can be stopped
     */
    public boolean stopEditing();

    /**
     * Notifies this Editable that the mouse was moved. Editors may need to track the mouse state for the purposes
     * of their display (perhaps to show a highlight or some temporary lines).
     */
    public void mouseMove(Point imagePoint, boolean hitsEditable);

}
