/*
 * Binds Ctrl+Shift+Alt+G on the given component to a toggle that turns the display of tree node
 * aliases in the database pane on and off.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions.tree;

import com.callazo.green.builder.userinterface.graphical.association.DatabasePane;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ShowTreeNodeAliasAction extends AbstractAction {
	private JComponent   	parent = null;
	private DatabasePane    pane = null;

	/**
	 * Starts false, so the first key press passes true to the pane; the flag is kept only here and
	 * is not read back from the pane.
	 */
	private boolean			onOff  = false;
	private KeyStroke   	keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK + KeyEvent.ALT_MASK);

	public ShowTreeNodeAliasAction(JComponent parent, DatabasePane pane) {
		this.parent = parent;
		this.pane = pane;

		init();
	}

	private void init() {
		// WHEN_IN_FOCUSED_WINDOW fires the binding whenever the parent's window has focus, not
		// only when the parent itself does.
		parent.registerKeyboardAction(this, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void actionPerformed(ActionEvent actionEvent) {
		onOff = !onOff;
		pane.showTreeNodeAlias(onOff);
	}
}
