package com.callazo.green.builder.userinterface.custom;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * When used as a FocusListener for JTextComponent, all text shall be highlighted when the JTextComponent
 * gains focus or highlighting is removed when the focus is lost.
 */
public final class SelectTextFocusListener implements FocusListener {
	/**
	 * Selection is applied to this component only.
	 */
	private JTextComponent textComponent;

	public SelectTextFocusListener(JTextComponent textComponent) {
		this.textComponent = textComponent;
	}

	@Override
	public void focusGained(FocusEvent e) { // select all
		final String content = textComponent.getText();
		// Selection is skipped when the component reports null text.
		if (content != null) {
			SwingUtilities.invokeLater(new Runnable() {
				// selection is deferred until after the focus event has been processed
				@Override
				public void run() {
					textComponent.selectAll();
				}
			});
		}	
	}


	@Override
	public void focusLost(FocusEvent e) { // select none
		// Collapses the selection to the start so no text stays highlighted after focus moves
		// away.
		textComponent.select(0, 0);
	}

}
