/*
 * A one-line text editor for a displayed field's value. It loads the value, checks it with the
 * field's own validation, and colours the box and tooltip to match. It writes the text back when
 * focus leaves or Enter is released. setupUI builds the box with a ValidationDocument and focus,
 * key and mouse listeners; setDisplayedField fills it and validates; save pushes edits through
 * displayedField.setValue. In definition mode the box is disabled and a click reports the field to
 * a SelectionListener instead.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.CutCopyPastePopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class RuleBasedDisplayedFieldUIComponent extends com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent {
	protected RuleBasedEditField textField;
	protected ValidationDocument validationDocument;
	/**
	 * Set only while displayedField.setValue runs, so a save triggered from inside that call
	 * returns at once instead of writing again.
	 */
	private boolean isCurrentlySaving = false;
	private MouseListener selectionMouseListener;
	/**
	 * The value last loaded into or written from the box; save compares against it, so unchanged
	 * text causes no write.
	 */
	private String initialValue;

	private boolean isValid;

	public RuleBasedDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
		setupUI();
	}

	protected void setupUI() {
		textField = createField();

		// Replacing the document drops any text the field held, so this happens before any value
		// is loaded.
		validationDocument = new ValidationDocument(this);
		textField.setDocument(validationDocument);
		textField.addFocusListener(new RuleBasedFocusAdapter());
		textField.addKeyListener(new RuleBasedKeyAdapter());
		textField.addMouseListener(new RuleBasedMouseAdapter());

		initializeField();
	}

	protected JComponent getComponentToAugment() {
		return textField;
	}

	protected CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction createCutCopyPasteInteraction() {
		return new CutCopyPastePopupAssistant.TextComponentInteraction(textField);
	}

	protected void initializeField() {
		Border oldBorder = textField.getBorder();
		// Wraps the look-and-feel border with 2 pixels of empty padding on the left and right.
		textField.setBorder(BorderFactory.createCompoundBorder(oldBorder, BorderFactory.createEmptyBorder(0, 2, 0, 2)));
		// Height is read from the UI delegate after the border change and pinned as minimum,
		// preferred and maximum. Layouts can stretch the box sideways up to Integer.MAX_VALUE but
		// never taller.
		int preferredHeight = textField.getUI().getPreferredSize(textField).height;
		textField.setMinimumSize(new Dimension(50, preferredHeight));
		textField.setPreferredSize(new Dimension(50, preferredHeight));
		textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHeight));
		isValid = true;
	}

	protected RuleBasedEditField createField() {
		return new RuleBasedEditField();
	}

	public Object getActualUIObject() {
		return getComponent();
	}

	public void setDisplayedField(DisplayedField displayedField) {
		super.setDisplayedField(displayedField);
		textField.setFont(displayedField.getControlProgramLanguageInfo().getFont());
		// Document validation is off while the text is replaced in code and back on afterwards.
		// The text is set only when it differs, and validate() then runs once on the final text.
		validationDocument.enableValidation(false);
		initialValue = displayedField.getValue();
		if (!displayedField.getValue().equals(textField.getText())) {
			textField.setText(initialValue);
		}
		validationDocument.enableValidation(true);
		// The font may have changed above, so the height limits are recomputed from the new
		// preferred height; the minimum width drops to 25.
		setSize();
		validate();
	}

	protected void setSize() {
		int preferredHeight = textField.getUI().getPreferredSize(textField).height;
		textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHeight));
		textField.setMinimumSize(new Dimension(25, preferredHeight));
	}

	/**
	 * Passes the current text and EditorType.ENUM to the displayed field. A non-null error tints
	 * the box with the warning or error background and shows the localized message as tooltip;
	 * null restores the normal background and clears the tooltip.
	 */
	protected void validate() {
		DisplayedFieldError displayedFieldError = displayedField.validate(textField.getText(), EditorType.ENUM);
		if (displayedFieldError != null) {
			textField.markInvalid(displayedFieldError.isWarning());
			textField.setToolTipText(displayedFieldError.getMessage(getApplicationLanguageInfo()));
			isValid = false;
		} else {
			textField.markValid();
			textField.setToolTipText(null);
			isValid = true;
		}
	}

	/**
	 * Detaches the definition-mode click listener; a null listener is ignored.
	 */
	public void finished() {
		textField.removeMouseListener(selectionMouseListener);
	}

	/**
	 * Read-only boxes and unchanged text are skipped. If getValue differs from the typed text
	 * after setValue, the box is rewritten with the stored value.
	 */
	protected void save() {
		if (!textField.isEditable()) {
			return;
		}
		if (isCurrentlySaving) {
			return;
		}

		String currentValue = textField.getText();
		if (initialValue.equals(currentValue)) {
			return;
		}
		isCurrentlySaving = true;
		// initialValue records the typed text, not any value the field replaced it with.
		initialValue = currentValue;
		displayedField.setValue(currentValue);
		isCurrentlySaving = false;

		if (!displayedField.getValue().equals(currentValue)) {
			textField.setText(displayedField.getValue());
		}

		update();
	}

	/**
	 * Disables the box and swaps in a new click listener, removing the old one first so repeated
	 * calls leave only one. A click reports the field with the third argument true, or false when
	 * Ctrl is held.
	 */
	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		textField.setEnabled(false);
		textField.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				selectionListener.selected(displayedField, RuleBasedDisplayedFieldUIComponent.this, !e.isControlDown());
			}
		};
		textField.addMouseListener(selectionMouseListener);
	}

	public void highlight(boolean isHighlighted, Color highlightColor) {
		RendererConstants.highlightBackground(textField, isHighlighted, highlightColor);
	}

	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(textField);
		// Focus and select-all are posted to the event queue so they run after the tab switch
		// above has been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textField.requestFocus();
				textField.selectAll();
			}
		});
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
		textField.setEditable(editable);
	}

	public boolean isValid() {
		return isValid;
	}

	public String getToolTipText() {
		return textField.getToolTipText();
	}


	protected class RuleBasedFocusAdapter extends FocusAdapter {
		public void focusLost(FocusEvent e) {
			save();
		}
	}

	/**
	 * Acts on key release: Enter commits the text and F1 opens help.
	 */
	protected class RuleBasedKeyAdapter extends KeyAdapter {
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				save();
			} else if (e.getKeyCode() == KeyEvent.VK_F1) {
				showHelp();
			}
		}
	}

	/**
	 * A right-button release opens the popup at the click point.
	 */
	protected class RuleBasedMouseAdapter extends MouseAdapter {
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				showPopup(textField, e.getPoint());
			}
		}
	}

}
