/*
 * Flips dialog-based property editing each time it fires, reading the current state from the
 * interaction and writing back its negation. It extends a synchronized action type and reports
 * TOGGLE_DOCK as its selection ID.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.logicbuilder.userinterface.graphical.simulator.UseDialogEditingInteraction;

import java.awt.event.ActionEvent;

public class ToggleDockPropertiesEditorAction extends
		InternationalizedAbstractSynchronizedAction
{
	private UseDialogEditingInteraction interaction;
	/**
	 * Public key returned by getSelectionID, so other code can recognise this action by comparing
	 * against it.
	 */
	public static final String TOGGLE_DOCK = "toggle-dock";

	public ToggleDockPropertiesEditorAction(LanguageInfo languageInfo, UseDialogEditingInteraction interaction)
	{
		super(languageInfo,
				"dialog-property-editing",
				null,
				"dock-mnemonic",
				null,
				"dock-properties-accelerator");
		this.interaction = interaction;
	}

	public Object getSelectionID()
	{
		return TOGGLE_DOCK;
	}

	public void actionPerformed(ActionEvent e)
	{
		interaction.useDialogEditing(!interaction.isUsingDialogEditing());
	}
}
