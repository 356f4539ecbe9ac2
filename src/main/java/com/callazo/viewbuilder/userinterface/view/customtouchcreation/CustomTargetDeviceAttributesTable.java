/*
 * Shows a list of target device attributes in an editable Swing table with five columns: name,
 * width, height, pixels per inch and data path type. The table keeps a private model that holds
 * its own ArrayList of the rows. The add, remove and move methods read the current selection, ask
 * the model to change its list and fire events, then select the index the model returns. init
 * installs a validating cell editor per column class and a focus listener that ends an edit once
 * focus leaves the table and its editors. Configuration mode locks the path type column, and
 * setPathTypeFixed hides or shows it.
 */
package com.callazo.viewbuilder.userinterface.view.customtouchcreation;

import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.LengthValidator;
import com.callazo.green.builder.userinterface.graphical.editors.MinLimitValidator;
import com.callazo.green.builder.userinterface.graphical.editors.NumericValidator;
import com.callazo.green.builder.userinterface.graphical.editors.PostValidate;
import com.callazo.green.builder.userinterface.graphical.editors.Validate;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.builder.userinterface.graphical.editors.ValidatingDefaultCellEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.PixelsPerInch;
import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CustomTargetDeviceAttributesTable extends JTable {
    /**
     * Created in init; every row operation and every list getter or setter goes through this
     * model.
     */
    private PrivateTableModel tableModel;
    private LanguageInfo lookup;
    /**
     * One listener is shared by the table and three of the editor components, so the focusLost
     * check works the same wherever focus starts.
     */
    private FocusListener tableFocusChangedListener;
    /**
     * Kept after setModel builds the columns so setPathTypeFixed can detach this column object and
     * attach it again later.
     */
    private TableColumn pathTypeColumn;
    /**
     * Read by the model's isCellEditable on every call, so a change applies at the next edit
     * attempt without refreshing the table.
     */
    private boolean configurationMode;

    public CustomTargetDeviceAttributesTable(List<TargetDeviceAttributes> tableData, LanguageInfo lookup) {
        // Must be set before init, because the model constructor reads lookup to fetch the
        // localized column headers.
        this.lookup = lookup;
        init(tableData);
        // Columns cannot be dragged, so their order stays the same as the model order that init's
        // width settings use.
        getTableHeader().setReorderingAllowed(false);
    }

    public void setConfigurationMode(boolean configuration) {
        this.configurationMode = configuration;
    }

    public boolean isConfigurationMode() {
        return configurationMode;
    }

    private void init(List<TargetDeviceAttributes> tableData) {
        setRowHeight(getRowHeight() + 3);

        ValidateableTextField editorComponent;
        NumericValidator numericValidator;
        MinLimitValidator minLimitValidator;

        // Editor for Integer columns (width and height): the numeric validator sits in the
        // Validate slot and a min-limit validator of 250 sits in the PostValidate slot. 250 is
        // also the width and height that addRow gives new rows.
        editorComponent = new ValidateableTextField();
        editorComponent.setHorizontalAlignment(SwingConstants.RIGHT);
        numericValidator = new NumericValidator(editorComponent, null, false);
        minLimitValidator = new MinLimitValidator(editorComponent, 250);
        editorComponent.setDocument(new DocumentValidator(new Validate[]{numericValidator}, new PostValidate[]{minLimitValidator}));
        final DefaultCellEditor dimensionCellEditor = new ValidatingDefaultCellEditor(editorComponent);
        setDefaultEditor(Integer.class, dimensionCellEditor);

        // Each editor gets a fresh text field and fresh validators; only the local variables are
        // reused. Pixels per inch uses a limit of 50, which is also addRow's default.
        editorComponent = new ValidateableTextField();
        editorComponent.setHorizontalAlignment(SwingConstants.RIGHT);
        numericValidator = new NumericValidator(editorComponent, null, false);
        minLimitValidator = new MinLimitValidator(editorComponent, 50);
        editorComponent.setDocument(new DocumentValidator(new Validate[]{numericValidator}, new PostValidate[]{minLimitValidator}));
        final DefaultCellEditor pixelsPerInchCellEditor = new ValidatingDefaultCellEditor(editorComponent);
        setDefaultEditor(PixelsPerInch.class, pixelsPerInchCellEditor);

        // String.class covers column 0 and any other index that getColumnClass does not match.
        // There is no Validate step, and a length validator with bounds 1 and 20 runs as the
        // post-validation.
        editorComponent = new ValidateableTextField();
        LengthValidator lengthValidator = new LengthValidator(editorComponent, 1, 20);
        editorComponent.setDocument(new DocumentValidator(new Validate[0], new PostValidate[]{lengthValidator}));
        final DefaultCellEditor nameCellEditor = new ValidatingDefaultCellEditor(editorComponent);
        setDefaultEditor(String.class, nameCellEditor);

        // Path type cells use a combo box of every Path.Type value and have no validation.
        final DefaultCellEditor pathTypeCellEditor = new DefaultCellEditor(new JComboBox(Path.Type.values()));
        setDefaultEditor(Path.Type.class, pathTypeCellEditor);



        tableFocusChangedListener = new FocusListener() {
            public void focusGained(FocusEvent e) {}

            // A null opposite component, as when focus leaves the window, equals none of the five,
            // so the edit is stopped in that case too.
            public void focusLost(FocusEvent e) {
                Component focusSentTo = e.getOppositeComponent();
                // Moving focus between the table and an editor component keeps the edit open; any
                // other destination commits it.
                if(focusSentTo != CustomTargetDeviceAttributesTable.this &&
                        focusSentTo != nameCellEditor.getComponent() &&
                        focusSentTo != dimensionCellEditor.getComponent() &&
                        focusSentTo != pathTypeCellEditor.getComponent() &&
                        focusSentTo != pixelsPerInchCellEditor.getComponent()) {

                    stopCellEdit();
                }
            }
        };

        // Listener is added to the name, dimension and pixels-per-inch editor components and to
        // the table, but not to the combo box.
        nameCellEditor.getComponent().addFocusListener(tableFocusChangedListener);
        dimensionCellEditor.getComponent().addFocusListener(tableFocusChangedListener);
        pixelsPerInchCellEditor.getComponent().addFocusListener(tableFocusChangedListener);
        addFocusListener(tableFocusChangedListener);

        // JTable's Integer renderer is its right-aligned number renderer, so pixels-per-inch cells
        // line up with width and height.
        TableCellRenderer tableCellRenderer = getDefaultRenderer(Integer.class);
        setDefaultRenderer(PixelsPerInch.class,tableCellRenderer);

        // The model must be installed before the column lookups, since setModel rebuilds the
        // column model; a column taken earlier would no longer belong to the table.
        tableModel = new PrivateTableModel(tableData);
        this.setModel(tableModel);
        // View indices 0, 3 and 4 are name, pixels per inch and path type, matching the model
        // order.
        getColumnModel().getColumn(0).setPreferredWidth(100);
        getColumnModel().getColumn(3).setPreferredWidth(120);
        pathTypeColumn = getColumnModel().getColumn(4);
        pathTypeColumn.setPreferredWidth(120);
    }

    private void stopCellEdit() {
        // getCellEditor is null when no cell is being edited. All four column classes map to
        // DefaultCellEditor instances installed in init, so the cast holds for this table.
        DefaultCellEditor cellEditor = (DefaultCellEditor) getCellEditor();
        if(cellEditor != null)
            cellEditor.stopCellEditing();
    }

    public List<TargetDeviceAttributes> getTargetDeviceAttributesList() {
        // Returns the model's own list, so later table edits show up in it, and changes the caller
        // makes to it fire no table events.
        return tableModel.targetDeviceAttributesList;
    }
    
    public void setTouchDisplayAttributesList(List<TargetDeviceAttributes> displayAttributesList) {
        // Copies the caller's list so that later changes to it do not reach the table; the model
        // then fires a full data change.
        ArrayList<TargetDeviceAttributes> arrayListTouchDisplayAttributes = new ArrayList<TargetDeviceAttributes>(displayAttributesList);
        tableModel.setTargetDeviceAttributesList(arrayListTouchDisplayAttributes);
    }

    public TableCellEditor getDefaultEditor(Class theClass) {
        return super.getDefaultEditor(theClass);
    }

    public TargetDeviceAttributes getSelectedValue() {
        // getSelectedRow gives -1 when nothing is selected, and this method then returns null.
        int selectedRowIndex = this.getSelectedRow();
        if(selectedRowIndex > -1)
            return tableModel.getRow(selectedRowIndex);
        return null;
    }

    public int addRow() {
        // Defaults equal the editors' minimums: 250 by 250 at 50 pixels per inch. With no
        // selection (-1), the model inserts at index 0.
        TargetDeviceAttributes newTargetDeviceAttributes = new TargetDeviceAttributes("?????", 250, 250, 50, Path.Type.GQL);

        int selectedRowLocation = getSelectedRow();
        // The row goes just after the selection. For example, with row 2 selected it becomes row
        // 3, which is then selected and returned.
        int newRowLocation = tableModel.addRow(selectedRowLocation, newTargetDeviceAttributes);
        setRowSelectionInterval(newRowLocation, newRowLocation);
        return newRowLocation;
    }

    public int removeRow() {
        int selectedRowLocation = getSelectedRow();
        // The model keeps at least one row. Removing row 2 of 4 selects row 1; removing row 0
        // keeps index 0, which now holds the former row 1.
        int newSelectedRowLocation = tableModel.removeRow(selectedRowLocation);
        setRowSelectionInterval(newSelectedRowLocation, newSelectedRowLocation);
        return newSelectedRowLocation;
    }

    public int moveSelectedRowUp() {
        int selectedRowLocation = getSelectedRow();
        // Row 0 cannot move up, so the model returns 0 and the selection stays put.
        int newRowLocation = tableModel.moveRowUp(selectedRowLocation);
        setRowSelectionInterval(newRowLocation, newRowLocation);
        return newRowLocation;
    }

    public int moveSelectedRowDown() {
        int selectedRowLocation = getSelectedRow();
        // The last row cannot move down, so the model returns its index unchanged.
        int newRowLocation = tableModel.moveRowDown(selectedRowLocation);
        setRowSelectionInterval(newRowLocation, newRowLocation);
        return newRowLocation;
    }

    // Mouse events are ignored while the Ctrl key is held down
    protected void processMouseEvent(MouseEvent event) {
        // The event is dropped before super, so no mouse listeners or selection handling see a
        // click made with Ctrl held.
        int modifiers = event.getModifiersEx();
        if((modifiers & InputEvent.CTRL_DOWN_MASK) == 0)
            super.processMouseEvent(event);
    }

    public void setPathTypeFixed(Boolean isPathTypeFixed) {
        // Removing first means two calls with false do not add a second copy. Removing a column
        // that is not present does nothing in the default column model.
        removeColumn(pathTypeColumn);
        if(!isPathTypeFixed) {
            // addColumn appends, which is where the column started, since path type is the last
            // column.
            addColumn(pathTypeColumn);
        }
    }

    private class PrivateTableModel extends AbstractTableModel {
        private ArrayList<TargetDeviceAttributes> targetDeviceAttributesList;
        /**
         * Must match the five index branches in getColumnName, getValueAt, setValueAt and
         * getColumnClass.
         */
        private static final int ColumnCount = 5;
        /**
         * These English defaults are replaced in the constructor by the lookup text.
         */
        private String nameHeader = "Name";
        private String widthHeader = "Width";
        private String heightHeader = "Height";
        private String pixelsPerInchHeader = "Pixels Per Inch";
        private String pathTypeHeader = "Data Path Type";

        PrivateTableModel(List<TargetDeviceAttributes> tableData)
        {
            // Copies the incoming list, so the model never changes the list it was given.
            targetDeviceAttributesList = new ArrayList<TargetDeviceAttributes>(tableData);
            nameHeader = lookup.getText("touchview.custom-touch.target-display-attributes.name");
            widthHeader = lookup.getText("touchview.custom-touch.target-display-attributes.width");
            heightHeader = lookup.getText("touchview.custom-touch.target-display-attributes.height");
            pixelsPerInchHeader = lookup.getText("touchview.custom-touch.target-display-attributes.pixels-per-inch");
            pathTypeHeader = lookup.getText("touchview.custom-touch.target-display-attributes.data-path-type");
        }

        public void setTargetDeviceAttributesList(ArrayList<TargetDeviceAttributes> targetDeviceAttributesList) {
            // Keeps the given list without copying; the table's setter passes it a fresh copy.
            this.targetDeviceAttributesList = targetDeviceAttributesList;
            fireTableDataChanged();
        }

        public int getRowCount() {
            return targetDeviceAttributesList.size();
        }

        public int getColumnCount() {
            return ColumnCount;
        }

        public String getColumnName(int columnIndex) {
            // Indices other than 0 to 4 return a null header.
            if (columnIndex == 0)
                return nameHeader;
            else if (columnIndex == 1)
                return widthHeader;
            else if (columnIndex == 2)
                return heightHeader;
            else if (columnIndex == 3)
                return pixelsPerInchHeader;
            else if (columnIndex == 4)
                return pathTypeHeader;
            else
                return null;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // Rows past the end and column indices above 4 give null.
            if (rowIndex < getRowCount()) {
                TargetDeviceAttributes deviceAttributes = targetDeviceAttributesList.get(rowIndex);

                if (columnIndex == 0)
                    return deviceAttributes.getName();
                else if (columnIndex == 1)
                    return deviceAttributes.getWidth();
                else if (columnIndex == 2)
                    return deviceAttributes.getHeight();
                else if (columnIndex == 3)
                    return deviceAttributes.getPixelsPerInch();
                else if (columnIndex == 4)
                    return deviceAttributes.getPathType();
            }
            return null;
        }

        /**
         * Numeric columns parse newValue.toString(), so a String such as "300" from the text
         * editor or an Integer both become 300. Text that is not an integer makes Integer.valueOf
         * throw NumberFormatException.
         */
        public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
            if (rowIndex < getRowCount()) {
                TargetDeviceAttributes deviceAttributes = targetDeviceAttributesList.get(rowIndex);

                if (columnIndex == 0)
                    deviceAttributes.setName((String)newValue);
                else if (columnIndex == 1)
                    deviceAttributes.setWidth(Integer.valueOf(newValue.toString()));
                else if (columnIndex == 2)
                    deviceAttributes.setHeight(Integer.valueOf(newValue.toString()));
                else if (columnIndex == 3)
                    deviceAttributes.setPixelsPerInch( new PixelsPerInch(Integer.valueOf(newValue.toString())));
                else if (columnIndex == 4)
                    deviceAttributes.setPathType( (Path.Type)newValue);
            }
        }

        /**
         * JTable picks the default editor and renderer from this class: columns 1 and 2 get the
         * dimension editor, 3 the pixels-per-inch editor, 4 the combo box, and all others the name
         * editor.
         */
        @Override
        public Class getColumnClass(int columnIndex) {
            if (columnIndex == 1)
                return Integer.class;
            else if (columnIndex == 2)
                return Integer.class;

            else if (columnIndex == 3)
                return PixelsPerInch.class;
            else if (columnIndex == 4)
                return Path.Type.class;
            else
                return String.class;
        }

        public TargetDeviceAttributes getRow(int rowIndex) {
            if (rowIndex < getRowCount())
                return targetDeviceAttributesList.get(rowIndex);
            else
                return null;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // In configuration mode only the path type column is locked; otherwise every cell is
            // editable.
            if(CustomTargetDeviceAttributesTable.this.isConfigurationMode())
                return columnIndex != 4;
            else
                return true;
        }

        public int addRow(int rowIndex, TargetDeviceAttributes newTargetDeviceAttributes) {
            // An insert happens only when rowIndex is at most size - 1. With a rowIndex at or past
            // the end, the list is unchanged and rowIndex is returned.
            int addRowIndex = rowIndex + 1;
            if (addRowIndex <= targetDeviceAttributesList.size()) {
                if (addRowIndex == targetDeviceAttributesList.size())
                    targetDeviceAttributesList.add(newTargetDeviceAttributes);
                else
                    targetDeviceAttributesList.add(addRowIndex, newTargetDeviceAttributes);

                // tableModel is the outer field, which refers to this same model instance.
                tableModel.fireTableRowsInserted(addRowIndex, addRowIndex);

                return addRowIndex;
            }
            return rowIndex;
        }

        public int removeRow(int rowIndex) {
            // Needs a valid index and at least two rows. After a removal the index steps back by
            // one unless it is 0; for example, removing row 2 of 3 returns 1.
            if (targetDeviceAttributesList.size() > 1 && rowIndex > -1 && rowIndex < targetDeviceAttributesList.size())
            {
                targetDeviceAttributesList.remove(rowIndex);

                if (rowIndex > 0) rowIndex--;
                tableModel.fireTableRowsDeleted(rowIndex, rowIndex);
            }
            return rowIndex;
        }

        public int moveRowUp(int rowIndex) {
            // Removes the row and inserts it one slot higher. For example, row 3 moves to 2 and
            // the row that was at 2 shifts to 3; row 0 is returned unchanged.
            int moveToRow = rowIndex - 1;
            if (moveToRow > -1)
            {
                TargetDeviceAttributes movingAttributes = targetDeviceAttributesList.remove(rowIndex);
                targetDeviceAttributesList.add(moveToRow, movingAttributes);
                tableModel.fireTableRowsInserted(moveToRow, moveToRow);
                return moveToRow;
            }
            return rowIndex;
        }

        public int moveRowDown(int rowIndex) {
            int moveToRow = rowIndex + 1;
            if (moveToRow < targetDeviceAttributesList.size())
            {
                TargetDeviceAttributes movingAttributes = targetDeviceAttributesList.remove(rowIndex);
                // The remove makes the list one shorter, so the target can equal the new size. For
                // example, with 3 rows, moving row 1 down leaves 2 rows, and the row is appended
                // at index 2.
                if(moveToRow == targetDeviceAttributesList.size())
                    targetDeviceAttributesList.add(movingAttributes);
                else
                    targetDeviceAttributesList.add(moveToRow, movingAttributes);

                tableModel.fireTableRowsInserted(moveToRow, moveToRow);
                return moveToRow;
            }
            return rowIndex;
        }
    }
}
