/*
 * Shows an options field as a list with one row per option, optionally with Select All and
 * Deselect All buttons. A click inside a row, or the space key on the highlighted row, flips that
 * option's selected flag directly on the option object, while the buttons call the field's
 * selectAll or deselectAll. updateState, called by the field as this UI's listener, copies the
 * field's options into the list model, sorted by the comparator if one was given, then refreshes
 * the enabled state and the error border. The list's own single-row selection only marks the row
 * for the space key; it is separate from which options are selected.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.OptionsEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.InternationalizedOptionListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

/**
 * A list of check boxes showing an options field: clicking an entry (or pressing space on it)
 * selects or deselects that option. "Select all" and "Deselect all" buttons sit on the side
 * given to the constructor, or are left out.
 */
public class OptionsSwingEditorField implements SwingEditorField<OptionsEditorField<?>>, EditorField.EditorFieldUI
{
    /**
     * Where the select-all buttons go.
     */
    public enum SelectAllOptions
    {
        None,
        North,
        South,
        East,
        West
    }

    private final JPanel component;
    private final JList<OptionsEditorField.Option> list;
    private final DefaultListModel<OptionsEditorField.Option> listModel = new DefaultListModel<OptionsEditorField.Option>();
    private final JScrollPane scrollPane;
    private final Border noErrorBorder;
    /**
     * Stays empty when no select-all buttons are made, so the enabling loop then does nothing.
     */
    private final List<JButton> buttons = new ArrayList<JButton>();
    private OptionsEditorField<?> optionsEditorField;
    /**
     * Stored raw, which lets Collections.sort accept the Comparator<?> passed in; null keeps the
     * field's order.
     */
    private Comparator comparator;
    private boolean enabled = true;

    public OptionsSwingEditorField(SelectAllOptions selectAllOptions)
    {
        list = new JList<OptionsEditorField.Option>(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new InternationalizedOptionListCellRenderer(null));
        list.setVisibleRowCount(6);
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // locationToIndex returns the nearest row even for a click below the last one, so
                // the click is also checked against that row's bounds.
                int index = list.locationToIndex(e.getPoint());
                if (index < 0)
                    return;
                Rectangle bounds = list.getCellBounds(index, index);
                if (bounds != null && bounds.contains(e.getPoint()))
                    toggle(index);
            }
        });
        list.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_SPACE && list.getSelectedIndex() >= 0)
                    toggle(list.getSelectedIndex());
            }
        });
        scrollPane = new JScrollPane(list);
        noErrorBorder = scrollPane.getBorder();

        component = new JPanel(new BorderLayout(5, 5));
        component.add(scrollPane, BorderLayout.CENTER);
        // A null argument is treated like None.
        if (selectAllOptions != null && selectAllOptions != SelectAllOptions.None)
        {
            JButton selectAll = new JButton("Select All");
            selectAll.addActionListener(e -> {
                if (optionsEditorField != null)
                    optionsEditorField.selectAll();
            });
            JButton deselectAll = new JButton("Deselect All");
            deselectAll.addActionListener(e -> {
                if (optionsEditorField != null)
                    optionsEditorField.deselectAll();
            });
            buttons.add(selectAll);
            buttons.add(deselectAll);
            // East and West stack the buttons in one column; North and South put them in one row.
            boolean vertical = selectAllOptions == SelectAllOptions.East || selectAllOptions == SelectAllOptions.West;
            JPanel buttonPanel = new JPanel(vertical ? new GridLayout(0, 1, 0, 5) : new GridLayout(1, 0, 5, 0));
            buttonPanel.add(selectAll);
            buttonPanel.add(deselectAll);
            // Keeps the buttons at their own height next to a tall list.
            JPanel holder = new JPanel(new BorderLayout());
            holder.add(buttonPanel, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
            // The enum names North, South, East and West equal the BorderLayout constraint
            // strings, so the name places the holder on that side.
            component.add(holder, selectAllOptions.name());
        }
    }

    private void toggle(int index)
    {
        // Nothing changes while this UI or the field is disabled.
        if (!enabled || optionsEditorField == null || !optionsEditorField.isEnabled())
            return;
        OptionsEditorField.Option option = listModel.getElementAt(index);
        // The option changes in place and the model fires no event, so the list is repainted by
        // hand.
        option.setEnabled(!option.isEnabled());
        list.repaint();
    }

    public void setOptionsEditorField(OptionsEditorField<?> optionsEditorField)
    {
        setOptionsEditorField(optionsEditorField, null);
    }

    /**
     * @param comparator orders the options in the list; null keeps the field's order
     */
    public void setOptionsEditorField(OptionsEditorField<?> optionsEditorField, Comparator<?> comparator)
    {
        if (this.optionsEditorField != null)
            this.optionsEditorField.removeEditorFieldUI(this);
        this.optionsEditorField = optionsEditorField;
        this.comparator = comparator;
        if (optionsEditorField != null)
        {
            optionsEditorField.addEditorFieldUI(this);
            updateState();
        }
    }

    public OptionsEditorField<?> getEditorField()
    {
        return optionsEditorField;
    }

    public void setCellRenderer(ListCellRenderer<Object> renderer)
    {
        list.setCellRenderer(renderer);
    }

    public void setVisibleRowCount(int rowCount)
    {
        list.setVisibleRowCount(rowCount);
    }

    /**
     * Enables or disables the list and buttons, on top of the field's own enabled state.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        updateEnabledState();
    }

    private void updateEnabledState()
    {
        // Without a field, only the local flag counts.
        boolean active = enabled && (optionsEditorField == null || optionsEditorField.isEnabled());
        list.setEnabled(active);
        for (JButton button : buttons)
            button.setEnabled(active);
    }

    @SuppressWarnings("unchecked")
    public void updateState()
    {
        if (optionsEditorField == null)
            return;
        // Sorting a copy leaves the field's own list in its order.
        List<OptionsEditorField.Option> options = new ArrayList<OptionsEditorField.Option>(optionsEditorField.getOptions());
        if (comparator != null)
            Collections.sort(options, comparator);
        // The highlighted row is kept by position, not by option, so after re-sorting it may land
        // on another option. For example, with index 3 and only 2 options left, clear has removed
        // the highlight and none is set again.
        int selectedIndex = list.getSelectedIndex();
        listModel.clear();
        for (OptionsEditorField.Option option : options)
            listModel.addElement(option);
        if (selectedIndex >= 0 && selectedIndex < listModel.size())
            list.setSelectedIndex(selectedIndex);
        updateEnabledState();

        EditorFieldError error = optionsEditorField.getError();
        if (error == null || error.getErrorLevel() == ErrorLevel.None)
        {
            scrollPane.setBorder(noErrorBorder);
            list.setToolTipText(null);
        }
        else
        {
            Color color = error.getErrorLevel() == ErrorLevel.Fatal ? Color.red : Color.yellow.darker();
            // The error replaces the scroll pane's border with a plain line, red for Fatal and
            // darkened yellow for other levels except None; the tooltip gives the message.
            scrollPane.setBorder(BorderFactory.createLineBorder(color));
            list.setToolTipText(error.getMessage());
        }
        list.repaint();
    }

    public JComponent getComponent()
    {
        return component;
    }

    public void requestFocus()
    {
        list.requestFocus();
    }

    public void setFont(Font font)
    {
        list.setFont(font);
    }

    /**
     * Only unregisters from the field; the reference to it is kept.
     */
    public void cleanup()
    {
        if (optionsEditorField != null)
            optionsEditorField.removeEditorFieldUI(this);
    }
}
