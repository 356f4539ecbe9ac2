/*
 * Presents a two-column table of debug attributes and their values, backed by a
 * DebugPropertiesEditor, with buttons to add or delete rows and to copy selected rows to the
 * system clipboard. The inner TableModel reads and writes through whichever editor populateFields
 * hands it, and cells are edited through a combo box of attributes and a text field showing the
 * raw value. Table, model and buttons are created in addTabs, so populateFields and the button
 * actions depend on that having run first.
 */
package com.callazo.green.config.ui.properties.editors;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.DebugAttributeField;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DebugPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<DebugPropertiesEditor> {
    /**
     * Column indexes shared by the model, sizing code and cell editors; column 0 holds the node
     * attribute and column 1 its value.
     */
    private static final int NAME_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;

    private JTable table;
    private TableModel model;
    private JButton removeButton;
    private JButton addButton;
    private JButton copyValuesButton;
    private JButton copyAllButton;
    private Component conditionalStrut1;
    private Component conditionalStrut2;

    public DebugPropertiesSwingEditor(DebugPropertiesEditor editor, String title, InternationalizationLord i18n) {
        super(editor, title);
    }

    @Override
    protected void addTabs() {
        addTab("General", createGeneralTab());
    }

    private Tab createGeneralTab() {
        Tab tabPanel = new Tab();
        tabPanel.setLayout(new BorderLayout());
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        model = new TableModel();
        table = new JTable(model);
        // Auto-resize is off so the preferred widths set by resizeColumnWidths are kept, and a
        // wide value column scrolls horizontally instead of being squeezed.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setupEditors();

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(new JScrollPane(table), BorderLayout.CENTER);
        tablePanel.add(createButtonPanel(), BorderLayout.SOUTH);
        tabPanel.add(tablePanel, BorderLayout.CENTER);
        return tabPanel;
    }

    private Component createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        copyValuesButton = new JButton(new AbstractAction("Copy Selected Values") {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyValues(false);
            }
        });
        copyAllButton = new JButton(new AbstractAction("Copy Selected Attributes And Values") {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyValues(true);
            }
        });

        addButton = new JButton(new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent e) {
                add();
            }
        });

        removeButton = new JButton(new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        });

        // these struts are hidden together with the add/delete buttons
        conditionalStrut1 = Box.createHorizontalStrut(10);
        conditionalStrut2 = Box.createHorizontalStrut(10);

        
        panel.add(Box.createHorizontalGlue());
        panel.add(addButton);
        panel.add(conditionalStrut1);
        panel.add(removeButton);
        panel.add(conditionalStrut2);        
        panel.add(copyValuesButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(copyAllButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Joins the chosen rows with newlines, each as value alone or as name=value; rows whose field
     * is null are skipped without leaving a blank line. For two selected rows with
     * includeAttributes true the text reads speed=5, a newline, then mode=on. The result replaces
     * the system clipboard contents.
     */
    private void copyValues(boolean includeAttributes) {
        int[] selectedRows = table.getSelectedRows();
        // With no row selected nothing is copied and the clipboard is left untouched.
        if (selectedRows == null || selectedRows.length == 0)
            return;

        StringBuilder text = new StringBuilder();
        boolean hasPreviousText = false;
        for (int index = 0; index < selectedRows.length; index++) {
            int selectedRow = selectedRows[index];
            DebugAttributeField debugAttributeField = getEditor().getFieldAt(selectedRow);
            if (debugAttributeField != null) {
                // The separator goes before every entry except the first one written, so the text
                // never ends with a newline.
                if (hasPreviousText) {
                    text.append('\n');
                }
                if (includeAttributes)
                    text.append(debugAttributeField.getFieldName()).append("=");
                text.append(debugAttributeField.getValue());

                hasPreviousText = true;
            }
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection string = new StringSelection(text.toString());
        // A null owner means this editor is not told when another program later replaces the
        // clipboard contents.
        clipboard.setContents(string, null);
    }

    /**
     * Asks the editor for a new field; when one is created the table is refreshed, scrolled to the
     * new row and its name cell opened for editing so an attribute can be picked at once. A null
     * result changes nothing.
     */
    private void add() {
        DebugAttributeField debugAttributeField = getEditor().add();
        if (debugAttributeField!=null){
            // Refreshes first so the table's row count already includes the new field before its
            // cell is located and edited.
            model.fireTableDataChanged();
            int index = getEditor().indexOf(debugAttributeField);
            if (index!=-1){
                Rectangle rect = table.getCellRect(index, NAME_COLUMN, true);
                table.scrollRectToVisible(rect);
                table.editCellAt(index, NAME_COLUMN);
            }
        }
    }

    /**
     * Deletes only the first selected row, even when several are selected; an empty selection
     * gives -1 and returns early.
     */
    private void remove() {
        int selectedRow = table.getSelectedRow();
        if (selectedRow < 0 || selectedRow > getEditor().getFieldCount()) {
            return;
        }
        DebugAttributeField debugAttributeField = getEditor().getFieldAt(selectedRow);
        getEditor().remove(debugAttributeField);
        model.fireTableDataChanged();
    }

    /**
     * Holds no data of its own: row count and cells come from the editor set by populateFields,
     * and before that it reports zero rows and null cells.
     */
    private class TableModel extends AbstractTableModel {

        private DebugPropertiesEditor editor;

        @Override
        public int getRowCount() {
            if (editor == null)
                return 0;
            return editor.getFieldCount();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (editor == null)
                return null;

            DebugAttributeField field = editor.getFieldAt(rowIndex);
            if (columnIndex == NAME_COLUMN) {
                // The name column holds the NodeAttribute object itself, matching what the combo
                // box editor supplies and setValueAt casts back.
                return field.getNodeAttribute();
            }
            else {
                return field.getValue();
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column==NAME_COLUMN)
                return "Attribute";
            else
                return "Value";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (!editor.isEnabled()) return false;
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Writes are ignored for rows at or past the field count and for null fields. A name
            // edit must be a NodeAttribute; a value edit is stored as its text through
            // setRawValue.
            if (rowIndex < editor.getFieldCount()) {
                DebugAttributeField debugAttributeField = editor.getFieldAt(rowIndex);
                if (debugAttributeField != null) {
                    if (columnIndex == NAME_COLUMN)
                        debugAttributeField.setNodeAttribute((NodeAttribute) aValue);
                    else
                        debugAttributeField.setRawValue(aValue.toString());
                }
            }
        }
    }

    @Override
    protected void populateFields(DebugPropertiesEditor editor) {
        // Sets the inner model's editor directly, then fires a data change so rows are reloaded
        // before column widths are measured.
        model.editor = editor;
        model.fireTableDataChanged();
        resizeColumnWidths();
        table.repaint();
        boolean isEnabled = editor.isEnabled();

        // For a disabled editor the add and delete buttons and their struts are hidden, leaving
        // only the two copy buttons.
        addButton.setVisible(isEnabled);
        removeButton.setVisible(isEnabled);
        conditionalStrut1.setVisible(isEnabled);
        conditionalStrut2.setVisible(isEnabled);
    }

    /**
     * Sets the attribute column to its widest rendered cell plus 10 pixels, so cells of 80 and 120
     * give 130, and an empty table gives 10; the value column is fixed at 500 whatever it
     * contains.
     */
    private void resizeColumnWidths() {
        int widestInColumn1 = 0;
        int widestInColumn2 = 0;

        for (int rowIndex = 0; rowIndex < model.getRowCount(); rowIndex++) {
            int widthOfColumn1 = getWidthOfCell(rowIndex, 0);
            int widthOfColumn2 = getWidthOfCell(rowIndex, 1);
            widestInColumn1 = Math.max(widestInColumn1, widthOfColumn1);
            widestInColumn2 = Math.max(widestInColumn2, widthOfColumn2);
        }

        table.getColumnModel().getColumn(0).setPreferredWidth(widestInColumn1+10);
        table.getColumnModel().getColumn(1).setPreferredWidth(500);
    }

    private int getWidthOfCell(int row, int column) {
        // Measures a cell by asking its renderer for a component set up as unselected and
        // unfocused, then reading that component's preferred width.
        Object value = model.getValueAt(row, column);
        TableCellRenderer renderer = table.getCellRenderer(row, column);
        Component component = renderer.getTableCellRendererComponent(table, value, false, false, row, column);
        Dimension preferredSize = component.getPreferredSize();
        return preferredSize.width;
    }

    private void setupEditors() {
        TableColumn attributeName = table.getColumnModel().getColumn(NAME_COLUMN);
        // The combo box is refilled on every edit with the attributes the editor offers for this
        // row, then set to the row's current attribute.
        attributeName.setCellEditor(new DefaultCellEditor(new JComboBox()){
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                JComboBox box = (JComboBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);
                DebugAttributeField debugAttributeField = getEditor().getFieldAt(row);
                List<NodeAttribute> unusedAttributes = getEditor().getAttributesForEditing(debugAttributeField);
                box.setModel(new DefaultComboBoxModel(unusedAttributes.toArray()));
                box.setSelectedItem(debugAttributeField.getNodeAttribute());
                return box;
            }
        });
        TableColumn currentValue = table.getColumnModel().getColumn(VALUE_COLUMN);
        // Shows the field's raw value rather than the displayed value from getValueAt, so the
        // stored text is what gets edited.
        currentValue.setCellEditor(new DefaultCellEditor(new JTextField()){
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                JTextField field = (JTextField)super.getTableCellEditorComponent(table, value, isSelected, row, column);
                DebugAttributeField debugAttributeField = getEditor().getFieldAt(row);
                String rawValue = debugAttributeField.getRawValue();
                field.setText(rawValue);
                return field;
            }
        });
    }

    @Override
    public boolean editingComplete(boolean saveChanges) {
        // Commits an open cell edit before the superclass finishes, so text still in the cell
        // reaches setValueAt; when changes are discarded the edit is not stopped here.
        if (saveChanges && table.isEditing())
            table.getCellEditor().stopCellEditing();
        return super.editingComplete(saveChanges);
    }
}
