/*
 * Declares one accessor that hands an editor's close button to callers.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import javax.swing.JButton;

public interface CloseScreenEditor {
	public JButton getCloseButton();
}
