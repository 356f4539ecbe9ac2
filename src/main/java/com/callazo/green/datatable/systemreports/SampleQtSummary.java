package com.callazo.green.datatable.systemreports;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemSettings;
import com.callazo.green.addonsupport.access.SystemSettingsFactory;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianProcessor;
import com.callazo.green.datatable.builder.RowBuilder;
import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.CellRenderer;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.RenderingCondition;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.provider.SystemReport;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.datatable.variable.TableVariable;
import com.callazo.green.datatable.variable.TableVariableDefinition;
import com.callazo.green.datatable.variable.TableVariableDefinitionImpl;
import com.callazo.green.datatable.variable.VariableType;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * System report giving minimum, maximum and sample count for each historical trend log from a
 * chosen start date, for locations in the geographic tree above the equipment level.
 */
public class SampleQtSummary implements SystemReport {
	public static final String QUARANTINED_TABLE_REF = "systemtable_quarant";
	public static final String START_DATE_VARIABLE = "start_date";

	public SampleQtSummary() {
	}

	@Override
	public String getDisplayName(Locale locale)
	{return lookup("Quarantine_Summary");
	}

	@Override
	public String getReportCategory() {
		return "default";
	}

	@Override
	public List<TableVariableDefinition> getTableVariableDefinitions() {
		// The start date is the only variable, and the operator can edit it.
		TableVariableDefinitionImpl startDateVar = new TableVariableDefinitionImpl();
		startDateVar.setDisplayName(lookup(START_DATE_VARIABLE));
		startDateVar.setReferenceName(START_DATE_VARIABLE);
		startDateVar.setType(VariableType.Date);
		startDateVar.setEditable(true);
		// Defaulting value of the variable
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Default to the start of the current year
		startDateVar.setValue(year + "/01/01");
		// If run on the first of January the default window starts that same day.
		return List.of(startDateVar);
	}

	@Override
	public boolean isTableForLocation(@NotNull Operator operator, @NotNull Location location)
	{
		// Get the display tree
		boolean isGeographic = location.getTree().getType() == SystemTree.Geographic;
		// Equipment locations are left to the detail report.
		return isGeographic && location.getType() != LocationType.Equipment;
	}

	@Override
	public Table createTable(@NotNull TableBuilder tableBuilder, @NotNull String reportId, @NotNull ExecutionContext executionContext)
			throws TableException
	{
		// Get a variable from the context
		TableVariable startDateVar = executionContext.getTableVariable(START_DATE_VARIABLE);
		// The value is cast to a Date, relying on the variable being defined with the Date type
		// above.
		Date startDate = (Date) startDateVar.getValue();

		Column eqColumn = tableBuilder.defineColumn("eq", lookup("Equipment"),
				RenderingCondition.Value,
				new CellRenderer());

		Column trendColumn = tableBuilder.defineColumn("trend", lookup("Trend"),
				RenderingCondition.Value,
				new CellRenderer());

		Column minColumn = tableBuilder.defineColumn("minColumn", lookup("Min"),
				RenderingCondition.Value,
				new CellRenderer());

		Column maxColumn = tableBuilder.defineColumn("maxColumn", lookup("Max"),
				RenderingCondition.Value,
				new CellRenderer());

		Column totColumn = tableBuilder.defineColumn("totColumn", lookup("Total"),
				RenderingCondition.Value,
				new CellRenderer());


		try(CoreDataSession session = CoreDataSession.open()){
			CoreNode startNode = session.getExpectedNode("/trees/geographic");
			Location currLocation = executionContext.getLocation();
			if (currLocation instanceof CoreNodeLocationInternal) {
				startNode = ((CoreNodeLocationInternal)currLocation).getNode(session);
			}
			TreeWalker treeWalker = new TreeWalker(){
				@Override
				protected void process(CoreNode node) throws Exception {
					// Equipment nodes
					if(node.isInCategory(8192)){
						// Equipment passes only when orphan capture is on or it requires a change
						// reason, and only when it is attached; otherwise its subtree is skipped.
						final boolean captureAllOrphanedSamples = CJProduct.getBooleanProperty("trend.service.captureallorphanedsamples", false);
						final boolean needToCheckForQuarantineData = captureAllOrphanedSamples || node.getRequiresChangeReason();
						final CoreEquipmentNode equipmentNode = (CoreEquipmentNode)node;
						if (!needToCheckForQuarantineData || !equipmentNode.isAttached()){
							return;
						}

						RowBuilder rowBuilder = tableBuilder.addRow();

						// The full display path is used here, where the detail report shows the
						// bare name, because this report can span many equipment nodes.
						rowBuilder.addCellByValue(eqColumn, node.getDisplayPath());
					}
					// Trend log nodes
					if(node.isInCategory(536870912)){
						// A trend that fails to read is skipped and the walk goes on; its name row
						// may already exist.
						try {
							TrendAdapter myAdapter = TrendAdapter.getMyAdapter(node);
							if (myAdapter.isHistorical()) {
								readFromQt(node, startDate, tableBuilder, trendColumn, maxColumn, minColumn, totColumn);
							}
						} catch (CJException | NumberFormatException ignored){
							// Skip this trend
						}
						// Trend log children are never walked.
						return;
					}
					// Nodes that are not trend logs, including equipment that passed, have their
					// children walked.
					walkChildrenList(node.getSortedChildren());
				}
			};
			treeWalker.start(startNode);
		} catch (CoreDatabaseException|TreeWalkerException e){
			CJProduct.logFault("Unexpected, cannot open session", e);
		}

		tableBuilder.setDisplayName(getDisplayName(executionContext.getOperator().getLocale()));
		return tableBuilder.build();
	}

