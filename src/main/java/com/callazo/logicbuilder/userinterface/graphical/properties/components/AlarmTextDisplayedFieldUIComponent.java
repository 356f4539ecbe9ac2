/*
 * Edits a field's text in a word-wrapping text area that is four rows tall, inside a scroll pane
 * that scrolls only vertically. Text is written back to the field when focus is lost or when
 * Ctrl+Enter is pressed. F1 opens help and a right-click opens the shared popup. In definition
 * mode the area is disabled and mouse clicks select the field instead of editing it.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.CutCopyPastePopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AlarmTextDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
	private JScrollPane scrollPane;
	private JTextArea textArea;
	private MouseListener selectionMouseListener;

	public AlarmTextDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
											  ExternalPopupAssistant externalPopupAssistant)
	{
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	protected void setupUI()
	{
		// Zero columns lets the width follow the layout, while four rows sets the preferred height
		// used below.
		textArea = new JTextArea(4, 0);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(getApplicationLanguageInfo().getFont());

		scrollPane = new JScrollPane(textArea);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// The minimum and maximum heights are both the text height plus the scroll pane's top and
		// bottom border. For example, a 64-pixel text area with 1-pixel borders locks the height
		// at 66, while the width can range from 25 up to Integer.MAX_VALUE.
		Dimension preferredSize = textArea.getPreferredSize();
		Insets borderInsets = scrollPane.getBorder().getBorderInsets(scrollPane);
		int extraPadding = borderInsets.top + borderInsets.bottom;

		scrollPane.setMinimumSize(new Dimension(25, preferredSize.height + extraPadding));
		scrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height + extraPadding));

		//Wire in change listeners
		textArea.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// Typing alone does not update the field. The value is only stored here or on
				// Ctrl+Enter.
				displayedField.setValue(textArea.getText());
			}

		});

		textArea.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Plain Enter is left to the text area, so it adds a line break. Control must be
				// held to commit.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isControlDown())
				{
					displayedField.setValue(textArea.getText());
				}
				else if (e.getKeyCode() == KeyEvent.VK_F1)
				{
					showHelp();
				}
			}
		});

		textArea.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON3)
				{
					showPopup(textArea, e.getPoint());
				}
			}
		});
	}

	@Override
	protected CutCopyPastePopupAssistant.CutCopyPasteSelectAllInteraction createCutCopyPasteInteraction()
	{
		// Cut/copy/paste acts on the inner text area, while the augmenter wraps the scroll pane
		// returned below.
		return new CutCopyPastePopupAssistant.TextComponentInteraction(textArea);
	}

	@Override
	protected JComponent getComponentToAugment()
	{
		return scrollPane;
	}

	public Object getActualUIObject()
	{
		return getComponent();
	}

	public void setDisplayedField(DisplayedField displayedField)
	{
		super.setDisplayedField(displayedField);
		textArea.setText(displayedField.getValue());
		// After setText, the caret returns to the start so the scroll pane shows the beginning of
		// long text.
		textArea.setCaretPosition(0);
	}

	@Override
	public void setDefinitionMode(final SelectionListener selectionListener)
	{
		super.setDefinitionMode(selectionListener);
		textArea.setEnabled(false);
		// The previous selection listener is removed first, so repeated calls never stack click
		// handlers. On the first call the field is null, and removing null does nothing.
		textArea.removeMouseListener(selectionMouseListener);
		selectionMouseListener = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The last argument is false when Control is held during the click, and true
				// otherwise.
				selectionListener.selected(displayedField, AlarmTextDisplayedFieldUIComponent.this, ! e.isControlDown());
			}
		};
		textArea.addMouseListener(selectionMouseListener);
	}

	@Override
	public void highlight(boolean isHighlighted, Color highlightColor)
	{
		RendererConstants.highlightBackground(textArea, isHighlighted, highlightColor);
	}

	@Override
	public void finished()
	{
		textArea.removeMouseListener(selectionMouseListener);
	}

	@Override
	public void setFocus()
	{
		EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(textArea);
		// Focus and select-all are deferred with invokeLater, so they run after events already
		// queued by making the parent tab visible.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				textArea.requestFocus();
				textArea.selectAll();
			}
		});
	}

	@Override
	public void setEditable(boolean editable)
	{
		// The text area stays enabled, so a read-only area can still be selected and copied, while
		// its background switches to the look-and-feel's inactive color.
		super.setEditable(editable);
		textArea.setEditable(editable);
		if (editable)
		{
			textArea.setBackground(UIManager.getColor("TextField.background"));
		}
		else
		{
			textArea.setBackground(UIManager.getColor("TextField.inactiveBackground"));
		}
	}
}
