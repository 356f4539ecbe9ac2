/*
 * Builds and maintains the data behind a report designer form, turning a report definition node
 * into a hierarchical dataset and writing client edits back into the report model. The first
 * two-argument getValue call creates the dataset: one settings row, then a columns table with a
 * template clone row and one row per report column, and under each column row a nested table with
 * one row per source restriction. Later client change sets go through setValueImpl, and the add,
 * update and delete callbacks choose a handler from the row's mapping object or the parent table's
 * id, change the ReportDefinition or ReportLayoutDefinition, and write audit entries. The
 * callbacks depend on idGen, reportDefinition and reportLayoutDefinition, which are only set by
 * that first build. Subclasses supply the data-row definitions and any extra per-column cells
 * through the abstract hooks.
 */
package com.callazo.green.web.reports;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.DataSourceAuditLog;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.IdGenerator;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.Iterator;
import java.util.List;

/**
 * Handles the report settings and the column editing itself, and leaves data-row definitions and
 * extra column settings to subclasses through the abstract hooks declared below.
 */
public abstract class ReportDesignerDatasource extends AbstractDataSource {
    /**
     * Used only to report change ids that no handler recognised, and only when trace.general is
     * set.
     */
    private static final CJTrace trace = new CJTrace(ReportDesignerDatasource.class);

    /**
     * Started and stopped around each client change set in setValueImpl, so the entries the
     * callbacks write while changes are applied are grouped per change set.
     */
    DataSourceAuditLog auditLog = new DataSourceAuditLog();

    /**
     * Each key below is both the cell id in the single settings row and the primitive id that
     * changeGlobalValue compares incoming changes against.
     */
    public static final String REPORT_NAME = "reportName";
    public static final String REPORT_CATEGORY = "reportCategory";
    public static final String REPORT_TYPE = "reportType";
    public static final String REPORT_HIGHLIGHTALT = "highlightAltRows";
    public static final String REPORT_HEADER = "reportHeader";
    public static final String REPORT_UNITS = "reportUnits";
    public static final String REPORT_PAGE_SIZE = "pageSize";
    public static final String REPORT_MARGIN_TOP = "topMargin";
    public static final String REPORT_MARGIN_BOTTOM = "bottomMargin";
    public static final String REPORT_MARGIN_LEFT = "leftMargin";
    public static final String REPORT_MARGIN_RIGHT = "rightMargin";
    public static final String REPORT_OUTER_BORDER = "outerBorderWidth";
    public static final String REPORT_PAGE_ORIENT = "orientation";
    public static final String REPORT_FILTER_BY_CP = "filterByCp";
    public static final String REPORT_CP_WILDCARD_MASK = "cpWildcardMask";

    public static final String REPORT_EQUIPMENT_TABLE = "equipmentTable";
    /**
     * Id of the columns table; addRowCallback compares the parent table's id with it to tell that
     * a new column is being added.
     */
    public static final String REPORT_COLUMNS_TABLE = "columnsTable";
    public static final String COLUMNS_SORT = "columnSort";
    public static final String COLUMNS_REF_NAME = "columnReferenceName";
    public static final String COLUMNS_HEADER = "headerLabel";
    public static final String COLUMNS_WIDTH = "columnWidth";
    public static final String COLUMNS_UNITS = "columnWidthUnits";
    public static final String COLUMNS_HEADER_HORZ_ALIGN = "headerHorizAlignment";
    public static final String COLUMNS_HEADER_BORDER_BT = "headerBorderBottomWidth";
    public static final String COLUMNS_HEADER_BORDER_LT = "headerBorderLeftWidth";
    public static final String COLUMNS_VALUE_HORZ_ALIGN = "cellHorizAlignment";
    public static final String COLUMNS_VALUE_BORDER_BT = "cellBorderBottomWidth";
    public static final String COLUMNS_VALUE_BORDER_LT = "cellBorderLeftWidth";

    /**
     * These keys name the cells of each column row; changeColumnValue maps each one to a
     * ReportColumn setter.
     */
    public static final String COLUMNS_TYPEOFDATA = "typeOfData";
    public static final String COLUMNS_VALUETODISPLAY = "valueToDisplay";
    public static final String COLUMNS_FORMATTER = "formatter";
    public static final String COLUMNS_FORMAT_SHOWDATE = "format_show_date";
    public static final String COLUMNS_FORMAT_SHOWTIME = "format_show_time";
    /**
     * Id of the nested table under each column row; each of its rows holds one source restriction
     * in the VALUE_TABLE_DATA cell.
     */
    public static final String COLUMNS_VALUE_TABLE = "valuesTable";
    public static final String VALUE_TABLE_DATA = "valueTableData";
    
    public static final String COLUMNS_DATEFORMATTER = "dateFormatter";


