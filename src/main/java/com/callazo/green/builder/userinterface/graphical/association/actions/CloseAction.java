/*
 * Action labeled through the "image-association-file.close" key that hands closing to the control
 * interaction.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.interaction.ImageAssociationControlInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

public class CloseAction extends AbstractBuilderAction
{
	private ImageAssociationControlInteraction interaction;

	public CloseAction(LanguageInfo lookup, ImageAssociationControlInteraction interaction)
	{
		super("image-association-file.close", lookup);

		this.interaction = interaction;
	}

	public void actionPerformed(ActionEvent e)
	{
		interaction.close();
	}
}
