/*
 * Creates a new manual association for the association key currently chosen in the UI, with its
 * label switched on, then hands it to a new label editor. The association's label text comes from
 * the UI for that key, and its style is the active view's default style. The overlord builds the
 * association from that text, the key and the interaction. Nothing happens when no key is chosen
 * or the overlord returns null.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.editors.NewLabelEditor;

import java.awt.event.ActionEvent;

/**
 * Creates an association with just a label from a manual interaction
 */
public class CreateManualLabelAssociationOnlyAction extends AbstractBuilderAction {
    private NodeImageAssociationUI ui;
    private AssociationInteraction interaction;

    public CreateManualLabelAssociationOnlyAction(NodeImageAssociationUI ui, AssociationInteraction interaction) {
        super("image-association-edit.create-manual-label", ui.getTextLookup());

        this.ui = ui;
        this.interaction = interaction;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        createAssociation();
    }

    /**
     * Returns the new association, or null at either early exit; actionPerformed discards the
     * result.
     */
    private ImageAssociation createAssociation() {
        String key = ui.getCurrentAssociationKey();
        if (key == null)
            return null;

        String labelText = ui.getLabelText(key);
        Style viewsStyle = ui.getViewDirector().getActiveView().getViewsDefaultStyle();

        ImageAssociation assoc = ui.getOverlord().createManualAssociation(labelText, key, interaction, viewsStyle);
        if (assoc == null)
            return null;
        // Only the label flag is set here; the overlord's create call does not take it as an
        // input.
        assoc.hasLabel(true);
        // The editor replaces the UI's current editor and shares its selection overlord and
        // modification observable; the repaint draws the new association.
        ui.setCurrentEditor(new NewLabelEditor(ui, assoc, ui.getOverlord().getSelectionOverlord(), ui.getModificationObserverable()));
        ui.repaintAllComponents();

        return assoc;
    }
}