    /**
     * Created on the first build with prefix "xp" and also used for rows built later by the
     * callbacks; added rows then get the client's id in place of the generated one.
     */
    IdGenerator idGen;
    /**
     * Both definitions are null until the first getValue build assigns them, so the callbacks must
     * not run before that build.
     */
    ReportLayoutDefinition reportLayoutDefinition;
    ReportDefinition reportDefinition;

    public ReportDesignerDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
        super(dataDefinitionTemplate, primBinder);
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        // Only the overload that takes QueryParameters produces the dataset; this one returns
        // null.
        return null;
    }

    /**
     * Called once during the build, after the settings cells are created and before the columns
     * table is attached, so subclass content comes before the columns table in the settings row.
     */
    abstract void addRowDefinitions(HierarchicalDatasetRow tableRow, HierarchicalDataset ds) throws CJException;
    /**
     * Called by changeGlobalValue for settings ids it does not match itself; returning true marks
     * the id as handled and stops the trace message.
     */
    abstract boolean updateRowDefinition(XmlChangeValue changedValue, ReportLayoutDefinition layoutDefinition, OperationUpdate updateTransaction) throws CJException;
    /**
     * Handles delete requests for rows whose mapping is neither a value-row mapping nor a column
     * mapping.
     */
    abstract boolean deleteRowDefinitionFromList(OperationDelete deleteTransaction, HierarchicalDatasetRow currentRow) throws CJException;
    /**
     * Handles updates to rows tagged with a RowDefinitionLinearHdsMapEntry.
     */
    abstract boolean updateRowDefinitionList(OperationUpdate updateTransaction, HierarchicalDatasetRow currentRow) throws CJException;
    /**
     * Builds the row for an add whose parent table is neither the columns table nor a values
     * table; a null return leaves the row id unset.
     */
    abstract HierarchicalDatasetRow addRowDefinitionToList(OperationAdd addTransaction, HierarchicalDatasetTable parentTable) throws CJException;
    /**
     * Called for every column row, including the template clone, where reportColumn is null and
     * clone is true; the cells it adds come before the nested values table.
     */
    abstract void addAdditionalColumnParams(ReportColumn reportColumn, HierarchicalDatasetRow row, HierarchicalDatasetTable table, HierarchicalDataset ds, boolean clone) throws CJException;
    /**
     * Consulted by changeColumnValue for column ids it does not match; true means the subclass
     * took the value.
     */
    abstract boolean updateAdditionalColumnParams(XmlChangeValue changedValue, ReportColumn reportColumn, OperationUpdate updateTransaction) throws CJException;


    //  the dataset is built only on the first call; once initialized,
    //  later calls return the existing dataset and changes arrive through setValue
    boolean initialized = false;

    @Override
    public String getValue(Association assoc, QueryParameters queryParams) throws CoreExpressionException {

        // Later calls reserialise the live dataset, which already holds the edits applied through
        // setValue; the query parameters are not looked at here.
        if (initialized)
            return getDatasourceHds().asPrettyXml();

        // Set before the build starts, so the build runs no more than once for this instance.
        initialized = true;

        // The cast requires a PrimitiveAssociation; any other Association type fails here with a
        // ClassCastException.
        final PrimitiveAssociation primAssoc = (PrimitiveAssociation) assoc;
        HierarchicalDataset ds = getDatasourceHds();
        // Clearing the dataset before rebuilding keeps the settings row as the only row of the
        // current table.
        ds.reset();

        // generates the ids of the rows created here and on addRow events
        idGen = new IdGenerator("xp");

        //  a single row holds the report settings
        HierarchicalDatasetRow tableRow = ds.getCurrentTable().createRow(idGen.generateId());
        // The row is appended first and filled afterwards; the cells are added to this same row
        // object.
        ds.getCurrentTable().append(tableRow);

        try {
            // The definition is read from the associated node; any CJException thrown while
            // reading is wrapped by the catch below.
            reportDefinition = new ReportDefinition(primAssoc.getNode());
            reportLayoutDefinition = reportDefinition.getLayoutDefinition();

            // Cells are created empty here and only get values in refreshReportValues, which needs
            // all of them to exist first.
            tableRow.append( ds.createCell(REPORT_NAME));
            tableRow.append( ds.createCell(REPORT_CATEGORY));
            tableRow.append( ds.createCell(REPORT_TYPE));
            tableRow.append( ds.createCell(REPORT_HIGHLIGHTALT));
            tableRow.append( ds.createCell(REPORT_HEADER));
            tableRow.append( ds.createCell(REPORT_UNITS));
            tableRow.append( ds.createCell(REPORT_PAGE_SIZE));
            tableRow.append( ds.createCell(REPORT_MARGIN_TOP));
            tableRow.append( ds.createCell(REPORT_MARGIN_BOTTOM));
            tableRow.append( ds.createCell(REPORT_MARGIN_LEFT));
            tableRow.append( ds.createCell(REPORT_MARGIN_RIGHT));
            tableRow.append( ds.createCell(REPORT_OUTER_BORDER));
            tableRow.append( ds.createCell(REPORT_PAGE_ORIENT));
            tableRow.append( ds.createCell(REPORT_FILTER_BY_CP));
            tableRow.append( ds.createCell(REPORT_CP_WILDCARD_MASK));


            // add datarows
            addRowDefinitions(tableRow, ds);

            // add columns
            addColumnDefinitions(tableRow, ds);

            //  set the attributes
            refreshReportValues(tableRow);

            return getDatasourceHds().asPrettyXml();
        } catch (CoreExpressionException e) {
            throw e;
        } catch (CJException e) {
            throw new CoreExpressionException("Error in ReportDesignerDatasource: ", e);
        }
    }

    /**
     * Copies the current model values into the settings cells; it runs after the build and again
     * after every settings update, so the cells show what the model holds rather than the raw
     * client text.
     */
    private void refreshReportValues(HierarchicalDatasetRow tableRow) throws CJException {
        tableRow.getCell(REPORT_NAME).setValue(reportDefinition.getDisplayName());
        tableRow.getCell(REPORT_CATEGORY).setValue(reportDefinition.getCategoryDefName());
        // The report type cell is always filled with "equipment", whatever the definition holds.
        tableRow.getCell(REPORT_TYPE).setValue("equipment");

        // Booleans become "true" or "false"; changeGlobalValue turns the highlight flag back into
        // a boolean by comparing with "true".
        tableRow.getCell(REPORT_HIGHLIGHTALT).setValue(reportLayoutDefinition.getAlternateRowColors() ? "true" : "false");
        tableRow.getCell(REPORT_HEADER).setValue(reportLayoutDefinition.getReportHeader());
        tableRow.getCell(REPORT_UNITS).setValue(reportLayoutDefinition.getUnits());
        tableRow.getCell(REPORT_PAGE_SIZE).setValue(reportLayoutDefinition.getPageSize());
        tableRow.getCell(REPORT_MARGIN_TOP).setValue(reportLayoutDefinition.getTopMargin());
        tableRow.getCell(REPORT_MARGIN_BOTTOM).setValue(reportLayoutDefinition.getBottomMargin());
        tableRow.getCell(REPORT_MARGIN_LEFT).setValue(reportLayoutDefinition.getLeftMargin());
        tableRow.getCell(REPORT_MARGIN_RIGHT).setValue(reportLayoutDefinition.getRightMargin());
        tableRow.getCell(REPORT_OUTER_BORDER).setValue(reportLayoutDefinition.getOutterTableBorder());
        tableRow.getCell(REPORT_PAGE_ORIENT).setValue(reportLayoutDefinition.getPageOrientation());
        tableRow.getCell(REPORT_FILTER_BY_CP).setValue(reportLayoutDefinition.getFilterByCp() ? "true" : "false");
        tableRow.getCell(REPORT_CP_WILDCARD_MASK).setValue(reportLayoutDefinition.getCpWildcardMask());

        // The subclass hook runs last, so it can add to or overwrite the cells filled above.
        refreshAdditionalReportValues(tableRow);
    }


    public abstract void refreshAdditionalReportValues(HierarchicalDatasetRow tableRow) throws CJException;

    /**
     * Builds the columns table in a fixed order: the template clone row first, then the table is
     * attached to the settings row, then one row per column from the root-level datasource, in
     * list order.
     */
    private void addColumnDefinitions(HierarchicalDatasetRow tableRow, HierarchicalDataset ds) throws CJException {
        HierarchicalDatasetTable columnTable = ds.createTable();
        columnTable.setId(REPORT_COLUMNS_TABLE);

        //  first create a clone row
        columnTable.appendClone( createColumnDefinition(null, columnTable, ds, true));

        // add the columns to the table
        tableRow.append( columnTable );

        //  now add each column

        final Iterator<ReportColumn> iterator = reportLayoutDefinition.getRootLevelDatasource().getColumnList().iterator();
        while(iterator.hasNext())
        {
            ReportColumn reportColumn = iterator.next();
            columnTable.append( createColumnDefinition(reportColumn, columnTable, ds, false));
        }
    }



    /**
     * Builds one column row and its nested values table; the mapping holds the ReportColumn (null
     * for the clone) so the callbacks can reach the model object. For example, a column with two
     * source restrictions gets a values table with a clone row and two data rows.
     */
    private HierarchicalDatasetRow createColumnDefinition(ReportColumn reportColumn, HierarchicalDatasetTable table, HierarchicalDataset ds, boolean clone) throws CJException {

        HierarchicalDatasetRow row = null;
        if( clone ) {
            // The clone row has the fixed id "columnsTableRowClone", while real rows get ids from
            // idGen.
            row = table.createCloneRow("columnsTableRowClone");
        }
        else {
            row = table.createRow(idGen.generateId());
        }

        // The mapping must be set before refreshColumnValues, which reads the column back from it.
        row.setDataSourceMapping(new ColumnLinearHdsMapEntry(reportColumn));

        row.append(ds.createCell(COLUMNS_SORT));
        row.append(ds.createCell(COLUMNS_REF_NAME));
        row.append(ds.createCell(COLUMNS_HEADER));
        row.append(ds.createCell(COLUMNS_WIDTH));
        row.append(ds.createCell(COLUMNS_UNITS));
        row.append(ds.createCell(COLUMNS_HEADER_HORZ_ALIGN));
        row.append(ds.createCell(COLUMNS_HEADER_BORDER_BT));
        row.append(ds.createCell(COLUMNS_HEADER_BORDER_LT));
        row.append(ds.createCell(COLUMNS_VALUE_HORZ_ALIGN));
        row.append(ds.createCell(COLUMNS_VALUE_BORDER_BT));
        row.append(ds.createCell(COLUMNS_VALUE_BORDER_LT));
        row.append(ds.createCell(COLUMNS_TYPEOFDATA));
        row.append(ds.createCell(COLUMNS_VALUETODISPLAY));
        row.append(ds.createCell(COLUMNS_FORMATTER));
        row.append(ds.createCell(COLUMNS_FORMAT_SHOWDATE));
        row.append(ds.createCell(COLUMNS_FORMAT_SHOWTIME));
        
        // Subclass cells are added before the values table, so they come before it in the row.
        addAdditionalColumnParams(reportColumn, row, table, ds, clone);

        // first create a clone, then the rows, finally the values
        HierarchicalDatasetTable columnTable = ds.createTable();
        // The nested table gets its own mapping to the same column; addRowCallback reads it to
        // find the column when a value row is added under this table.
        columnTable.setDataSourceMapping(new ColumnLinearHdsMapEntry(reportColumn));
        columnTable.setId(COLUMNS_VALUE_TABLE);

        // The values clone row has neither a column nor a value.
        columnTable.appendClone(createValueDataRow(null, null, columnTable, ds, true));

        row.append(columnTable);

        // now add the rows - prepopulate with values, if a reportColumn was not null
        if( reportColumn != null )
        {
            final List<String> restrictions = reportColumn.getSourceRestrictions();
            for( Iterator<String> iterator = restrictions.iterator(); iterator.hasNext(); )
            {
                // Each restriction string becomes one row with a new generated id and a mapping
                // that remembers that string.
                columnTable.append(createValueDataRow(reportColumn, iterator.next(), columnTable, ds, false));
            }
        }

        refreshColumnValues(row);

        return row;
    }

    /**
     * Fills the column cells from the column in the row's mapping; for the clone row, where the
     * column is null, it uses defaults such as order 0, name "column", header "New Column", width
     * "1", units "units", left alignment and borders of 2 (header bottom) or 1, with type and
     * value left null and the date and time flags set to "true".
     */
    private void refreshColumnValues(HierarchicalDatasetRow row) throws CJException {
        final ReportColumn reportColumn = ((ColumnLinearHdsMapEntry) row.getDataSourceMapping()).getColumn();
        row.getCell(COLUMNS_SORT).setValue(String.valueOf(reportColumn == null ? 0 : reportColumn.getOrder()));
        row.getCell(COLUMNS_REF_NAME).setValue(reportColumn == null ? "column" : reportColumn.getName());
        row.getCell(COLUMNS_HEADER).setValue(reportColumn == null ? "New Column" : reportColumn.getHeader());
        row.getCell(COLUMNS_WIDTH).setValue(reportColumn == null ? "1" : reportColumn.getWidth());
        row.getCell(COLUMNS_UNITS).setValue(reportColumn == null ? "units" : reportColumn.getWidthUnits());
        row.getCell(COLUMNS_HEADER_HORZ_ALIGN).setValue(reportColumn == null ? "left" : reportColumn.getHeaderHorizontalAlignment());
        row.getCell(COLUMNS_HEADER_BORDER_BT).setValue(reportColumn == null ? "2" : reportColumn.getHeaderBorderWidth("bottom"));
        row.getCell(COLUMNS_HEADER_BORDER_LT).setValue(reportColumn == null ? "1" : reportColumn.getHeaderBorderWidth("left"));
        row.getCell(COLUMNS_VALUE_HORZ_ALIGN).setValue(reportColumn == null ? "left" : reportColumn.getHorizontalAlignment());
        row.getCell(COLUMNS_VALUE_BORDER_BT).setValue(reportColumn == null ? "1" : reportColumn.getBorderWidth("bottom"));
        row.getCell(COLUMNS_VALUE_BORDER_LT).setValue(reportColumn == null ? "1" : reportColumn.getBorderWidth("left"));

        row.getCell(COLUMNS_TYPEOFDATA).setValue(reportColumn == null ? null : reportColumn.getTypeOfData());
        row.getCell(COLUMNS_VALUETODISPLAY).setValue(reportColumn == null ? null : reportColumn.getValueToDisplay());
        row.getCell(COLUMNS_FORMATTER).setValue( getFormatter(reportColumn));
        row.getCell(COLUMNS_FORMAT_SHOWDATE).setValue(reportColumn == null ? "true" : (reportColumn.getFormatShowDate() ? "true" : "false"));
        row.getCell(COLUMNS_FORMAT_SHOWTIME).setValue(reportColumn == null ? "true" : (reportColumn.getFormatShowTime() ? "true" : "false"));


        // Passes the possibly null column to the subclass so it can fill its own cells the same
        // way.
        refreshAdditionalColumnValues(row, reportColumn);
    }

    public abstract void refreshAdditionalColumnValues(HierarchicalDatasetRow row, ReportColumn reportColumn) throws CJException ;

    /**
     * Returns "custom_general" when there is no column, and otherwise the stored formatter, with
     * the digit count appended for custom numbers: formatter "custom_number" with 2 digits gives
     * "custom_number2". changeFormatter splits this combined form back apart.
     */
    private String getFormatter(ReportColumn reportColumn) throws CoreNotFoundException {
        String result = "custom_general";
        if( reportColumn != null )
        {
            result = reportColumn.getFormatter();
            if( result.equals("custom_number"))
            {
                result = result + reportColumn.getDigitsPastDecimal();
            }              
        }
        return result;
    }

    /**
     * Builds one row of a values table; the clone row gets the fixed id "valueTableRowClone" and a
     * null value, and any other row gets an id from idGen and the given restriction text.
     */
    public HierarchicalDatasetRow createValueDataRow(ReportColumn reportColumn, String value, HierarchicalDatasetTable table, HierarchicalDataset ds, boolean clone) {
        HierarchicalDatasetRow row = null;

        if( clone ) {
            row = table.createCloneRow("valueTableRowClone");            
            row.append(ds.createCell(VALUE_TABLE_DATA, false, null));
        }
        else {
            row = table.createRow(idGen.generateId());
            row.append(ds.createCell(VALUE_TABLE_DATA, false, value));
        }

        // The mapping keeps the row's current value. Delete and update use it to find
        // the matching source restriction on the column.
        LinearHdsMapEntry entry = new ValueDataLinearHdsMapEntry(reportColumn, value);
        row.setDataSourceMapping(entry);
        return row;
    }

    /**
     * The audit log is opened on the associator's core data session before the change set is
     * applied to the current table and closed after, so the entries the callbacks write during
     * applyChanges belong to this change set.
     */
    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        auditLog.startLogging(getAssociator().getCoreDataSession());
        getDatasourceHds().applyChanges(changeSetFromClient, getDatasourceHds().getCurrentTable());
        auditLog.stopLogging(getAssociator().getCoreDataSession());
    }

    @Override
    public void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable table) {
    }

    @Override
    public boolean deleteRowCallback(OperationDelete deleteTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {

        // Rows with no mapping, such as the settings row, are not deleted and the callback returns
        // false.
        if( currentRow.getDataSourceMapping() == null )
            return false;

        if( currentRow.getDataSourceMapping() instanceof ValueDataLinearHdsMapEntry)
        {
            ValueDataLinearHdsMapEntry valueEntry = (ValueDataLinearHdsMapEntry) currentRow.getDataSourceMapping();
            // The restriction is found by the text held in the mapping, which updateRowCallback
            // keeps in line with the cell after each rename.
            valueEntry.getColumn().deleteSourceRestriction(valueEntry.getValue());
            auditLog.logDelete(" point/trend name "+valueEntry.getValue()+" from column "+valueEntry.getColumn().getHeader());
            return true;
        }
        else if( currentRow.getDataSourceMapping() instanceof ColumnLinearHdsMapEntry)
        {
            ColumnLinearHdsMapEntry columnEntry = (ColumnLinearHdsMapEntry) currentRow.getDataSourceMapping();
            try {
            String columnHeader = columnEntry.getColumn().getHeader();  // keep the column header, before deleting
            // Columns are deleted by reference name, which changeColumnValue never changes, so the
            // name still matches the model.
            reportLayoutDefinition.getRootLevelDatasource().deleteColumnByName(columnEntry.getColumn().getName());
            auditLog.logDelete("Column "+columnHeader);
            return true;
            }
            catch( CoreDatabaseException e )
            {
                throw new AbstractDataSourceCallbackException("Failed to delete column "+columnEntry.getColumn().getName(), e);                
            }
        }
        else
        {
            try
            {
                return deleteRowDefinitionFromList(deleteTransaction, currentRow);
            }
            catch (CJException e) {
                throw new AbstractDataSourceCallbackException("Could not delete row definition ", e);
            }
        }
    }

    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd addTransaction, HierarchicalDatasetTable parentTable) throws AbstractDataSourceCallbackException {
        try {
            HierarchicalDatasetRow row = null;
            if( parentTable.getId().equals(REPORT_COLUMNS_TABLE)) {
                // The new column is created in the model first, and its row is filled from that
                // column's values, not from the values sent with the add; those values only appear
                // in the audit text here.
                ReportColumn reportColumn = reportLayoutDefinition.getRootLevelDatasource().add();
                row = createColumnDefinition(reportColumn, parentTable, getDatasourceHds(), false);
                String newColumnStr = addTransaction.getValue(COLUMNS_HEADER) + ": " + addTransaction.getValue(COLUMNS_TYPEOFDATA) + " - " + addTransaction.getValue(COLUMNS_VALUETODISPLAY);
                auditLog.logAdd("column "+newColumnStr);
            }
            else if( parentTable.getId().equals(COLUMNS_VALUE_TABLE))
            {
                ReportColumn reportColumn = ((ColumnLinearHdsMapEntry) parentTable.getDataSourceMapping()).getColumn();
                String name = addTransaction.getValue(VALUE_TABLE_DATA);
                // Every restriction added here uses "display-name" with "field-equals", and the
                // row's mapping keeps the name so later deletes and updates can find it.
                reportColumn.addSourceRestriction("display-name", name, "field-equals");
                row = createValueDataRow(reportColumn, name, parentTable, getDatasourceHds(), false);
                auditLog.logAdd(" point/trend name "+name+" to column "+reportColumn.getHeader());
            }
            else
            {
                row = addRowDefinitionToList(addTransaction, parentTable);
            }

            // The generated id is replaced by the id from the add request, so the row carries the
            // id the client assigned.
            if( row != null )
                row.setId(addTransaction.getId());

            return row;
        }
        catch (CJException e) {
                throw new AbstractDataSourceCallbackException("Could not add row in ReportDesignerDatasource ", e);
            }
    }

    @Override
    public boolean updateRowCallback(OperationUpdate updateTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {
        try {
            // report value was changed
            if( currentRow.getDataSourceMapping() == null ) {
                // Each change is written to the model first and then to the cell, and after the
                // loop the cells are refreshed from the model.
                XmlChangeValue[] changedValues = updateTransaction.getLinearValueList();
                for (int i = 0; i < changedValues.length; i++) {
                    XmlChangeValue changedValue = changedValues[i];
                    changeGlobalValue(changedValue, reportLayoutDefinition, updateTransaction);
                    currentRow.getCell(changedValue.getPrimitiveId()).setValue(changedValue.getPrimitiveValue());
                }

                if( changedValues.length > 0 ) {
                    // Refreshing replaces the raw client text with what the model now holds.
                    refreshReportValues(currentRow);
                    auditLog.logUpdate("report settings");
                }

                return true;
            }
            else if( currentRow.getDataSourceMapping() instanceof ColumnLinearHdsMapEntry  ) {
            	
                ReportColumn reportColumn = ((ColumnLinearHdsMapEntry) currentRow.getDataSourceMapping()).getColumn();
                XmlChangeValue[] changedValues = updateTransaction.getLinearValueList();
                boolean auditableValueChanged = false;
                // The before-text has the form "header: typeOfData - valueToDisplay", for example
                // "Name: point - value", and is compared with the same text built after the
                // changes.
                String originalAuditableValues = reportColumn.getHeader() + ": " + reportColumn.getTypeOfData() + " - " + reportColumn.getValueToDisplay();

                for (int i = 0; i < changedValues.length; i++) {
                    XmlChangeValue changedValue = changedValues[i];
                    if( changeColumnValue(changedValue, reportColumn, updateTransaction))
                        auditableValueChanged = true;
                    // The cell briefly holds the client text, but refreshColumnValues below
                    // rewrites it from the model; for example a changed columnReferenceName goes
                    // back to the column's stored name.
                    currentRow.getCell(changedValue.getPrimitiveId()).setValue(changedValue.getPrimitiveValue());
                }

                if( changedValues.length > 0 ) {
                    refreshColumnValues(currentRow);
                    // A value change is logged only if the header, type or displayed value changed
                    // and the update's action is not ADD, so the first values of a newly added
                    // column are not logged as changes.
                    if (auditableValueChanged && !HierarchicalDatasetDescriptor.ADD.toString().equalsIgnoreCase(updateTransaction.getAction())) {
                        String newAuditableValues = reportColumn.getHeader() + ": " + reportColumn.getTypeOfData() + " - " + reportColumn.getValueToDisplay();
                        auditLog.logValueChange("column changed ", newAuditableValues, originalAuditableValues);
                        
                    	return true;
                    }
                }

                return true;
            }
            else if( currentRow.getDataSourceMapping() instanceof ValueDataLinearHdsMapEntry  ) {
            	
                ValueDataLinearHdsMapEntry valueEntry = (ValueDataLinearHdsMapEntry) currentRow.getDataSourceMapping();
                ReportColumn column = valueEntry.getColumn();
                String oldValue = valueEntry.getValue();
                // The new restriction text comes from the transaction, and the old text comes from
                // the mapping.
                String name = updateTransaction.getValue(VALUE_TABLE_DATA);

                // delete the old restriction, add the new one
                column.deleteSourceRestriction(oldValue);
                column.addSourceRestriction("display-name", name, "field-equals");
                currentRow.getCell(VALUE_TABLE_DATA).setValue(name);
                // A new mapping replaces the old one so the next delete or update finds the
                // restriction by its new text.
                currentRow.setDataSourceMapping(new ValueDataLinearHdsMapEntry(column, name));
                // Renames that arrive with an ADD action are not logged as value changes.
                if (!HierarchicalDatasetDescriptor.ADD.toString().equalsIgnoreCase(updateTransaction.getAction())) {
                	auditLog.logValueChange(" point/trend name for "+column.getHeader(), name, oldValue);
                }
                return true;
            }
            else if( currentRow.getDataSourceMapping() instanceof RowDefinitionLinearHdsMapEntry  ) {
                return updateRowDefinitionList(updateTransaction, currentRow);
            }
            else {
                return false;
            }
        }
        catch (CJException e) {
            throw new AbstractDataSourceCallbackException("Could not update value in ReportDesignerDatasource ", e);
        }
    }

    /**
     * Applies one column change by matching its primitive id to a ReportColumn setter, and returns
     * true only when the header, type of data or value to display really changed, since only those
     * go into the audit text.
     */
    private boolean changeColumnValue(XmlChangeValue changedValue, ReportColumn reportColumn, OperationUpdate updateTransaction) throws CJException {

        final String id = changedValue.getPrimitiveId();
        final String value = changedValue.getPrimitiveValue();
        boolean auditableChange = false;

        if( id.equals(COLUMNS_HEADER ))
        {
            if (didValueChange(reportColumn.getHeader(), value)) {
                reportColumn.setHeader(value);
                auditableChange = true;
            }
        }
        else if( id.equals(COLUMNS_REF_NAME ))
        {
            // the reference name is not changed
        }
        else if( id.equals(COLUMNS_SORT ))
        {
            // Integer.parseInt throws the unchecked NumberFormatException on non-numeric text, so
            // that error passes through the CJException catch in updateRowCallback.
            reportColumn.setOrder(Integer.parseInt(value));
        }
        else if( id.equals(COLUMNS_WIDTH ))
        {
            reportColumn.setWidth(value);
        }
        else if( id.equals(COLUMNS_UNITS ))
        {
            reportColumn.setWidthUnits(value);
        }
        else if( id.equals(COLUMNS_HEADER_HORZ_ALIGN ))
        {
            reportColumn.setHeaderHorizontalAlignment(value);
        }
        else if( id.equals(COLUMNS_HEADER_BORDER_BT ))
        {
            reportColumn.setHeaderBorderWidth("bottom", Integer.parseInt(value));
        }
        else if( id.equals(COLUMNS_HEADER_BORDER_LT ))
        {
            reportColumn.setHeaderBorderWidth("left", Integer.parseInt(value));
        }
        else if( id.equals(COLUMNS_VALUE_HORZ_ALIGN ))
        {
            reportColumn.setHorizontalAlignment(value);
        }
        else if( id.equals(COLUMNS_VALUE_BORDER_BT) )
        {
            reportColumn.setBorderWidth("bottom", Integer.parseInt(value));
        }
        else if( id.equals(COLUMNS_VALUE_BORDER_LT ))
        {
            reportColumn.setBorderWidth("left", Integer.parseInt(value));
        }
        else if( id.equals(COLUMNS_TYPEOFDATA ))
        {
            if( didValueChange(reportColumn.getTypeOfData(), value)) {
                reportColumn.setTypeOfData(value);
                auditableChange = true;
            }
        }
        else if( id.equals(COLUMNS_VALUETODISPLAY ))
        {
        	if( didValueChange(reportColumn.getValueToDisplay(), value)) {
                reportColumn.setValueToDisplay(value);
                auditableChange = true;
            }
            reportColumn.setValueToDisplay(value);
        }
        else if( id.equals(COLUMNS_FORMATTER ))
        {
            changeFormatter(value, reportColumn);
        }
        else if( id.equals(COLUMNS_FORMAT_SHOWDATE) )
        {
         	reportColumn.setFormatShowDate(value);
        }
        else if( id.equals(COLUMNS_FORMAT_SHOWTIME) )
        {
         	reportColumn.setFormatShowTime(value);
        }       
        else if( updateAdditionalColumnParams(changedValue, reportColumn, updateTransaction))
        {
        }
        else if( trace.general ) {
            trace.error("Value named " + id + " was not recognized as a column value, so not setting value to " + value);
        }
        return auditableChange;
    }
    
    
    /**
     * Compares two values, either of which may be null: null to null gives false, null to "a"
     * gives true, and "a" to null gives true because "a".equals(null) is false.
     */
    private boolean didValueChange(String oldValue, String newValue) { 
    	if (oldValue == null) {
    		return newValue != null;
    	}
    	if (!oldValue.equals(newValue)) {
    		return true;
    	}   	
    	return false;
    }

    /**
     * Undoes the combined form from getFormatter: "custom_number" is 13 characters long, so
     * "custom_number2" stores 2 digits and the formatter "custom_number"; any other value is
     * stored as it is.
     */
    private void changeFormatter(String newValue, ReportColumn reportColumn) throws CoreNotFoundException {
        if(  newValue.startsWith("custom_number") ) {
            reportColumn.setDigitsPastDecimal(newValue.substring(13));
            reportColumn.setFormatter("custom_number");
        }
        else {
            reportColumn.setFormatter(newValue);
        }
    }

    /**
     * Applies one settings change: the name and category are written to both the definition and
     * the report node, and the other keys go to the layout definition; keys it does not match go
     * to the subclass hook.
     */
    private void changeGlobalValue(XmlChangeValue changedValue, ReportLayoutDefinition reportLayoutDefinition, OperationUpdate updateTransaction) throws CJException {

        final String id = changedValue.getPrimitiveId();
        final String value = changedValue.getPrimitiveValue();

        if( id.equals(REPORT_NAME))
        {
            reportDefinition.setDisplayName(value);
            reportDefinition.getReportNode().setDisplayName(value);
        }
        else if( id.equals(REPORT_CATEGORY))
        {
            reportDefinition.setCategoryDefName(value);
            reportDefinition.getReportNode().setAttribute(CoreNode.ACTION_CATEGORY, value);
        }
        else if( id.equals(REPORT_HEADER))
        {
            reportLayoutDefinition.setReportHeader(value);
        }
        else if( id.equals(REPORT_PAGE_SIZE))
        {
            reportLayoutDefinition.setPageSize(value);
        }
        else if( id.equals(REPORT_MARGIN_TOP))
        {
            reportLayoutDefinition.setTopMargin(value);
        }
        else if( id.equals(REPORT_MARGIN_BOTTOM))
        {
            reportLayoutDefinition.setBottomMargin(value);
        }
        else if( id.equals(REPORT_MARGIN_LEFT))
        {
            reportLayoutDefinition.setLeftMargin(value);
        }
        else if( id.equals(REPORT_MARGIN_RIGHT))
        {
            reportLayoutDefinition.setRightMargin(value);
        }
        else if( id.equals(REPORT_OUTER_BORDER))
        {
            reportLayoutDefinition.setOuterTableBorderWidth(Integer.parseInt(value));
        }
        else if( id.equals(REPORT_PAGE_ORIENT))
        {
            reportLayoutDefinition.setPageOrientation(value);
        }
        else if( id.equals(REPORT_FILTER_BY_CP))
        {
            reportLayoutDefinition.setfilterByCp(value);
        }
        else if( id.equals(REPORT_CP_WILDCARD_MASK))
        {
            reportLayoutDefinition.setCpWildCardMask(value);
        }
        else if( id.equals(REPORT_UNITS))
        {
            reportLayoutDefinition.setUnits(value);
        }
        else if( id.equals(REPORT_HIGHLIGHTALT))
        {
            // Any text other than exactly "true" turns alternate row highlighting off.
            reportLayoutDefinition.setAlternateRowColors(value.equals("true"));
        }
        else if( updateRowDefinition(changedValue, reportLayoutDefinition, updateTransaction))
        {
        }
        else if( trace.general ) {
            trace.error("Value named " + id + " was not recognized as a layout value, so not setting value to " + value);
        }
    }

    /**
     * Lets subclasses tag their data rows with a database id; updateRowCallback sends rows
     * carrying this mapping to updateRowDefinitionList.
     */
    protected class RowDefinitionLinearHdsMapEntry extends LinearHdsMapEntry {
        private long dbid;

        public RowDefinitionLinearHdsMapEntry(long dbid) {
            super(null);
            this.dbid = dbid;
        }
        public long getDbid() {
            return dbid;
        }
    }

    /**
     * This mapping ties a value row to its column and to its current restriction value.
     */
    private class ValueDataLinearHdsMapEntry extends LinearHdsMapEntry
    {
        /**
         * Null for the values table's clone row.
         */
        private ReportColumn column;
        /**
         * Never changed after construction; a rename replaces the whole mapping instead.
         */
        private String value;

        public ValueDataLinearHdsMapEntry(ReportColumn column, String value)  {
            super(null);
            this.column = column;
            this.value = value;
        }
        public ReportColumn getColumn() {
            return column;
        }
        public String getValue()
        {
            return value;
        }
    }

    /**
     * Attached to both a column row and its nested values table, so deletes, updates and value-row
     * adds can all reach the same ReportColumn; the column is null for the clone row.
     */
    private class ColumnLinearHdsMapEntry extends LinearHdsMapEntry
    {
        private ReportColumn column;

        public ColumnLinearHdsMapEntry(ReportColumn column)  {
            super(null);
            this.column = column;
        }
        public ReportColumn getColumn() {
            return column;
        }

    }
}
