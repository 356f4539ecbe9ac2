/*
 * Menu action that asks the database pane to collapse its whole tree when fired. The label key and
 * text lookup go to the base action, and the pane does all of the tree work.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions.tree;

import com.callazo.green.builder.userinterface.graphical.association.DatabasePane;
import com.callazo.green.builder.userinterface.graphical.association.actions.AbstractBuilderAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.ActionEvent;

public class CollapseTreeAction extends AbstractBuilderAction {
	private DatabasePane pane;

	/**
	 * Creates a new CollapseTreeAction object.
	 */
	public CollapseTreeAction(LanguageInfo textLookup, DatabasePane pane) {
		super("image-association-tree.collapse-tree", textLookup);

		this.pane = pane;
	}

	/**
	 * Ignores the event and forwards straight to the pane.
	 */
	public void actionPerformed(ActionEvent e) {
		pane.collapseTree();
	}
}
