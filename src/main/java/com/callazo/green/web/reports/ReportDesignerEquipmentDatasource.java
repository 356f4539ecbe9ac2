/*
 * Supplies the equipment-specific parts of the report designer's hierarchical dataset. Its
 * equipment table mirrors the source restrictions, which are equipment full paths, of the report
 * layout's root-level datasource. addRowDefinitions builds that table from the current
 * restrictions. The add, update and delete callbacks keep restrictions and rows in step: adding
 * appends a restriction, changing the sort cell reorders it, and deleting removes it. Report
 * columns also gain four time-range cells that are filled from, and written back to, the
 * ReportColumn's time unit, period and begin and end times.
 */
package com.callazo.green.web.reports;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.List;

public class ReportDesignerEquipmentDatasource extends ReportDesignerDatasource {
    /**
     * Id of the dataset table whose rows are the equipment restrictions. addRowDefinitionToList
     * acts only on a parent table with this id.
     */
    public final static String REPORT_EQUIPMENT_TABLE = "equipmentTable";
    public final static String EQUIPMENT_DISPLAY = "equipDisplayName";
    public final static String EQUIPMENT_DBID = "equipDbid";
    public final static String EQUIPMENT_ICON = "equipIcon";
    /**
     * The sort cell holds the row's position among the restrictions, which is also the order value
     * sent back in updateRowDefinitionList.
     */
    public final static String EQUIPMENT_SORT = "equipSort";

    /**
     * Cell ids for the time-range parameters appended to every report column row and mapped to
     * ReportColumn fields in updateAdditionalColumnParams.
     */
    public final static String COLUMNS_DATERANGE_UNITS = "dateRangeUnits";
    public final static String COLUMNS_DATERANGE_VALUE = "dateRangeValue";
    public final static String COLUMNS_TIMERANGE_BEGIN = "timeRangeBegin";
    public final static String COLUMNS_TIMERANGE_END = "timeRangeEnd";

    public ReportDesignerEquipmentDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
        super(dataDefinitionTemplate, primBinder);
    }

    /**
     * Builds the table in this order: first a clone template row with empty cells, then one row
     * per restriction with sort values 0, 1, 2 and so on. If the template fails, the error is
     * logged and the table is still appended.
     */
    @Override
    void addRowDefinitions(HierarchicalDatasetRow tableRow, HierarchicalDataset ds) {
        HierarchicalDatasetTable rowDefinitionTable = ds.createTable();
        rowDefinitionTable.setId(REPORT_EQUIPMENT_TABLE);

        try {
            rowDefinitionTable.appendClone(createRowDefinition(null, rowDefinitionTable, ds, true, 0));
        } catch (CJException e) {
            CoreProduct.logFault("Could not create clone structure for ReportDesignerEquipmentDatasource", e);
        }

        tableRow.append(rowDefinitionTable);

        List<String> restrictions = reportLayoutDefinition.getRootLevelDatasource().getSourceRestrictions();
        int i=0;
        // i grows only on success, so sort values stay contiguous when a restriction is dropped.
        // For example, with paths A, B and C where B fails, A gets 0 and C gets 1.
        for (String equipmentPath : restrictions) {
            try {
                rowDefinitionTable.append(createRowDefinition(equipmentPath, rowDefinitionTable, ds, false, i));
                i++;
            } catch (CJException e) {
                // Presumably this is a restriction pointing to equipment not accessible or deleted since the restriction was created...
                // Remove the restriction to avoid failing later
                reportLayoutDefinition.getRootLevelDatasource().deleteSourceRestriction(equipmentPath);
            }
        }
    }

    /**
     * With clone true the path is ignored and a template row with empty cells and sort "0" is
     * made. With clone false the path must be non-null and resolve to an equipment node, whose
     * display path, dbid and icon fill the row.
     */
    HierarchicalDatasetRow createRowDefinition(String equipmentPath, HierarchicalDatasetTable table, HierarchicalDataset ds, boolean clone, int sort) throws CJException {
        CoreEquipmentNode equipmentNode = null;

        if(equipmentPath != null)
             equipmentNode = (CoreEquipmentNode) getAssociator().getNode().evalToNode(equipmentPath);

        HierarchicalDatasetRow row = null;

        if (clone) {
            row = table.createCloneRow("columnsTableRowClone");
            row.append(ds.createCell(EQUIPMENT_DISPLAY, false, null));
            row.append(ds.createCell(EQUIPMENT_DBID, false, null));
            row.append(ds.createCell(EQUIPMENT_ICON, false, null));
            row.append(ds.createCell(EQUIPMENT_SORT, false, "0"));
        } else {
            row = table.createRow(idGen.generateId());
            // The mapping keeps the equipment dbid so that the update and delete callbacks can
            // find the node again.
            row.setDataSourceMapping(new RowDefinitionLinearHdsMapEntry(equipmentNode.getDbid()));
            row.append(ds.createCell(EQUIPMENT_DISPLAY, false, equipmentNode.getDisplayPath()));
            row.append(ds.createCell(EQUIPMENT_DBID, false, String.valueOf(equipmentNode.getDbid())));
            row.append(ds.createCell(EQUIPMENT_ICON, false, Icon.getIconUrl(equipmentNode)));
            row.append(ds.createCell(EQUIPMENT_SORT, false, String.valueOf(sort)));
        }

        return row;
    }

    /**
     * Resolves the equipment from the dbid sent with the add, appends its full path as a
     * restriction, and builds its row. The sort value is the new restriction's index, for example
     * 3 once the list holds four paths. Any other table gives null.
     */
    @Override
    HierarchicalDatasetRow addRowDefinitionToList(OperationAdd addTransaction, HierarchicalDatasetTable parentTable) throws CJException {
        if (parentTable.getId().equals(REPORT_EQUIPMENT_TABLE)) {
            // A non-numeric dbid makes parseLong throw NumberFormatException.
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode) getAssociator().getCoreDataSession().getNode(new Long(Long.parseLong(addTransaction.getValue(EQUIPMENT_DBID))));

            reportLayoutDefinition.getRootLevelDatasource().addSourceRestriction(equipmentNode.getFullPath());
            auditLog.logAdd("equipment row: " + equipmentNode.getFullPath());

            return createRowDefinition(equipmentNode.getFullPath(), parentTable, getDatasourceHds(), false, reportLayoutDefinition.getRootLevelDatasource().getSourceRestrictions().size() - 1);
        }
        return null;
    }

    /**
     * Applies each changed value to the row's cell in array order. At the first sort change it
     * also moves the equipment's restriction and returns true at once, so changes after it in the
     * array are not processed. Without a sort change it returns false.
     */
    @Override
    boolean updateRowDefinitionList(OperationUpdate updateTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException, CellNotFoundException {
        try {
            XmlChangeValue[] changedValues = updateTransaction.getLinearValueList();

            for (int i = 0; i < changedValues.length; i++) {
                XmlChangeValue changedValue = changedValues[i];

                String id = changedValue.getPrimitiveId();
                String value = changedValue.getPrimitiveValue();

                // Update the active HDS value
                currentRow.getCell(changedValue.getPrimitiveId()).setValue(changedValue.getPrimitiveValue());

                if (id.equals(EQUIPMENT_SORT)) {
                    RowDefinitionLinearHdsMapEntry equipEntry = (RowDefinitionLinearHdsMapEntry) currentRow.getDataSourceMapping();
                    CoreEquipmentNode equipmentNode = (CoreEquipmentNode) getAssociator().getCoreDataSession().getNode(new Long(equipEntry.getDbid()));

                    // The new sort value is parsed as the restriction's order, and a non-numeric
                    // value throws NumberFormatException.
                    reportLayoutDefinition.getRootLevelDatasource().setSourceRestrictionOrder(equipmentNode.getFullPath(), Integer.parseInt(value));

                    return true;
                }
            }
        } catch (CoreDatabaseException e) {
            throw new AbstractDataSourceCallbackException("Failed to change sort order for equipment row " + currentRow.getId(), e);
        }

        return false;
    }

    @Override
    boolean deleteRowDefinitionFromList(OperationDelete deleteTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {
        // Only rows carrying an equipment mapping remove a restriction; every other row returns
        // false.
        if (currentRow.getDataSourceMapping() instanceof RowDefinitionLinearHdsMapEntry) {
            try {
                RowDefinitionLinearHdsMapEntry equipEntry = (RowDefinitionLinearHdsMapEntry) currentRow.getDataSourceMapping();
                CoreEquipmentNode equipmentNode = (CoreEquipmentNode) getAssociator().getCoreDataSession().getNode(new Long(equipEntry.getDbid()));

                reportLayoutDefinition.getRootLevelDatasource().deleteSourceRestriction(equipmentNode.getFullPath());
                auditLog.logDelete("equipment row: " + equipmentNode.getFullPath());

                return true;
            } catch (CoreDatabaseException e) {
                e.printStackTrace();
                throw new AbstractDataSourceCallbackException("Failed to delete equipment row " + currentRow.getId(), e);
            }
        }

        return false;
    }

    /**
     * Adds the four time-range cells to every column row, template or not. Their values are set
     * later by refreshAdditionalColumnValues.
     */
    @Override
    void addAdditionalColumnParams(ReportColumn reportColumn, HierarchicalDatasetRow row, HierarchicalDatasetTable table, HierarchicalDataset ds, boolean clone) {
        row.append(ds.createCell(COLUMNS_DATERANGE_UNITS));
        row.append(ds.createCell(COLUMNS_DATERANGE_VALUE));
        row.append(ds.createCell(COLUMNS_TIMERANGE_BEGIN));
        row.append(ds.createCell(COLUMNS_TIMERANGE_END));
    }

    /**
     * A null column sets all four cells to null.
     */
    @Override
    public void refreshAdditionalColumnValues(HierarchicalDatasetRow row, ReportColumn reportColumn) throws CJException {
        row.getCell(COLUMNS_DATERANGE_UNITS).setValue(reportColumn == null ? null : reportColumn.getTimeUnit());
        row.getCell(COLUMNS_DATERANGE_VALUE).setValue(reportColumn == null ? null : reportColumn.getTimePeriod());
        row.getCell(COLUMNS_TIMERANGE_BEGIN).setValue(reportColumn == null ? null : reportColumn.getBeginningTime());
        row.getCell(COLUMNS_TIMERANGE_END).setValue(reportColumn == null ? null : reportColumn.getEndingTime());
    }

    /**
     * Equipment reports add no report-level values.
     */
    @Override
    public void refreshAdditionalReportValues(HierarchicalDatasetRow tableRow) throws CJException {

    }

    /**
     * Returns true when the change id is one of the four time-range cells, after copying the
     * string value into the matching ReportColumn field. Any other id leaves the column unchanged
     * and returns false.
     */
    @Override
    boolean updateAdditionalColumnParams(XmlChangeValue changedValue, ReportColumn reportColumn, OperationUpdate updateTransaction) throws CJException {
        String id = changedValue.getPrimitiveId();
        String value = changedValue.getPrimitiveValue();

        if (id.equals(COLUMNS_DATERANGE_UNITS)) {
            reportColumn.setTimeUnit(value);
            return true;
        } else if (id.equals(COLUMNS_DATERANGE_VALUE)) {
            reportColumn.setTimePeriod(value);
            return true;
        } else if (id.equals(COLUMNS_TIMERANGE_BEGIN)) {
            reportColumn.setBeginningTime(value);
            return true;
        } else if (id.equals(COLUMNS_TIMERANGE_END)) {
            reportColumn.setEndingTime(value);
            return true;
        }

        return false;
    }

    /**
     * No report-level setting is handled here, so every change returns false.
     */
    @Override
    boolean updateRowDefinition(XmlChangeValue changedValue, ReportLayoutDefinition reportLayoutDefinition, OperationUpdate updateTransaction) {
        return false;
    }

}
