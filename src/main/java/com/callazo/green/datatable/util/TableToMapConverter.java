/*
 * Turns an engine Table into nested maps and lists of strings. convertTableToMap stores the table
 * in a field, localizes and extends the caller's warnings, then builds one descriptor map per
 * column and one map per row, whose cells carry a formatted value, a state code and an optional
 * link. Distinct cell error reasons are collected in errorMap under generated keys, and cells
 * refer to those keys as their state. errorMap and errorCount live on the instance and are not
 * cleared between calls.
 */
package com.callazo.green.datatable.util;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.datatable.engine.Cell;
import com.callazo.green.datatable.engine.CellRenderer;
import com.callazo.green.datatable.engine.CellState;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.ColumnNotFoundException;
import com.callazo.green.datatable.engine.LocationCell;
import com.callazo.green.datatable.engine.RenderingCondition;
import com.callazo.green.datatable.engine.Row;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.registry.DataTableRegistryFactory;
import com.callazo.green.datatable.variable.TableVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Converts a Table to a map.
 */
public class TableToMapConverter {

    public static final String COLUMNS = "columns";
    public static final String ERRORS = "errors";
    public static final String ROWS = "rows";
    public static final String WARNINGS = "warnings";
    public static final String REFERENCE_NAME = "referenceName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String TABLE_OUTPUT = "tableOutput";
    public static final String VARIABLES = "variables";
    public static final String RENDERING_CONDITION = "renderingCondition";
    public static final String VALUE = "value";
    public static final String STATE = "state";
    public static final String WIDTH = "width";
    public static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";
    public static final String ROW_TYPE = "row_type";
    public static final String LINK = "link";
    private int errorCount;
    private Map<String, String> errorMap = new LinkedHashMap<String, String>();
    private Table table;
    private File tablesDirectory;
    private String tablesDirPath;

    public TableToMapConverter() {
        errorCount = 0;
        // The tables directory and its web path are fixed when the converter is built and are used
        // later to resolve icon paths.
        tablesDirectory = DataTableRegistryFactory.getTablesDirectory();
        tablesDirPath = getTablesDirPath();
    }

    @NotNull
    private String getTablesDirPath() {
        // Builds a web path from the last two path elements, e.g. a tables directory
        // /data/webroot/tables gives "/webroot/tables"; a directory with no parent gives "/test/"
        // plus its name.
        File parentFile = tablesDirectory.getParentFile();
        if (parentFile != null) {
            return "/" + parentFile.getName() + "/" + tablesDirectory.getName();
        } else {
            return "/test/" + tablesDirectory.getName();
        }
    }

    public Map<String, Object> convertTableToMap(Table table, Locale locale, List<String> warnings) {
        return convertTableToMap(table, locale, warnings, Collections.<String, TableVariable>emptyMap() );
    }

    public Map<String, Object> convertTableToMap(Table table, Locale locale, List<String> warnings, Map<String, TableVariable> tableVariableMap) {

        // The table field must be set first: the warning checks and the column, row and cell
        // builders all read it instead of taking it as a parameter.
        this.table = table;
        Map<String, Object> map = new LinkedHashMap<String, Object>();

        //Localize the warnings before they are put into the map
        updateWarnings(locale, warnings);

        List<Map> columns = createColumns(locale);
        // Rows are built after columns; building them fills errorMap, which the result holds by
        // reference.
        List<Map> rows = createRows();

        map.put(COLUMNS, columns);
        map.put(ERRORS, errorMap);
        map.put(ROWS, rows);
        // The caller's list itself goes into the result, already changed by updateWarnings.
        map.put(WARNINGS, warnings);
        map.put(DISPLAY_NAME, table.getDisplayName());
        map.put(TABLE_OUTPUT, table.getTableOutput());
        map.put(VARIABLES, tableVariableMap);
        return map;

    }

    /**
     * Changes the caller's list in place, so it must be mutable: row-limit warnings are swapped
     * for localized text, and the empty-table and all-hidden warnings are appended.
     */
    private void updateWarnings(Locale locale, List<String> warnings) {

        PropertyResource pr = new PropertyResource(locale, "StaticText");
        List<String> warningsToAdd = new ArrayList<String>();

        //Iterate through warnings and update any warning needing to be updated based on the locale
        for (Iterator<String> iter = warnings.iterator(); iter.hasNext(); ) {
            String warning = iter.next();
            if (warning.contains("Exceeded max row count")) {
                // Takes everything after the first "of ", so "Exceeded max row count of 500"
                // passes "500" to the localized entry.
                String maxRowsValue = warning.substring(warning.indexOf("of ") + 3);
                warningsToAdd.add(pr.lookup("Exceeded_max_row_count", maxRowsValue));
                // Removal goes through the iterator to avoid ConcurrentModificationException;
                // replacements are added after the loop, so they end up at the end of the list.
                iter.remove();
            }
        }

        //Add all updated warnings to the main warnings list
        for (String s : warningsToAdd) {
            warnings.add(s);
        }

        //If table has no rows, add warning
        if (noRows(table)) {
            warnings.add(pr.lookup("No_Data_Found_for_row"));
        }

        //If table has no visible columns, add warning
        if (noVisibleColumns(table)) {
            warnings.add(pr.lookup("All_Columns_Hidden"));
        }
    }

    private boolean noVisibleColumns(Table table) {

        List<Column> columns = table.getColumns();
        for (Column column : columns) {
            // Only Value and Icon count as visible; a column with any other rendering condition is
            // hidden, and a table with no columns also reports all columns hidden.
            if (column.getRenderingCondition() == RenderingCondition.Value || column.getRenderingCondition() == RenderingCondition.Icon) {
                return false;
            }
        }
        return true;
    }

