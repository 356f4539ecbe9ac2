/*
 * Flips an association interaction between schematic and normal mode when fired, and reports the
 * interaction's current mode as its selected state so that a toggle control can mirror it.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

/**
 * Toggles the schematic mode of an association interaction.
 */
public class ToggleSchematicModeAction extends AbstractBuilderAction {

	private AssociationInteraction ai;

	/**
	 * Creates a new ToggleSchematicModeAction object.
	 */
	public ToggleSchematicModeAction(AssociationInteraction ai, LanguageInfo textLookup) {
		super("image-association-edit.toggle-schematic-mode", textLookup);

		this.ai = ai;
	}

	/**
	 * Reads the current mode and writes back its negation, so repeated firings alternate the mode.
	 */
	public void actionPerformed(ActionEvent e) {
		ai.setSchematicMode(!ai.isSchematicMode());
	}

	public boolean isSelected() {
		return ai.isSchematicMode();
	}
}
