/*
 * Lets the user drag a fixed image around the image coordinate space. handleClick or startEditing
 * records where inside the image it was grabbed, and setLocation then places the image's top-left
 * corner so that grab point stays under the pointer. startEditing also locks the editor, so
 * stopEditing refuses until setCanStopEditing is called. A successful stop that ends an edit tells
 * the Interaction.
 */
package com.callazo.green.builder.userinterface.graphical.association.editors;

import com.callazo.green.builder.userinterface.graphical.association.Painter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

public class ImageEditor implements Editable {
    /**
     * Holds the top-left corner plus the size. The size is zero until setImage runs, so before
     * then contains is false unless alwaysContains is set.
     */
    private Rectangle location;
    private BufferedImage image;
    private int xOffset = 0;
    private int yOffset = 0;
    private boolean alwaysContains = false;
    private Interaction interaction;
    private boolean canStopEditing = true;
    private boolean isEditing = false;

    /**
     *
     * @param alwaysContains whether this image should return true or false for contains
     * @param interaction interaction object that can be told to stop editing
     */
    public ImageEditor(boolean alwaysContains, Interaction interaction){
        this.alwaysContains = alwaysContains;
        this.interaction = interaction;
        location = new Rectangle();
    }

    public boolean contains(Point point) {
        if(alwaysContains){
            return true;
        }
        return location.contains(point);
    }

    /**
     * Example: an image at (10,20) clicked at (15,27) gives offsets (5,7), and a later setLocation
     * to (100,100) puts the corner at (95,93).
     */
    public void handleClick(Point pointOnImage, int clickCount, boolean isRightButtonDown, boolean isShiftKeyDown) {
        // remember where the image was grabbed
        xOffset = pointOnImage.x - location.x;
        yOffset = pointOnImage.y - location.y;
    }

    public void startEditing(Point point) {
        isEditing = true;
        // Until setCanStopEditing runs, stopEditing returns false and leaves isEditing set.
        canStopEditing = false;
        xOffset = point.x - location.x;
        yOffset = point.y - location.y;
    }

    public void setLocation(Point point, Graphics graphics) {
        location.setLocation(point.x - xOffset, point.y - yOffset);
    }

    public Point getLocation() {
        return location.getLocation();
    }

    public Point getUserLocation() {
        return location.getLocation();
    }

    public void paint(Graphics2D g, boolean highlight) {
        g.drawImage(image, location.x, location.y, null);
        if (highlight) {
            Painter.paintCorners(g, location, Painter.highlightedCornerOutside, Painter.highlightedCornerInside);
        }
    }

    public boolean displayPopup(Component parent, Point pointOnScreen, Point pointOnImage) {
        // nothing to do
        return false;
    }

    public boolean stopEditing() {
        if (!canStopEditing) {
            return false;
        }
        boolean wasEditing = isEditing;
        isEditing = false;
        // The Interaction is told only when this call actually ends an edit, so repeated stops
        // report once.
        if(wasEditing){
            interaction.stopEditing();
        }
        return true;
    }

    /**
     * Resizes the hit rectangle to the image and leaves the corner where it is; the image must not
     * be null because its width and height are read here.
     */
    public void setImage(BufferedImage image) {
        this.image = image;
        location.setSize(this.image.getWidth(), this.image.getHeight());
    }

    /**
     * With zero offsets the next setLocation puts the top-left corner exactly at the given point.
     */
    public void clearOffset(){
        xOffset = 0;
        yOffset = 0;
    }

    public void keyTyped(KeyEvent e) {
        // nothing to do
    }

    public void keyPressed(KeyEvent e) {
        // nothing to do
    }

    public void keyReleased(KeyEvent e) {
        // nothing to do
    }

    public void mouseMove(Point p, boolean isDrag) {
        // nothing to do
    }

    public void setCanStopEditing() {
        canStopEditing = true;
    }

    public interface Interaction {
        /**
         * Informs the interactor that editing of the image has stopped.
         */
        public void stopEditing();
    }
}