	private void readFromQt(CoreNode trendLogNode, Date startDate, @NotNull TableBuilder tableBuilder, Column trendColumn, Column maxColumn, Column minColumn, Column totColumn) throws SQLException, InterruptedException, CJException {
		// Settings are read for every trend so each row gets the current blank-field text.
		SystemSettings systemSettings = SystemSettingsFactory.newSystemSettings();

		String defaultValueForReportBlankField = systemSettings.getDefaultValueForReportBlankField();

		// Adding the row headers
		RowBuilder rowBuilder = tableBuilder.addRow();


		// The trend name uses the operator's locale; column titles use the system locale.
		Locale userLocale = trendLogNode.getSession().getOperator().getUserLocale();
		TrendAdapter ta = TrendAdapter.getMyAdapter(trendLogNode);

		String trendDisplayName = ta.getReportDisplayName(userLocale);
		rowBuilder.addCellByValue(trendColumn, trendDisplayName);

		final String system = getSystemName();

		//     Get a handle to the trend database
		TrendDB trendDB = CoreDatabaseServer.getTrendDB();
		// Acquire a database connection
		try (PooledConnectionAdapterImpl lockedConnection = new PooledConnectionAdapterImpl(system)) {
		// using try with resources to ensure timely return of the
		// acquired connection back to pool to avoid leaking connections
		DatabaseConnectionAdapter connector = lockedConnection.acquireConnection();
		// Instantiate a history worker
		TrendDataHistoryProcessor trendHistoryWorker = new TrendDataHistoryProcessor(trendDB);
		// Look up the TID for the trend log
		MetaDataObjectBean tidBean = getTid(trendLogNode);
		// A trend without stored metadata gets blank min, max and total cells.
		if (tidBean!=null) {

			int tid = tidBean.getTID();
			// Set the START and END times for reading it. This is the window
			// of time in which samples will be read
			Calendar calForDate=Calendar.getInstance();
			// The end is one year past now, so all samples from the start date on, including any
			// with future timestamps up to a year ahead, fall inside the window.
			calForDate.add(Calendar.YEAR,1);
			final Date endDate = calForDate.getTime();
			// Create a List container for the List retrieved
			final List<TrendDataHistoryProcessor.TrendDataHistoryContainer> historyContainers = trendHistoryWorker.selectTrendDataHistoryRecordData(connector,
					tid, startDate, endDate);
			// Process the List of data
			final List<Double> trendData = new ArrayList<>();
			for (TrendDataHistoryProcessor.TrendDataHistoryContainer data : historyContainers) {
				final CoreTrendRecord historicalRecord = data.getHistoricalRecord();
				final String rawValue = historicalRecord.getRawValue();
				// Every raw value must parse as a double; a non-numeric sample throws
				// NumberFormatException, which the walker catches to skip this trend.
				trendData.add(Double.parseDouble(rawValue));
			}
			// Min and max are only defined for a non-empty set; an empty set would report positive
			// and negative infinity, so blanks are written instead.
			if (!trendData.isEmpty()){
				DoubleSummaryStatistics stats = trendData.stream()
						.collect(Collectors.summarizingDouble(Double::doubleValue));
				rowBuilder.addCellByValue(minColumn, stats.getMin());
				rowBuilder.addCellByValue(maxColumn, stats.getMax());
				// The total column holds the sample count, not a sum; for samples 2.0, 5.0 and 3.5
				// it shows min 2.0, max 5.0 and total 3.
				rowBuilder.addCellByValue(totColumn, stats.getCount());
			} else {
				rowBuilder.addCellByValue(minColumn, defaultValueForReportBlankField);
				rowBuilder.addCellByValue(maxColumn, defaultValueForReportBlankField);
				rowBuilder.addCellByValue(totColumn, defaultValueForReportBlankField);
			}
		} else {
			rowBuilder.addCellByValue(minColumn, defaultValueForReportBlankField);
			rowBuilder.addCellByValue(maxColumn, defaultValueForReportBlankField);
			rowBuilder.addCellByValue(totColumn, defaultValueForReportBlankField);
		}
		}
	}

	/**
	 * Returns the name of the system directory.
	 *
	 * @return A System name
	 */
	String getSystemName(){
		// The system directory name selects the connection pool.
		return Core.getSystemDirectory().getName();
	}

	/**
	 * This function pulls the TID for a trend log node
	 *
	 * @param trendLogNode The node to be used
	 * @return A MetaDataObjectBean Object
	 * @throws CJException A generic exception
	 * @throws SQLException problem with the SQL call
	 * @throws InterruptedException problem with thread call
	 */
	private MetaDataObjectBean getTid(CoreNode trendLogNode) throws SQLException, InterruptedException, CJException {
		// First get the trend adapter
		TrendAdapter ta = TrendAdapter.getMyAdapter(trendLogNode);
		// Using the processor class get a reference to the FieldTrendDatabaseLogger
		// that is reading data from the database
		TrendHistorianProcessor processor = TrendHistorianProcessor.getProcessor();
		FieldTrendDatabaseLogger fieldTrendDatabaseLogger = new FieldTrendDatabaseLogger(processor.getMyExecutor());
		// The lookup does not create metadata, so a report never registers a trend.
		return fieldTrendDatabaseLogger.findMetaDataNoCreate(trendLogNode.getSession(), ta);
	}

	private String lookup(String key){
		return StaticTextLookup.lookup(LanguageManager.getSystemLocale(), key);
	}
}
