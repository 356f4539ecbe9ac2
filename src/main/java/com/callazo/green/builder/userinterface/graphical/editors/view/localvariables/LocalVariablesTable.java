/*
 * A two-column Swing table for editing local variables: a type column edited through a combo box
 * of localized labels and a name column edited through a validated text field, both opened by a
 * double click. Committed edits are pushed into the LocalVariablesTableModel from cell editor
 * listeners, and the edited row is then reselected. setupTable must be called after construction
 * to install the columns, the row height and header-click sorting. Clicking a header sorts by that
 * column, and one shared flag flips the direction on every sort.
 */
package com.callazo.green.builder.userinterface.graphical.editors.view.localvariables;

import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ReferenceNameValidator;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LocalVariablesTable extends JTable
{
    /**
     * Model column indexes; they must match the column numbers that
     * LocalVariablesTableModel.getValueAt switches on (0 for the type label, 1 for the name).
     */
    private static final int LOCAL_VARIABLES_DATA_TYPE_COLUMN_INDEX = 0;
    private static final int LOCAL_VARIABLES_NAME_COLUMN_INDEX      = 1;


    private LanguageInfo languageInfo;


    public LocalVariablesTable(LocalVariablesTableModel dataModel, LanguageInfo languageInfo)
    {
        super(dataModel);

        this.languageInfo = languageInfo;

        // Makes Swing stop editing when the table loses focus, so a pending edit is committed to
        // the editor listeners instead of left open.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    public void setupTable()
    {
        // Replaces the columns the table built from the model with the custom ones that carry the
        // editors.
        setColumnModel(createColumnModel());

        // Row height follows the language font, so a 12-point font gives 22-pixel rows.
        setRowHeight(languageInfo.getFont().getSize() + 10);

        getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent mouseEvent)
            {
                int pointIndex = columnAtPoint(mouseEvent.getPoint());
                // columnAtPoint returns -1 when the click is outside any column, and the
                // conversion keeps it negative, so the check below skips such clicks; otherwise
                // the model index is used even if columns were reordered.
                int modelColumn = convertColumnIndexToModel(pointIndex);
                if (modelColumn >= 0)
                {
                    sort(modelColumn);
                    // Sends the table an update event for the selected cell so it refreshes after
                    // the model reordered its rows.
                    LocalVariablesTable.this.tableChanged(new TableModelEvent(LocalVariablesTable.this.getModel(), LocalVariablesTable.this.getSelectedRow(),LocalVariablesTable.this.getSelectedRow(), LocalVariablesTable.this.getSelectedColumn(), TableModelEvent.UPDATE));
                }
            }
        });
    }


    private TableColumnModel createColumnModel()
    {
        TableColumnModel tableColumnModel = new DefaultTableColumnModel();

        tableColumnModel.addColumn(createDataTypeColumn());
        tableColumnModel.addColumn(createNameColumn());
        // Stops the table from rebuilding default columns, which would lack these editors, when
        // the model reports a structure change.
        setAutoCreateColumnsFromModel(false);

        return tableColumnModel;
    }

    private TableColumn createDataTypeColumn()
    {
        TableColumn dataTypeColumn = new TableColumn(LOCAL_VARIABLES_DATA_TYPE_COLUMN_INDEX);
        dataTypeColumn.setHeaderValue(languageInfo.getText("local-variables-data-type"));

        // The items are localized labels, and the chosen label string is passed as-is to
        // changeType, so LocalVariable.setType receives these same texts.
        JComboBox dataTypeComboBox = new JComboBox();
        dataTypeComboBox.setFont(languageInfo.getFont());
        dataTypeComboBox.addItem(languageInfo.getText("local-variables-type-boolean"));
        dataTypeComboBox.addItem(languageInfo.getText("local-variables-type-integer"));
        dataTypeComboBox.addItem(languageInfo.getText("local-variables-type-reportcolumn"));

        DefaultCellEditor dataTypeCellEditor = new DefaultCellEditor(dataTypeComboBox);
        // A single click only selects the row; a double click opens the editor.
        dataTypeCellEditor.setClickCountToStart(2);
        dataTypeCellEditor.addCellEditorListener(new CellEditorListener()
        {
            public void editingStopped(ChangeEvent changeEvent)
            {
                // The row is taken from the current selection, not from the editor, so the edited
                // row must be the selected one.
                int indexOfSelectedRow = getSelectedRow();
                String newType = ((CellEditor) changeEvent.getSource()).getCellEditorValue().toString();
                ((LocalVariablesTableModel)getModel()).changeType(indexOfSelectedRow, newType);
                // Keeps the edited row selected after the model update.
                getSelectionModel().setSelectionInterval(indexOfSelectedRow, indexOfSelectedRow);

            }

            public void editingCanceled(ChangeEvent changeEvent)
            {
            }
        });
        dataTypeColumn.setCellEditor(dataTypeCellEditor);


        return dataTypeColumn;
    }

    private TableColumn createNameColumn()
    {
        TableColumn nameColumn = new TableColumn(LOCAL_VARIABLES_NAME_COLUMN_INDEX);
        nameColumn.setHeaderValue(languageInfo.getText("local-variables-name"));
        JTextField nameTextField = new JTextField();
        // The same validator filters typing through DocumentValidator and rechecks the committed
        // text in editingStopped.
        final ReferenceNameValidator refNameValidator = new ReferenceNameValidator(nameTextField, null, false);
        nameTextField.setDocument(new DocumentValidator(refNameValidator));
        nameTextField.setFont(languageInfo.getFont());

        final DefaultCellEditor nameCellEditor = new DefaultCellEditor(nameTextField);
        nameCellEditor.setClickCountToStart(2);
        nameCellEditor.addCellEditorListener(new CellEditorListener()
        {
            public void editingStopped(ChangeEvent changeEvent)
            {
                int indexOfSelectedRow = getSelectedRow();
                String newName = ((CellEditor) changeEvent.getSource()).getCellEditorValue().toString();
                /* makes sure name is valid and not empty */
                if (!(refNameValidator.isValid(newName) && !newName.isEmpty()))
                {
                    // Rejected or empty text never reaches the model; repainting redraws the cell
                    // from the model's unchanged value.
                    repaint();
                    return;
                }

                LocalVariablesTableModel tableModel = (LocalVariablesTableModel)getModel();

                /* Useful for determining nothing changed when the local variable name was the same */
                if (tableModel.isNewNameSameAsOld(indexOfSelectedRow, newName))
                {
                    // The comparison ignores case, so changing only case, e.g. "count" to "Count",
                    // is treated as no change and dropped.
                    repaint();
                    getSelectionModel().setSelectionInterval(indexOfSelectedRow, indexOfSelectedRow);
                    return;
                }

                // isNameUnique shows the duplicate-name error dialog itself before returning
                // false, so here the edit is simply abandoned.
                if (!tableModel.isNameUnique(newName))
                {
                    repaint();
                    getSelectionModel().setSelectionInterval(indexOfSelectedRow, indexOfSelectedRow);
                    return;
                }

                // Only a name that passed all three checks reaches the model.
                tableModel.changeName(indexOfSelectedRow, newName);

                repaint();
                getSelectionModel().setSelectionInterval(indexOfSelectedRow, indexOfSelectedRow);
            }

            public void editingCanceled(ChangeEvent changeEvent)
            {
            }
        });
        nameColumn.setCellEditor(nameCellEditor);

        return nameColumn;
    }

    /**
     * Sorts the table by the name column.
     */
    public void sort()
    {
        sort(LOCAL_VARIABLES_NAME_COLUMN_INDEX);
    }

    /**
     * Shared by all columns, so the direction flips on every call whatever the column: sorting by
     * type and then by name gives type ascending, then name descending.
     */
    private boolean sortAscending = true;
    public void sort(int columnToSortBy)
    {
        setAutoCreateColumnsFromModel(false);
        LocalVariablesTableModel tableModel = (LocalVariablesTableModel) getModel();
        tableModel.sort(columnToSortBy, sortAscending);
        sortAscending = !sortAscending;
        repaint();
    }

}
