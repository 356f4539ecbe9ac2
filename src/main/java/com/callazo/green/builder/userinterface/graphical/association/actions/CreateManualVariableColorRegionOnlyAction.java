/*
 * Adds a variable-color-region-only association at the last point clicked in the UI, unless that
 * point already belongs to an association. Unlike the other manual create actions, it calls the
 * overlord's makeAssociations with the click point. It then turns off the label, auto label line
 * and navigation region flags and sends one change notice through the UI's modification
 * observable. Nothing is added when no association key is chosen.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationModificationHint;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Point;
import java.awt.event.ActionEvent;

/**
 * Creates an association with just a variable color region from a manual interaction.
 */
public class CreateManualVariableColorRegionOnlyAction extends AbstractBuilderAction {
    private final NodeImageAssociationUI ui;
    private final AssociationInteraction interaction;

    public CreateManualVariableColorRegionOnlyAction(NodeImageAssociationUI ui, AssociationInteraction interaction) {
        super("image-association-edit.create-manual-variable-color", ui.getTextLookup());

        this.ui = ui;
        this.interaction = interaction;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Point point = ui.getLastClickedPoint();

        String key = ui.getCurrentAssociationKey();
        if (key == null)
            return;

        // If the click is on a pixel already in an existing association, nothing new is added.
        ImageAssociation existingAssoc = ui.getOverlord().getAssociationFromUsersPerspectiveAt(point, false);
        if (existingAssoc != null)
            return;

        String labelText = ui.getLabelText(key);
        Style viewsStyle = ui.getViewDirector().getActiveView().getViewsDefaultStyle();

        // The value is only passed on as makeAssociations' fourth argument; this class does not
        // use it otherwise.
        int associations = 7;
        // The result is cast to ImageAssociationWithNode to reach the hasLabel, hasAutoLabelLine
        // and hasNavigationRegion setters.
        ImageAssociationWithNode assoc = (ImageAssociationWithNode) ui.getOverlord().makeAssociations(labelText, key, point, associations, interaction, viewsStyle);
        assoc.hasLabel(false);
        assoc.hasAutoLabelLine(false);
        assoc.hasNavigationRegion(false);

        // The hint's three flags match the three settings changed just above. The association is
        // passed as both the changed object and the source of the notice.
        ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
        hint.setUsesAutoLabelLineChanged();
        hint.setUsesLabelChanged();
        hint.setUsesNavigationRegionChanged();
        ui.getModificationObserverable().notifyChange(assoc, assoc, hint);

        ui.repaintAllComponents();
    }
}
