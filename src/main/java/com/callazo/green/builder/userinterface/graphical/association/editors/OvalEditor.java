package com.callazo.green.builder.userinterface.graphical.association.editors;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationObservable;
import com.callazo.green.builder.foundation.association.ImageAssociationObserver;
import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.parts.oval.OvalAssociationPart;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.Painter;
import com.callazo.green.builder.userinterface.graphical.association.editors.nudge.NudgeHandler;
import com.callazo.green.builder.userinterface.graphical.association.editors.nudge.NudgedItem;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * Editor for an Oval.
 *
 * @see Editable
 */

public class OvalEditor implements Editable, ImageAssociationObserver
{

// ------------------------------ FIELDS ------------------------------

    // the association of this editor
    private ImageAssociation association;

    // the oval part
    private OvalAssociationPart part;

    // the main UI
    protected NodeImageAssociationUI ui;

    // other parts of the application
    private ImageAssociationSelectionOverlord selectionOverlord;
    private ImageAssociationModificationObservable modificationObservable;

    // used for offsetting drag points
    private int xOffset = 0;
    private int yOffset = 0;

    // is this usable at this time?
    private boolean isActive = false;

    // did we really change something?
    private boolean actuallyMadeChanges = false;

    /**
     * Built during field initialisation, before setAssociation has supplied a part, so the nudged
     * item reads the part only when a key arrives. Both modifier flags start off.
     */
    private NudgeHandler nudgeHandler = new NudgeHandler(false, false, new OvalNudgedItem());

// --------------------------- CONSTRUCTORS ---------------------------

    public OvalEditor(NodeImageAssociationUI ui, ImageAssociationSelectionOverlord selectionOverlord, ImageAssociationModificationObservable modificationObservable)
    {
        this.ui = ui;
        this.selectionOverlord = selectionOverlord;
        this.modificationObservable = modificationObservable;
    }

// ------------------------- INTERFACE METHODS -------------------------


// --------------------- Interface Editable ---------------------

    public boolean contains(Point pointOnImage)
    {
        // An inactive editor claims no point, so it never captures clicks, and the part is only
        // consulted while editing.
        if (!isActive)
        {
            return false;
        }
        return part.contains(pointOnImage);
    }

    /**
     * Needs setAssociation to have supplied a part. It records where inside the oval the click
     * landed, relative to the top-left corner, so a drag keeps that grab point under the cursor.
     */
    public void handleClick(Point pointOnImage, int clickCount, boolean isRightButtonDown, boolean isShiftKeyDown)
    {
        Point centerPoint = part.getOvalTopLeft();
        xOffset = pointOnImage.x - centerPoint.x;
        yOffset = pointOnImage.y - centerPoint.y;
    }

    /**
     * Clears the change flag so stopEditing only reports moves made in this session.
     */
    public void startEditing(Point pointOnImage)
    {
        isActive = true;
        actuallyMadeChanges = false;
    }

    /**
     * Sets the location of the current bound.  Allows automatic tracking of all appropriate modification events.
     * @param pointOnImage the new location in image coordinates
     */
    public void setLocation(Point pointOnImage, Graphics g)
    {
        // compensate heuristically for off-target clicking
        final Point cornerPoint = new Point(pointOnImage.x - xOffset, pointOnImage.y - yOffset);

        // do the update and leave if it did nothing
        if (!part.setOvalLocation(cornerPoint))
        {
            return;
        }

        // record changes and update modification listeners for corresponding association
        actuallyMadeChanges = true;
        // Listeners hear about every effective drag step, not only the final position.
        modificationObservable.notifyChange(association, this, new ImageAssociationModificationHint());
    }

    /**
     * Returns the location of the item's bound in image coordinates.
     * @return the location of the item's bound
     */
    public Point getLocation()
    {
        return part.getOvalTopLeft();
    }

    /**
     * Returns the current (as of time request was made) location of the item's bound in image coordinates for display to the user. For example, if
     * their are user names associated with points then returning them here would make sense.
     * @return the location of the item's bound
     */
    public Point getUserLocation()
    {
        return part.getOvalTopLeft();
    }

