package com.callazo.logicbuilder.userinterface.pmt.table;

import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.utility.foundation.FilterableList;
import com.callazo.green.toolscommon.utility.foundation.SortableFilterableList;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.ComparableDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Table model whose rows are the editors in a sortable, filterable list and whose cells are the
 * editors' UI components. It also acts as TableData, so imported rows can be matched to existing
 * rows by their anchor columns and written into them.
 */
public class TableModel extends AbstractTableModel implements DisplayedFieldUIComponentChangeListener, TableData
{
    protected SortableFilterableList<AbstractDisplayedFieldUIEditor> propertyFilterableList;
    protected LanguageInfo languageInfo;
    protected String[] columnKeys;
    /**
     * Model column indexes that together identify a row during import. They are matched and never
     * overwritten by setRowValues.
     */
    protected int[] anchorValues;
    protected int startingColumn = 1;
    /**
     * Maps an imported column position to the model column whose localized header text is
     * identical. It is cleared and refilled by setColumnsAs, so each import starts from an empty
     * map.
     */
    protected Map<Integer, Integer> columnIndexMap = new HashMap<>();

    public TableModel(ReorderableList mappableProperties, String[] columnKeys, LanguageInfo languageInfo, boolean isSortable, int[] anchorValues)
    {
        // initialize runs before anchorValues is assigned. An override of initialize therefore
        // sees anchorValues as null.
        initialize(mappableProperties, columnKeys, languageInfo, isSortable);
        this.anchorValues = anchorValues;
    }

    /**
     * Creates an uninitialized model; initialize(...) must be called before use.
     */
    public TableModel()
    {
    }

    public void initialize(ReorderableList mappableProperties, String[] columnKeys, LanguageInfo languageInfo, boolean isSortable)
    {
        // The list wraps mappableProperties. Row indexes are view indexes into the current
        // filtered and sorted order, not positions in the source list.
        propertyFilterableList = new SortableFilterableList<AbstractDisplayedFieldUIEditor>(mappableProperties, isSortable);
        this.languageInfo = languageInfo;
        setColumnKeys(columnKeys);
    }

    /**
     * Sets the resource keys used to look up the table column header names.
     * 
     * @param columnKeys
     *            - an array of resource keys that will be used to set the values as table column header names
     */
    private void setColumnKeys(String[] columnKeys)
    {
        this.columnKeys = columnKeys;
    }

    public int getRowCount()
    {
        return propertyFilterableList.getSize();
    }

    public int getColumnCount()
    {
        return columnKeys.length;
    }

    /**
     * @return the number of real columns in the table model; by default the same as getColumnCount().
     */
    public int getRealColumnCount()
    {
        return getColumnCount();
    }

    /**
     * Returns the name of the column in the UI, with spaces replaced by line breaks.
     */
    public String getColumnName(int columnIndex)
    {
        String columnName = getRealColumnName(columnIndex);
        // A space becomes a line break so the multi-line header renderer stacks the words. For
        // example, "Point Name" is shown on two lines. getHeaderValue reverses this.
        return columnName.replace(' ', '\n');
    }

    /**
     * Returns the localized text for the column's resource key.
     */
    public String getRealColumnName(int columnIndex)
    {
        // The column keys are resource keys, and the header text comes from languageInfo. Import
        // matching compares against this localized text, so an imported file only matches in the
        // same language.
        return languageInfo.getText(columnKeys[columnIndex]);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Editability comes from whether the cell's Swing component is enabled, not from the
        // column. The same column can be editable in one row and read-only in another.
        DisplayedFieldUIComponent uiComponent = (DisplayedFieldUIComponent)getValueAt(rowIndex, columnIndex);
        return uiComponent.getComponent().isEnabled();
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        AbstractDisplayedFieldUIEditor property = propertyFilterableList.getValue(rowIndex);
        return property.getUIComponent(columnIndex);
    }

    public void insertRow(int index, AbstractDisplayedFieldUIEditor mappableTableProperty)
    {
        propertyFilterableList.insert(index, mappableTableProperty);
        // The row is inserted into the list first. Listeners look it up by index when notified, so
        // the event must come after the insert.
        fireTableRowsInserted(index, index);
    }

