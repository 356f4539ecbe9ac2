/*
 * Gives access to the trend database. The constructors build its collaborators, most of them
 * around one TrendDbResolver that points back at this object, and then register every trend table
 * in the schema definition. Reads of data sets, calculated data, metadata, sample counts and
 * bookends are dispatched on the static currentReadMode. BUFFERED goes through the active
 * TrendActionFactory with the caller's connector, and LEGACY goes through a new
 * TrendLegacySupportRetrieverImpl built for each call. Because currentReadMode is static,
 * switching it changes the read path for every instance at once.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.replicate.TrendReplicationConsumer;
import com.callazo.green.core.database.replicate.TrendReplicationProducer;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.MetaDataObjectBeanFactory;
import com.callazo.green.core.trend.TrendCalculationType;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.DefaultTrendActionFactory;
import com.callazo.green.trendframework.TrendActionFactory;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactoryImpl;
import com.callazo.green.trendframework.cardinality.CardinalityCalculator;
import com.callazo.green.trendframework.cardinality.NumericDistributionCardinalityCalculator;
import com.callazo.green.trendframework.cardinality.TableNameByCardinalityMapper;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.connectionpool.PooledConnectionSemaphoreManager;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportCreatorImpl;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportRetrieverImpl;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.resolver.impl.TrendDbResolverImpl;
import com.callazo.green.trendframework.retrieval.impl.TrendCalculationRetrievalContainer;
import com.callazo.green.trendframework.statistics.NoOpStatsGeneratorFactoryImpl;
import com.callazo.green.trendframework.statistics.StatsGeneratorFactory;
import com.callazo.green.trendframework.statistics.StatsGeneratorFactoryImpl;
import com.callazo.green.trendframework.upgrade.TrendUpgradeAuditLogDb;
import com.callazo.green.trendframework.upgrade.TrendUpgradeAuditProgressDb;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TrendDB extends BaseDB implements TrendDBCreator
{
    /**
     * One shared table definition for the whole class; the static block fills in its column and
     * seed statement once, and createArtifacts adds this same object to each schema definition.
     */
    public static final DatabaseDefinition.TableDefinition lastTidTD = new DatabaseDefinition.TableDefinition("LASTTID");

    static
    {
        // single-row table holding the last allocated tid
        lastTidTD.addColumn("LASTTID_", DatabaseDefinition.PrimaryKey.FALSE, DBDataType.INTEGER, -1,
                DatabaseDefinition.AllowNulls.FALSE);
        // The extra statement seeds the table with the value 1 as part of its definition, so the
        // table holds a row to read from rather than starting empty.
        lastTidTD.addExtraStmt("Insert Into LASTTID (LASTTID_) values (1)");
    }

    private static final CJTrace trace = new CJTrace(TrendDB.class);

    // Circular dependency !!!
    private final TrendDbResolver tDbResolver = new TrendDbResolverImpl(this, "");
    private final TrendDBMetaDataSqlHelper metaDataSqlHelper;
    private final TrendDBCreator bufferedTrendCreator;
    private final TrendDBTidAllocator tidAllocator;
    private final AggregationCodecFactory aggregationCodecFactory;
    protected MetaDataObjectBeanFactory metaDataObjectFactory;
    /**
     * Both statistics factories start as no-op implementations and stay that way until enableStats
     * is called.
     */
    private StatsGeneratorFactory bufferStatsFactory = new NoOpStatsGeneratorFactoryImpl();
    private StatsGeneratorFactory legacyStatsFactory = new NoOpStatsGeneratorFactoryImpl();
    private TrendDBDataseriesSqlHelper dataseriesSqlHelper;

    /**
     * Factory for the trend actions; it can be replaced through setActiveActionFactory.
     *
     * @see RunMode
     */
    private TrendActionFactory activeActionFactory;
    private CardinalityCalculator cardinalityCalculator;

    /**
     * Built fresh in every constructor and never replaced, so each TrendDB owns exactly one
     * semaphore manager keyed by String.
     */
    private final PooledConnectionSemaphoreManager<String> pooledConnectionSemaphoreManager;

    private TableNameByCardinalityMapper tableNameMapper;

    public TrendDB(@NotNull JdbcBridgeFactory jdbcBridgeFactory,
                   @NotNull MetaDataObjectBeanFactory metaDataObjectFactory,
                   @NotNull AggregationCodecFactory aggregationCodecFactory,
                   @NotNull CardinalityCalculator cardinalityCalculator)
    {
        super(DBType.TREND_DB, jdbcBridgeFactory);
        // The calculator must be assigned before the table name mapper is built from it a few
        // lines below.
        this.cardinalityCalculator = cardinalityCalculator;
        this.metaDataObjectFactory = metaDataObjectFactory;
        this.aggregationCodecFactory = aggregationCodecFactory;

        tableNameMapper = new TableNameByCardinalityMapper(this.cardinalityCalculator,
                TrendDBBufferedCreatorImpl.dataSeriesTD);
        // In this constructor the data series helper, metadata helper, tid allocator and action
        // factory all share the single tDbResolver.
        dataseriesSqlHelper = new TrendDBDataseriesSqlHelper(tDbResolver, TrendDBBufferedCreatorImpl.dataSeriesTD,
                this.aggregationCodecFactory);
        metaDataSqlHelper = new TrendDBMetaDataSqlHelper(tDbResolver, metaDataObjectFactory);
        bufferedTrendCreator = new TrendDBBufferedCreatorImpl();
        tidAllocator = new TrendDBTidAllocator(tDbResolver);
        activeActionFactory = new DefaultTrendActionFactory(tDbResolver);
        pooledConnectionSemaphoreManager = new PooledConnectionSemaphoreManager<String>();

        // createArtifacts runs last because it calls bufferedTrendCreator.createArtifacts, which
        // would fail on a null creator if invoked earlier; an override in a subclass also runs
        // here, before that subclass's own fields are initialized.
        createArtifacts(dbDefinition);
    }

    public TrendDB(@NotNull DBInfo trendDbInfo,
                   @NotNull JdbcBridgeFactory jdbcBridgeFactory,
                   @NotNull MetaDataObjectBeanFactory metaDataObjectFactory)
    {
        // Each codec and cardinality setting is looked up by its et.default property key, with the
        // matching DBInfo value passed as the second argument.
        this(jdbcBridgeFactory, metaDataObjectFactory,
                new AggregationCodecFactoryImpl(CJProduct.getIntProperty("et.default.codecbuffersize", trendDbInfo.getCodecBufferSize()),
                        CJProduct.getShortProperty("et.default.codecid", trendDbInfo.getCodecId()),
                        CJProduct.getBooleanProperty("et.default.codeclimitbybytes", trendDbInfo.isCodeclimitbybytes())),
        		new NumericDistributionCardinalityCalculator(CJProduct.getProperty("et.default.cardinality", trendDbInfo.getCardinality())));
    }

    /**
     * Lets subclasses supply every collaborator used within the trend stack.
     *
     * @see RunMode
     */
    protected TrendDB(@NotNull JdbcBridgeFactory jdbcBridgeFactory,
                      @NotNull MetaDataObjectBeanFactory metaDataObjectFactory,
                      @NotNull AggregationCodecFactory aggregationCodecFactory,
                      @NotNull CardinalityCalculator cardinalityCalculator,
                      @NotNull TrendDBDataseriesSqlHelper dataseriesSqlHelper,
                      @NotNull TrendDBMetaDataSqlHelper metaDataSqlHelper,
                      @NotNull TrendDBCreator bufferedTrendCreator,
                      @NotNull TrendDBTidAllocator tidAllocator,
                      @NotNull TrendActionFactory activeActionFactory)
    {
        // Unlike the public constructors, this one takes the helpers, creator, allocator and
        // action factory from the caller, so they need not use tDbResolver even though that field
        // is still created.
        super(DBType.TREND_DB, jdbcBridgeFactory);
        this.cardinalityCalculator = cardinalityCalculator;
        this.metaDataObjectFactory = metaDataObjectFactory;
        this.aggregationCodecFactory = aggregationCodecFactory;
        this.dataseriesSqlHelper = dataseriesSqlHelper;
        this.metaDataSqlHelper = metaDataSqlHelper;
        this.bufferedTrendCreator = bufferedTrendCreator;
        this.tidAllocator = tidAllocator;
        this.activeActionFactory = activeActionFactory;
        this.pooledConnectionSemaphoreManager = new PooledConnectionSemaphoreManager<String>();

        // The table name mapper is still built here from the given calculator and the buffered
        // data-series table definition rather than being passed in.
        tableNameMapper = new TableNameByCardinalityMapper(this.cardinalityCalculator,
                TrendDBBufferedCreatorImpl.dataSeriesTD);

        // Called after bufferedTrendCreator is assigned, for the same reason as in the first
        // constructor.
        createArtifacts(dbDefinition);
    }

    // This single create method builds ALL DB schema
    //------------------------------------------------------
    @Override
    public void createArtifacts(DatabaseDefinition dbDefinition)
    {
        // CREATE META, BUFFERED and LEGACY
        dbDefinition.addTable(lastTidTD);

        // add the legacy table definitions
        new TrendLegacySupportCreatorImpl().createArtifacts(dbDefinition);

        // add the NEW trend schema elements
        bufferedTrendCreator.createArtifacts(dbDefinition);

        // add the trend upgrade audit tables
        dbDefinition.addTable(TrendUpgradeAuditLogDb.UpgradeAuditLogTD);
        dbDefinition.addTable(TrendUpgradeAuditProgressDb.UpgradeAuditTD);

        // add the trend data history table
        dbDefinition.addTable(TrendDataHistoryProcessor.trendDataHistoryTD);
    }
    //--------------------------------------------------------

    protected void createTable(@NotNull DatabaseDefinition.TableDefinition td,
                               @NotNull String tableNameSuffix) throws SQLException
    {
        // Creates the table through the bridge's own connector, passing the suffix on so one
        // definition can yield tables with different names.
        createTable(bridge.getBridgeConnector(), td, tableNameSuffix);
    }

    public StatsGeneratorFactory getBufferedStatsFactory()
    {
        return bufferStatsFactory;
    }

    public StatsGeneratorFactory getLegacyStatsFactory()
    {
        return legacyStatsFactory;
    }

    public void disableStats()
    {
        // Each call installs new factory instances, so switching stats on or off discards whatever
        // state the previous factories held.
        bufferStatsFactory = new NoOpStatsGeneratorFactoryImpl();
        legacyStatsFactory = new NoOpStatsGeneratorFactoryImpl();
    }

    public void enableStats()
    {
        bufferStatsFactory = new StatsGeneratorFactoryImpl();
        legacyStatsFactory = new StatsGeneratorFactoryImpl();
    }

    public AggregationCodecFactory getAggregationCodecFactory()
    {
        return aggregationCodecFactory;
    }

    public MetaDataObjectBeanFactory getMetaDataObjectFactory()
    {
        return metaDataObjectFactory;
    }

    public TrendDBMetaDataSqlHelper getMetaDataSqlHelper()
    {
        return metaDataSqlHelper;
    }

    public TrendDBDataseriesSqlHelper getDataseriesSqlHelper()
    {
        return dataseriesSqlHelper;
    }

    public TrendReplicationProducer getReplicationProducer()
    {
        // Returns a new producer on every call, each bound to this TrendDB.
        return new TrendReplicationProducerImpl(this);
    }

    public TrendReplicationConsumer getReplicationConsumer()
    {
        // Returns a new consumer on every call, each bound to this TrendDB.
        return new TrendReplicationConsumerImpl(this);
    }

    public TrendDBTidAllocator getTidAllocator()
    {
        return tidAllocator;
    }

    public TrendActionFactory getDbActionFactory()
    {
        return activeActionFactory;
    }

    public TableNameByCardinalityMapper getTableNameMapper()
    {
        return tableNameMapper;
    }

    public void setActiveActionFactory(TrendActionFactory activeActionFactory)
    {
        // Replacing the factory changes all later BUFFERED reads, because every dispatch method
        // reads this field at the time of the call.
        this.activeActionFactory = activeActionFactory;
    }

    public TrendDBCreator getCreator()
    {
        return bufferedTrendCreator;
    }

    public void setCardinalityCalculator(@NotNull CardinalityCalculator cardinalityCalculator)
    {
        // Only this field is replaced; the table name mapper built in the constructor keeps the
        // calculator it was given there.
        this.cardinalityCalculator = cardinalityCalculator;
    }

    /**
     * Replaces the table name mapper and rebuilds the data series SQL helper.
     */
    public void setTableNameMapper(@NotNull TableNameByCardinalityMapper tableNameMapper)
    {
        this.tableNameMapper = tableNameMapper;
        // The replacement helper is built from this TrendDB together with the buffered data-series
        // table definition and the current codec factory.
        dataseriesSqlHelper = new TrendDBDataseriesSqlHelper(this, TrendDBBufferedCreatorImpl.dataSeriesTD,
                aggregationCodecFactory);
    }

    public CardinalityCalculator getCardinalityCalculator()
    {
        return cardinalityCalculator;
    }

    /**
     * Selects the read path: BUFFERED uses the action factory and LEGACY uses the legacy
     * retriever.
     */
    public enum RunMode
    {
        LEGACY, BUFFERED
    }

    /**
     * Public, static and mutable, so it is shared by all instances; every dispatch method checks
     * it on each call, and a change therefore affects the very next read.
     */
    public static RunMode currentReadMode = RunMode.BUFFERED;

    //
    //  Standard TrendDB methods - Start
    //------------------------------------------------------
    public void commit(DatabaseConnectionAdapter connector) throws DatabaseException
    {
        try
        {
            bridge.commit(connector);
        }
        catch (SQLException e)
        {
            String msg = "Exception while commiting to trends database: ";
            // The error is logged only when general tracing is on, but the converted exception is
            // thrown either way.
            if (trace.general)
                trace.error(msg, e);

            // SQLException is turned into DatabaseException by the bridge, so callers see a single
            // exception type.
            throw bridge.convertException(msg, e);
        }
    }

    public void commit() throws DatabaseException
    {
        // Commits on the bridge's own connector, which is not necessarily the one a caller passed
        // to other methods.
        commit(bridge.getBridgeConnector());
    }

    public boolean isBatchInsertionSupported()
    {
        return bridge.isBatchExecutionSupported();
    }

    public void insertBatchRecords(MetaDataObjectBean metadataobj, List<CoreTrendRecord> records) throws DatabaseException
    {
        throw new CJRuntimeException("Method not implemented, will go away.");
    }

    public TrendResponseObject getTrendsDataSet(DatabaseConnectionAdapter connector,
                                                MetaDataObjectBean metadata,
                                                Date startDate,
                                                Date endDate,
                                                int limitNumOfRecords,
                                                boolean directionFromStart,
                                                boolean dataSamplesOnly,
                                                int nSeqNum)
            throws DatabaseException, CJDataValueException
    {

        TrendResponseObject response;

        // With BUFFERED, the action factory builds a retriever for the caller's connector; with
        // LEGACY, the connector argument is not passed on and a new legacy retriever works from
        // this TrendDB.
        if (currentReadMode == RunMode.BUFFERED)
        {
            response = activeActionFactory.createTrendRetriever(connector)
                    .getTrendsDataSet(metadata, startDate, endDate,
                            limitNumOfRecords, directionFromStart, dataSamplesOnly, nSeqNum);
        }
        else
        {
            response = new TrendLegacySupportRetrieverImpl(this).getTrendsDataSet(metadata,
                    startDate, endDate, limitNumOfRecords, directionFromStart, dataSamplesOnly, nSeqNum);
        }

        // The verbose line reads the size of the response's result list, so the response returned
        // by either path must be non-null with a result list whenever verbose tracing is on.
        if (trace.verbose)
        {
            trace.info("getTrendsDataSet: "
                    + "Mode=[" + (currentReadMode == RunMode.BUFFERED ? "BUFFERED" : "LEGACY") + "] " +
                    "samplesRead=[" + response.getResultList().size() + "] " +
                    "StartDate=[" + startDate + "] " +
                    "EndDate=[" + endDate + "] " +
                    "limit=" + limitNumOfRecords + "] " +
                    "directionFromStart=[" + directionFromStart + "] " +
                    "dataSamplesOnly=[" + dataSamplesOnly + "] " +
                    "nSeqNum=[" + nSeqNum + "]");
        }

        return response;
    }


    public TrendCalculationRetrievalContainer selectCalculatedTrendData(DatabaseConnectionAdapter connector,
                                                                        MetaDataObjectBean metadata,
                                                                        Date startDate,
                                                                        Date endDate,
                                                                        TrendCalculationType[] calcs)
            throws DatabaseException
    {

        // Dispatch follows the same pattern as getTrendsDataSet; the LEGACY branch does not use
        // the connector argument.
        if (currentReadMode == RunMode.BUFFERED)
        {
            return activeActionFactory.createTrendRetriever(connector)
                    .selectCalculatedTrendData(metadata, startDate, endDate, calcs);
        }
        else
        {

            return new TrendLegacySupportRetrieverImpl(this).selectCalculatedTrendData
                    (metadata, startDate, endDate, calcs);
        }

    }


    public MetaDataObjectBean selectMetaData(MetaDataCriteriaBuilder metaDataCriteria, String trendLogSourcePath, boolean createIfNeeded) throws DatabaseException
    {

        // Uses the bridge's connector and always passes commit as true.
        return selectMetaData(getBridge().getBridgeConnector(), metaDataCriteria, trendLogSourcePath, createIfNeeded, true);

    }

    public MetaDataObjectBean selectMetaData(DatabaseConnectionAdapter connector,
                                             MetaDataCriteriaBuilder metaDataCriteria,
                                             String trendLogSourcePath,
                                             boolean createIfNeeded,
                                             boolean commit) throws DatabaseException
    {

        if (currentReadMode == RunMode.BUFFERED)
        {
            // createIfNeeded chooses the inserter's findOrCreateMetaData, which also receives the
            // commit flag, over the retriever's plain findMetaData.
            if (createIfNeeded)
            {
                return getDbActionFactory().createTrendDatasourcesInserter(connector)
                        .findOrCreateMetaData(metaDataCriteria, trendLogSourcePath, commit);
            }
            else
            {
                return getDbActionFactory().createTrendDatasourcesRetriever(connector)
                        .findMetaData(metaDataCriteria, trendLogSourcePath);
            }
        }
        else
        {

            // In LEGACY mode the lookup always goes through the bridge's own connector with false
            // as its last argument, whatever connector, createIfNeeded and commit the caller
            // passed.
            return new TrendLegacySupportRetrieverImpl(this)
                    .selectMetaData(getBridge().getBridgeConnector(), metaDataCriteria, trendLogSourcePath, false);

        }
    }

    public long getTotalTrendSampleCount(@NotNull DatabaseConnectionAdapter connector) throws TrendDataAccessException, DatabaseException
    {
        if (currentReadMode == RunMode.BUFFERED)
        {
            // The count comes from the datasources retriever for the given connector in BUFFERED
            // mode, or from a new legacy retriever otherwise.
            return activeActionFactory.createTrendDatasourcesRetriever(connector).getTotalTrendSampleCount();
        }
        else
        {
            return new TrendLegacySupportRetrieverImpl(this).getTotalTrendSampleCount();
        }
    }

    /**
     * Same as the connector variant, using the bridge's own connector.
     */
    public CoreTrendRecord getTrendsBookend(MetaDataObjectBean metadata,
                                            int referenceSeqNum, List<Integer> dataTypes, boolean startBookend)
            throws DatabaseException
    {

        return getTrendsBookend(getBridge().getBridgeConnector(), metadata,
                referenceSeqNum, dataTypes, startBookend);

    }

    public CoreTrendRecord getTrendsBookend(DatabaseConnectionAdapter connector,
                                            MetaDataObjectBean metadata,
                                            int referenceSeqNum, List<Integer> dataTypes, boolean startBookend)
            throws DatabaseException
    {

        // For example, with currentReadMode set to LEGACY, a call with any connector is served by
        // a new TrendLegacySupportRetrieverImpl that never receives that connector.
        if (currentReadMode == RunMode.BUFFERED)
        {
            return activeActionFactory.createTrendRetriever(connector)
                    .getTrendsBookend(metadata, referenceSeqNum, dataTypes, startBookend);
        }
        else
        {

            return new TrendLegacySupportRetrieverImpl(this)
                    .getTrendsBookend(metadata, referenceSeqNum, dataTypes, startBookend);
        }

    }

    public PooledConnectionSemaphoreManager<String> getPooledConnectionSemaphoreManager()
    {
        return pooledConnectionSemaphoreManager;
    }

    @Override
    public void close()
    {
        // The pool lives in a static manager on PooledConnectionAdapterImpl, so closing it affects
        // every user of that manager; it is closed before the base class closes its own resources.
        PooledConnectionAdapterImpl.dataSourceManager.closePool();
        super.close();
    }

    //  Standard TrendDB methods - End
    //------------------------------------------------------

}
