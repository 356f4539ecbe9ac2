/*
 * Menu action that asks the database pane to expand a branch of its tree when fired. The label key
 * and text lookup go to the base action, and the pane does all of the tree work.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions.tree;

import com.callazo.green.builder.userinterface.graphical.association.DatabasePane;
import com.callazo.green.builder.userinterface.graphical.association.actions.AbstractBuilderAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

public class ExpandBranchAction extends AbstractBuilderAction {
	private DatabasePane pane;

	/**
	 * Creates a new ExpandBranchAction object.
	 */
	public ExpandBranchAction(LanguageInfo textLookup, DatabasePane pane) {
		super("image-association-tree.expand-branch", textLookup);

		this.pane = pane;
	}

	/**
	 * Ignores the event and forwards straight to the pane.
	 */
	public void actionPerformed(ActionEvent e) {
		pane.expandBranch();
	}
}
