package com.callazo.green.web.reports;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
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

public class ReportDesignerTrendsDatasource extends ReportDesignerDatasource {

    // Row property list
    public static final String ROW_DATERANGE_UNITS = "trendDateRangeUnits";
    /**
     * The ROW_ values are both cell names in the dataset and the ids matched in
     * updateRowDefinition, so renaming one changes both.
     */
    public static final String ROW_DATERANGE_VALUE = "trendDateRangeValue";
    public static final String ROW_TIMERANGE_BEGIN = "trendTimeRangeBegin";
    public static final String ROW_TIMERANGE_END = "trendTimeRangeEnd";

    /**
     * This setting selects between periodic and sampled output. The period settings below it apply
     * to the periodic case.
     */
    public static final String ROW_SAMPLE_OR_PERIOD = "trendRowSampleOrPeriod";
    /**
     * ROW_PERIOD_INTERVAL and ROW_PERIOD_UNITS are shown as two cells but stored as one combined
     * "# Units" value.
     */
    public static final String ROW_PERIOD_INTERVAL = "trendRowPeriod";
    public static final String ROW_PERIOD_UNITS = "trendRowPeriodUnits";
    public static final String ROW_PERIOD_FILL_USING = "trendPeriodFillUsing";

    // Column property list
    public static final String COLUMN_VALUE = "trendPath";

    /*************************************************************************
     * public ReportDesignerTrendsDatasource(XMLTemplate in dataDefinitionTemplate, PrimitiveAssociator in primBinder)
     * 
     * @param	dataDefinitionTemplate	template defining the Reports datasource
     * @param	primBinder				primitive binder for this datasource
     *
     *************************************************************************/
    public ReportDesignerTrendsDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {

        // Construction is handled entirely by the base datasource.
        super(dataDefinitionTemplate, primBinder);

    }

    /*************************************************************************
     * void addRowDefinitions(HierarchicalDatasetRow in tableRow, HierarchicalDataset in ds)
     * Build the fixed row params using the data definitions
     *
     * @param   tableRow     The row to be added to the data structure
     * @param   ds           The CJX Dataset object for the report
     *
     *************************************************************************/
    @Override
    void addRowDefinitions(HierarchicalDatasetRow tableRow, HierarchicalDataset ds) {

    	// Add fixed Trend properties to the row
        tableRow.append(ds.createCell(ROW_DATERANGE_UNITS));
        tableRow.append(ds.createCell(ROW_DATERANGE_VALUE));
        tableRow.append(ds.createCell(ROW_TIMERANGE_BEGIN));
        tableRow.append(ds.createCell(ROW_TIMERANGE_END));

        tableRow.append(ds.createCell(ROW_SAMPLE_OR_PERIOD));
        tableRow.append(ds.createCell(ROW_PERIOD_INTERVAL));
        tableRow.append(ds.createCell(ROW_PERIOD_UNITS));
        tableRow.append(ds.createCell(ROW_PERIOD_FILL_USING));

    }

    /*************************************************************************
     * void refreshAdditionalReportValues(HierarchicalDatasetRow in tableRow)
     * Override the refresh report values to add code to update the fixed row params with current values
     *
     *
     * @param	tableRow	The CJX Dataset row being modified
     *
     *************************************************************************/
    @Override
    public void refreshAdditionalReportValues(HierarchicalDatasetRow tableRow) throws CJException {

    	// All trend row settings live on the root-level datasource of the layout.
    	DatasourceLayout layout = reportLayoutDefinition.getRootLevelDatasource();

        // Update the Trend items with current values
        tableRow.getCell(ROW_DATERANGE_UNITS).setValue(layout.getTimeUnit());
        tableRow.getCell(ROW_DATERANGE_VALUE).setValue(layout.getTimePeriod());
        tableRow.getCell(ROW_TIMERANGE_BEGIN).setValue(layout.getBeginningTime());
        tableRow.getCell(ROW_TIMERANGE_END).setValue(layout.getEndingTime());

        tableRow.getCell(ROW_SAMPLE_OR_PERIOD).setValue(layout.getPeridoicOrSample());
        // The interval cell is split out from the combined "# Units" layout value and given a
        // minimum of 1.
        tableRow.getCell(ROW_PERIOD_INTERVAL).setValue(getPeriodicInterval(layout.getPeriodicInterval())).setMinimum("1");
        // The units cell is split out from the same combined value as the interval cell above.
        tableRow.getCell(ROW_PERIOD_UNITS).setValue(getPeriodicIntervalUnits(layout.getPeriodicInterval()));
        tableRow.getCell(ROW_PERIOD_FILL_USING).setValue(layout.getSampleType());

    }

