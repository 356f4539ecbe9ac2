/*
 * Stores trend samples for a source in a fresh Derby trend database and reads them back through
 * the actions of the TrendDB's TrendActionFactory. Each test finds or creates the metadata for its
 * source, appends records, and reloads the metadata by TID to see what the append recorded. It
 * then reads samples by date range or from a start date. Setup must enter the test systems, set
 * Derby's home and create the system before the server opens. Both tests share that open database,
 * and each uses its own equipment dbid so that their sources stay apart.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.database.MetaDataCriteriaBuilder;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.trendframework.TrendActionFactory;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Trend samples of a new Derby system: stored, read back by date range, and expired by age. */
class TrendStoreTest
{
    private static final long T0 = 1_767_225_600_000L;   // 2026-01-01 00:00 GMT
    private static final long MINUTE = 60_000L;

    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        // Derby's home (and log) in the test installation's systems folder, as the Derby bridge sets it
        System.setProperty("derby.system.home", CJProductDirectories.getSystemsDir().getAbsolutePath());
        CoreTestSystems.create("trends1");
        // The server is opened once for the class, and each test takes the trend database from it
        // through CoreDatabaseServer.getTrendDB.
        CoreDatabaseServer.open("trends1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    /** The identity of a trend source, given as the trend upgrade gives it (equipment dbid + relative path). */
    private static MetaDataCriteriaBuilder source(long equipmentDbid, String relativePath)
    {
        // The anonymous builder answers only the identity getters, with fixed values: initialize
        // and the setters do nothing, and getTidToUse returns -1.
        return new MetaDataCriteriaBuilder()
        {
            public void initialize(String location) { }
            public void updateTrendLogSourceProperty() { }
            public long getTrendSourceIdentifier() { return equipmentDbid; }
            public String getTrendSourceRelativePath() { return relativePath; }
            public String getProtocolString() { return "bacnet"; }
            public String getTrendLogSourceProperty() { return ""; }
            public int getTidToUse() { return -1; }
            public void setTidToUse(int tid) { }
        };
    }

    /**
     * Sample i is stored with value i, so each value in the returned list also gives its minute
     * offset from T0.
     */
    private static List<Float> values(List<CoreTrendRecord> records)
    {
        return records.stream().map(CoreTrendRecord::getValueAsReal).collect(Collectors.toList());
    }

    @Test
    void storeReadByRangeAndExpire() throws Exception
    {
        TrendDB trendDB = CoreDatabaseServer.getTrendDB();
        TrendActionFactory factory = trendDB.getDbActionFactory();
        DatabaseConnectionAdapter connector = trendDB.getBridge().getBridgeConnector();

        // The returned bean carries the TID that the later reads, the expiration state and the
        // reloads use.
        MetaDataObjectBean md = factory.createTrendDatasourcesInserter(connector)
                .findOrCreateMetaData(source(10000L, "m001/trendlog"), "/trees/geographic/zone/m001/trendlog", true);
        // one sample a minute for 50 hours: more than one aggregation buffer
        int n = 3000;
        List<CoreTrendRecord> samples = new ArrayList<>();
        for (int i = 0; i < n; i++)
        {
            CoreTrendRecord r = new CoreTrendRecord();
            // Sample i is stamped i minutes after T0 and numbered i + 1. With n = 3000, the newest
            // sample is at T0 + 2999 minutes with sequence number 3000, as the checks after the
            // append expect.
            r.setTimestamp(new Date(T0 + i * MINUTE));
            r.setSequenceNumber(i + 1);
            r.setValueAsReal(i);
            samples.add(r);
        }
        factory.createTrendAppender(connector).addRecords(md, new TrendSampleSequenceContainer(samples));

        // The metadata is read again by TID, and the checks use that copy rather than the bean
        // from before the append.
        md = factory.createTrendDatasourcesRetriever(connector).findMetaData(md.getTID());
        assertEquals(n, md.getLastSequenceNumber());
        assertEquals(T0 + (n - 1) * MINUTE, md.getNewestSampleTime().getTime());

        // Both ends of the range are included: T0 + 2 min to T0 + 5 min returns the four values 2,
        // 3, 4 and 5.
        List<CoreTrendRecord> range = factory.createTrendRetriever(connector)
                .getSamplesOnlyTrendDataByDate(md, new Date(T0 + 2 * MINUTE), new Date(T0 + 5 * MINUTE)).getResultList();
        assertEquals(List.of(2f, 3f, 4f, 5f), values(range));

        // expire what is older than 25 h, as the auto-delete run does when it ignores the days to keep:
        // whole buffers that ended before that time go, the one holding it stays
        long cutoff = T0 + 1500 * MINUTE;
        TrendExpirationState state = new TrendExpirationState(cutoff, 0);
        // The state must carry the source's TID before processAutoDelete runs.
        state.setCurrentTID(md.getTID());
        factory.createTrendDeleter(connector).processAutoDelete(md, state, true, new TrendExpirationTask());

        md = factory.createTrendDatasourcesRetriever(connector).findMetaData(md.getTID());
        // The range runs from one minute before T0 to one minute after the last sample, so it
        // holds every sample that survived.
        List<Float> left = values(factory.createTrendRetriever(connector)
                .getSamplesOnlyTrendDataByDate(md, new Date(T0 - MINUTE), new Date(T0 + n * MINUTE)).getResultList());
        float first = left.get(0);
        // first > 0 shows that at least sample 0 was deleted, and first <= 1500 shows that the
        // buffer holding the cutoff was kept.
        assertTrue(first > 0 && first <= 1500, "first kept sample " + first);
        assertEquals(n - (int)first, left.size());                      // nothing missing after it
        // The oldest sample time follows the first kept value. For example, if 1440 is kept first,
        // it is T0 + 1440 minutes.
        assertEquals(T0 + (long)first * MINUTE, md.getOldestSampleTime().getTime());
    }

    @Test
    void limitedReadFromStartDateIncludesSampleAtThatDate() throws Exception
    {
        TrendDB trendDB = CoreDatabaseServer.getTrendDB();
        TrendActionFactory factory = trendDB.getDbActionFactory();
        DatabaseConnectionAdapter connector = trendDB.getBridge().getBridgeConnector();

        // The source uses its own dbid 10001 and path, apart from the other test's source, because
        // both tests share one database.
        MetaDataObjectBean md = factory.createTrendDatasourcesInserter(connector)
                .findOrCreateMetaData(source(10001L, "m002/trendlog"), "/trees/geographic/zone/m002/trendlog", true);
        List<CoreTrendRecord> samples = new ArrayList<>();
        for (int i = 0; i < 10; i++)
        {
            CoreTrendRecord r = new CoreTrendRecord();
            r.setTimestamp(new Date(T0 + i * MINUTE));
            r.setSequenceNumber(i + 1);
            r.setValueAsReal(i);
            samples.add(r);
        }
        factory.createTrendAppender(connector).addRecords(md, new TrendSampleSequenceContainer(samples));
        md = factory.createTrendDatasourcesRetriever(connector).findMetaData(md.getTID());

        // three samples forward from a start date that a sample is stamped at: that sample comes first
        List<CoreTrendRecord> read = factory.createTrendRetriever(connector)
                .getTrendsDataSet(md, new Date(T0 + 2 * MINUTE), null, 3, true, true, -1).getResultList();
        assertEquals(List.of(2f, 3f, 4f), values(read));
    }
}
