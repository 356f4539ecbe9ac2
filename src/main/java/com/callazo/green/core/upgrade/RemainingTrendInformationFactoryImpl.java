/*
 * Reports how far a trend database still is from conversion. It opens the database and reads its
 * product version and bridge type, and for convertible databases below version 6.5 it sums the
 * record counts of legacy trend metadata minus those already in the DATASOURCES table. Either
 * constructor only stores where to find the database. Each call to getRemainingTrendInformation
 * builds a new result object whose instance initializer opens, reads and closes the database at
 * once, so its getters return a fixed snapshot taken at that moment.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendJdbcBridgeFactoryImpl;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendMetaDataObjectBeanFactoryImpl;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportRetrieverImpl;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.resolver.impl.TrendDbResolverImpl;
import com.callazo.green.trendframework.retrieval.api.TrendDatasourcesRetriever;

import java.io.File;
import java.util.List;

public class RemainingTrendInformationFactoryImpl implements RemainingTrendInformationFactory
{
    private String systemName = "";
    private File systemDirectory = null;
    private DBInfo trendDbInfo = null;

    /**
     * Leaves trendDbInfo null, so openTrendDB locates the database through TrendDbResolverImpl
     * from the system name and directory.
     */
    public RemainingTrendInformationFactoryImpl(String systemName, File directory)
    {
        this.systemName = systemName;
        systemDirectory = directory;
    }

    /**
     * Supplies connection info directly, so openTrendDB builds and opens a TrendDB from it;
     * systemName stays empty.
     */
    public RemainingTrendInformationFactoryImpl(DBInfo trendDbInfo, File directory)
    {
        this.trendDbInfo = trendDbInfo;
        systemDirectory = directory;
    }

    public RemainingTrendInformation getRemainingTrendInformation()
    {
        return new RemainingTrendInformation()
        {
            // The getters return these defaults when initialization fails early: version
            // Float.MAX_VALUE, not convertible and zero remaining samples.
            private float versionNumber             = Float.MAX_VALUE;
            private boolean areTrendsConvertible    = false;
            private long totalSamples               = 0L;
            private long convertedSamples           = 0L;
            private long remainingSamples           = 0L;

            {
                // Instance initializers run in textual order after the field initializers above,
                // so the values set by initialize are not reset to the defaults.
                initialize();
            }

            public float getVersionNumber()
            {
                return (versionNumber);
            }

            public boolean isConvertibleDatabase()
            {
                return (areTrendsConvertible);
            }

            public long getRemainingSamples()
            {
                return (remainingSamples);
            }

            private void initialize()
            {
                TrendDB trendDB = null;

                try
                {
                    trendDB         = openTrendDB();
                    versionNumber   = Float.parseFloat(trendDB.getProductVersion());

                    String databaseType     = trendDB.getBridgeType();
                    // Any bridge type other than Derby or SQLServerExpress, compared ignoring
                    // case, counts as convertible, and so does a null type.
                    areTrendsConvertible    = !("Derby".equalsIgnoreCase(databaseType)) &&
                                              !("SQLServerExpress".equalsIgnoreCase(databaseType));

                    // Samples are counted only for convertible types below 6.5; for example,
                    // version 7.0 leaves remainingSamples at 0.
                    if (versionNumber < 6.5 && areTrendsConvertible)
                    {
                        calculateRemainingSamples(trendDB);
                    }
                }
                catch (CoreDatabaseException | DatabaseException e)
                {
                    // Only these two exceptions are caught, and fields keep whatever was set
                    // before the failure. Other runtime exceptions, such as a
                    // NumberFormatException from parseFloat, leave getRemainingTrendInformation
                    // after the finally block closes the database.
                    e.printStackTrace();
                }
                finally
                {
                    // trendDB stays null if openTrendDB threw, so there is nothing to close.
                    if (trendDB != null)
                    {
                        trendDB.close();
                    }
                }
            }

            private TrendDB openTrendDB() throws DatabaseException, CoreDatabaseException
            {
                TrendDB trendDB;

                if (trendDbInfo == null)
                {
                    TrendDbResolver trendDbResolver = new TrendDbResolverImpl(systemName, systemDirectory);

                    trendDB = trendDbResolver.openTrendDB();
                }
                else
                {
                    trendDB = new TrendDB(trendDbInfo, new TrendJdbcBridgeFactoryImpl(systemDirectory),
                                          new TrendMetaDataObjectBeanFactoryImpl());

                    trendDB.open(trendDbInfo);
                }

                return(trendDB);
            }

            private void calculateRemainingSamples(TrendDB trendDB) throws DatabaseException
            {
                DatabaseConnectionAdapter connector         = trendDB.getBridge().getBridgeConnector();
                TrendLegacySupportRetrieverImpl legacyRetriever =
                                                new TrendLegacySupportRetrieverImpl(connector, trendDB);
                List<MetaDataObjectBean> legacyTids         = legacyRetriever.getAllMetaData();

                totalSamples = getSampleCount(legacyTids);

                if (trendDB.doesTableExist("DATASOURCES"))
                {
                    TrendDatasourcesRetriever dsRetriever = trendDB.getDbActionFactory().
                                                                    createTrendDatasourcesRetriever();
                    List<MetaDataObjectBean> bufferedTids = dsRetriever.findAllMetaData();

                    convertedSamples = getSampleCount(bufferedTids);
                }

                // The result is clamped at zero: a total of 1000 with 1200 converted gives 0, not
                // -200. Without a DATASOURCES table, convertedSamples stays 0 and every legacy
                // sample counts as remaining.
                remainingSamples = Math.max(totalSamples - convertedSamples, 0L);
            }

            private long getSampleCount(List<MetaDataObjectBean> tids)
            {
                // Sums getRecordCount over the list; for example, counts of 10, 25 and 5 give 40,
                // and an empty list gives 0.
                long sampleCount = 0L;

                if (tids.size() > 0)
                {
                    for (MetaDataObjectBean tidBean : tids)
                    {
                        sampleCount += tidBean.getRecordCount();
                    }
                }

                return(sampleCount);
            }
        };
    }
}
