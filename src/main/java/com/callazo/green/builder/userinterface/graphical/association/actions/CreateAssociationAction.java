/*
 * Creates an image association at the last clicked point. The static helper can be called with any
 * point and returns null, with nothing changed, when no association key is current or an
 * association already exists there. Otherwise it builds the association from the key's label, the
 * active view's default style and the interaction's association types, then repaints.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;

import java.awt.Point;
import java.awt.event.ActionEvent;

public class CreateAssociationAction extends AbstractBuilderAction
{
	private NodeImageAssociationUI ui;
	private AssociationInteraction interaction;

	public CreateAssociationAction(NodeImageAssociationUI ui, AssociationInteraction interaction)
	{
		super("image-association-edit.create-association", ui.getTextLookup());
		this.ui = ui;
		this.interaction = interaction;
	}

	public void actionPerformed(ActionEvent e)
	{
		// The created association or null is discarded here.
		createAssociation(ui.getLastClickedPoint(), ui, interaction);
	}

	public static ImageAssociation createAssociation(Point point, NodeImageAssociationUI ui, AssociationInteraction interaction)
	{
		// making an association
		String key = ui.getCurrentAssociationKey();
		if (key == null)
			return null;

		// if there is already an association at this point, return
		ImageAssociation existingAssociation = ui.getOverlord().getAssociationFromUsersPerspectiveAt(point, false);
		if (existingAssociation != null)
			return null;

		String labelText = ui.getLabelText(key);

		Style viewsStyle = ui.getViewDirector().getActiveView().getViewsDefaultStyle();
		
		// The type set depends on whether the current association can have a color.
		int associationTypes = interaction.getAssociationTypes(ui.canCurrentAssociationHaveColor());
		
		ImageAssociation assoc = ui.getOverlord().makeAssociations(labelText, key, point, associationTypes, interaction, viewsStyle);
		// All components are repainted only when the overlord's makeAssociations has been called.
		ui.repaintAllComponents();
		return assoc;
	}
}