    // Private method to abstract the periodic interval parameter value
    private String getPeriodicInterval(String intervalAndUnits) {

    	// A null stored value yields a null interval, which callers treat as "not set".
    	String interval = null;

    	// If not null, the parameter value is in the form "# Units" so divide at the space character
    	if(intervalAndUnits != null) {

        	// The number ends at the first space. For "15 minutes" the space is at index 2, so the
        	// interval is "15".
        	int dividedAt = intervalAndUnits.indexOf(' ');
        	interval = intervalAndUnits.substring(0, dividedAt);

    	}
		return interval;

    }

    // Private method to abstract the periodic interval units parameter value
    private String getPeriodicIntervalUnits(String intervalAndUnits) {

    	// A null stored value yields null units, which callers treat as "not set".
    	String units = null;

    	// If not null, the parameter value is in the form "# Units" so divide at the space character
    	if(intervalAndUnits != null) {

        	// The units start just after the first space. For "15 minutes" the space is at index
        	// 2, so the units are "minutes". With no space, indexOf gives -1 and the whole string
        	// is returned.
        	int dividedAt = intervalAndUnits.indexOf(' ');
        	units = intervalAndUnits.substring(dividedAt + 1);

    	}
		return units;

    }

    /*************************************************************************
     * boolean updateRowDefinition(XmlChangeValue in changedValue, ReportLayoutDefinition in reportLayoutDefinition, OperationUpdate in updateTransaction)
     * Update the fixed row params for the current Trend report
     *
     * @param changedValue              Value definition for a table value
     * @param reportLayoutDefinition    The Reports layout object
     *
     * **********************************************************************/
    @Override
    boolean updateRowDefinition(XmlChangeValue changedValue, ReportLayoutDefinition reportLayoutDefinition, OperationUpdate updateTransaction) throws CJException {

        // Each id is compared against the row property constants. Returning false tells the caller
        // that this datasource did not handle the id.
        final String id = changedValue.getPrimitiveId();
        String value = changedValue.getPrimitiveValue();

        // Look for the specific Trend parameter defined by the changedValue object and update it
        if(id.equals(ROW_DATERANGE_UNITS)) {

            reportLayoutDefinition.getRootLevelDatasource().setTimeUnit(value);
            return true;

        }else if(id.equals(ROW_DATERANGE_VALUE)) {

            reportLayoutDefinition.getRootLevelDatasource().setTimePeriod(value);
            return true;

        }else if(id.equals(ROW_TIMERANGE_BEGIN)) {

            reportLayoutDefinition.getRootLevelDatasource().setBeginningTime(value);
            return true;

        }else if(id.equals(ROW_TIMERANGE_END)) {

        	reportLayoutDefinition.getRootLevelDatasource().setEndingTime(value);
            return true;

        }else if(id.equals(ROW_SAMPLE_OR_PERIOD)) {

        	reportLayoutDefinition.getRootLevelDatasource().setPeriodicOrSample(value);
            return true;

        }else if(id.equals(ROW_PERIOD_INTERVAL) || id.equals(ROW_PERIOD_UNITS)) {

            // Interval and units are stored together as one "# Units" value, so a change to either
            // half must rebuild both: each half comes from this transaction first, then from the
            // stored layout value.
            String interval = updateTransaction.getValue(ROW_PERIOD_INTERVAL);
            if (interval == null) {
            	interval = getPeriodicInterval(reportLayoutDefinition.getRootLevelDatasource().getPeriodicInterval());
            	if (interval == null) {
            		// With no interval in the transaction or the layout, the interval falls back
            		// to 30.
            		interval = "30";
            	}
            }

            String units = updateTransaction.getValue(ROW_PERIOD_UNITS);
            if (units == null) {
            	units = getPeriodicIntervalUnits(reportLayoutDefinition.getRootLevelDatasource().getPeriodicInterval());
            	if (units == null && interval != null) {
            		// With no units in the transaction or the layout, the units fall back to
            		// "minutes", so a first edit of either field stores a full pair such as "30
            		// minutes".
            		units = "minutes";
            	}
            }

        	// This writes the pair back as one value, so a units-only change keeps the existing
        	// interval. For example, a stored "15 seconds" plus a new units value of "hours"
        	// becomes "15 hours".
        	reportLayoutDefinition.getRootLevelDatasource().setPeriodicInterval(interval, units);
            return true;

        }else if(id.equals(ROW_PERIOD_FILL_USING)) {

        	reportLayoutDefinition.getRootLevelDatasource().setSampleType(value);
            return true;

        }else {

        	// The id is not a trend row property, so the change is left for other handlers.
        	return false;

        }

    }

    /*************************************************************************
     * HierarchicalDatasetRow addRowDefinitionToList(OperationAdd in addTransaction, HierarchicalDatasetTable in parentTable)
     *
     * Trend report does not have a list of items beyond the column list, so this returns null
     * 
     * @param	addTransaction		the CJX transaction being processed for the add row
     * @param	parentTable			the table being added to the data structure
     *
     *************************************************************************/
    @Override
    HierarchicalDatasetRow addRowDefinitionToList(OperationAdd addTransaction, HierarchicalDatasetTable parentTable) throws CJException {

        // There is no row list to add to, so no row is created and null is returned.
        return null;

    }

