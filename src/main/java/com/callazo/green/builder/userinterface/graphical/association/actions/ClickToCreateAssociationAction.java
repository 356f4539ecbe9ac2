/*
 * Toggles auto-select-next mode in the association tree. A repeated-association editor is created
 * on first use and kept afterward. The toggle takes effect only when no editor is active or this
 * editor is the current one; otherwise nothing changes, including the pane's flag.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.userinterface.graphical.association.DatabasePane;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.builder.userinterface.graphical.association.editors.RepeatedAssociationEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

public class ClickToCreateAssociationAction extends AbstractBuilderAction
{
	private NodeImageAssociationUI ui;
	private DatabasePane pane;
	private AssociationInteraction interaction;
	private RepeatedAssociationEditor editor;

	public ClickToCreateAssociationAction(NodeImageAssociationUI ui, LanguageInfo lookup,
	                                      DatabasePane pane, AssociationInteraction interaction)
	{
		super("image-association-tree.auto-select-next-node", lookup);
		this.ui = ui;
		this.pane = pane;
		this.interaction = interaction;
	}

	public void actionPerformed(ActionEvent e)
	{
		/* this method toggles false <-> true */
		boolean isEnabled = !pane.isAutoSelectNextAfterAssociation();
		// The new state is the inverse of the pane's flag, so each invocation flips it.
		enableAutoSelect(isEnabled);
	}

	public void enableAutoSelect(boolean isEnabled)
	{
		// When another editor is current, the call does nothing and the pane's flag keeps its old
		// value.
		if (ui.getCurrentEditor() == null || ui.getCurrentEditor() == editor)
		{
			if (editor == null) editor = new RepeatedAssociationEditor(ui, interaction);
			pane.setAutoSelectNextAfterAssociation(isEnabled);
			editor.activate(isEnabled);

			// Enabling installs this editor as the current one; disabling ends editing through the
			// UI.
			if (isEnabled)
				ui.setCurrentEditor(editor);
			else
				ui.stopEditing();
		}
	}

	/**
	 * Reports the pane's flag rather than a state kept by this action.
	 */
	public boolean getValue()
	{
		return pane.isAutoSelectNextAfterAssociation();

	}

}
