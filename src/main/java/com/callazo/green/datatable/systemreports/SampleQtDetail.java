/*
 * Builds a report for an equipment location that lists qualifying equipment and, under it, each
 * historical trend log with every stored sample. createTable reads the report settings, defines
 * the columns, and picks a row-writing consumer for the configured date/time layout. It then walks
 * the node tree from the location's node, or from the geographic root. Equipment that passes the
 * check gets a row, and each historical trend log is handed to readFromQt. readFromQt adds a row
 * naming the trend and finds its metadata through getTid. It then reads the trend's full history
 * over a pooled connection and emits one row per sample, or blank-field cells when nothing is
 * found. Rows appear in the walker's visiting order.
 */
package com.callazo.green.datatable.systemreports;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemSettings;
import com.callazo.green.addonsupport.access.SystemSettings.ReportDateTimeDisplay;
import com.callazo.green.addonsupport.access.SystemSettingsFactory;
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
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps no mutable state; each createTable call defines its own columns and consumers, so separate
 * calls do not share rows or settings.
 */
public class SampleQtDetail implements SystemReport {
	public static final String DEV_TABLE_REF = "systemtable_developer";

	public SampleQtDetail() {
	}

	/* (non-Javadoc)
	 * @see com.callazo.green.datatable.provider.SystemReport#getDisplayName(java.util.Locale)
	 */
	@Override
	public String getDisplayName(Locale locale)
	{
		// The title comes from lookup, which resolves the key in the system locale, so the locale
		// argument does not change the result.
		return lookup("Quarantine_Detail");
	}

	@Override
	public String getReportCategory() {
		return "default";
	}

	/* (non-Javadoc)
	 * @see com.callazo.green.datatable.provider.SystemReport#isTableForLocation(com.callazo.green.addonsupport.access.Operator, com.callazo.green.addonsupport.access.Location)
	 */
	@Override
	public boolean isTableForLocation(@NotNull Operator operator, @NotNull Location location)
	{
		// Offered only when the location is an equipment node; any other location type gets no
		// table from this report.
		return location.getType() == LocationType.Equipment;
	}

	/* (non-Javadoc)
	 * @see com.callazo.green.datatable.provider.SystemReport#createTable(com.callazo.green.datatable.builder.TableBuilder, java.lang.String, com.callazo.green.datatable.registry.ExecutionContext)
	 */

