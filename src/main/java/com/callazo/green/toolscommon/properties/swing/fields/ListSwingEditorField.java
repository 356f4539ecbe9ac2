/*
 * Shows a list editor field's items in a JList backed by a DefaultListModel, and fills the
 * list-component hooks of AbstractListSwingEditorField. populateList rebuilds the model from the
 * field's items and keeps the previous selection where items still match. A left double-click
 * edits the selection, and settled selection changes refresh the buttons.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.ListEditorField;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSwingEditorField<V, I extends ListEditorField.ListItem<V>, L extends ListEditorField<V, I>> extends AbstractListSwingEditorField<V, I, L> {
    private JList list;
    private DefaultListModel model;

    public ListSwingEditorField(String header, Character mnemonic, ListEditorFieldInteraction<V> interaction) {
        super(header, mnemonic, interaction);
    }

    protected List<I> getSelectedItems() {
        // Values come back in ascending index order.
        List<I> selectedItems = list.getSelectedValuesList();
        return selectedItems;
    }

    protected void select(List<Integer> newIndices) {
        // An empty index list leaves nothing selected; each index is added as its own one-row
        // interval, so scattered rows can be selected together.
        list .clearSelection();
        for (Integer integer : newIndices) {
            list.addSelectionInterval(integer, integer);
        }
    }

    protected void populateList() {
        // save the curent selection in case we need to restore it.
        List<I> selectedItems = getSelectedItems();

        // clear the old list
        model.clear();

        // populate list with options
        List<I> options = listEditorField.getItems();
        for (I item : options) {
            model.addElement(item);
        }

        // Re-select based on the old selected items if possible
        for (I selectedItem : selectedItems) {
            // Old items are matched by equals through indexOf, so a re-created item equal to an
            // old one stays selected; with duplicates, only the first match is selected.
            int index = model.indexOf(selectedItem);

            // if the item is not found, just don't bother trying to select it
            if (index != -1) {
                list.addSelectionInterval(index, index);
            }
        }
    }

    public void requestFocus() {
        list.requestFocus();
    }

    public void setFont(Font font) {
        component.setFont(font);
        list.setFont(font);
    }

    @Override
    protected Component createListComponent() {
        model = new DefaultListModel();
        list = new JList(model);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double-click starts editing.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    editSelection();
                }
            }
        });
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    // Runs once the selection change settles, letting the base class enable or
                    // disable its buttons.
                    enableButtonsAppropriately(e.getFirstIndex() != -1);
                }
            }
        });

        return list;
    }

    protected void setListEnabled(boolean isEnabled) {
        list.setEnabled(isEnabled);
    }

    protected void setListErrorTooltip(String errorMessage) {
        list.setToolTipText(errorMessage);
    }
}
