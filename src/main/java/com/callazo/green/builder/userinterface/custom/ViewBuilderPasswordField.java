package com.callazo.green.builder.userinterface.custom;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

/**
 * Layers convenience constructors and functionality onto the Swing JPasswordField.
 * Do not import javax.swing.JPasswordField and use it.  Instead, import this class and use it.
 */
public class ViewBuilderPasswordField extends JPasswordField {

	/**
	 * Every constructor registers the listener so the field's contents are selected whenever it
	 * gains focus.
	 */
	public ViewBuilderPasswordField() {
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderPasswordField(String text) {
		super(text);
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderPasswordField(int columns) {
		super(columns);
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderPasswordField(String text, int columns) {
		super(text, columns);
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderPasswordField(Document doc, String txt, int columns) {
		super(doc, txt, columns);
		addFocusListener(new SelectTextFocusListener(this)); 
	}
}
