/*
 * A rule-based edit field that looks like plain text (transparent, no border) until it gains
 * focus. Then it shows as a white, opaque box with black text and a lowered bevel; losing focus
 * returns it to the flat look. It remembers its normal foreground and shows red text while invalid
 * and not being edited.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class SetPointEditField extends RuleBasedEditField {
	private Color foreground;
	private Color invalid = Color.RED;
	private boolean editing = false;
	private boolean isValid = true;
	private static final Border EMPTY_BORDER = 	BorderFactory.createEmptyBorder(2, 2, 2, 2);

	public SetPointEditField() {
		setNonEditMode();
		addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				setEditMode(true);
			}

			public void focusLost(FocusEvent e) {
				setEditMode(false);
			}

		});
	}

	/**
	 * Enabling returns to the flat look; disabling shows the boxed edit look without changing the
	 * editing flag.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		if (b) {
			setNonEditMode();
		} else {
			setEditMode();
		}
	}

	public void setEditMode(boolean edit) {
		editing = edit;
		if (edit) {
			setEditMode();
		} else {
			setNonEditMode();
		}
	}

	/**
	 * The first foreground seen is saved before it is forced to black, so the flat look can
	 * restore it.
	 */
	private void setEditMode() {
		if (foreground == null) {
			foreground = getForeground();
		}

		super.setBackground(Color.WHITE);
		super.setForeground(Color.BLACK);
		setOpaque(true);
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	}

	private void setNonEditMode() {
		if (isValid) {
			super.setForeground(foreground);
		} else {
			super.setForeground(invalid);
		}

		setOpaque(false);
		setBorder(EMPTY_BORDER);
	}


	/**
	 * A separate no-argument overload: it sets the error background through markInvalid(false) and
	 * turns the text red unless the field is being edited.
	 */
	public void markInvalid() {
		if(foreground == null) {
			foreground = getForeground();
		}
		isValid = false;
		super.markInvalid(false);
		if (!editing) {
			super.setForeground(invalid);
		}
	}

	public void markValid() {
		if (foreground == null) {
			foreground = getForeground();
		}

		if (editing) {
			super.setForeground(Color.BLACK);
		} else {
			super.setForeground(foreground);
		}
		super.markValid();
		isValid = true;
	}

	/**
	 * Stores the new normal colour and reapplies the current state. The mark methods use
	 * super.setForeground, so they never call back into this method.
	 */
	public void setForeground(Color foreground) {
		this.foreground = foreground;
		if (isValid) {
			markValid();
		} else {
			markInvalid();
		}
	}

}
