/*
 * Creates a new manual association for the UI's current association key with only its navigation
 * region part turned on, and starts a navigation region editor on it. It follows the same steps as
 * the label-only action: label text from the UI, the active view's default style, and the
 * overlord's createManualAssociation. Only the part that gets configured and the editor differ. A
 * missing key or a null result from the overlord ends the call with nothing changed.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.navigation.NavigationRegionAssociationPart;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.editors.NewNavigationRegionEditor;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Creates an association from a manual interaction that has just a navigation region
 */
public class CreateManualNavigationRegionAssociationOnlyAction extends AbstractBuilderAction {
    private NodeImageAssociationUI ui;
    private AssociationInteraction interaction;

    public CreateManualNavigationRegionAssociationOnlyAction(NodeImageAssociationUI ui, AssociationInteraction interaction) {
        super("image-association-edit.create-manual-navigation", ui.getTextLookup());

        this.ui = ui;
        this.interaction = interaction;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        createAssociation();
    }

    private ImageAssociation createAssociation() {
        String key = ui.getCurrentAssociationKey();
        if (key == null)
            return null;

        String labelText = ui.getLabelText(key);
        Style viewsStyle = ui.getViewDirector().getActiveView().getViewsDefaultStyle();

        ImageAssociation assoc = ui.getOverlord().createManualAssociation(labelText, key, interaction, viewsStyle);
        if (assoc == null)
            return null;

        // The part is looked up by its PartType and cast to the navigation class to reach its
        // setters; a part of another class would make the cast throw.
        NavigationRegionAssociationPart navigationRegionAssociationPart = (NavigationRegionAssociationPart) assoc.getPart(PartType.NavigationRegion);
        navigationRegionAssociationPart.setEnabled(true);
        // The region starts as an empty list, so the association has no navigation shape yet when
        // the editor is handed over.
        navigationRegionAssociationPart.setNavigationRegion(new ArrayList<>());

        // The editor takes over the UI, and the repaint shows the new association.
        ui.setCurrentEditor(new NewNavigationRegionEditor(assoc, ui));
        ui.repaintAllComponents();
        return assoc;
    }
}
