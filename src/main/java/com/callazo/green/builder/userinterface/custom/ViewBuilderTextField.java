package com.callazo.green.builder.userinterface.custom;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Layer convenience constructors and functionality onto the Swing JTextField.
 * Do not import javax.swing.JTextField and use it.  Instead, import this class and use it.
 */
public class ViewBuilderTextField extends JTextField {

	/**
	 * Every constructor registers the listener so the field's contents are selected whenever it
	 * gains focus.
	 */
	public ViewBuilderTextField() {
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderTextField(String text) {
		super(text);
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderTextField(int columns) {
		super(columns);
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderTextField(String text, int columns) {
		super(text, columns);
		addFocusListener(new SelectTextFocusListener(this)); 
	}

	public ViewBuilderTextField(Document doc, String txt, int columns) {
		super(doc, txt, columns);
		addFocusListener(new SelectTextFocusListener(this)); 
	}
}
