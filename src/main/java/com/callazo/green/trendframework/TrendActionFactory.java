/*
 * Creates the objects that act on trend storage: updaters, inserters, appenders, retrievers,
 * deleters, and their datasource and aggregation variants. Most creators take the
 * DatabaseConnectionAdapter the created object will work through. The overloads without one leave
 * the choice of connection to the implementation. Every creator can fail with DatabaseException.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.deleter.api.TrendAutoDeleter;
import com.callazo.green.trendframework.deleter.api.TrendDeleter;
import com.callazo.green.trendframework.inserter.api.TrendAppender;
import com.callazo.green.trendframework.inserter.api.TrendDatasourcesInserter;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.retrieval.api.TrendAggregationRetriever;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;
import com.callazo.green.trendframework.retrieval.api.TrendRetriever;
import com.callazo.green.trendframework.updater.api.TrendAggregationUpdater;
import com.callazo.green.trendframework.updater.api.TrendDatasourcesUpdater;
import com.callazo.green.trendframework.updater.api.TrendUpdater;

import org.jetbrains.annotations.NotNull;

public interface TrendActionFactory
{
    /**
     * recreateTable is passed through to the created updater together with the new aggregated
     * trend metadata and tid.
     */
    TrendUpdater createTrendUpdater(@NotNull DatabaseConnectionAdapter connAdapter, @NotNull MetaDataObjectBean newAggregatedTrend, int tid, boolean recreateTable ) throws DatabaseException;

    TrendInserter createTrendInserter(@NotNull DatabaseConnectionAdapter connAdapter, @NotNull MetaDataObjectBean metaDataObjectBean, int tid) throws DatabaseException;

    /**
     * Lets the caller supply the AggregationCodecFactory; the shorter overload leaves the choice
     * of codec factory to the implementation.
     */
    TrendInserter createTrendInserter(@NotNull DatabaseConnectionAdapter connAdapter, @NotNull MetaDataObjectBean metaDataObjectBean, int tid, AggregationCodecFactory codecFactory) throws DatabaseException;

    TrendAppender createTrendAppender(@NotNull DatabaseConnectionAdapter connAdapter) throws DatabaseException;

    /**
     * enableUpgradeSync is handed to the created appender; the one-argument overload leaves it to
     * the implementation.
     */
    TrendAppender createTrendAppender(@NotNull DatabaseConnectionAdapter connAdapter, boolean enableUpgradeSync) throws DatabaseException;

    TrendRetriever createTrendRetriever(@NotNull DatabaseConnectionAdapter connAdapter) throws DatabaseException;

    TrendRetriever createTrendRetriever() throws DatabaseException;

    TrendDeleter createTrendDeleter(@NotNull DatabaseConnectionAdapter connAdapter) throws DatabaseException;

    TrendDeleter createTrendDeleter() throws DatabaseException;

    /**
     * Unlike the other creators, this one takes tid as a String and no connection adapter.
     */
    TrendAutoDeleter createTrendAutoDeleter(@NotNull String tid) throws DatabaseException;

    TrendDatasourcesInserter createTrendDatasourcesInserter(@NotNull DatabaseConnectionAdapter connAdapter) throws DatabaseException;

    TrendDatasourcesUpdater createTrendDatasourcesUpdater(@NotNull DatabaseConnectionAdapter connAdapter) throws DatabaseException;

    TrendAggregationUpdater createTrendAggregationUpdater(@NotNull DatabaseConnectionAdapter connAdapter) throws DatabaseException;

    /**
     * The adapter is named scopedConnector here, but it is passed the same way as connAdapter in
     * the other creators.
     */
    TrendAggregationRetriever createTrendAggregationRetriever(@NotNull DatabaseConnectionAdapter scopedConnector) throws DatabaseException;

    TrendDatasourcesRetriever createTrendDatasourcesRetriever(@NotNull DatabaseConnectionAdapter scopedConnector) throws DatabaseException;

    TrendDatasourcesRetriever createTrendDatasourcesRetriever() throws DatabaseException;
}
