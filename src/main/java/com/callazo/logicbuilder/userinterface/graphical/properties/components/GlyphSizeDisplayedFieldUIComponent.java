/*
 * Lets the user pick a displayed field's value from its list of choices in a combo box, and writes
 * the chosen value back to the field. setupUI builds the combo and its listeners.
 * setDisplayedField then refills the combo from the field's choices and selects the current value,
 * with a flag raised so the action events this fires do not save. A selection made by the user
 * calls save, which writes only while the combo is enabled. Definition mode disables editing and
 * installs a click listener that reports this field to a SelectionListener.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This class is a combo box set up to handle display of the glyph size as an enum.
 */
public class GlyphSizeDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
    /**
     * Holds the value of each choice, not the Choice objects themselves, so the selected item's
     * toString is what gets saved.
     */
    private JComboBox fontCombo;
    /**
     * True only while populateCombo rewrites the combo, so the action events fired by
     * removeAllItems, addItem and setSelectedItem do not call save.
     */
    private boolean isInternallyAlteringComboBoxContents = false;
    /**
     * Set by setDefinitionMode and kept so that a later call, or finished, can remove it again.
     */
    private MouseListener selectionMouseListener;

    public GlyphSizeDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

    protected void setupUI()
    {
        fontCombo = new JComboBox();
        // The combo fires an action event on every selection change, whether the user or the code
        // made it, so the flag is what tells the two apart.
        fontCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (!isInternallyAlteringComboBoxContents)
                    save();
            }
        });
        // A right-button release opens this component's popup at the click point.
        fontCombo.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3)
                    showPopup(fontCombo, e.getPoint());
            }
        });

        // The height is locked to the preferred height so a layout can stretch only the width,
        // from 25 pixels upward.
        final int preferredHieght = fontCombo.getPreferredSize().height;
        fontCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHieght));
        fontCombo.setMinimumSize(new Dimension(25, preferredHieght));
        fontCombo.validate();
        fontCombo.setFont(getApplicationLanguageInfo().getFont());
    }
    
	public void setDisplayedField(DisplayedField displayedField)
	{
		super.setDisplayedField(displayedField);
		// populateCombo reads the inherited displayedField, so it runs after the superclass call.
		populateCombo();
	}

    /**
     * Example: choices A, B, C with field value B leave A, B, C listed, B selected and nothing
     * saved; if the value matches no item, the non-editable combo ignores setSelectedItem and the
     * first choice added stays selected.
     */
    private void populateCombo()
    {
        isInternallyAlteringComboBoxContents = true;
        fontCombo.removeAllItems();
        Iterator iterator = displayedField.getChoices().iterator();
        while (iterator.hasNext())
        {
            Choice choice = (Choice)iterator.next();
            fontCombo.addItem(choice.getValue());
        }
        fontCombo.setSelectedItem(displayedField.getValue());
        isInternallyAlteringComboBoxContents = false;
    }

    public JComponent getComponent()
    {
        return fontCombo;
    }

    public Object getActualUIObject()
    {
        return getComponent();
    }

    /**
     * A disabled combo (definition mode, or not editable) never writes to the field.
     */
    private void save()
    {
    	if (fontCombo.isEnabled())
    	{
    		displayedField.setValue(fontCombo.getSelectedItem().toString());
    	}
    }

    public void finished()
    {
        fontCombo.removeMouseListener(selectionMouseListener);
    }

    /**
     * The old listener is removed first so repeated calls do not stack listeners; a click passes
     * false as the last argument when Ctrl is held and true otherwise.
     */
    public void setDefinitionMode(final SelectionListener selectionListener)
    {
        super.setDefinitionMode(selectionListener);
        fontCombo.setEnabled(false);
        fontCombo.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                selectionListener.selected(displayedField, GlyphSizeDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };
        fontCombo.addMouseListener(selectionMouseListener);
    }

    public void highlight(boolean isHighlighted, Color highlightColor)
    {
        RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
    }

    /**
     * The parent tab is made visible first, then focus and the popup are deferred with invokeLater
     * until pending events have run.
     */
    public void setFocus()
    {
        EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(fontCombo);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fontCombo.requestFocus();
                fontCombo.showPopup();
            }
        });
    }

    public void setEditable(boolean editable)
    {
        super.setEditable(editable);
        // The enabled state also gates save, so a non-editable component never writes.
        fontCombo.setEnabled(editable);
    }
}
