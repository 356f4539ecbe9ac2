/*
 * Copies a trend database into a replication consumer, table by table, on top of the base
 * replication producer. The table list depends on the developer override flag, which adds two
 * legacy tables. The count step measures progress in rows, and for data series tables it also
 * fills dsTableList, which the replicate step uses as its filter. Count must therefore run before
 * replicate, or every TID is skipped. Each TID's data series rows are copied into a target table
 * whose id is computed from the TID, its data sources row is then repointed, and the consumer
 * connection is committed once per TID.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.database.replicate.TrendReplicationConsumer;
import com.callazo.green.core.database.replicate.TrendReplicationProducer;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.cardinality.NumericDistributionCardinalityCalculator;
import com.callazo.green.trendframework.connectionpool.PooledConnection;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.connectionpool.PooledConnectionDataSourceManager;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportCreatorImpl;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;
import com.callazo.green.trendframework.upgrade.TrendUpgradeAuditLogDb;
import com.callazo.green.trendframework.upgrade.TrendUpgradeAuditProgressDb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TrendReplicationProducerImpl extends BaseDB.BaseReplicationProducerImpl implements TrendReplicationProducer
{
    /**
     * Kept with its concrete type so the trend-specific calls (action factory, TID allocator,
     * bridge) can be made without casting the base class's copy.
     */
    private final TrendDB trendDB;

    /**
     * dsTableList is built during the count step and used during replicate
     * As part of replicate we are going to clone data series table to data series
     * tables with updated name.
     */
    private List<String> dsTableList = new ArrayList<>();

    public TrendReplicationProducerImpl(TrendDB trendDB)
    {
        super(trendDB);
        this.trendDB = trendDB;
    }

    public void replicateTo(TrendReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws java.lang.Exception
    {
        super.replicateTo(consumer, feedback);
    }

    /**
     * With the override, the metadata and trend data legacy tables come right after the last TID
     * table (eight tables), otherwise six tables are replicated.
     */
    protected List<DatabaseDefinition.TableDefinition> getReplicationTables()
    {
        if (CJProduct.isDeveloperIgnoreOverride())
            return Arrays.asList(TrendDB.lastTidTD,	 TrendLegacySupportCreatorImpl.metaDataTD, TrendLegacySupportCreatorImpl.trendDataTD, TrendDBBufferedCreatorImpl.dataSourcesTD, TrendDBBufferedCreatorImpl.dataSeriesTD, TrendUpgradeAuditLogDb.UpgradeAuditLogTD, TrendUpgradeAuditProgressDb.UpgradeAuditTD, TrendDataHistoryProcessor.trendDataHistoryTD);
        else
            return Arrays.asList(TrendDB.lastTidTD, TrendDBBufferedCreatorImpl.dataSourcesTD, TrendDBBufferedCreatorImpl.dataSeriesTD, TrendUpgradeAuditLogDb.UpgradeAuditLogTD, TrendUpgradeAuditProgressDb.UpgradeAuditTD, TrendDataHistoryProcessor.trendDataHistoryTD);
    }


    /**
     * Returns the number of progress steps (rows) for a table, with zero for optional tables that
     * are absent in the source.
     */
    protected int countMigrationSteps(DatabaseDefinition.TableDefinition tableDef) throws Exception
    {
        if (tableDef == TrendDBBufferedCreatorImpl.dataSeriesTD)
            return countDataSeriesMigrationSteps(tableDef);

        // The audit and history tables may not exist in every source database, so a missing table
        // counts as zero instead of failing the row count.
        if (tableDef == TrendUpgradeAuditProgressDb.UpgradeAuditTD || tableDef == TrendUpgradeAuditLogDb.UpgradeAuditLogTD || tableDef == TrendDataHistoryProcessor.trendDataHistoryTD)
        {  // If table exists, count all rows
            return(trendDB.doesTableExist(tableDef.getName())? super.countMigrationSteps(tableDef) : 0);
        }

        if (tableDef == TrendLegacySupportCreatorImpl.metaDataTD || tableDef == TrendLegacySupportCreatorImpl.trendDataTD)
        {  // If dev override and table exists, count all rows
            // Legacy tables are counted only when both the override is on and the table exists,
            // matching getReplicationTables, which lists them only under the override.
            return((CJProduct.isDeveloperIgnoreOverride() && trendDB.doesTableExist(tableDef.getName()))? super.countMigrationSteps(tableDef) : 0);
        }
        else
            return super.countMigrationSteps(tableDef);

    }

    /**
     * Helper function to  count the rows in all the  DATASERIES_* tables
     * and build the list of data series tables to process
     *
     * @return no of rows in all  DATASERIES_*    tables to replicate
     */
    private int countDataSeriesMigrationSteps(DatabaseDefinition.TableDefinition tableDef) throws Exception
    {
        int totalSteps;

        totalSteps=0;
        // Cleared so that a repeated count does not keep stale or duplicate table names from an
        // earlier run.
        dsTableList.clear();
        for(String dataseriesTableId : trendDB.getDbActionFactory().createTrendDatasourcesRetriever().getUniqueTableIds())
        {
            // The physical table name is the base data series name with the table id appended, so
            // an id of 7 gives the base name followed by 7.
            String tableName = tableDef.getName() + dataseriesTableId;

            if (trendDB.doesTableExist(tableName)) {
                totalSteps += trendDB.bridge.countRowsInTable(tableDef.getName() + dataseriesTableId);
                dsTableList.add(tableName);
            } else {
                // A missing table is logged and left out of both the total and dsTableList, so its
                // TIDs are later skipped rather than failing the replication.
                CJProduct.logFault("Dataseries table " + tableName + " was not found as expected in the source database. Continuing replicate process.");
            }
        }
        return totalSteps;
    }


    @Override
    protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception
    {
        // The last TID is handed over as a single value, data series tables are expanded per TID,
        // and every other table, the audit tables included, takes the generic base copy.
        if (tableDef == TrendDB.lastTidTD)
            replicateLastTid((TrendReplicationConsumer)consumer);
        else if (tableDef == TrendDBBufferedCreatorImpl.dataSeriesTD)
            replicateDataSeriesTables(tableDef, (TrendReplicationConsumer)consumer);
        else if (tableDef == TrendUpgradeAuditProgressDb.UpgradeAuditTD || tableDef == TrendUpgradeAuditLogDb.UpgradeAuditLogTD)
        {
            super.replicateTable(tableDef, consumer);
        }
        else
            super.replicateTable(tableDef, consumer);

    }

    /**
     * helper method to build the dynamic select sql statment  to retrieve all
     * fields from the current row in tableDefinition
     *
     * @param tid     -         current tid
     * @param srcTableName   current dataseries table name
     * @return the select statement
     */
    private String buildMigrationSelectStatement(DatabaseDefinition.TableDefinition tableDefinition, int tid, String srcTableName)
    {
        List<DatabaseDefinition.ColumnDefinition> columnsList = tableDefinition.getColumns();
        StringBuilder selectSQLBuff = new StringBuilder( "Select ");

        for (DatabaseDefinition.ColumnDefinition columnDefinition : columnsList)
            selectSQLBuff.append(columnDefinition.getName()).append(", ");

        // Removes the trailing ", " after the last column, so it needs at least one column.
        // Columns A and B with TID 5 give "Select A, B From <table> where TID =  5".
        selectSQLBuff.delete( selectSQLBuff.length()-2,  selectSQLBuff.length());

        selectSQLBuff.append(" From ").append(srcTableName);
        // The TID is written into the SQL as an integer literal rather than bound as a parameter.
        selectSQLBuff.append(" where TID =  ").append(tid);
        return( selectSQLBuff.toString());
    }



    /**
     * build the dynamic UPDATE statement to update the DATA_SERIES_TABLE for the
     * current TID
     */
    private void buildDataSourcesUpdateStatement(DatabaseConnectionAdapter consumerConnector, TrendReplicationConsumer consumer, String targetTableId, int tid) throws Exception
    {

        // Runs on the consumer's connection, so the update lands in the same database as the
        // copied rows and is covered by the per-TID commit that follows.
        TrendDB consumerTrendDB = consumer.getTrendDB();

        String updateDataSourceStr = "UPDATE " + TrendDBBufferedCreatorImpl.dataSourcesTD.getName() + " SET DATA_SERIES_TABLE = ? WHERE TID = ?";

        PreparedStatement ps = null;
        JdbcBridge bridge = consumerTrendDB.getBridge();
        try
        {
            ps = bridge.getPreparedStatement(consumerConnector, updateDataSourceStr);
            ps.setString(1, targetTableId);
            ps.setInt(2, tid);
            int rowsUpdated = bridge.executeUpdate(consumerConnector, ps);

            // Exactly one data sources row must match the TID. A missing or duplicated TID in the
            // consumer aborts this TID before its commit.
            if (rowsUpdated != 1)
                throw new DatabaseException("Unable to update the  " + TrendDBBufferedCreatorImpl.dataSourcesTD.getName() + " DATA_SERIES_TABLE for TID " + tid);
        }
        finally
        {
            // Releases the statement even when the update throws or updates the wrong number of
            // rows.
            bridge.finishPreparedStatement(consumerConnector, ps);
        }

    }

    /**
     * Copies the rows of one TID from srcTableName into the consumer table chosen by
     * targetTableId. It calls stepComplete once per row, so progress advances in the same row
     * units the count step summed.
     */
    private void replicateTable(DatabaseConnectionAdapter producerConnector, DatabaseConnectionAdapter consumerConnector,
								DatabaseDefinition.TableDefinition tableDef, String targetTableId, String srcTableName,
								TrendReplicationConsumer consumer, int tid) throws Exception
    {
        consumer.startTable(consumerConnector, tableDef, targetTableId);
        PreparedStatement selectStmt = null;

        String selectSQL =  buildMigrationSelectStatement(tableDef, tid, srcTableName);
        try
        {
            // One ColumnData array is refilled for every row, so the consumer must finish with a
            // row before the next read overwrites it.
            ColumnData[] coldata = createColumnData(tableDef);

            selectStmt = trendDB.bridge.getPreparedStatement(producerConnector, selectSQL);
            // Here we are cloning old data_series tables to new data_series
            // table with a target table id.
            JdbcBridge.JdbcStatementContext stmtCtx = trendDB.bridge.executeQueryPreparedStmt(producerConnector,selectStmt);
            // The result set is closed by try-with-resources before the finally block releases its
            // statement.
            try (ResultSet rsx = stmtCtx.getResultSet())
			{
				while (rsx.next()) {
					for (int i = 0; i < coldata.length; i++)
						coldata[i].read(trendDB.bridge, rsx, i + 1);

					consumer.consumeRow(consumerConnector, coldata);
					stepComplete();
				}
			}
        }
        finally
        {
            trendDB.bridge.finishPreparedStatement( producerConnector, selectStmt);
        }
        // Called only after every row was consumed. If an exception is thrown, finishTable is not
        // reached.
        consumer.finishTable(consumerConnector);
    }

    private void replicateLastTid(TrendReplicationConsumer consumer) throws Exception
    {
        // The allocator's last TID is passed on directly, so the consumer can continue allocation
        // after the copied TIDs.
        consumer.consumeLastTid(trendDB.getTidAllocator().selectLastTid());
    }

    private void replicateDataSeriesTables(DatabaseDefinition.TableDefinition tableDef, TrendReplicationConsumer consumer) throws Exception
    {
        TrendDatasourcesRetriever datasourcesRetriever = trendDB.getDbActionFactory().createTrendDatasourcesRetriever();
        // The TIDs are driven from the metadata list, not from the tables, so only rows belonging
        // to listed TIDs are selected.
        List<MetaDataObjectBean> tisList = datasourcesRetriever.findAllMetaData();
        DBInfo producerDbInfo = trendDB.getBridge().getBridgeConnector().getDatabaseInfo();
        DBInfo consumerDbInfo = consumer.getTrendDB().getBridge().getBridgeConnector().getDatabaseInfo();

        for (MetaDataObjectBean mdo  : tisList) {
            // Here we are cloning old data_series table to new data_series table with
            // target table id. TIDs whose data series table was not found during
            // the count step are skipped.

            int tid = mdo.getTID();

            // The source table id is looked up per TID, and the result must match a name collected
            // during the count step.
            String srcTableName = tableDef.getName() +  datasourcesRetriever.getTidTableId(tid);

            // Skips TIDs whose table was missing at count time, or every TID if the count step did
            // not run.
            if (!dsTableList.contains(srcTableName))
                continue;

            // Producer reads through the primary pool, consumer writes through the secondary pool
            try (PooledConnection producerConnector =new PooledConnectionAdapterImpl(producerDbInfo, PooledConnectionDataSourceManager.DsNamespace.Primary))
            {
                producerConnector.acquireConnection();
                // The producer's cardinality setting drives the calculator, so a TID can be mapped
                // to a different table id than it had in the source.
                NumericDistributionCardinalityCalculator cc = new NumericDistributionCardinalityCalculator(producerDbInfo.getCardinality());
                // The target table id is calculated from the TID, not taken from srcTableName
                String targetTableId = cc.calculateCardinalityValue(new TidImpl(tid));

                try (PooledConnection consumerConnector =new PooledConnectionAdapterImpl(consumerDbInfo, PooledConnectionDataSourceManager.DsNamespace.Secondary))
                {
                    consumerConnector.acquireConnection();
                    replicateTable(producerConnector, consumerConnector, tableDef, targetTableId, srcTableName, consumer, tid);
                    // Repoints the consumer's data sources entry at the new table id only after
                    // its rows were copied.
                    buildDataSourcesUpdateStatement(consumerConnector, consumer, targetTableId, tid);
                    // Commits once per TID, so TIDs finished before a later failure stay committed
                    // in the consumer.
                    trendDB.commit(consumerConnector);
                }
            }
        }

    }
}
