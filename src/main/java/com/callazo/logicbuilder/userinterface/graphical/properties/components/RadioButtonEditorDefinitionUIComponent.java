/*
 * Shows one radio button standing for a single trigger value of a displayed field, with an
 * indented panel below it for child components. The button is selected exactly when the field's
 * value equals the piece's trigger value. Selecting it writes that trigger value back to the
 * field; clicking it while it is already selected leaves it selected. In definition mode, clicks
 * on the panel or the button report the piece to a selection listener, with Ctrl deciding the last
 * argument.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class RadioButtonEditorDefinitionUIComponent extends AbstractDisplayedFieldUIComponent {

	private MouseListener selectionMouseListener;
	private RadioButtonPiece radioButtonPiece;
	/**
	 * Chosen by the caller; when false, the button's label is drawn in red.
	 */
	private boolean isValidDisplayedField;
	private JPanel childComponentPanel;
	private JPanel mainPanel;
	private JRadioButton radioButton;

	public RadioButtonEditorDefinitionUIComponent(final RadioButtonPiece radioButtonPiece, final LanguageInfo applicationLanguageInfo,
	                                              final FrameParentHTMLViewer frameParentHTMLViewer, final boolean isValidDisplayedField,
	                                              final ExternalPopupAssistant externalPopupAssistant) {
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
		this.radioButtonPiece = radioButtonPiece;
		this.isValidDisplayedField = isValidDisplayedField;
	}

	protected void setupUI() {
		final String text = getApplicationLanguageInfo().getText(radioButtonPiece.getDisplayNameKey());
		radioButton = new JRadioButton(text);
		radioButton.setFont(getApplicationLanguageInfo().getFont());


		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		childComponentPanel = new JPanel();
		childComponentPanel.setLayout(new BoxLayout(childComponentPanel, BoxLayout.Y_AXIS));
		final JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.X_AXIS));
		radioPanel.add(radioButton);
		radioPanel.add(Box.createHorizontalGlue());
		mainPanel.add(radioPanel);
		mainPanel.add(childComponentPanel);

		// Indents child components by 30 pixels so that they appear nested under the button.
		childComponentPanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
		radioButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// A lone JRadioButton toggles off when clicked again; re-selecting it here means a
				// click can only ever choose this value, never clear it.
				if (radioButton.isSelected()) {
					save();
				}
				else {
					radioButton.setSelected(true);
				}
			}
		});
		radioButton.addMouseListener(new MouseAdapter() {
			public void mouseReleased(final MouseEvent e) {
				// Right-click on release opens the popup menu at the click point, relative to the
				// button.
				if (e.getButton() == MouseEvent.BUTTON3) {
					showPopup(radioButton, e.getPoint());
				}
			}
		});


		if (!isValidDisplayedField) {
			radioButton.setForeground(Color.red);
		}
	}

	protected JComponent getComponentToAugment() {
		return mainPanel;
	}

	public JPanel getPanelForChildComponents() {
		return childComponentPanel;
	}

	public void finished() {
		// When we are done with the piece we'll need to remove the listener
		mainPanel.removeMouseListener(selectionMouseListener);
	}

	public void highlight(final boolean isHighlighted, final Color highlightColor) {
		RendererConstants.highlightBackground(mainPanel, isHighlighted, highlightColor);

		RendererConstants.highlightBackground(radioButton, isHighlighted, highlightColor);
		// The button is opaque only while highlighted, so its background colour is painted only in
		// that state.
		radioButton.setOpaque(isHighlighted);
	}

	public void setDefinitionMode(final SelectionListener selectionListener) {
		super.setDefinitionMode(selectionListener);
		// remove previously written listeners
		mainPanel.removeMouseListener(selectionMouseListener);
		// Drops the listener from a previous definition-mode call on both components before a new
		// one is attached.
		radioButton.removeMouseListener(selectionMouseListener);

		// create selectionListener
		selectionMouseListener = new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				// Reports the radio button piece, not the displayed field, as the selected item;
				// the third argument is false when Ctrl is held.
				selectionListener.selected(radioButtonPiece, RadioButtonEditorDefinitionUIComponent.this, !e.isControlDown());
			}
		};

		// add selectionListener
		mainPanel.addMouseListener(selectionMouseListener);
		radioButton.addMouseListener(selectionMouseListener);
	}


	public Object getActualUIObject() {
		return getComponent();
	}

	public void setDisplayedField(final DisplayedField displayedField) {
		super.setDisplayedField(displayedField);
		final String triggerValue = radioButtonPiece.getTriggerValue();
		final String currentValue = displayedField.getValue();
		// The trigger value must not be null; a null field value simply leaves the button
		// unselected. For example, trigger "A" with value "A" selects it, and value "B" clears it.
		final boolean isSelected = triggerValue.equals(currentValue);
		radioButton.setSelected(isSelected);
		// Replaces the application font set in setupUI with the control program's font.
		radioButton.setFont(displayedField.getControlProgramLanguageInfo().getFont());
	}

	private void save() {
		// A disabled button, for example after setEditable(false), never writes to the field.
		if (!radioButton.isEnabled()) {
			return;
		}
		// Only a selected button writes its trigger value; deselection is never written, since
		// another value can only come from elsewhere.
		if (radioButton.isSelected()) {
			displayedField.setValue(radioButtonPiece.getTriggerValue());
		}
	}

	public void setFocus() {
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(radioButton);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				radioButton.requestFocus();
			}
		});

	}

	public void setEditable(final boolean editable) {
		super.setEditable(editable);
		// Editability is shown by enabling or disabling the button itself, which also gates save.
		radioButton.setEnabled(editable);
	}
}
