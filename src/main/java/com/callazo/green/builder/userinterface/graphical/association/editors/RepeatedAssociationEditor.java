package com.callazo.green.builder.userinterface.graphical.association.editors;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.actions.CreateAssociationAction;
import com.callazo.green.builder.userinterface.graphical.association.actions.RemoveSelectedAssociationsAction;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;

public class RepeatedAssociationEditor implements Editable
{
    private NodeImageAssociationUI ui;
    private AssociationInteraction interaction;
    private boolean isActive = false;

// --------------------------- CONSTRUCTORS ---------------------------

    public RepeatedAssociationEditor(NodeImageAssociationUI ui, AssociationInteraction interaction)
    {
        this.ui = ui;
        this.interaction = interaction;
    }

// ------------------------- INTERFACE METHODS -------------------------


// --------------------- Interface Editable ---------------------

    public boolean contains(Point pointOnImage)
    {
        // While active this editor claims every point on the image, so all clicks come here.
        return isActive;
    }

    public void handleClick(Point pointOnImage, int clickCount, boolean isRightButtonDown, boolean isShiftKeyDown)
    {
        if (!isActive)
        {
            return;
        }
        // Right-click removes the association at the point, and any other click creates one there.
        if (isRightButtonDown)
        {
            RemoveSelectedAssociationsAction.removeAssociation(pointOnImage, ui);
        }
        else
        {
            final ImageAssociation newAssociation = CreateAssociationAction.createAssociation(pointOnImage, ui, interaction);

            // if one created, then handle shift key
            if (newAssociation != null && isShiftKeyDown)
            {
                final ImageAssociationModificationHint hint = new ImageAssociationModificationHint();

                // want no bound label line
                ((ImageAssociationWithNode) newAssociation).hasAutoLabelLine(false);
                hint.setUsesAutoLabelLineChanged();

                // The list includes the new association, so a size over 1 means the key was
                // already in use.
                final List similarAssociation = ui.getOverlord().getImageMap().getAllAssocations(newAssociation.getKey());

                // Example: one existing association with this key plus the new one gives size 2,
                // so the new one is shown without a label.
                if (similarAssociation.size() > 1)
                {
                    newAssociation.hasLabel(false);
                    hint.setUsesLabelChanged();
                }

                // The hint flags tell listeners exactly which properties were changed.
                ui.getModificationObserverable().notifyChange(newAssociation, this, hint);
            }
        }
    }

    public void startEditing(Point pointOnImage)
    {
    }

    public void setLocation(Point pointOnImage, Graphics g)
    {
    }

    /**
     * Returns the location of the item's bound in image coordinates.
     * @return the location of the item's bound
     */
    public Point getLocation()
    {
        return null;
    }

    /**
     * Returns the current (as of time request was made) location of the item's bound in image coordinates for display to the user. For example, if
     * their are user names associated with points then returning them here would make sense.
     * @return the location of the item's bound
     */
    public Point getUserLocation()
    {
        return null;
    }

    /**
     * Paints the bound on the {@link Graphics} context.
     * @param g the {@link Graphics} context to paint on
     */
    public void paint(Graphics2D g, boolean selected)
    {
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
        return true;
    }

    /**
     * Notifies editor to commit editing and update any associated data sources.
     * @return true if the data source was updated, false if not (most likely it didn't have to be updated)
     */
    public boolean stopEditing()
    {
        // While active this does nothing and returns false. The cursor is restored only once
        // activate(false) has been called.
        if (isActive)
        {
            return false;
        }

        ui.getImageComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        return true;
    }

    /**
     * Lets the editor know of any mouse movement regardless of buttons being pushed or not.
     *
     *
     * @param pointOnImage the point of where the mouse was moved to
     * @param buttonPushed true if any mouse button is down
     */
    public void mouseMove(Point pointOnImage, boolean buttonPushed)
    {
        // change cursor to indicate creation possible
        ui.getImageComponent().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    /**
     * Indicates a key was typed during component focus. Only called when editor is active.
     * @param keyEvent the key event that caused the method to fire
     */
    public void keyTyped(KeyEvent keyEvent)
    {
    }

    /**
     * Indicates a key was pressed during component focus. Only called when editor is active.
     * @param keyEvent the key event that caused the method to fire
     */
    public void keyPressed(KeyEvent keyEvent)
    {
    }

    /**
     * Indicates a key was released during component focus. Only called when editor is active.
     * @param keyEvent the key event that caused the method to fire
     */
    public void keyReleased(KeyEvent keyEvent)
    {
    }

// -------------------------- OTHER METHODS --------------------------

    public void activate(boolean active)
    {
        // Controls both contains and handleClick: an inactive editor ignores clicks and claims no
        // points.
        isActive = active;
    }
}
