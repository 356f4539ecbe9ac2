package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.TimeUtility;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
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
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.MaskFormatter;

/**
 * A displayed field component that allows the user to edit a duration field whose value is in
 * seconds.
 */
public class DurationDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent {

	/**
     * Use to indicate what kind of data the duration is supposed to represent.
     */
    public enum Type {
		Minutes,
		Seconds,
		Milliseconds
	}

	/**
	 * A formatted text field which allows for the property being edited to be marked invalid if some external
	 * validation check fails.
	 */
	private FormattedTextFieldEx formattedTextField;

	/**
     * Indicates what kind of time the duration represents
     */
    private Type type;

	/**
	 * Whether we are showing three fields (HH::MM::SS) or just two (HHH:MM).
	 */
	private boolean showThreeFields;

	/**
	 * Listener to set this display field as having been selected
	 */
	private MouseListener selectionMouseListener;


	/**
	 * Constructs a new component.
	 *
	 * @param type the type of duration.
	 * @param showThreeFields if true we show three fields (HH::MM::SS) otherwise we only show two fields (HHH:MM)
	 * @param applicationLanguageInfo the application language information.
	 * @param externalPopupAssistant the assistant used for external popups.
	 */
	public DurationDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo,
			FrameParentHTMLViewer frameParentHTMLViewer,
			Type type,
			boolean showThreeFields,
            ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
		this.type = type;
		this.showThreeFields = showThreeFields;
	}

	/**
	 * Creates the UI components.
	 */
	@Override
	protected void setupUI() {
		// The mask is fixed once at setup. Padding with '0' means blank positions read as zeros
		// rather than spaces, so the text always parses as digits.
		MaskFormatter formatter = null;
		try {
			if (showThreeFields) {
				formatter = new MaskFormatter("##:##:##");
			} else {
				formatter = new MaskFormatter("##:##");
			}
			formatter.setPlaceholderCharacter('0');
		} catch (Exception e) {
			e.printStackTrace();
			// Placed in the catch so that formatter is still null when the message is built.
			throw new RuntimeException("Bad duration formatter: " + formatter);
		}

		formattedTextField = new FormattedTextFieldEx(formatter);
		formattedTextField.setPreferredSize(new Dimension(formattedTextField.getPreferredSize().width,20));
		formattedTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

		formattedTextField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				setValue();
			}
		});
		formattedTextField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					setValue();
				} else if (e.getKeyCode() == KeyEvent.VK_F1) {
					showHelp();
				}
			}
		});
		formattedTextField.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					showPopup(formattedTextField, e.getPoint());
				}
			}
		});
	}

    @Override
    protected JComponent getComponentToAugment() {
        return formattedTextField;
    }

    /**
	 * Sets the value of the duration in seconds.
	 */
	private void setValue() {

		// Skipped when read-only; focus loss would otherwise write back whatever the field shows.
		if (!formattedTextField.isEditable()) return;

		int seconds = TimeUtility.convertDurationToSeconds(formattedTextField.getText());
		// In milliseconds mode the stored value is seconds times 1000. Example: "00:01:30" becomes
		// 90 s, stored as "90000". Minutes mode is not scaled here.
		if (type == Type.Milliseconds) seconds *= 1000;
		displayedField.setValue(Integer.toString(seconds));
		validate();
	}

    /**
	 * Gets the JComponent used by this component.
	 *
	 * @return the JComponent.
	 */
    @Override
    public Object getActualUIObject() {
		return getComponent();
	}

	/**
	 * Sets the DisplayedField the displays the time.
	 */
	@Override
	public void setDisplayedField( DisplayedField displayedField ) {
		super.setDisplayedField(displayedField);

		String value = displayedField.getValue();
		// The value must be an integer string, or parseInt throws. Millisecond values are
		// truncated to whole seconds; for example, 1999 becomes 1.
		int secondsInt = Integer.parseInt(value);
		if (type == Type.Milliseconds) secondsInt = secondsInt / 1000;

		// 6039 s is 99 minutes 99 seconds in a two-position-per-part mask. Larger two-field values
		// switch to a three-digit first field. The switch is one-way and is never reverted for a
		// smaller later value.
		if (!showThreeFields && secondsInt > 6039) {
			try {
				MaskFormatter formatter = new MaskFormatter("###:##");
				formatter.setPlaceholderCharacter('0');
				formattedTextField.resetFormatter(formatter);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		String durationInSeconds = TimeUtility.convertSecondsToDuration(secondsInt, showThreeFields);
		formattedTextField.setText(durationInSeconds);
		formattedTextField.setFont(displayedField.getControlProgramLanguageInfo().getFont());

		// Shows invalid stored values immediately, not only after an edit.
		validate();
	}

	/**
     * Sets the component to definition mode which means it is hooked up to a definition so just marks as "selectable".
     *
     * @param selectionListener  the SelectionListener that gets notified when a displayed field or UIComponent is selected.
     */
    @Override
    public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		formattedTextField.setEnabled(false);
		formattedTextField.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				selectionListener.selected(displayedField,
						DurationDisplayedFieldUIComponent.this,
						!e.isControlDown());
			}
		};
		formattedTextField.addMouseListener(selectionMouseListener);
	}

	/**
     * Highlights this duration field UIComponent.
     *
     * @param isHighlighted whether the displayed field should be highlighted or not..
     * @param highlightColor the color to use to highlight.
     */
    @Override
    public void highlight(boolean isHighlighted, Color highlightColor) {
		RendererConstants.highlightBackground(formattedTextField,
				isHighlighted,
				highlightColor);
	}

    /**
	 * Finishes this component.  This is called before this component is thrown away
	 * or put into an unusable state.
	 */
	public void finished() {
		formattedTextField.removeMouseListener(selectionMouseListener);
	}

	/**
	 * Sets the focus on the editor.  The implementation should make sure the appropriate
	 * editor is active.
	 */
	@Override
	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(formattedTextField);
		// Focus and select-all are deferred so that they run after the tab that holds the field
		// has become visible.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				formattedTextField.requestFocus();
				formattedTextField.selectAll();
			}
		});
	}

	/**
     * Sets whether the underlying component is editable or not.  If the component is not editable then
     * the user will not be able to interact with it.
     *
     * @param editable indicates whether the component should be editable or not.
     */
    @Override
    public void setEditable(boolean editable) {
		super.setEditable(editable);
		formattedTextField.setEditable(editable);
	}

	/**
	 * Validates the field using the Validator.
	 */
	protected void validate() {
        // Validation uses the text on screen, in seconds and without millisecond scaling. The
        // editor type is always DURATION_HMS, whatever the type is.
        int seconds = TimeUtility.convertDurationToSeconds(formattedTextField.getText());
		DisplayedFieldError displayedFieldError = displayedField.validate(
				Integer.toString(seconds),
				EditorType.DURATION_HMS);
		if (displayedFieldError != null) {
			markInvalid();
			formattedTextField.setToolTipText(
					displayedFieldError.getMessage(getApplicationLanguageInfo()));
		} else {
			markValid();
			formattedTextField.setToolTipText(null);
		}
	}


	/**
     * Marks the text field as invalid.
     */
	public void markInvalid()
    {
        formattedTextField.setBackground(DisplayedFieldUIComponentConstants.ERROR_BACKGROUND);
    }

    /**
     * Marks the text field as valid.
     */
	public void markValid()
    {
        // Valid restores the look-and-feel default rather than a fixed colour.
        formattedTextField.setBackground(UIManager.getColor("TextField.background"));
    }

    /**
	 * Returns the formatted text of the field.
	 *
	 * @return the formatted text of the field.
	 */
	public String getFormattedValue() {
		return formattedTextField.getText();
	}


	/**
	 * Exposes setFormatter publicly so the mask can be widened after construction.
	 */
	private class FormattedTextFieldEx extends JFormattedTextField {

		public FormattedTextFieldEx(MaskFormatter formatter) {
			super(formatter);
		}

		public void resetFormatter(AbstractFormatter formatter) {
			setFormatter(formatter);
		}
	}
}
