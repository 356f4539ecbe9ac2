/*
 * Builds the trend database action objects (updaters, inserters, appenders, deleters and
 * retrievers), each bound to the one TrendDB fixed when the factory is constructed. Every call
 * returns a new instance. The overloads without a connector argument use the connector from the
 * TrendDB's bridge. createTrendUpdater and createTrendAutoDeleter pass no connector to the object
 * they build.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.trendframework.aggregator.AggregationCodecFactory;
import com.callazo.green.trendframework.deleter.api.TrendAutoDeleter;
import com.callazo.green.trendframework.deleter.api.TrendDeleter;
import com.callazo.green.trendframework.deleter.impl.TrendAutoDeleterImpl;
import com.callazo.green.trendframework.deleter.impl.TrendDeleterImpl;
import com.callazo.green.trendframework.inserter.api.TrendAppender;
import com.callazo.green.trendframework.inserter.api.TrendDatasourcesInserter;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.inserter.impl.TrendAppenderImpl;
import com.callazo.green.trendframework.inserter.impl.TrendDatasourcesInserterImpl;
import com.callazo.green.trendframework.inserter.impl.TrendDescriptorImpl;
import com.callazo.green.trendframework.inserter.impl.TrendInserterImpl;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.retrieval.api.TrendAggregationRetriever;
import com.callazo.green.trendframework.retrieval.api.TrendRetriever;
import com.callazo.green.trendframework.retrieval.impl.TrendAggregationRetrieverImpl;
import com.callazo.green.trendframework.retrieval.impl.TrendDatasourcesRetrieverImpl;
import com.callazo.green.trendframework.retrieval.impl.TrendRetrieverImpl;
import com.callazo.green.trendframework.updater.api.TrendAggregationUpdater;
import com.callazo.green.trendframework.updater.api.TrendDatasourcesUpdater;
import com.callazo.green.trendframework.updater.api.TrendUpdater;
import com.callazo.green.trendframework.updater.impl.TrendAggregationUpdaterImpl;
import com.callazo.green.trendframework.updater.impl.TrendDatasourcesUpdaterImpl;
import com.callazo.green.trendframework.updater.impl.TrendUpdaterImpl;

import org.jetbrains.annotations.NotNull;

public class DefaultTrendActionFactory implements TrendActionFactory {

    /**
     * Set once in a constructor and shared by every object the factory creates.
     */
    private final TrendDB trendDB;

    public DefaultTrendActionFactory(TrendDbResolver tDbResolver) {
        // The resolver is asked for its TrendDB only here, so a later change in what it returns
        // doesn't reach this factory.
        trendDB = tDbResolver.getTrendDB();
    }
    public DefaultTrendActionFactory(TrendDB trendDB) {
        this.trendDB = trendDB;
    }

    @Override
    public TrendUpdater createTrendUpdater(@NotNull DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdob, int commitInterval,
                                           boolean updateMetaData) throws DatabaseException {
        // The connector argument isn't passed on. The updater receives the metadata bean, trendDB,
        // commit interval and update flag, plus its own new descriptor.
        return new TrendUpdaterImpl(mdob, trendDB, commitInterval, updateMetaData, new TrendDescriptorImpl());
    }

    @Override
    public TrendInserter createTrendInserter(@NotNull DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdob,
                                             int commitInterval) throws DatabaseException {
        // Each inserter gets its own new TrendDescriptorImpl. This overload takes no codec
        // factory, while the next one passes one through.
        return new TrendInserterImpl(connector, mdob, trendDB, commitInterval, new TrendDescriptorImpl());
    }
    @Override
    public TrendInserter createTrendInserter(@NotNull DatabaseConnectionAdapter connector, @NotNull MetaDataObjectBean mdob, int commitInterval,
                                             AggregationCodecFactory codecFactory) throws DatabaseException {
        return new TrendInserterImpl(connector, mdob, trendDB, commitInterval, new TrendDescriptorImpl(), codecFactory);
    }

    @Override
    public TrendAppender createTrendAppender(@NotNull DatabaseConnectionAdapter connector) throws DatabaseException {
        return new TrendAppenderImpl(connector, trendDB);
    }

    @Override
    public TrendAppender createTrendAppender(@NotNull DatabaseConnectionAdapter connector, boolean commit) throws DatabaseException {
        // The commit flag goes straight to the appender, whereas the one-argument overload above
        // leaves that choice to TrendAppenderImpl.
        return new TrendAppenderImpl(connector, trendDB, commit);
    }

    @Override
    public TrendDeleter createTrendDeleter(@NotNull DatabaseConnectionAdapter connector) throws DatabaseException {
        return new TrendDeleterImpl(connector, trendDB);
    }

    @Override
    public TrendDeleter createTrendDeleter() throws DatabaseException {
        // With no connector supplied, the deleter uses the bridge connector fetched from trendDB
        // at the time of each call.
        return new TrendDeleterImpl(trendDB.getBridge().getBridgeConnector(), trendDB);
    }

    @Override
    public TrendAutoDeleter createTrendAutoDeleter(@NotNull String systemName) throws DatabaseException {
        // Scoped by a system name instead of a connector, together with trendDB.
        return new TrendAutoDeleterImpl(trendDB, systemName);
    }

    @Override
    public TrendRetriever createTrendRetriever(@NotNull DatabaseConnectionAdapter connector) throws DatabaseException {
        return new TrendRetrieverImpl(connector, trendDB);
    }

    @Override
    public TrendRetriever createTrendRetriever() throws DatabaseException {
        // Takes its connector from the same bridge source as the no-argument deleter.
        return new TrendRetrieverImpl(trendDB.getBridge().getBridgeConnector(), trendDB);
    }

    @Override
    public TrendDatasourcesInserter createTrendDatasourcesInserter(@NotNull DatabaseConnectionAdapter connector) throws DatabaseException {
        return new TrendDatasourcesInserterImpl(connector, trendDB);
    }

    @Override
    public TrendDatasourcesUpdater createTrendDatasourcesUpdater(@NotNull DatabaseConnectionAdapter connector) throws DatabaseException {
        return new TrendDatasourcesUpdaterImpl(connector, trendDB);
    }

    @Override
    public TrendAggregationUpdater createTrendAggregationUpdater(@NotNull DatabaseConnectionAdapter connector) throws DatabaseException {
        return new TrendAggregationUpdaterImpl(connector,trendDB);
    }

    @Override
    public TrendDatasourcesRetrieverImpl createTrendDatasourcesRetriever(@NotNull DatabaseConnectionAdapter connector) throws DatabaseException {
        return new TrendDatasourcesRetrieverImpl(connector, trendDB);
    }

    @Override
    public TrendDatasourcesRetrieverImpl createTrendDatasourcesRetriever() throws DatabaseException {
        // Uses the bridge connector from trendDB, like the other no-argument overloads.
        return new TrendDatasourcesRetrieverImpl(trendDB.getBridge().getBridgeConnector(), trendDB);
    }

    @Override
    public TrendAggregationRetriever createTrendAggregationRetriever(@NotNull DatabaseConnectionAdapter connector)  throws DatabaseException {
        // Receives the caller's connector and the shared trendDB, the same pair the other
        // connector-taking retrievers get.
        return new TrendAggregationRetrieverImpl(connector, trendDB);
    }

}
