/*
 * A JTextField that shows validation state through its background and remembers the last ordinary
 * background, so it can restore it once the text is valid again.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.UIManager;

public class RuleBasedEditField extends JTextField {
	/**
	 * Last background passed to setBackground other than ERROR_BACKGROUND. WARNING_BACKGROUND can
	 * land here, which is why markValid tests for it.
	 */
	private Color background;

	public static final String TEXT_BACKGROUND = "TextField.background";
	public static final String INACTIVE_TEXT_BACKGROUND = "TextField.inactiveBackground";

	public void markInvalid(boolean isWarning) {
		if (isWarning) {
			setBackground(DisplayedFieldUIComponentConstants.WARNING_BACKGROUND);
		} else {
			setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
		}
	}

	public void markValid() {
		String backgroundValue = INACTIVE_TEXT_BACKGROUND;
		if (isEnabled() && isEditable()) {
			backgroundValue = TEXT_BACKGROUND;
		}
		// A look-and-feel colour is read only when nothing usable is remembered. The key is
		// TextField.inactiveBackground unless the field is both enabled and editable.
		if (background == null || background == DisplayedFieldUIComponentConstants.ERROR_BACKGROUND || background == DisplayedFieldUIComponentConstants.WARNING_BACKGROUND) {
			background = UIManager.getColor(backgroundValue);
		}
		setBackground(background);
	}

	public void setBackground(Color bg) {
		super.setBackground(bg);
		if (bg != DisplayedFieldUIComponentConstants.ERROR_BACKGROUND) {
			background = bg;
		}
	}
}
