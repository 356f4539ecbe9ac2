/*
 * Asks the user, through a yes/no question dialog, whether a screen should be removed.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.foundation.interaction.RemoveScreenInteraction;
import com.callazo.green.common.MultilineLabel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;

public class SwingRemoveScreenInteraction implements RemoveScreenInteraction
{
	private Component parent;

	public SwingRemoveScreenInteraction(Component parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean promptToRemoveScreen(String title, String message)
	{
		final MultilineLabel messageLabel = new MultilineLabel(message);
		// The fixed 350x60 size makes the multiline label wrap long messages instead of stretching
		// the dialog.
		messageLabel.setPreferredSize(new Dimension(350, 60));

		int confirmation = JOptionPane.showConfirmDialog(parent, messageLabel, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Only an explicit Yes returns true; No, or closing the dialog, returns false.
		return confirmation == JOptionPane.YES_OPTION;
	}
}
