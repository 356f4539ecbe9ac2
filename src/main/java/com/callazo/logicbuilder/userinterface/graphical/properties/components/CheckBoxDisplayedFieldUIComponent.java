/*
 * Binds a checkbox to a displayed field's string value. By default the value is stored as Boolean
 * text, and subclasses can change the mapping through the two conversion hooks. A Boolean editor
 * hint of true inverts the mapping in both directions. After each load and save, the value is
 * checked against BOOL validation, and an error turns the box red with an explanatory tooltip.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CheckBoxDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
	private JCheckBox checkBox;
	private MouseListener selectionMouseListener;
	/**
	 * Taken from the new checkbox before any highlight or error coloring, so it can restore the
	 * original background.
	 */
	protected Color defaultBackground;
	/**
	 * Null only until a field is set. setDisplayedField always replaces it with a non-null value.
	 */
	private Boolean isReversed;

	public CheckBoxDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
											 ExternalPopupAssistant externalPopupAssistant)
	{
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	protected void setupUI()
	{
		checkBox = new JCheckBox();
		defaultBackground = checkBox.getBackground();
		setupListener();
	}

	protected JComponent getComponentToAugment()
	{
		return checkBox;
	}

	public JCheckBox getCheckBox()
	{
		return checkBox;
	}

	protected void setupListener()
	{
		checkBox.addActionListener(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		});
		checkBox.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					showPopup(checkBox, e.getPoint());
				}
			}
		});
	}

	protected String getValueToStoreInDisplayedFieldFromCheckBox(boolean valueAsBoolean)
	{
		return Boolean.toString(valueAsBoolean);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case. Null or any other text gives
	 * unchecked.
	 */
	protected boolean getValueToStoreInCheckBoxFromDisplayedField()
	{
		return Boolean.valueOf(displayedField.getValue());
	}

	public Object getActualUIObject()
	{
		return getComponent();
	}

	public void setDisplayedField(DisplayedField displayedField)
	{
		super.setDisplayedField(displayedField);
		checkBox.setBackground(defaultBackground);
		// The editor hint must be null or a Boolean, since any other type fails this cast. For
		// example, with hint true and a stored value of "true", the box is shown unchecked.
		this.isReversed = (Boolean)displayedField.getEditorHint();
		if (isReversed == null) { isReversed = Boolean.FALSE; }
		boolean value = getValueToStoreInCheckBoxFromDisplayedField();
		if (isReversed) { value = !value; }
		checkBox.setSelected(value);
		validate();
	}

	protected void validate()
	{
		DisplayedFieldError displayedFieldError = displayedField.validate(displayedField.getValue(), EditorType.BOOL);
		// On error, the red background only shows because opacity is turned on. Turning it off in
		// the else branch hides any leftover red.
		if (displayedFieldError != null)
		{
			checkBox.setBackground(Color.RED);
			checkBox.setOpaque(true);
			checkBox.setToolTipText(displayedFieldError.getMessage(getApplicationLanguageInfo()));
		}
		else
		{
			checkBox.setForeground(Color.BLACK);
			checkBox.setOpaque(false);
			checkBox.setToolTipText(null);
		}
	}

	/**
	 * Runs on every checkbox action. The inversion undoes the one applied on load, so with hint
	 * true, checking the box stores "false".
	 */
	private void save()
	{
		if (displayedField == null)
		{
			return;
		}
		boolean valueAsBoolean = checkBox.isSelected();
		if (isReversed) { valueAsBoolean = !valueAsBoolean; }
		String newValue = getValueToStoreInDisplayedFieldFromCheckBox(valueAsBoolean);
		DisplayedFieldError displayedFieldError = displayedField.setValue(newValue);
		if (displayedFieldError != null)
		{
			checkBox.setToolTipText("Internal error: " + displayedFieldError.getMessage(getApplicationLanguageInfo()));
			checkBox.setBackground(Color.red);
		}
		else
		{
			checkBox.setToolTipText(null);
			checkBox.setBackground(defaultBackground);
		}
		// Validation runs last, so its tooltip and opacity are the ones left showing, even after a
		// setValue error.
		validate();
	}

	@Override
	public void finished()
	{
		checkBox.removeMouseListener(selectionMouseListener);
	}

	@Override
	public void setDefinitionMode(final SelectionListener selectionListener)
	{
		super.setDefinitionMode(selectionListener);
		checkBox.setEnabled(false);
		checkBox.removeMouseListener(selectionMouseListener);
		// Replaces any earlier selection listener, so clicks report the field once, with the third
		// argument false when Control is held.
		selectionMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				selectionListener.selected(displayedField, CheckBoxDisplayedFieldUIComponent.this, ! e.isControlDown());
			}
		};
		checkBox.addMouseListener(selectionMouseListener);
		checkBox.setEnabled(false);
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor)
	{
		RendererConstants.highlightBackground(checkBox, isHighlighted, highlightColor);
		// The highlight color only paints while the box is opaque, so opacity follows the
		// highlight state.
		if (isHighlighted)
		{
			checkBox.setOpaque(true);
		}
		else
		{
			checkBox.setOpaque(false);
		}
	}

	@Override
	public void setFocus()
	{
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(checkBox);
		// The focus request is put on the event queue, so it runs after events already queued by
		// bringing the parent tab forward.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				checkBox.requestFocus();
			}
		});
	}

	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		checkBox.setEnabled(editable);
	}
}