    private boolean noRows(Table table) {
        return table.getRows().isEmpty();
    }

    @NotNull
    private List<Map> createColumns(Locale locale) {
        List<Map> columns = new ArrayList<Map>();
        // One map per column in table order; each is a HashMap, so its keys have no fixed order.
        for (Column column : table.getColumns()) {
            Map<String, String> columnData = new HashMap<String, String>();
            columnData.put(REFERENCE_NAME, column.getReferenceName());
            columnData.put(DISPLAY_NAME, column.getDisplayName(locale));
            columnData.put(RENDERING_CONDITION, column.getRenderingCondition().toString());
            CellRenderer cellRenderer = column.getCellRenderer();
            columnData.put(WIDTH, Integer.toString(cellRenderer.getColumnWidth()));
            columnData.put(HORIZONTAL_ALIGNMENT, cellRenderer.getHorizontalAlignment().toString());
            columns.add(columnData);
        }
        return columns;
    }

    @NotNull
    private List<Map> createRows() {
        List<Map> rows = new ArrayList<Map>();
        for (Row row : table.getRows()) {
            Map<String, Map> rowData = createRow(row);
            rows.add(rowData);
        }
        return rows;
    }

    @NotNull
    private Map<String, Map> createRow(Row row) {
        Map<String, Map> rowData = new LinkedHashMap<String, Map>();
        // row_type goes in first, then one entry per cell keyed by column reference name, in the
        // row's cell map order.
        rowData.put(ROW_TYPE, createRowTypeMap(row));
        for (Map.Entry<String, Cell> entry : row.getCellMap().entrySet()) {
            Map<String, String> cellData = createCell(entry);
            rowData.put(entry.getKey(), cellData);
        }
        return rowData;
    }

    private Map createRowTypeMap(Row row) {
        Map<String, String> rowTypeMap = new HashMap<String, String>();
        rowTypeMap.put(VALUE, row.getRowType().name());
        return rowTypeMap;
    }

    @NotNull
    private Map<String, String> createCell(Map.Entry<String, Cell> entry) {
        Map<String, String> cellData = new HashMap<String, String>();
        try {
            // The column is looked up by the cell's key to get its renderer and rendering
            // condition; if it is missing, the exception is swallowed and the cell map stays
            // empty.
            Column currentColumn = table.findColumn(entry.getKey());
            CellRenderer renderer = currentColumn.getCellRenderer();
            Cell cell = entry.getValue();
            // A null value leaves the value key out rather than storing null.
            addIfNotNull(cellData, VALUE, resolveCellValue(cell, renderer, currentColumn.getRenderingCondition()));
            // The state is either a generated error key or the plain state id.
            cellData.put(STATE, getCellStateCode(cell));
            if(cell.getLink() != null) {
                cellData.put(LINK, cell.getLink());
            }
        } catch (ColumnNotFoundException e) { //ignore, this should never be the case
      }
        return cellData;
    }

    /**
     * Returns null when the cell has no error; otherwise reuses the key of an equal reason already
     * in errorMap by a linear scan, so many cells with the same message share one key.
     */
    private String extractErrorReason(Cell cell) {
        String errorReason = cell.getErrorReason();
        if (errorReason == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            if (entry.getValue().equals(errorReason)) {
                return entry.getKey();
            }
        }
        return addNewError(cell.getState(), errorReason);
    }

    @NotNull
    private String addNewError(CellState state, String errorReason) {
        errorCount++;
        // The key is the state id followed by a running count across the instance, e.g. state id
        // "x" on the third new reason gives "x3".
        String errorKey = state.getId() + errorCount;
        errorMap.put(errorKey, errorReason);
        return errorKey;
    }

    @NotNull
    private String getCellStateCode(Cell cell) {
        String errorReason = extractErrorReason(cell);
        if (errorReason != null) {
            return errorReason;
        }
        return cell.getState().getId();
    }

    private String resolveCellValue(Cell cell, CellRenderer renderer, RenderingCondition renderingCondition) {

        String retVal;
        // Location cells bypass the renderer: the color map path is used if present, otherwise the
        // cell's toString.
        if (cell instanceof LocationCell) {
            LocationCell locationCell = ((LocationCell) cell);
            retVal = locationCell.getColorMapPath();
            if (retVal == null) {
                retVal = locationCell.toString();
            }
        } else {
            retVal = renderer.formatCellValue(cell);
        }
        // For Icon columns the formatted value is treated as an image path and rewritten to a web
        // path.
        if (renderingCondition == RenderingCondition.Icon) {
            retVal = locateIcon(retVal);
        }
        return retVal;
    }

    private String locateIcon(String path) {
        // Null and absolute paths are returned unchanged.
        if ((path == null) || path.startsWith("/")) {
            return path;
        }

        // A relative path found under the tables directory is served from there; otherwise the
        // built-in image folder with a product skin is used, e.g. "a.png" on family "PV" gives
        // "/_data-tables/tableimages/skin2/a.png".
        if (new File(tablesDirectory, path).exists()) {
            return tablesDirPath + "/" + path;
        } else {
            return "/_data-tables/tableimages/" + resolveIconSkinDirectory() + path;
        }
    }

    private void addIfNotNull(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    private String resolveIconSkinDirectory() {

        String productFamilyKey = CJProduct.getFamilyKey();
        // Families IV, CV and PV use skin2/, all others skin1/; a null family key would throw
        // NullPointerException in the string switch.
        switch (productFamilyKey) {
            case "IV":
            case "CV":
            case "PV":
                return "skin2/";
            default:
                return "skin1/";
        }
    }
}
