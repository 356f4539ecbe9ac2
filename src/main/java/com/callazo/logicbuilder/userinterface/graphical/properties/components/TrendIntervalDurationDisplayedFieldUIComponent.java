/*
 * Edits a duration as text under the mask "##:##:##" and stores it in the displayed field as a
 * count of hundredths of a second. setDisplayedField reads the stored hundredths, divides by 100,
 * formats the seconds with TimeUtility and shows them; every document change then re-runs
 * validate, which converts the text back to hundredths and asks the displayed field to check it.
 * Losing focus or pressing Enter writes the converted value back through setValue, but only while
 * the field is editable. The text field is created in setupUI, so every other method depends on
 * setupUI having run first.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.TimeUtility;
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

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class TrendIntervalDurationDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {
	private JFormattedTextField formattedTextField;
	private DocumentListener documentListener;
	private MouseListener selectionMouseListener;

	public TrendIntervalDurationDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	@Override
	protected void setupUI() {
		// Starts as null so the exception message can include it; if the MaskFormatter constructor
		// rejects the mask, the message reports null.
		MaskFormatter formatter = null;
		try {
			formatter = new MaskFormatter("##:##:##");
			// Unfilled mask positions show as '0' rather than a space, so a partly typed duration
			// still reads as digits.
			formatter.setPlaceholderCharacter('0');
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Bad duration formatter: " + formatter);
		}

		formattedTextField = new JFormattedTextField(formatter);

		// Any insert, removal or attribute change re-validates at once, so the background and
		// tooltip follow each keystroke.
		documentListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				validate();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				validate();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				validate();
			}
		};
		formattedTextField.getDocument().addDocumentListener(documentListener);

		// Height is pinned to 20 pixels; the unbounded maximum width lets layouts stretch the
		// field sideways only.
		formattedTextField.setPreferredSize(new Dimension(formattedTextField.getPreferredSize().width,20));
		formattedTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE,20));

		// Focus loss commits the typed duration, as Enter does below.
		formattedTextField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				setValue();
			}
		});

		formattedTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					setValue();
				} else if(e.getKeyCode() == KeyEvent.VK_F1) {
					showHelp();
				}
			}
		});

		formattedTextField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Only a right-button (BUTTON3) release opens the popup menu.
				if(e.getButton() == MouseEvent.BUTTON3) {
					showPopup(formattedTextField, e.getPoint());
				}
			}
		});
	}

	@Override
	protected JComponent getComponentToAugment() {
		return formattedTextField;
	}

	@Override
	protected CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction createCutCopyPasteInteraction() {
		return new CutCopyPastePopupAssistant.TextComponentInteraction(formattedTextField);
	}

	/**
	 * Returns without writing when the field is read-only, so a focus loss or Enter on a locked
	 * field leaves the stored value untouched.
	 */
	private void setValue() {
		if(!formattedTextField.isEditable()) {
			return;
		}
		String stringValue = getStoredValue();
		displayedField.setValue(stringValue);
	}

	/**
	 * Empty text yields "" with no conversion; otherwise the text is turned into whole seconds and
	 * multiplied by 100, so a duration of 90 seconds is stored as "9000".
	 */
	private String getStoredValue() {
		// we need to translate from the displayed duration form to hundredths of a second
		// which is the form stored in the control program.
		// get duration as numeric seconds
		String value = formattedTextField.getText();
		if(value.equals("")) {
			return "";
		}

		int seconds = TimeUtility.convertDurationToSeconds(value);
		// convert to hundredths
		seconds = seconds*100;
		// get string value of those hundredths
		String stringValue = Integer.toString(seconds);
		return stringValue;
	}

	public Object getActualUIObject() {
		return getComponent();
	}

	public void setDisplayedField(DisplayedField displayedField) {
		super.setDisplayedField(displayedField);

		// The stored value must be an integer string, or parseInt throws NumberFormatException; an
		// empty value also throws here.
		int hundredths = Integer.parseInt(displayedField.getValue());

		// convert hundredths to seconds
		int numberOfSeconds = hundredths/100;

		// display duration
		String stringValue = TimeUtility.convertSecondsToDuration(numberOfSeconds, true);
		// Replacing the text fires the document listener, so validation already runs during this
		// call.
		formattedTextField.setText(stringValue);

		// set font
		formattedTextField.setFont(displayedField.getControlProgramLanguageInfo().getFont());

		// Runs validation once more after the font is set, so the colour and tooltip match the
		// value just loaded.
		validate();
	}

	/**
	 * Disables the text field and swaps in a single click-to-select listener; removing the
	 * previous one first keeps repeated calls from stacking listeners. A plain click passes true
	 * as the last argument, and a Ctrl-click passes false.
	 */
	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		formattedTextField.setEnabled(false);
		formattedTextField.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				selectionListener.selected(displayedField, TrendIntervalDurationDisplayedFieldUIComponent.this, !e.isControlDown());
			}
		};
		formattedTextField.addMouseListener(selectionMouseListener);
	}

	public void highlight(boolean isHighlighted, Color highlightColor) {
		RendererConstants.highlightBackground(formattedTextField, isHighlighted, highlightColor);
	}

	/**
	 * Detaches the definition-mode listener; when no definition mode was set it is null and the
	 * removal does nothing.
	 */
	public void finished() {
		formattedTextField.removeMouseListener(selectionMouseListener);
	}

	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(formattedTextField);
		// Deferred with invokeLater so the focus request and select-all run after the tab switch
		// is processed; selecting all lets typing replace the whole duration.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				formattedTextField.requestFocus();
				formattedTextField.selectAll();
			}
		});
	}

	public void setEditable(boolean editable) {
		super.setEditable(editable);
		formattedTextField.setEditable(editable);
	}
	/**
	 * Checks the value in stored form (hundredths) against the TREND editor rules; on error the
	 * message, in the application language, becomes the tooltip, and on success the tooltip is
	 * cleared.
	 */
	public void validate() {
		String value = getStoredValue();
		DisplayedFieldError displayedFieldError = displayedField.validate(value, EditorType.TREND);
		if(displayedFieldError != null) {
			markInvalid();
			formattedTextField.setToolTipText(displayedFieldError.getMessage(getApplicationLanguageInfo()));
		} else {
			markValid();
			formattedTextField.setToolTipText(null);
		}
	}

	private void markInvalid() {
		formattedTextField.setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
	}

	private void markValid() {
		// Restores the look-and-feel's default text field background rather than a fixed colour.
		formattedTextField.setBackground(UIManager.getColor("TextField.background"));
	}

	/**
	 * @return The formatted string value (HH:MM:SS) entered in the field.
	 */
	public String getFormattedValue() {
		return formattedTextField.getText();
	}

	/**
	 * @return The DisplayedField the UI Component believes it's representing.
	 */
	public DisplayedField getDisplayedField() {
		return displayedField;
	}
}