    /**
     * Paints the bound on the {@link Graphics} context.
     * @param g the {@link Graphics} context to paint on
     */
    public void paint(Graphics2D g, boolean selected)
    {
        // Corner handles are drawn only while editing.
        if (!isActive)
        {
            return;
        }

        // paint fancy four corners
        Painter.paintCorners(g, part.getOvalBounds(), Painter.highlightedCornerOutside, Painter.highlightedCornerInside);
    }

    /**
     * Causes to editor to display a popup menu if appropriate.
     *
     * @param parent      the parent component to use for parenting the popup
     * @param pointInView the current point in view coordinates
     * @param pointOnImage the current point on the image
     * @return true if a popup was displayed, otherwise false.
     */
    public boolean displayPopup(Component parent, Point pointInView, Point pointOnImage)
    {
        // This editor never shows a popup.
        return false;
    }

    /**
     * Notifies editor to commit editing and update any associated data sources.
     * @return true if the data source was updated, false if not (most likely it didn't have to be updated)
     */
    public boolean stopEditing()
    {
        // Stopping an editor that is not editing is a no-op that still reports success.
        if (!isActive)
        {
            return true;
        }

        // Cleared before notifying, so a listener that calls back into stopEditing returns early
        // instead of notifying again.
        isActive = false;

        // do we need to send info back to source?
        if (actuallyMadeChanges)
        {
            modificationObservable.notifyChange(association, this, new ImageAssociationModificationHint());
        }

        return true;
    }

    public void mouseMove(Point pointOnImage, boolean isDrag)
    {
    }

// --------------------- Interface ImageAssociationObserver ---------------------

    public void associationCreated(ImageAssociation imageAssociation, Object creator)
    {
    }

    public void associationRemoved(ImageAssociation imageAssociation, Object remover)
    {
        // Reference comparison: only removal of this editor's own association ends editing.
        if (imageAssociation == association)
        {
            stopEditing();
        }
    }

    public void associationModified(ImageAssociation imageAssociation, Object modifier, ImageAssociationModificationHint hint)
    {
        // if the modified association no longer has a label, then stop editing
        if (!imageAssociation.hasLabel())
        {
            stopEditing();
        }
    }

    /**
     * Removing everything always ends editing.
     */
    public void allAssociationsRemoved(Object remover)
    {
        stopEditing();
    }

    /**
     * Indicates a key was pressed during component focus. Only called when editor is active.
     * @param keyEvent the key event that caused the method to fire
     */
    public void keyPressed(KeyEvent keyEvent)
    {
        nudgeHandler.keyPressed(keyEvent);
    }

    /**
     * Indicates a key was released during component focus. Only called when editor is active.
     * @param keyEvent the key event that caused the method to fire
     */
    public void keyReleased(KeyEvent keyEvent)
    {
        nudgeHandler.keyReleased(keyEvent);                
    }

    /**
     * Indicates a key was typed during component focus. Only called when editor is active.
     * @param keyEvent the key event that caused the method to fire
     */
    public void keyTyped(KeyEvent keyEvent)
    {
    }

    /**
     * Used to describe the nudged item to the handler.
     */
    private class OvalNudgedItem implements NudgedItem
    {
        public Point getLocation()
        {
            // A copy is returned so the handler cannot move the stored point directly.
            return new Point(part.getOvalTopLeft());
        }

        /**
         * Sets the current location. The point passed in is assumed free of any sort of exclusion handling.
         * @param location the location to move the item to
         */
        public void setLocation(Point location)
        {
            // Called by the nudge handler with a point already shifted by one step. Every nudge
            // repaints the whole UI.
            if (part.setOvalLocation(location))
            {
                actuallyMadeChanges = true;
            }
            ui.repaintAllComponents();
        }
    }


// -------------------------- OTHER METHODS --------------------------

    public void setAssociation(ImageAssociation association, OvalAssociationPart part)
    {
        // The part is stored even when the association is null.
        this.association = association;
        this.part = part;

        // if null, we're done for now
        if (association == null)
        {
            return;
        }

        // make sure selected
        this.selectionOverlord.selectAllAssociationsByKey(association.getKey(), association, this);
    }

    /**
     * Two editors are equal when their associations are equal. An editor without an association
     * equals nothing, not even itself.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof OvalEditor))
        {
            return false;
        }

        final ImageAssociation isTheirs = ((OvalEditor) other).association;

        if (association == null)
        {
            return false;
        }

        return association.equals(isTheirs);
    }

    public ImageAssociation getAssociation()
    {
        return association;
    }
}
