/*
 * Edits a font style that is stored as integer text in a displayed field, using bold and italic
 * check boxes. The style field holds the working bit set of Font.BOLD and Font.ITALIC. Each toggle
 * of a box sets or clears its own bit, and save then writes the whole integer back as text.
 * setDisplayedField parses the field's text into style and sets the boxes, with a flag raised so
 * that these changes made by the code neither alter style nor save. A negative value disables both
 * boxes. Definition mode disables editing and attaches one shared click listener to the panel and
 * to both boxes.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class is a customized editor set up to handle display of the glyph style.
 * The glyph style is represented as a bitwise flag value and is either bold, italic,
 * bold italic, or plain. This file provides a customized editor trasnalting into and
 * out of these integer values
 */
public class GlyphStyleDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
    private JPanel editorPanel;
    private JCheckBox boldCheckBox, italicCheckBox;
    /**
     * The working copy of the style bits, changed one bit at a time so toggling one box keeps the
     * other's bit; for example, style 2 (italic) with bold checked becomes 2 | 1 = 3 and is saved
     * as "3".
     */
    private int style = 0;
    /**
     * True only during setDisplayedField, so the item events raised by setSelected there are
     * ignored.
     */
    private boolean isInternallyAlteringComboBoxContents = false;
    private MouseListener selectionMouseListener;

    public GlyphStyleDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

    protected void setupUI()
    {
        editorPanel = new JPanel();
        editorPanel.setOpaque(true);
        final LayoutManager layout = new BoxLayout(editorPanel, BoxLayout.X_AXIS);
        editorPanel.setLayout(layout);

        boldCheckBox = new JCheckBox(getApplicationLanguageInfo().getText("bold"));
        // Item events fire on both selection and deselection, so the listener reads the box's
        // current state rather than the event type.
        boldCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                if (isInternallyAlteringComboBoxContents)
                    return;

                JCheckBox checkBox = (JCheckBox)e.getSource();
                if (checkBox.isSelected()) {
                    style |= Font.BOLD;
                } else {
                    // Clearing with & ~ leaves every other bit as it was; for example, 3 & ~1 = 2
                    // keeps italic.
                    style &= ~Font.BOLD;
                }
                save();
            }
        });
        italicCheckBox = new JCheckBox(getApplicationLanguageInfo().getText("italics"));
        italicCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent e) {
                if (isInternallyAlteringComboBoxContents)
                    return;

                JCheckBox checkBox = (JCheckBox)e.getSource();
                if (checkBox.isSelected()) {
                    style |= Font.ITALIC;
                } else {
                    style &= ~Font.ITALIC;
                }
                save();
            }
        });

        // A right-button release on either box opens the popup at the click point.
        boldCheckBox.addMouseListener(new MouseAdapter() {
            public void mouseReleased(final MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3)
                    showPopup(boldCheckBox, e.getPoint());
            }
        });
        italicCheckBox.addMouseListener(new MouseAdapter() {
            public void mouseReleased(final MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3)
                    showPopup(italicCheckBox, e.getPoint());
            }
        });

        boldCheckBox.setFont(getApplicationLanguageInfo().getFont());
        italicCheckBox.setFont(getApplicationLanguageInfo().getFont());

        // Order in the row: bold, a 10-pixel gap, italic, then vertical glue.
        editorPanel.add(boldCheckBox);
        editorPanel.add(Box.createHorizontalStrut(10));
        editorPanel.add(italicCheckBox);
        editorPanel.add(Box.createVerticalGlue());
    	// Both boxes and the panel take the bold box's preferred height as their fixed height,
    	// with width free from 25 pixels upward.
    	final int preferredHieght = boldCheckBox.getPreferredSize().height;
    	boldCheckBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHieght));
    	boldCheckBox.setMinimumSize(new Dimension(25, preferredHieght));
        italicCheckBox.setMaximumSize(boldCheckBox.getMaximumSize());
        italicCheckBox.setMinimumSize(boldCheckBox.getMinimumSize());
        editorPanel.setMaximumSize(boldCheckBox.getMaximumSize());
        editorPanel.setMinimumSize(boldCheckBox.getMinimumSize());
        editorPanel.validate();
    }
    
	public void setDisplayedField(final DisplayedField displayedField)
	{
		super.setDisplayedField(displayedField);	
        final String glyphStyleAsText = displayedField.getValue();
        // Text that is not an integer makes parseInt throw NumberFormatException before any box
        // changes.
        style = Integer.parseInt(glyphStyleAsText);
        isInternallyAlteringComboBoxContents = true;
        // For a negative value, for example -1, both boxes are disabled and their checked state is
        // left as it was.
        if (style < 0)
        {
            boldCheckBox.setEnabled(false);
            italicCheckBox.setEnabled(false);
        }
        else
        {
            boldCheckBox.setEnabled(true);
            italicCheckBox.setEnabled(true);
            // Example: style 3 checks both boxes, 1 only bold, 0 neither.
            boldCheckBox.setSelected((style & Font.BOLD) == Font.BOLD);
            italicCheckBox.setSelected((style & Font.ITALIC) == Font.ITALIC);
        }
        isInternallyAlteringComboBoxContents = false;
	}

    public JComponent getComponent()
    {
        return editorPanel;
    }

    public Object getActualUIObject()
    {
        return getComponent();
    }

    /**
     * Writes the decimal text of the working bits, for example "3" for bold italic.
     */
    private void save() { displayedField.setValue(Integer.toString(style)); }

    /**
     * The one shared listener is removed from all three components it was added to.
     */
    public void finished()
    {
        editorPanel.removeMouseListener(selectionMouseListener);
        boldCheckBox.removeMouseListener(selectionMouseListener);
        italicCheckBox.removeMouseListener(selectionMouseListener);
    }

    /**
     * The panel and both boxes are disabled, and the previous shared listener is detached from all
     * three before a new one is attached, so repeated calls do not stack; a click passes false as
     * the last argument when Ctrl is held.
     */
    public void setDefinitionMode(final SelectionListener selectionListener)
    {
        super.setDefinitionMode(selectionListener);
        editorPanel.setEnabled(false);
        boldCheckBox.setEnabled(false);
        italicCheckBox.setEnabled(false);
        editorPanel.removeMouseListener(selectionMouseListener);
        boldCheckBox.removeMouseListener(selectionMouseListener);
        italicCheckBox.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                selectionListener.selected(displayedField, GlyphStyleDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };
        editorPanel.addMouseListener(selectionMouseListener);
        boldCheckBox.addMouseListener(selectionMouseListener);
        italicCheckBox.addMouseListener(selectionMouseListener);
    }

    public void highlight(final boolean isHighlighted, final Color highlightColor)
    {
        RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
    }

    /**
     * Only the bold box takes focus, deferred with invokeLater after the parent tab is made
     * visible.
     */
    public void setFocus()
    {
        EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(boldCheckBox);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                boldCheckBox.requestFocus();
            }
        });
    }

    public void setEditable(final boolean editable)
    {
        // Both boxes are enabled or disabled together, whatever the current style value.
        super.setEditable(editable);
        boldCheckBox.setEnabled(editable);
        italicCheckBox.setEnabled(editable);
    }
}