	@Override
	public Table createTable(@NotNull TableBuilder tableBuilder, @NotNull String reportId, @NotNull ExecutionContext executionContext)
			throws TableException
	{

		// Settings are read once per call and captured by the lambdas below, so every row of one
		// report uses the same formats and blank-field text.
		SystemSettings systemSettings = SystemSettingsFactory.newSystemSettings();
		ReportDateTimeDisplay reportDateTimeDisplay = systemSettings.getReportDateTimeDisplay();
		String defaultValueForReportBlankField = systemSettings.getDefaultValueForReportBlankField();


		Column eqColumn = tableBuilder.defineColumn("eq", lookup("Equipment"),
				RenderingCondition.Value,
				new CellRenderer());

		Column trendColumn = tableBuilder.defineColumn("trend", lookup("Trend"),
				RenderingCondition.Value,
				new CellRenderer());

		Column sampleDate = tableBuilder.defineColumn("sample_date", lookup("Date"),
				RenderingCondition.Value,
				new CellRenderer());

		// The time column exists only in SEPARATE_COLUMN mode; otherwise sampleTime stays null. It
		// is used only on paths guarded by the same check: splitDateTimeConsumer, chosen at 143,
		// and the if inside noDataConsumer.
		Column sampleTime = reportDateTimeDisplay == ReportDateTimeDisplay.SEPARATE_COLUMN
				? tableBuilder.defineColumn("sample_time", lookup("Time"),
					RenderingCondition.Value,
					new CellRenderer())
				: null;

		Column sampleValue = tableBuilder.defineColumn("sample_value", lookup("Value"),
				RenderingCondition.Value,
				new CellRenderer());

		// Combined mode formats date and time together into the date column and writes the raw
		// value as text.
		BiConsumer<TableBuilder, CoreTrendRecord> dateTimeConsumer = (tableBldr, histRcd) -> {
			String rawValue = histRcd.getRawValue();
			DateFormat sdf = systemSettings.getReportDateAndTimeFormat();
			String timeStamp = sdf.format(histRcd.getTimestamp());
			// Each sample gets its own new row; the trend name sits on the row readFromQt added
			// earlier, so sample rows add no equipment or trend cells.
			RowBuilder rowBuilderData = tableBldr.addRow();
			rowBuilderData.addCellByValue(sampleDate, timeStamp);
			rowBuilderData.addCellByValue(sampleValue, rawValue);
		};

		// Split mode does the same, but formats the date and the time separately into their own
		// columns.
		BiConsumer<TableBuilder, CoreTrendRecord> splitDateTimeConsumer = (tableBldr, histRcd) ->{
            String rawValue = histRcd.getRawValue();
            String dateString = systemSettings.getReportDateFormat().format(histRcd.getTimestamp());
			String timeString = systemSettings.getReportTimeFormat().format(histRcd.getTimestamp());
			RowBuilder rowBuilderData = tableBldr.addRow();
			rowBuilderData.addCellByValue(sampleDate, dateString);
			rowBuilderData.addCellByValue(sampleTime, timeString);
			rowBuilderData.addCellByValue(sampleValue, rawValue);
		};

		// Writes blanks onto an existing row, the trend's name row, instead of adding one, so a
		// trend without data shows as a single row.
		Consumer<RowBuilder> noDataConsumer = rowBuilder -> {
			rowBuilder.addCellByValue(sampleDate, defaultValueForReportBlankField);
			if (reportDateTimeDisplay == ReportDateTimeDisplay.SEPARATE_COLUMN) {
				rowBuilder.addCellByValue(sampleTime, defaultValueForReportBlankField);
			}
			rowBuilder.addCellByValue(sampleValue, defaultValueForReportBlankField);
		};

		// Chosen once here rather than per record; both lambdas share one signature, so readFromQt
		// does not need to know the display mode.
		BiConsumer<TableBuilder, CoreTrendRecord> tableBuilderCoreTrendRecordBiConsumer = (reportDateTimeDisplay == ReportDateTimeDisplay.SEPARATE_COLUMN)?splitDateTimeConsumer:dateTimeConsumer;


		// The session closes when the walk ends. A failure opening it or during the walk is
		// logged, and the table is still built from whatever rows were added before that point.
		try(CoreDataSession session = CoreDataSession.open()){
			// Defaults to the geographic tree root and is replaced by the location's own node when
			// the location can supply one.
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
						// Read for each equipment node; when true, every attached equipment node
						// qualifies whatever its change-reason flag.
						final boolean captureAllOrphanedSamples = CJProduct.getBooleanProperty("trend.service.captureallorphanedsamples", false);
						final boolean needToCheckForQuarantineData = captureAllOrphanedSamples || node.getRequiresChangeReason();
						final CoreEquipmentNode equipmentNode = (CoreEquipmentNode)node;
						// Returning here also skips walkChildrenList, so trend logs below
						// equipment that fails the check are never reported.
						if (!needToCheckForQuarantineData || !equipmentNode.isAttached()){
							return;
						}

						// There is no return after this row, so control falls through to the
						// trend-log test and then to walking this node's children, where its
						// trends are found.
						RowBuilder rowBuilder = tableBuilder.addRow();
						rowBuilder.addCellByValue(eqColumn, node.getDisplayName());
					}
					// Trend log nodes
					if(node.isInCategory(536870912)){
						// Non-historical trends are skipped. A CJException drops only this trend,
						// but a name row that readFromQt already added stays in the table.
						try {
							TrendAdapter myAdapter = TrendAdapter.getMyAdapter(node);
							if (myAdapter.isHistorical()) {
								SampleQtDetail.readFromQt(node, tableBuilder, trendColumn, tableBuilderCoreTrendRecordBiConsumer, noDataConsumer);
							}
						} catch (CJException ignored){
							// Skip this trend
						}
						// Trend logs are treated as leaves: their children are never walked.
						return;
					}
					// Children are visited in sorted order, which sets the order of rows within
					// each level.
					walkChildrenList(node.getSortedChildren());
				}
			};
			treeWalker.start(startNode);
		} catch (CoreDatabaseException|TreeWalkerException e){
			CJProduct.logFault("Unexpected, cannot open session", e);
		}
		// The title uses the same system-locale lookup as getDisplayName.
		tableBuilder.setDisplayName(getDisplayName(executionContext.getOperator().getLocale()));
		return tableBuilder.build();
	}

	/**
	 * Adds one row for the trend, then either one row per stored sample through
	 * trendRecordConsumer or blank cells on that same row through noDataConsumer. The whole
	 * history is read with no date window, and exceptions propagate to the walker.
	 */
	private static void readFromQt(CoreNode trendLogNode, @NotNull TableBuilder tableBuilder, Column trendColumn, BiConsumer<TableBuilder, CoreTrendRecord> trendRecordConsumer, Consumer<RowBuilder> noDataConsumer) throws SQLException, InterruptedException, CJException {
		// This method reads the data for one instrument
		// trendLogNode - points to the trend log
		// tableBuilder - the QT table builder
		// trendColumn      - column object for the trend name column
		// trendRecordConsumer - sample or QT record consumer depending on the caller
		// NoDataConsumer      - No Sample data or No QT data consumer depending on the caller


		// Adding the row headers
		RowBuilder rowBuilder = tableBuilder.addRow();
		// The trend name is resolved in the locale of the session's operator, while column headers
		// use the system locale.
		Locale userLocale = trendLogNode.getSession().getOperator().getUserLocale();
		TrendAdapter ta = TrendAdapter.getMyAdapter(trendLogNode);
		String trendDisplayName = ta.getReportDisplayName(userLocale);
		rowBuilder.addCellByValue(trendColumn, trendDisplayName);

		// The system directory name identifies the pooled connection opened below, which closes
		// when the try block ends.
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
		// A null bean is handled like an empty history: the trend appears as one row with its name
		// and blank cells.
		if (tidBean!=null) {

			int tid = tidBean.getTID();
			// Create a List container for the List retrieved
			List<TrendDataHistoryProcessor.TrendDataHistoryContainer> historyContainers = trendHistoryWorker.selectTrendDataHistoryRecordData(connector,
					tid);
			// Process the List of data
			for (TrendDataHistoryProcessor.TrendDataHistoryContainer data : historyContainers) {
				CoreTrendRecord historicalRecord = data.getHistoricalRecord();
				// Each call adds a new row, so a trend with three samples yields four rows: its
				// name row and three sample rows.
				trendRecordConsumer.accept(tableBuilder, historicalRecord);
			}
			// Checked after the loop; with no containers the loop runs zero times and the name row
			// receives the blanks instead.
			if (historyContainers.isEmpty()) {
				noDataConsumer.accept(rowBuilder);
			}
		} else {
			noDataConsumer.accept(rowBuilder);
		}
		}
	}

	/**
	 * Returns the name of the system directory.
	 *
	 * @return A System name
	 */
	static String getSystemName(){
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
	private static MetaDataObjectBean getTid(CoreNode trendLogNode) throws SQLException, InterruptedException, CJException {
		// First get the trend adapter
		TrendAdapter ta = TrendAdapter.getMyAdapter(trendLogNode);
		// Using the processor class get a reference to the FieldTrendDatabaseLogger
		// that is reading data from the database
		TrendHistorianProcessor processor = TrendHistorianProcessor.getProcessor();
		// A new logger is built per call around the historian processor's executor; its result may
		// be null, which readFromQt checks before reading history.
		FieldTrendDatabaseLogger fieldTrendDatabaseLogger = new FieldTrendDatabaseLogger(processor.getMyExecutor());
		return fieldTrendDatabaseLogger.findMetaDataNoCreate(trendLogNode.getSession(), ta);
	}

	private String lookup(String key){
		// Every label in this report resolves its key in the system locale, not in the operator's
		// locale.
		return StaticTextLookup.lookup(LanguageManager.getSystemLocale(), key);
	}
}
