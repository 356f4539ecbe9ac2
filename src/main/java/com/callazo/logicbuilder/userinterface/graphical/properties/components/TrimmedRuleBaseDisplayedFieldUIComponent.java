/*
 * Builds a rule-based text field whose text is kept free of surrounding spaces. setupUI creates
 * the field, installs a ValidationDocument that filters typed characters and re-validates, then
 * adds listeners. On focus loss, blank text is replaced by a single space instead of being saved;
 * any other text is saved. Enter saves, F1 shows help, a right-click opens the popup, and moving
 * the mouse over the field trims its display. initializeField runs last, once the document and
 * listeners are in place.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Rule based text field that displays its value trimmed of surrounding spaces.
 */
public class TrimmedRuleBaseDisplayedFieldUIComponent extends RuleBasedDisplayedFieldUIComponent {

	public TrimmedRuleBaseDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

    protected void setupUI() {
		textField = createField();
        validationDocument = new ValidationDocument(this);
        // The document must be installed before the listeners and initializeField, so every text
        // set later passes through its character filter.
        textField.setDocument(validationDocument);
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				String text = textField.getText().trim();
                // Blank text is never saved; the field is left holding one space and the stored
                // value is not changed.
                if ("".equals(text)) {
                    textField.setText(" ");  // empty values are replaced by a single space
                } else {
				    save();
                }
			}
		});
		textField.addKeyListener(new KeyAdapter() {
			// Reacts on key release rather than key press.
			public void keyReleased(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					save();
				} else if(e.getKeyCode() == KeyEvent.VK_F1) {
					showHelp();
				}
			}
		});
		textField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if(e.getButton() == MouseEvent.BUTTON3) {
					showPopup(textField, e.getPoint());
				}
			}

            @Override
            public void mouseEntered(MouseEvent e) {
                // double check if displayed values need trimming on mouse over
                String text = textField.getText();

                // Replacing the text goes through the ValidationDocument, so the field is
                // re-validated, but nothing is saved here.
                textField.setText(text.trim());
            }
        });
		initializeField();
	}

}
