/*
 * Edits a displayed field whose value is one of a fixed set of choices, shown as items in a combo
 * box. setDisplayedField hands the field to the base class, then rebuilds the combo from the
 * field's choices and selects the one whose value equals the field's current value. When the user
 * picks an item, the combo's action listener calls save, which copies that choice's value back
 * into the field. The isInternallyAlteringComboBoxContents flag keeps the rebuild itself from
 * triggering that write. Definition mode disables the combo and turns clicks on it into selection
 * reports instead of edits.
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
 * Used to edit TextDirection displayed fields.
 */
public class TextDirectionUIFieldComponent extends AbstractDisplayedFieldUIComponent
{
    private JComboBox directionCombo;
    /**
     * True only while populateCombo is rewriting the combo, so the action events it causes are not
     * taken as user choices.
     */
    private boolean isInternallyAlteringComboBoxContents=false;
    /**
     * Click listener installed by setDefinitionMode and kept so that a later call or finished can
     * remove it; it stays null until definition mode is first set, and removing a null listener
     * does nothing.
     */
    private MouseListener selectionMouseListener;

    /**
     * Constructs the UI Component used to edit TextDirection-based displayed fields.
     * @param applicationLanguageInfo The application LanguageInfo.
     * @param frameParentHTMLViewer The parent HTML viewer for displaying additional information.
     */
    public TextDirectionUIFieldComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#setupUI()
     */
    protected void setupUI ()
    {
        directionCombo = new JComboBox ();
        // JComboBox also fires action events on programmatic selection changes, so the flag check
        // is what separates user picks from populateCombo's own changes.
        directionCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (!isInternallyAlteringComboBoxContents)
                    save();
            }
        });

        directionCombo.addMouseListener(new MouseAdapter()
        {
            /**
             * @see MouseAdapter#mouseReleased(MouseEvent)
             */
            public void mouseReleased(MouseEvent e)
            {
                // A right-button release opens the shared popup at the click point; this listener
                // is separate from selectionMouseListener and stays installed after finished.
                if (e.getButton()== MouseEvent.BUTTON3)
                    showPopup(directionCombo, e.getPoint());
            }
        });

        // Width may stretch without limit but height is pinned to the preferred height, so a
        // stretching layout widens the combo without making it taller; 25 pixels is the narrowest
        // it may shrink to.
        int preferredHieght = directionCombo.getPreferredSize().height;
        directionCombo.setMaximumSize(new Dimension (Integer.MAX_VALUE, preferredHieght));
        directionCombo.setMinimumSize(new Dimension (25, preferredHieght));
        directionCombo.validate();
        directionCombo.setFont(getApplicationLanguageInfo().getFont());
    }

    /**
     * @see AbstractDisplayedFieldUIComponent#setDisplayedField(com.callazo.logicbuilder.foundation.displayedfields.DisplayedField)
     */
    public void setDisplayedField(DisplayedField displayedField)
    {
        super.setDisplayedField(displayedField);
        populateCombo();
    }

    /**
     * Populates the direction combo box.
     */
    private void populateCombo()
    {
        // Adding the first item to an empty default combo model selects it and fires an action
        // event, so without this flag a field whose value is the third choice would first be saved
        // as the first choice before the loop reached the match.
        isInternallyAlteringComboBoxContents=true;

        directionCombo.removeAllItems();
        Iterator iterator = displayedField.getChoices().iterator();
        while (iterator.hasNext())
        {
            Choice choice = (Choice) iterator.next();
            ChoiceUIItem uichoice = new ChoiceUIItem(choice);
            directionCombo.addItem(uichoice);
            // If no choice matches, the combo keeps the item the model selected on its own, and
            // nothing is written to the field.
            if (choice.getValue().equals(displayedField.getValue()))
                directionCombo.setSelectedItem(uichoice);
        }
        isInternallyAlteringComboBoxContents=false;
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#getComponent()
     */
    public JComponent getComponent ()
    {
        return directionCombo;
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#getActualUIObject()
     */
    public Object getActualUIObject()
    {
        return getComponent();
    }

    /**
     * Handles choice box item for direction combo box.
     */
    private class ChoiceUIItem
    {
        private Choice choice;

        public ChoiceUIItem (Choice choice)
        {
            this.choice = choice;
        }

        /**
         * The combo's default renderer shows an item's toString, so this gives each choice its
         * label in the application language while the wrapped Choice keeps the value that save
         * writes.
         */
        public String toString()
        {
            return choice.toString(getApplicationLanguageInfo());

        }
    }

    /**
     * Saves the current edit to the displayed field. All displayed field properties are set.
     */
    private void save()
    {
        // A disabled combo, as in definition mode, writes nothing; a null selection occurs when
        // the field has no choices.
        if (directionCombo.isEnabled())
        {
            ChoiceUIItem choiceUIItem = (ChoiceUIItem)directionCombo.getSelectedItem();
            if (choiceUIItem!=null)
                displayedField.setValue(choiceUIItem.choice.getValue());
        }
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#finished()
     */
    public void finished ()
    {
        directionCombo.removeMouseListener(selectionMouseListener);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#setDefinitionMode(com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener)
     */
    public void setDefinitionMode(final SelectionListener selectionListener)
    {
        super.setDefinitionMode(selectionListener);
        directionCombo.setEnabled(false);
        // Removing the previous selection listener first keeps repeated calls from stacking
        // several listeners that would each report the same click.
        directionCombo.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter()
        {
            /**
             * @see MouseAdapter#mouseClicked(MouseEvent)
             */
            public void mouseClicked(MouseEvent e)
            {
                // Reports this field and component to the listener; the last argument is true
                // unless Control was held during the click.
                selectionListener.selected(displayedField, TextDirectionUIFieldComponent.this, !e.isControlDown());
            }
        };
        directionCombo.addMouseListener(selectionMouseListener);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#highlight(boolean, java.awt.Color)
     */
    public void highlight(boolean isHighlighted, Color highlightColor)
    {
        RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#setFocus()
     */
    public void setFocus()
    {
        EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(directionCombo);
        // The focus request and popup are queued to run after events already waiting on the event
        // queue, following the call that makes the parent tab visible.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                directionCombo.requestFocus();
                directionCombo.showPopup();
            }
        });
    }

    /**
     * @see AbstractDisplayedFieldUIComponent#setEditable(boolean)
     */
    public void setEditable(boolean editable)
    {
        super.setEditable(editable);
        // Enabling follows editability, and save also checks isEnabled, so a non-editable field
        // cannot be changed through the combo.
        directionCombo.setEnabled(editable);
    }


}