    /**
     * Removes a row from the model and post-processes the removed AbstractDisplayedFieldUIEditor.
     * <p>
     * Note: the contents of the underlying list can change upon a filtering event, so the row index should be
     * current when this is called.
     * </p>
     * 
     * @param rowIndex
     *            - the row to remove
     * @return the removed item
     */
    public AbstractDisplayedFieldUIEditor removeRow(int rowIndex)
    {
        AbstractDisplayedFieldUIEditor toBeRemoved = propertyFilterableList.remove(rowIndex);
        // The editor is post-processed with false after it leaves the list. The deletion event
        // uses the same view index, which is why the index must still be current.
        toBeRemoved.postProcess(false);
        fireTableRowsDeleted(rowIndex, rowIndex);
        return toBeRemoved;
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        // Only String values are applied. A cell editor that commits any other type leaves the
        // model unchanged.
        if (value instanceof String)
        {
            String aValue = (String)value;

            ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent)getValueAt(rowIndex, columnIndex);
            DisplayedFieldUIComponent displayedFieldUIComponent = decorator.getRealDisplayedFieldUIComponent();
            // For a choice component the string is passed to setSelectedChoiceIndex. Every other
            // component has the string written to its DisplayedField.
            if (displayedFieldUIComponent instanceof ChoiceUIComponent)
            {
                ((ChoiceUIComponent)displayedFieldUIComponent).setSelectedChoiceIndex(aValue);
            }
            else
            {
                DisplayedField displayedField = displayedFieldUIComponent.getDisplayedField();
                if (displayedField != null)
                {
                    try
                    {
                        // Any exception from setValue, such as a value the field rejects, is
                        // swallowed. The field keeps its previous value, but update() still runs.
                        displayedField.setValue(aValue);
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
            displayedFieldUIComponent.update();
        }
    }

    /**
     * Every column holds ComparableDisplayedFieldUIComponent values.
     */
    public Class<?> getColumnClass(int columnIndex)
    {
        // This matches the type getValueAt returns. setValueAt and getStringValueAt cast cells to
        // this type.
        return ComparableDisplayedFieldUIComponent.class;
    }

    public AbstractDisplayedFieldUIEditor getMappableTableProperty(int viewIndex)
    {
        return propertyFilterableList.getValue(viewIndex);
    }

    public int getRowIndex(AbstractDisplayedFieldUIEditor property)
    {
        return propertyFilterableList.indexOf(property);
    }

    public void moveDown(List<AbstractDisplayedFieldUIEditor> propertiesToMove)
    {
        propertyFilterableList.moveDown(propertiesToMove);
    }

    public void moveUp(List<AbstractDisplayedFieldUIEditor> propertiesToMove)
    {
        propertyFilterableList.moveUp(propertiesToMove);
    }

    /**
     * return a string value in the row, column reference sent in the parameters
     * 
     * @param row
     *            int value representing the row index
     * @param column
     *            int value representing the column index
     * @return String value at the [row, column] reference
     */
    public String getStringValueAt(int row, int column)
    {
        String value;
        ComparableDisplayedFieldUIComponent decorator = (ComparableDisplayedFieldUIComponent)getValueAt(row, column);
        DisplayedFieldUIComponent uiComponent = decorator.getRealDisplayedFieldUIComponent();
        // A choice cell yields its displayed choice text rather than a stored value, so export and
        // import round-trip on that text.
        if (uiComponent instanceof ChoiceUIComponent)
            value = ((ChoiceUIComponent)uiComponent).getSelectedChoiceText();
        else
            value = uiComponent.getDisplayedField().getValue();

        return value;
    }

    public List<AbstractDisplayedFieldUIEditor> getViewProperties()
    {
        return propertyFilterableList.getItems();
    }

    public void filter(FilterableList.Filter<AbstractDisplayedFieldUIEditor> filter)
    {
        propertyFilterableList.filter(filter);
        // The filter changes which rows exist and their order, so a full data-changed event is
        // fired instead of row events.
        fireTableDataChanged();
    }

    public void update(ReorderableList mappableProperties)
    {
        propertyFilterableList.reset(mappableProperties);
        fireTableDataChanged();
    }

    public void sort(int column)
    {
        // Only the list is reordered here, and no event is fired. The caller must fire
        // tableDataChanged, as TableView's header handler does.
        propertyFilterableList.sort(column);
    }

    @Override
    public void fieldChanged()
    {
        fireTableDataChanged();
    }

    /**
     * @return true if this TableData object should be used for serialization.  Default is true.
     */
    public boolean serializeHeaders()
    {
        return true;
    }

    //-------------------------------------------
    // TableData methods
    //-------------------------------------------

    /**
     * Returns the name of the column header with line breaks replaced by spaces.
     */
    @Override
    public String getHeaderValue(int column)
    {
        String headerName = getColumnName(column);
        return headerName.replace('\n', ' ');
    }

    @Override
    public int getNumberOfRows()
    {
        return getRowCount();
    }

    @Override
    public int getNumberOfColumns()
    {
        return getRealColumnCount();
    }

    /**
     * This method updates the value of the columnIndexMap. This map maps the index of each imported column to the
     * index of the table column whose real name matches the imported column header.
     *
     * @param columnValues a List that contains all of the imported table's column header values
     */
    @Override
    public void setColumnsAs(List<String> columnValues)
    {
        columnIndexMap.clear();
        // map the source column number to the actual column number
        for (int i = 0; i < columnValues.size(); i++)
        {
            // search through all columns for a model column value that matches the imported string
            String searchValue = columnValues.get(i);

            // Use the real column headers to match to the object provided
            for (int j = 0; j < getRealColumnCount(); j++)
            {
                // Matching is exact and case-sensitive against the localized header, not the
                // display form with line breaks. An imported header that matches no column is not
                // put in the map.
                String columnName = getRealColumnName(j);
                if (searchValue.equals(columnName))
                {
                    // Only the first model column with an equal name is mapped, because of the
                    // break.
                    columnIndexMap.put(i,j);
                    break;
                }
            }
        }
    }

    /**
     * This method imports a list of column values to an existing row in this TableModel, using the columnIndexMap
     * to determine the ordering of the columns in the import data. The row is located by its anchor column values.
     *
     * @param rowValues a List that contains all of the column values of an imported row
     * @return a boolean where if value is true, then a row has been successfully located and updated in this table.
     */
    public boolean setRowValues(List<String> rowValues)
    {
        boolean didSetValues = false;
        
        // Get the index of the anchor columns in the imported row.
        int[] rowValueColumns = new int[anchorValues.length];
        for (int i = 0; i < anchorValues.length; i++)
        {
            // This is the reverse lookup from a model anchor column to its position in the
            // imported row. If several imported columns map to the same model column, the last key
            // iterated wins. With no match the result is -1.
            rowValueColumns[i] = getImportedColumnIndex(anchorValues[i]);
        }

        // Locate the real row in our current table (assuming the row already exists!)
        int realRowIndex = -1;
        List<String> anchorValuesList = new ArrayList<String>();
        for (int column : rowValueColumns)
        {
            // Anchor text is trimmed on both sides, so leading or trailing whitespace in the
            // import does not prevent a match.
            anchorValuesList.add(rowValues.get(column).trim());
        }

        // Compare the contents of the set of anchor cells of the import row against the same contents of the current table's candidate row using an "AND"
        List<String> foundValues = new ArrayList<String>();
        for (int i = 0; i < getNumberOfRows(); i++)
        {

            foundValues.clear();
            for (int col : anchorValues)
            {
                // populate the foundValues list with values in the current candidate table's row.
                String candidateValue = getStringValueAt(i, col).trim();
                foundValues.add(candidateValue);
            }

            // Test for full AND match amongst anchor column values. If all found values exist in the anchor values list,
            // then we have found the table's row. Note no reliance on column order here...
            if (anchorValuesList.containsAll(foundValues))
            {
                realRowIndex = i;
                break;
            }
        }

        if (realRowIndex >= 0)
        {
            for (int column = 0; column < rowValues.size(); column++)
            {
                try
                {
                    // An imported column that is not in columnIndexMap gives null here. Unboxing
                    // it throws, the catch reports it, and the loop moves on to the next column.
                    int realCol = columnIndexMap.get(column);
                    // Anchor cells are never written, so the identifying values stay stable. Cells
                    // that are disabled in this row are skipped.
                    if (isNotAnchorColumn(anchorValues, realCol) && column >= 0 && isCellEditable(realRowIndex, realCol))
                    {
                        setValueAt(rowValues.get(column), realRowIndex, realCol);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // This reports that a row was located, even if every individual cell write failed or
            // was skipped.
            didSetValues = true;
        }

        return didSetValues;
    }

    /**
     * This method imports a list of column values to an existing row in this TableModel, using the columnIndexMap
     * to determine the ordering of the columns in the import data.
     *
     * @param rowValues - a List that contains all of the column values of an imported row
     * @param rowNumber ignored.
     * @return a boolean where if value is true, then a row has been successfully located and updated in this table.
     */
    public boolean setRowValues(List<String> rowValues, int rowNumber)
    {
        return setRowValues(rowValues);
    }

    //-------------------------------------------
    // Protected methods
    //-------------------------------------------

    /**
     * Return the ordered position of an imported column in the current table. Will return -1 if no matching column index
     * is located.
     *
     * @param col
     *            - the column position of the anchor value in the table
     *
     * @return - the column where the model contains the imported column, -1 otherwise
     */
    protected int getImportedColumnIndex(int col)
    {
        int importedCol = -1;
        if (!columnIndexMap.isEmpty())
        {
            try
            {
                // All entries are scanned without a break, so the largest-iterated matching key is
                // returned, not necessarily the first one.
                for (Integer integer : columnIndexMap.keySet())
                {
                    int colKey = integer;
                    if (col == columnIndexMap.get(colKey))
                    {
                        importedCol = colKey;
                    }
                }
            }
            catch (Exception e)
            {
                importedCol = -1;
            }
        }
        return importedCol;
    }

    /**
     * Verify if a column is not one of the anchor columns.
     *
     * @param anchorCols - the column values that are used to uniquely identify the row in the table.
     * @param col - the value to be compared to the set of anchor columns.
     * @return boolean - true if the column value is not an anchor.
     */
    protected boolean isNotAnchorColumn(int[] anchorCols, int col)
    {
        for (int anchorCol : anchorCols)
        {
            // A linear scan is used. Anchor lists are small fixed arrays supplied to the
            // constructor.
            if (col == anchorCol)
                return false;
        }
        return true;
    }

    public void update()
    {
        fireTableDataChanged();
    }
}
