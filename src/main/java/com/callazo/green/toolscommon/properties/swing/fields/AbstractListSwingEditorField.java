/*
 * Lays out a list component supplied by a subclass beside a column of Add, Edit and Remove
 * buttons, and turns button presses into calls on the list field. Add and Edit ask the interaction
 * for a value, give it to the field, then ask the subclass to select the affected row; Remove
 * hands the current selection to the field. The field calls updateState as this UI's listener,
 * which has the subclass refill its list and then sets the buttons and the error display. A field
 * must be set with setListEditorField before Add, Remove or updateState run, since they read it
 * without a null check.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.ListEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base of the Swing UIs of list fields: the list component made by the subclass, with Add, Edit and
 * Remove buttons. Values for Add and Edit come from the interaction (typically a dialog).
 */
public abstract class AbstractListSwingEditorField<V, I extends ListEditorField.ListItem<V>, L extends ListEditorField<V, I>>
        implements SwingEditorField<L>, EditorField.EditorFieldUI
{
    /**
     * Asks the user for the value of a new item or the new value of an item.
     */
    public interface ListEditorFieldInteraction<V>
    {
        /**
         * @return the value of the new item, or null if cancelled
         */
        V createValue();

        /**
         * @return the new value, or null if cancelled
         */
        V editValue(V value);
    }

    protected final ListEditorFieldInteraction<V> interaction;
    protected final BasicEditableFieldPanel component;
    /**
     * Null until setListEditorField is called; this UI is registered as a listener on whichever
     * field it holds.
     */
    protected L listEditorField;
    private final JButton addButton;
    private final JButton editButton;
    private final JButton removeButton;

    protected AbstractListSwingEditorField(String header, Character mnemonic, ListEditorFieldInteraction<V> interaction)
    {
        this.interaction = interaction;
        addButton = new JButton(new AbstractAction("Add...")
        {
            public void actionPerformed(ActionEvent e)
            {
                addItem();
            }
        });
        editButton = new JButton(new AbstractAction("Edit...")
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelection();
            }
        });
        removeButton = new JButton(new AbstractAction("Remove")
        {
            public void actionPerformed(ActionEvent e)
            {
                removeSelection();
            }
        });

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.add(addButton);
        buttons.add(Box.createVerticalStrut(4));
        buttons.add(editButton);
        buttons.add(Box.createVerticalStrut(4));
        buttons.add(removeButton);

        JPanel panel = new JPanel(new BorderLayout(5, 0));
        // createListComponent is called while this base constructor is still running, so the
        // subclass's own field initializers have not run yet at that point.
        panel.add(new JScrollPane(createListComponent()), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.EAST);
        component = new BasicEditableFieldPanel(header, mnemonic, panel);
        // No field is set yet, so Edit and Remove start disabled for lack of a selection, while
        // Add keeps its default enabled state.
        enableButtonsAppropriately(false);
    }

    protected abstract Component createListComponent();

    protected abstract List<I> getSelectedItems();

    protected abstract void select(List<Integer> newIndices);

    protected abstract void populateList();

    protected abstract void setListEnabled(boolean isEnabled);

    protected abstract void setListErrorTooltip(String errorMessage);

    /**
     * Moves this UI from any earlier field to the new one and shows the new field at once; the
     * argument must not be null, as it is used directly.
     */
    public void setListEditorField(L listEditorField)
    {
        if (this.listEditorField != null)
            this.listEditorField.removeEditorFieldUI(this);
        this.listEditorField = listEditorField;
        listEditorField.addEditorFieldUI(this);
        updateState();
    }

    public L getEditorField()
    {
        return listEditorField;
    }

    public void updateState()
    {
        // The list is refilled first so that the selection read below reflects the new contents.
        populateList();
        boolean enabled = listEditorField.isEnabled();
        setListEnabled(enabled);
        addButton.setEnabled(enabled);
        // Add depends only on the field being enabled, while Edit and Remove also need a selected
        // row.
        enableButtonsAppropriately(!getSelectedItems().isEmpty());
        EditorFieldError error = listEditorField.getError();
        // An error whose level is None is displayed the same as no error.
        if (error != null && error.getErrorLevel() != ErrorLevel.None)
        {
            component.setErrorMessage(error.getMessage());
            setListErrorTooltip(error.getMessage());
        }
        else
        {
            component.removeErrorMessage();
            setListErrorTooltip(null);
        }
    }

    /**
     * Edit and Remove need a selection and an enabled field.
     */
    protected void enableButtonsAppropriately(boolean hasSelection)
    {
        // With no field set yet, only the selection decides.
        boolean enabled = listEditorField == null || listEditorField.isEnabled();
        editButton.setEnabled(enabled && hasSelection);
        removeButton.setEnabled(enabled && hasSelection);
    }

    protected void addItem()
    {
        V value = interaction.createValue();
        if (value != null)
        {
            listEditorField.addItem(value);
            // Selects the last row, which assumes the field appends new items at the end; with 5
            // items after the add, indicesOfLast(1) gives [4].
            select(indicesOfLast(1));
        }
    }

    /**
     * Edits the first selected item.
     */
    protected void editSelection()
    {
        if (listEditorField == null || !listEditorField.isEnabled())
            return;
        List<I> selected = getSelectedItems();
        if (selected.isEmpty())
            return;
        I item = selected.get(0);
        V newValue = interaction.editValue(item.getValue());
        if (newValue != null)
        {
            // The index is taken before replaceItem, since afterwards the old item may no longer
            // be in the list and indexOf would give -1. If it is already -1, select gets an empty
            // list.
            int index = listEditorField.getItems().indexOf(item);
            listEditorField.replaceItem(item, newValue);
            List<Integer> indices = new ArrayList<Integer>();
            if (index >= 0)
                indices.add(index);
            select(indices);
        }
    }

    protected void removeSelection()
    {
        List<I> selected = getSelectedItems();
        if (!selected.isEmpty())
            listEditorField.removeItems(new ArrayList<I>(selected));
    }

    /**
     * Indices of the last count items, clamped at 0. For example, size 3 and count 5 give [0, 1,
     * 2], and an empty list gives [].
     */
    private List<Integer> indicesOfLast(int count)
    {
        List<Integer> indices = new ArrayList<Integer>();
        int size = listEditorField.getItems().size();
        for (int i = Math.max(0, size - count); i < size; i++)
            indices.add(i);
        return indices;
    }

    public JComponent getComponent()
    {
        return component;
    }

    public void setFont(Font font)
    {
        component.setFont(font);
        addButton.setFont(font);
        editButton.setFont(font);
        removeButton.setFont(font);
    }

    /**
     * Only unregisters from the field; the reference to it is kept.
     */
    public void cleanup()
    {
        if (listEditorField != null)
            listEditorField.removeEditorFieldUI(this);
    }
}