    /*************************************************************************
     * boolean updateRowDefinitionList(OperationUpdate in updateTransaction, HierarchicalDatasetRow in currentRow)
     *
     * Trend report does not have a list of items beyond the column list, so this returns false because it does not update anything
     *
     * @param	updateTransaction	the CJX transaction being processed for the update row list
     * @param	currentRow			the CJX row being updated in the data structure
     *
     *************************************************************************/
    @Override
    boolean updateRowDefinitionList(OperationUpdate updateTransaction, HierarchicalDatasetRow currentRow) {

    	// There is no row list, so nothing is updated.
    	return false;

    }

    /*************************************************************************
     * boolean deleteRowDefinitionFromList(OperationDelete in deleteTransaction, HierarchicalDatasetRow in currentRow)
     *
     * Trend report does not have a list of items beyond the column list, so this returns false
     *
     * @param	deleteTransaction	the CJX transaction being processed for the delete row list
     * @param	currentRow			the CJX row being updated in the data structure
     *
     *************************************************************************/
    @Override
    boolean deleteRowDefinitionFromList(OperationDelete deleteTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {

    	// There is no row list, so nothing is deleted.
    	return false;

    }

    /*************************************************************************
     * void addAdditionalColumnParams(ReportColumn in reportColumn, HierarchicalDatasetRow in row, HierarchicalDatasetTable in table, HierarchicalDataset in ds, boolean clone)
     *
     * CJX data structure does not have a Trendpath property, so we must add that by overriding this method
     *
     * @param   reportColumn The column data definition as defined by the Reports structure
     * @param   row          The row being added to the data structure
     * @param   table        The table being added to the data structure
     * @param   ds           The hierarchical dataset as defined by the Reports structure
     * @param   clone        Flag to indicate the value cell is clone content
     *
     *************************************************************************/
    @Override
    void addAdditionalColumnParams(ReportColumn reportColumn, HierarchicalDatasetRow row, HierarchicalDatasetTable table, HierarchicalDataset ds, boolean clone) throws CJException {

        // This adds the trend path cell for each column. refreshAdditionalColumnValues fills it
        // and updateAdditionalColumnParams edits it by the same name.
        row.append(ds.createCell(COLUMN_VALUE));

    }

    /*************************************************************************
     * void refreshAdditionalColumnValues(HierarchicalDatasetRow in row, ReportColumn in reportColumn)
     *
     * Update the current Trendpath property for the column in the CJX data structure
     *
     * @param	row				the CJX dataset row being updated
     * @param	reportColumn	the Reports column defintion used to build the CJX properties
     *
     *************************************************************************/
    @Override
    public void refreshAdditionalColumnValues(HierarchicalDatasetRow row, ReportColumn reportColumn) throws CJException {

        // The cell shows the column's reference name restriction, or null when none is set.
        row.getCell(COLUMN_VALUE).setValue(getTrendPath(reportColumn));

    }

    /*************************************************************************
     * boolean updateAdditionalColumnParams(XmlChangeValue in changedValue, ReportColumn in reportColumn, OperationUpdate in updateTransaction)
     *
     * Update the current Trendpath property for the column with the value defined in the changedValue property
     *
     * @param   changedValue	The value defintion for the changed value being updated
     * @param   reportColumn	The Reports column defintion used to update the column property
     *
     *************************************************************************/
    @Override
    boolean updateAdditionalColumnParams(XmlChangeValue changedValue, ReportColumn reportColumn, OperationUpdate updateTransaction) throws CJException {

        final String id = changedValue.getPrimitiveId();
        String value = changedValue.getPrimitiveValue();

        // Only support the Trendpath property
        if(id.equals(COLUMN_VALUE)) {

        	// The column keeps a single trend path. The previous path is removed before the new
        	// one is added, so restrictions do not pile up across edits.
        	String oldPath = getTrendPath(reportColumn);
        	// A column with no path yet has nothing to remove.
        	if(oldPath != null) {

        		reportColumn.deleteSourceRestriction(oldPath);

        	}

        	// The new path is stored as the column's reference name restriction, which is where
        	// getTrendPath reads it back.
        	reportColumn.addReferenceNameRestriction(value);
            return true;

        }else {

        	// Only the trend path column property is handled here. Any other id is left to the
        	// caller.
        	return false;

        }

    }

    // Private method to get the current Trendpath property from the Reports column data
    private String getTrendPath(ReportColumn reportColumn) {

    	String path = null;
    	// A null column yields a null path rather than an exception.
    	if( reportColumn != null ){

    		path = reportColumn.getReferenceNameRestriction();

    	}
    	return path;

    }

}
