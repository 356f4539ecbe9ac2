package com.callazo.green.builder.userinterface.custom;

import java.awt.Component;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Layers convenience constructors and functionality onto the Swing JComboBox.
 * Do not import javax.swing.JComboBox and use it.  Instead, import this class and use it.
 *
 * @param <E> the type of object contained in the combo box, typically a string
 */
public class ViewBuilderComboBox<E> extends JComboBox<E> {

	public ViewBuilderComboBox() {
		super();
		setupTextFocusListener();
	}

	public ViewBuilderComboBox(E[] items) {
		super(items);
		setupTextFocusListener();
	}

	public ViewBuilderComboBox(Vector<E> items) {
		super(items);
		setupTextFocusListener();
	}

	public ViewBuilderComboBox(ComboBoxModel<E> aModel) {
		super(aModel);
		setupTextFocusListener();
	}

	// if the editor component is a text component, add SelectTextFocusListener that will cause its text
	// to be highlighted when focus is gained (and removed when focus is lost)
	private void setupTextFocusListener() {
		// Only the editor present at construction gets the listener; a later setEditor call would
		// not receive one.
		Component editorComp = getEditor().getEditorComponent();
		if (editorComp instanceof JTextComponent) {
			editorComp.addFocusListener(new SelectTextFocusListener((JTextComponent) editorComp));
		}
	}
}
