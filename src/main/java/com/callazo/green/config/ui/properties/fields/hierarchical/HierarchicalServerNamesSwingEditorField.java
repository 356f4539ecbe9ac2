/*
 * Shows a HierarchicalServerNamesField as a list of "name (address)" rows with Add, Edit and
 * Remove buttons, and passes every change through the field. The view keeps no copy of the
 * servers: its list model reads them from the field on demand. The field's change notifications
 * make the model refresh and the buttons update. Add and Edit hand the field a
 * DialogEditInteraction that prompts for name and address, while Remove passes the selected
 * indices. setHierarchicalServerNamesField must be called before the buttons do anything, and
 * cleanup stops observing the field.
 */
package com.callazo.green.config.ui.properties.fields.hierarchical;

import com.callazo.green.config.foundation.properties.fields.system.HierarchicalServerNamesField;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Swing view of a HierarchicalServerNamesField: the list of hierarchical servers ("name
 * (address)") with Add, Edit and Remove buttons. Adding or editing a server asks for its name
 * and address in a small dialog until the values are valid or the user cancels.
 */
public class HierarchicalServerNamesSwingEditorField implements SwingEditorField<HierarchicalServerNamesField>,
        EditorField.EditorFieldUI, HierarchicalServerNamesField.HierarchicalServersObserver
{
    private final JPanel panel = new JPanel(new BorderLayout(5, 0));
    private final ServerListModel listModel = new ServerListModel();
    private final JList<HierarchicalServerNamesField.EditorServer> serverList = new JList<HierarchicalServerNamesField.EditorServer>(listModel);
    private final JButton addButton = new JButton("Add...");
    private final JButton editButton = new JButton("Edit...");
    private final JButton removeButton = new JButton("Remove");
    /**
     * Null until setHierarchicalServerNamesField is called; while it is null the list is empty and
     * the controls are disabled.
     */
    private HierarchicalServerNamesField field;

    public HierarchicalServerNamesSwingEditorField()
    {
        // Several rows can be selected at once, so Remove can take more than one server.
        serverList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        serverList.setCellRenderer(new javax.swing.DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Every row holds an EditorServer, since the model returns only the field's
                // servers.
                HierarchicalServerNamesField.EditorServer server = (HierarchicalServerNamesField.EditorServer) value;
                setText(server.getName() + " (" + server.getAddress() + ")");
                return this;
            }
        });
        serverList.addListSelectionListener(e -> updateButtons());
        serverList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click edits the selected row, the same as the Edit button.
                if (e.getClickCount() == 2)
                    editSelectedServer();
            }
        });

        JScrollPane scrollPane = new JScrollPane(serverList);
        scrollPane.setPreferredSize(new Dimension(250, 120));
        panel.add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridLayout(3, 1, 0, 5));
        buttonPanel.add(addButton);
        buttonPanel.add(editButton);
        buttonPanel.add(removeButton);
        // The button column sits at the north of its holder, so the buttons keep their preferred
        // height instead of stretching with the list.
        JPanel buttonHolder = new JPanel(new BorderLayout());
        buttonHolder.add(buttonPanel, BorderLayout.NORTH);
        panel.add(buttonHolder, BorderLayout.EAST);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        addButton.addActionListener(e -> {
            if (field != null)
                field.addHierarchicalServer(new DialogEditInteraction());
        });
        editButton.addActionListener(e -> editSelectedServer());
        removeButton.addActionListener(e -> {
            if (field != null)
                field.removeHierarchicalServers(serverList.getSelectedIndices());
        });
        // No field is bound yet, so this disables every control.
        updateButtons();
    }

    /**
     * Binds this view to the field; the list follows the field's changes from then on.
     */
    public void setHierarchicalServerNamesField(HierarchicalServerNamesField field)
    {
        // Stops observing a previously bound field, so only the new field's changes update this
        // list.
        if (this.field != null)
            this.field.removeHierarchicalServersObserver(this);
        this.field = field;
        field.addEditorFieldUI(this);
        field.addHierarchicalServersObserver(this, true);
        // The model refresh and button update show the new field's servers and state right away.
        listModel.refresh();
        updateButtons();
    }

    private void editSelectedServer()
    {
        // getSelectedIndex gives the first selected row, or -1 with nothing selected. A double
        // click does not check the count, so with several rows selected it edits the first.
        if (field != null)
            field.editHierarchicalServer(serverList.getSelectedIndex(), new DialogEditInteraction());
    }

    private void updateButtons()
    {
        // Example: a bound, enabled field with two rows selected enables Add and Remove but not
        // Edit, which needs exactly one row.
        boolean enabled = field != null && field.isEnabled();
        int selectedCount = serverList.getSelectedIndices().length;
        serverList.setEnabled(enabled);
        addButton.setEnabled(enabled);
        editButton.setEnabled(enabled && selectedCount == 1);
        removeButton.setEnabled(enabled && selectedCount > 0);
    }

    public void updateState()
    {
        // Deferred to the event dispatch thread, since this is the hook the field calls on state
        // changes and the update touches Swing components.
        SwingUtilities.invokeLater(this::updateButtons);
    }

    public void hierarchicalServersChanged()
    {
        listModel.refresh();
        updateButtons();
    }

    public JComponent getComponent()
    {
        return panel;
    }

    public HierarchicalServerNamesField getEditorField()
    {
        return field;
    }

    public void requestFocus()
    {
        serverList.requestFocus();
    }

    public void setFont(Font font)
    {
        serverList.setFont(font);
        addButton.setFont(font);
        editButton.setFont(font);
        removeButton.setFont(font);
    }

    public void cleanup()
    {
        // Stops list updates from the field; the owner calls it when the view goes away.
        if (field != null)
            field.removeHierarchicalServersObserver(this);
    }

    private class ServerListModel extends AbstractListModel<HierarchicalServerNamesField.EditorServer>
    {
        public int getSize()
        {
            // Zero rows without a field, which also keeps getElementAt from being reached before
            // one is bound.
            return field == null ? 0 : field.getSize();
        }

        public HierarchicalServerNamesField.EditorServer getElementAt(int index)
        {
            return field.getServerAt(index);
        }

        void refresh()
        {
            // An end index of Integer.MAX_VALUE marks every row as changed, whatever the list's
            // new size.
            fireContentsChanged(this, 0, Integer.MAX_VALUE);
        }
    }

    /**
     * Asks for the server's name and address; the field calls it again while the values have
     * errors, which are shown above the inputs.
     */
    private class DialogEditInteraction implements HierarchicalServerNamesField.EditInteraction
    {
        public boolean edit(HierarchicalServerNamesField.ServerInfoEditor editor)
        {
            // New text fields are made on each call and filled with the editor's current values,
            // so a retry after an error shows the values set last time, trimmed.
            JTextField nameField = new JTextField(editor.name.getValue(), 25);
            JTextField addressField = new JTextField(editor.address.getValue(), 25);

            JPanel inputPanel = new JPanel(new GridLayout(0, 1, 0, 2));
            String errors = describeErrors(editor);
            if (errors != null)
                inputPanel.add(new JLabel(errors));
            inputPanel.add(new JLabel("Name:"));
            inputPanel.add(nameField);
            inputPanel.add(new JLabel("Address:"));
            inputPanel.add(addressField);

            // Any answer but OK, including closing the box, leaves the editor untouched and
            // returns false.
            int result = JOptionPane.showConfirmDialog(panel, inputPanel, "Hierarchical Server", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result != JOptionPane.OK_OPTION)
                return false;
            // Leading and trailing spaces are dropped before the values reach the editor.
            editor.name.setValue(nameField.getText().trim());
            editor.address.setValue(addressField.getText().trim());
            return true;
        }

        private String describeErrors(HierarchicalServerNamesField.ServerInfoEditor editor)
        {
            StringBuilder builder = new StringBuilder();
            appendError(builder, editor.name.getError());
            appendError(builder, editor.address.getError());
            // Returns null when neither input has an error. The text is wrapped in HTML so a
            // JLabel can show several messages on separate lines, for example
            // <html>first<br>second</html> when both fail.
            return builder.length() == 0 ? null : "<html>" + builder + "</html>";
        }

        private void appendError(StringBuilder builder, EditorFieldError error)
        {
            if (error == null)
                return;
            // The break goes only between messages, never before the first.
            if (builder.length() > 0)
                builder.append("<br>");
            builder.append(error.getMessage());
        }
    }
}
