/*
 * Deletes the focused image association, either that one alone or every association that shares
 * its key, then restores a row selection and repaints. The menu action asks which only when Shift
 * is held and more than one association is selected. The Delete key, registered on the parent
 * dialog, never asks. A static helper removes the association at a given point in the same way.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.interaction.RemoveAssociationInteraction;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class RemoveSelectedAssociationsAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;
    private RemoveAssociationInteraction interaction;

    public RemoveSelectedAssociationsAction(final JDialog parent, final NodeImageAssociationUI ui, RemoveAssociationInteraction interaction)
    {
        super("image-association-edit.remove-selected-association", ui.getTextLookup());
        this.ui = ui;
        this.interaction = interaction;

        parent.getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Delete removes nothing while an editor is active.
                if (ui.getCurrentEditor() == null)
                    removeAssociations(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Shift on the triggering event enables the single-or-all prompt.
        boolean shift = (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0;
        removeAssociations(shift);
    }

    private void removeAssociations(boolean prompt)
    {
        int count = ui.getOverlord().getSelectionOverlord().getSelectedCount();
        if (count == 0)
            return;
        
        ImageAssociation association = ui.getOverlord().getSelectionOverlord().getFocusedAssociation();
        // The row is captured before removal because removal changes the rows; it is used
        // afterward to reselect near the same position.
        int firstSelectedRow = ui.getFirstSelectedAssociationRowIndex();
        
        // 1 removes the single instance, 2 removes all instances
        int result;
        // A count of 1 always removes just the focused association. A count of 3 with Shift asks
        // the interaction, and any answer other than 1 or 2 returns with no removal or repaint.
        if (count < 2)
            result = 1;
        else if (prompt)
            result = interaction.removeAllOrSingle(association);
        else
            result = 1;

        switch (result)
        {
            case 1:
                ui.getOverlord().removeAssociation(association);
                break;
            case 2:
                ui.getOverlord().removeAllAssociations(association.getKey());
                break;
            default:
                return;
        }

        ui.selectAssociationAvailableRowIndex(firstSelectedRow);
        ui.repaintAllComponents();
    }

    /**
     * Removes the association found at the given point, looked up from the user's perspective,
     * then reselects and repaints as above.
     */
    public static void removeAssociation(Point point, NodeImageAssociationUI ui)
    {
        int firstSelectedRow = ui.getFirstSelectedAssociationRowIndex();
        ImageAssociation assocToRemove = ui.getOverlord().getAssociationFromUsersPerspectiveAt(point, true);
            
        ui.getOverlord().removeAssociation(assocToRemove);
        ui.selectAssociationAvailableRowIndex(firstSelectedRow);
        ui.repaintAllComponents();
    }
}
