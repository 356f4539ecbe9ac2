/*
 * Test fixture for the trend database that wipes and recreates tables through a JdbcBridge, builds
 * CoreTrendRecord sequences, writes them and asserts what comes back. The tables it handles are
 * the legacy tables, DATASOURCES and the per-id DATASERIES tables. Generated groups are sample
 * records bracketed by special records, written through an inserter or an appender. Every
 * generator keeps a sequence counter that starts at 1 and a timestamp that advances after each
 * record, so insertNewTrends and assertNewTrends build identical lists from identical arguments.
 * The two Core insert methods also append each record to a shared list that
 * getTrendSamplesInsertedRangeCore later filters, and each cleanup statement has its own try block
 * so its failure is dropped or printed before the next one runs.
 */
package com.callazo.green.trendframework.testsupport;

import com.callazo.green.common.AssertUtil;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBDataseriesSqlHelper;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.CoreTrendRecord.SampleType;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendMetaDataObject;
import com.callazo.green.core.trend.TrendResponseObject;
import com.callazo.green.trendframework.SpecialTrendRecordType;
import com.callazo.green.trendframework.TrendEncodedBufferInvalidIntervalException;
import com.callazo.green.trendframework.TrendEncodedBufferSizeExceededException;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.trendframework.UpdateMetadataInsertionHandler;
import com.callazo.green.trendframework.cardinality.NumericDistributionCardinalityCalculator;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.inserter.api.TrendMetadataDoesNotExistException;
import com.callazo.green.trendframework.inserter.api.TrendOrphanedDatasourcesEntryException;
import com.callazo.green.trendframework.inserter.impl.TrendDescriptorImpl;
import com.callazo.green.trendframework.inserter.impl.TrendInserterImpl;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;
import com.callazo.green.trendframework.retrieval.api.TrendRetriever;
import com.callazo.green.trendframework.retrieval.impl.TidImpl;
import com.callazo.green.trendframework.retrieval.impl.TrendRetrieverImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class TrendFrameworkTestSupport
{
    /**
     * Connection wrapper used for every raw SQL statement in the cleanup and count methods; null
     * when built with the no-argument constructor.
     */
    private final JdbcBridge bridge;
    /**
     * Produces DATASERIES table identifiers and creates those tables; taken from the TrendDB at
     * construction.
     */
    private final TrendDBDataseriesSqlHelper dsSqlHelper;
    /**
     * Accumulates, in build order, every record built by insertNewTrendsCore and
     * insertNewTrendsCoreExtendedBookends across calls; nothing in this class clears it, so
     * getTrendSamplesInsertedRangeCore sees records from all earlier calls.
     */
    private List<CoreTrendRecord> trendSamplesAddedRet;


    /**
     * Installs a NumericDistributionCardinalityCalculator built from "1" on the passed TrendDB,
     * which changes that TrendDB for everything else using it, then captures its bridge and
     * dataseries helper.
     */
    public TrendFrameworkTestSupport(TrendDB trendDB)
    {
        bridge = trendDB.getBridge();
        trendDB.setCardinalityCalculator(new NumericDistributionCardinalityCalculator("1"));
        dsSqlHelper = trendDB.getDataseriesSqlHelper();
        trendSamplesAddedRet = new ArrayList<CoreTrendRecord>();

    }

    /**
     * Same as the one-argument constructor except that the cardinality string is supplied by the
     * caller; the same calculator instance is set on the TrendDB before and after the helper is
     * fetched.
     */
    public TrendFrameworkTestSupport(TrendDB trendDB, String cardinality)
    {
        bridge = trendDB.getBridge();
        NumericDistributionCardinalityCalculator calc = new NumericDistributionCardinalityCalculator(cardinality);
        trendDB.setCardinalityCalculator(calc);
        dsSqlHelper = trendDB.getDataseriesSqlHelper();
        trendDB.setCardinalityCalculator(calc);
        trendSamplesAddedRet = new ArrayList<CoreTrendRecord>();
    }

    /**
     * Leaves bridge and helper null and creates no shared record list, so such an instance suits
     * only the static methods, the in-memory record generator and the calendar helpers.
     */
    public TrendFrameworkTestSupport()
    {
        bridge = null;
        dsSqlHelper = null;
    }

    /**
     * Clears TRENDDATA and METADATA and resets the LASTTID counter to 1.
     */
    public void ztest_deleteAllLegacyRecords() throws SQLException
    {
        ztest_deleteAllLegacyRecords(1);
    }

    public void ztest_deleteAllLegacyRecords(Integer startingTid) throws SQLException
    {
        // Each statement has its own try block and commit, so a missing TRENDDATA table does not
        // stop METADATA from being emptied or LASTTID from being reset; these failures are
        // discarded without output.
        try
        {
            bridge.executeUpdate("DELETE FROM TRENDDATA");
            bridge.commit();
        }
        catch (Exception ignored)
        {}

        try
        {
            bridge.executeUpdate("DELETE FROM METADATA");
            bridge.commit();
        }
        catch (Exception ignored)
        {}

        try
        {
            // The value is concatenated into the SQL text, so with startingTid 5 the statement
            // becomes UPDATE LASTTID SET LASTTID_ = 5.
            bridge.executeUpdate("UPDATE LASTTID SET LASTTID_ = " + startingTid);
            bridge.commit();
        }
        catch (Exception ignored)
        {}
    }

    /**
     * Drops DATASERIES tables for every id from 0 through endingTid inclusive, so endingTid 3
     * attempts four drops. It then empties DATASOURCES and drops the upgrade audit, history and
     * audit log tables.
     */
    public void ztest_dropAllDatasources(Integer endingTid) throws SQLException
    {
        for (int i=0; i<=endingTid; i++)
        {
            // Absent tables are expected here; ztest_deleteDataseriesRecords discards the
            // SQLException for each id that has no table.
            ztest_deleteDataseriesRecords(i);
        }

        try
        {
            bridge.executeUpdate("DELETE FROM DATASOURCES");
            bridge.commit();
        }
        catch (Exception e)
        {
            // Unlike the legacy cleanup, failures here are printed to standard output rather than
            // discarded, but they still do not stop the later drops.
            System.out.println(e.getMessage());
        }
        try
        {
            bridge.executeUpdate("DROP TABLE UPGRADE_AUDIT");
            bridge.commit();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
        try
        {
            bridge.executeUpdate("DROP TABLE TRENDDATA_HISTORY");
            bridge.commit();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
        try
        {
            bridge.executeUpdate("DROP TABLE UPGRADE_AUDITLOG");
            bridge.commit();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Drops the dataseries tables for tids 0 to 2000, deletes all entries in the
     * DATASOURCES table and drops the upgrade and history tables.
     *
     * @throws SQLException
     */
    public void ztest_dropAllDatasources() throws SQLException {
        ztest_dropAllDatasources(2000);
    }

    /**
     * Calls {@link #ztest_deleteAllLegacyRecords()} and
     * {@link #ztest_dropAllDatasources(Integer)}
     * @param endingTid The maximum tid to delete rows up to
     * @throws SQLException
     */
    public void clearAllTrendDbArtifactsToEndingTid(Integer endingTid) throws SQLException
    {
        ztest_deleteAllLegacyRecords();
        ztest_dropAllDatasources(endingTid);
    }

    /**
     * Full reset: clears the legacy tables, resets LASTTID to 1 and covers dataseries ids 0
     * through 2000.
     */
    public void clearAllTrendDbArtifacts() throws SQLException
    {
        ztest_deleteAllLegacyRecords();
        ztest_dropAllDatasources();

    }

    /**
     * Narrower reset that clears the legacy tables and drops only the one DATASERIES table for
     * tid, leaving DATASOURCES and the other dataseries tables in place.
     */
    public void clearAllTrendDbArtifacts(Integer tid) throws SQLException
    {
        ztest_deleteAllLegacyRecords();
        ztest_deleteDataseriesRecords(tid);
    }



    /**
     * Drops the whole DATASERIES_<tid> table rather than deleting its rows; for tid 7 the
     * statement is DROP TABLE DATASERIES_7. A SQLException, such as the one for a table that does
     * not exist, is ignored.
     */
    public void ztest_deleteDataseriesRecords(Integer tid) throws SQLException {
        String tablename = "DATASERIES_" + tid.toString();
        String stmtDrop  = "DROP TABLE " + tablename;

        try
        {
            bridge.executeUpdate(stmtDrop);
            bridge.commit();
        } catch (SQLException ignored) {
        }

    }

    /**
     * Drops the DATASOURCES table itself, whereas ztest_dropAllDatasources only deletes its rows;
     * a failure is printed and swallowed.
     */
    public void ztest_dropDatasourcesTable()
    {
        try
        {
            bridge.executeUpdate("DROP TABLE DATASOURCES");
            bridge.commit();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Returns a count of the records in TRENDDATA
     * @param TID The TID to count rows for, or -1 for all
     * @return Number of records in TRENDDATA or -1 if no result row was returned
     * @throws DatabaseException
     */
    public int ztest_selectTrendDataCount(int TID) throws DatabaseException
    {
        return ztest_getRowCountForTable("TRENDDATA", TID);
    }

    // Counts the rows in the given table, restricted to one TID unless TID is -1.
    private int ztest_getRowCountForTable(String table, int TID) throws DatabaseException
    {
        // The table name is joined into the SQL text while the TID is bound as a parameter; -1
        // selects the unfiltered form, so ("TRENDDATA", 4) yields SELECT COUNT(*) FROM TRENDDATA
        // WHERE TID_ = ? with 4 bound.
        String query = "SELECT COUNT(*) FROM " + table + ((TID !=-1)? " WHERE TID_ = ?" : "");
        PreparedStatement ps = null;

        try
        {
            ps = bridge.getPreparedStatement(query);
            if (TID !=-1)
            {
                ps.setInt(1, TID);
            }
            // The bridge executes the statement, and the rows are then read back from the
            // statement itself through getResultSet.
            bridge.executeQuery(ps);
            ResultSet rs = ps.getResultSet();
            // An empty result gives -1 rather than 0, so callers can tell a missing row from a
            // count of zero.
            if (! rs.next()) return -1;
            return rs.getInt(1);
        }
        catch (SQLException e)
        {
            // SQL failures leave as the bridge's converted DatabaseException; the finally block
            // releases the statement on both success and failure.
            throw bridge.convertException(e);
        }
        finally
        {
            bridge.finishPreparedStatement(ps);
        }
    }

    public void ztest_createDataSeriesTable(int dataSeriesId) throws DatabaseException {
        // The numeric id is first turned into a table identifier by the helper, so the helper, not
        // this class, decides the table name format.
        String tableId = dsSqlHelper.getDataSeriesTableId(dataSeriesId);


        dsSqlHelper.createDataSeriesTable(tableId);

    }

    /**
     *
     * @return  bridge
     */
    public JdbcBridge ztest_getDBBridge() throws DatabaseException
    {
        return bridge;
    }


    /**
     * Creates a default instance of MetaDataObjectBean
     * @return instance of MetaDataObjectBean
     */
    public MetaDataObjectBean ztest_createMetaDataObjectBean()
    {
        // Fixed fields describe one bacnet trend log on equipment 10000, with record count 101 and
        // dataseries table "1"; the two sample times come from the current clock, so they differ
        // between runs.
        MetaDataObjectBean mdo = new TrendMetaDataObject();

        mdo.setEquipmentDbid(10000L);
        mdo.setRelativePath("m001/trendlog");
        mdo.setTrendLogSourcePath("/trees/geographic/area1/zone_eq/m001/trendlog");
        mdo.setSourceProperty("");
        mdo.setProtocolString("bacnet");
        mdo.setLastSequenceNumber(0);
        // The oldest sample time is the current instant moved one calendar month back with
        // milliseconds zeroed; the newest is the current instant with milliseconds zeroed.
        Calendar oldestSampleTime = GregorianCalendar.getInstance();
        oldestSampleTime.set(Calendar.MILLISECOND, 0);
        oldestSampleTime.add(Calendar.MONTH, -1);   // 1 month offset
        mdo.setOldestSampleTime(oldestSampleTime.getTime());
        Calendar newestSampleTime = GregorianCalendar.getInstance();
        newestSampleTime.set(Calendar.MILLISECOND, 0);  // throw out milliseconds
        mdo.setNewestSampleTime(newestSampleTime.getTime());
        mdo.setRecordCount(101);
        mdo.setDataSeriesTable("1");
        return mdo;
    }

    /**
     * Generates a starting timestamp for assertion
     * @return timestamp on January 1, 1959
     */
    public java.sql.Timestamp ztest_getStartingTimeStamp()
    {
        return ztest_getStartingTimeStamp(1959);
    }

    /**
     * Takes the current time as a base and overwrites year, month, day, minute, second and
     * millisecond; the hour of day is not set, so it keeps the current hour in the default time
     * zone.
     */
    public java.sql.Timestamp ztest_getStartingTimeStamp(int year)
    {
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.YEAR, year);
        startTime.set(Calendar.MONTH, 0);
        // Setting DAY_OF_YEAR to 1 after MONTH to 0 pins the date to January 1 of the given year.
        startTime.set(Calendar.DAY_OF_YEAR, 1);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        startTime.set(Calendar.MINUTE, 0);
        return new java.sql.Timestamp(startTime.getTimeInMillis());
    }




    /**
     * Writes recordsToInsert groups for one trend, creating a new TrendInserter for each group and
     * then finalizing it and asserting its counts. Sequence numbers start at 1 and continue across
     * groups, and after every record, special ones included, sampleTimeIntervalSecs is added to
     * the timestamp's millisecond value. With 3 samples, special records on and an interval of
     * 1000, a group holds sequence 1 at t, samples 2 to 4 valued 2.0, 1.0 and 0.0 at t+1000 to
     * t+3000, and sequence 5 at t+4000. The next group starts at sequence 6 and t+5000.
     */
    public static void insertNewTrends(TrendDbResolver resolver,
                                       int tid,
                                       int samplesToInsert,
                                       int recordsToInsert,
                                       boolean insertSpecialRecords,
                                       MetaDataObjectBean metadata,
                                       boolean singleFinalize,
                                       int commitInterval,
                                       boolean updateMetaData,
                                       java.sql.Timestamp startTime,
                                       int sampleTimeIntervalSecs,
                                       DatabaseConnectionAdapter connector)
            throws CJException
    {
        // A local counter, so every call restarts sequence numbering at 1 whatever the trend
        // already holds.
        int lastSeq = 1;

        for (int recCount = 0 ; recCount < recordsToInsert ; recCount ++)
        {
            TrendInserter trendInserter;

            new TidImpl(tid);

            // Without a connector the inserter is built without one; otherwise the connector is
            // passed first. When updateMetaData is set, an UpdateMetadataInsertionHandler keyed by
            // the metadata's own TID, not by the tid argument, is attached.
            if (connector == null)
            {
                trendInserter = (updateMetaData)
                        ? new TrendInserterImpl(metadata, resolver.getTrendDB(), commitInterval, new TrendDescriptorImpl())
                        .addInsertHandler(new UpdateMetadataInsertionHandler(new TidImpl(metadata.getTID()), resolver.getTrendDB()))
                        : new TrendInserterImpl(metadata, resolver.getTrendDB(), commitInterval, new TrendDescriptorImpl());
            }
            else
            {
                trendInserter = (updateMetaData)
                        ? new TrendInserterImpl(connector, metadata, resolver.getTrendDB(), commitInterval, new TrendDescriptorImpl())
                        .addInsertHandler(new UpdateMetadataInsertionHandler(new TidImpl(metadata.getTID()), resolver.getTrendDB()))
                        : new TrendInserterImpl(connector, metadata, resolver.getTrendDB(), commitInterval, new TrendDescriptorImpl());
            }

            // add a manual start record
            if (insertSpecialRecords)
            {
                // The special record gets a copy of startTime, so replacing startTime afterwards
                // leaves it untouched; it carries only a status value and a sequence number, no
                // value type.
                CoreTrendRecord specialRecord = new CoreTrendRecord();

                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + sampleTimeIntervalSecs);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(lastSeq++);

                trendInserter.insertTrend(specialRecord);
            }


            // Sample values count down from samplesToInsert - 1 to 0 and are stored as raw strings
            // such as "2.0". Each record keeps the current startTime object, and startTime is then
            // replaced rather than changed, so no two records share a timestamp instance.
            List<CoreTrendRecord> sampleList = new ArrayList<CoreTrendRecord>(samplesToInsert);
            for (int i = 1 ; i <= samplesToInsert ; i++)
            {
                float value = samplesToInsert - i;
                CoreTrendRecord record = new CoreTrendRecord();
                record.setValueType(SampleType.Real.getOrdinalId());
                record.setStatusFlags(2);
                record.setRawValue(String.valueOf(value));
                record.setSequenceNumber(lastSeq++);
                record.setTimestamp(startTime);
                sampleList.add(record);

                startTime = new java.sql.Timestamp(startTime.getTime() + sampleTimeIntervalSecs);
            }
            // insertTrends is skipped when there are zero samples, so a group can consist of
            // special records alone.
            if (sampleList.size() > 0)
            {
                trendInserter.insertTrends(sampleList);
            }


            // add a closing special record
            if (insertSpecialRecords)
            {
                // The closing record takes the next timestamp and sequence number after the last
                // sample and then advances both once more.
                CoreTrendRecord specialRecord = new CoreTrendRecord();

                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + sampleTimeIntervalSecs);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(lastSeq++);

                trendInserter.insertTrend(specialRecord);
            }

            TrendInserter.CommitResults results;

            // With singleFinalize the partial buffer is finalized directly; otherwise flush is
            // called first. In both cases the CommitResults come from finalizePartialSampleBuffer.
            if (singleFinalize)
            {
                results = trendInserter.finalizePartialSampleBuffer();
            }
            else
            {
                trendInserter.flush();
                results = trendInserter.finalizePartialSampleBuffer();
            }

            // A commit interval of 0 is expected to leave the group uncommitted: no records
            // committed, a first committed sequence of 0 and exactly samplesToInsert records
            // pending.
            if (commitInterval == 0)
            {
                AssertUtil.assertEquals(0, results.getCommittedRecordCount());
                AssertUtil.assertEquals(0, results.getFirstSequenceNumberCommitted());
                AssertUtil.assertEquals(samplesToInsert, results.getUncommittedRecordCount());
            }

            // Each group must report the requested tid, one inserted buffer and samplesToInsert
            // inserted samples; a failed assertion ends the loop.
            AssertUtil.assertEquals(trendInserter.getTid().getIntTid().intValue(), tid);
            AssertUtil.assertEquals(trendInserter.getInsertedBufferCount(), 1);
            AssertUtil.assertEquals(trendInserter.getInsertedSampleCount(), samplesToInsert);
        }
    }

    /**
     * Builds recordsToInsert groups with records one day (86400000 ms) apart and writes each group
     * through a trend appender, created from the TrendDB's action factory on the bridge's
     * connector. Each record is also appended to trendSamplesAddedRet. The method returns the
     * timestamp after the last record, so a following call can continue the timeline, but sequence
     * numbers restart at 1 on every call.
     */
    public java.sql.Timestamp insertNewTrendsCore(TrendDB trendDB,
                                                  int samplesToInsert,
                                                  int recordsToInsert,
                                                  boolean insertSpecialRecords,
                                                  java.sql.Timestamp startTime,
                                                  MetaDataObjectBean metadata,
                                                  boolean highPrecision)
            throws DatabaseException, CJDataValueException, TrendEncodedBufferSizeExceededException,
            TrendEncodedBufferInvalidIntervalException, TrendMetadataDoesNotExistException,
            TrendOrphanedDatasourcesEntryException
    {
        int lastSeq = 1;
        Random rand = new Random();

        for (int recCount = 0 ; recCount < recordsToInsert ; recCount ++)
        {
            List<CoreTrendRecord> trendSamplesAdded = new ArrayList<CoreTrendRecord>();
            // add a manual START record
            if (insertSpecialRecords)
            {
                CoreTrendRecord specialRecord = new CoreTrendRecord();

                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + 86400000l);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(lastSeq++);

                trendSamplesAdded.add(specialRecord);
                trendSamplesAddedRet.add(specialRecord);
            }

            for (int i = 1 ; i <= samplesToInsert ; i++)
            {
                // Without highPrecision the values are whole numbers counting down from
                // samplesToInsert - 1 to 0. With it, each value gets a random fraction in [0,1)
                // added, so 3 samples might give about 2.4, 1.9 and 0.1, and the values differ
                // between runs because the Random is unseeded.
                float value = highPrecision ? rand.nextFloat() + (samplesToInsert - i) : samplesToInsert - i;

                CoreTrendRecord record = new CoreTrendRecord();
                record.setValueType(SampleType.Real.getOrdinalId());
                record.setStatusFlags(2);
                // Stored as a real value, not in the raw string form that insertNewTrends uses.
                record.setValueAsReal(value);
                record.setSequenceNumber(lastSeq++);
                record.setTimestamp(startTime);
                trendSamplesAdded.add(record);
                trendSamplesAddedRet.add(record);
                startTime = new java.sql.Timestamp(startTime.getTime() + 86400000l);
            }

            // add a closing special record
            if (insertSpecialRecords)
            {

                CoreTrendRecord specialRecord = new CoreTrendRecord();
                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + 86400000l);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(lastSeq++);

                trendSamplesAdded.add(specialRecord);
                trendSamplesAddedRet.add(specialRecord);
            }

            // need to have a connection adapter!
            trendDB.getDbActionFactory().createTrendAppender(trendDB.getBridge().getBridgeConnector())
                    .addRecords(metadata, new TrendSampleSequenceContainer(trendSamplesAdded));
        }
        return startTime;
    }

    /**
     * Each group holds specialSamplesToInsert MANUAL_START records, one real sample whose value is
     * the group index, then specialSamplesToInsert MANUAL_END records. All records are one day
     * apart, and each group is written through the appender and recorded in trendSamplesAddedRet.
     * With 2 specials, group 0 has starts at sequences 1 and 2, the sample valued 0.0 at 3 and
     * ends at 4 and 5, and group 1 begins at sequence 6. With 0 specials each group is a single
     * sample. The method returns the next unused timestamp.
     */
    public java.sql.Timestamp insertNewTrendsCoreExtendedBookends(TrendDB trendDB,
                                                                  int specialSamplesToInsert,
                                                                  int recordsToInsert,
                                                                  boolean insertSpecialRecords,
                                                                  java.sql.Timestamp startTime,
                                                                  MetaDataObjectBean metadata)
            throws DatabaseException, CJDataValueException, TrendEncodedBufferSizeExceededException,
            TrendEncodedBufferInvalidIntervalException, TrendMetadataDoesNotExistException,
            TrendOrphanedDatasourcesEntryException
    {
        int lastSeq = 1;

        for (int recCount = 0 ; recCount < recordsToInsert ; recCount ++)
        {
            List<CoreTrendRecord> trendSamplesAdded = new ArrayList<CoreTrendRecord>();
            // add a manual START record
            for (int i=1; i<=specialSamplesToInsert; i++)
            {
                CoreTrendRecord specialRecord = new CoreTrendRecord();

                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + 86400000l);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(lastSeq++);

                trendSamplesAdded.add(specialRecord);
                trendSamplesAddedRet.add(specialRecord);
            }

            // The group index becomes the sample value, so group 3 stores 3.0.
            float value = recCount;


            CoreTrendRecord record = new CoreTrendRecord();
            record.setValueType(SampleType.Real.getOrdinalId());
            record.setStatusFlags(2);
            record.setValueAsReal(value);
            record.setSequenceNumber(lastSeq++);
            record.setTimestamp(startTime);
            trendSamplesAdded.add(record);
            trendSamplesAddedRet.add(record);
            startTime = new java.sql.Timestamp(startTime.getTime() + 86400000l);


            // add a manual END records
            for (int i=1; i<=specialSamplesToInsert; i++)
            {
                CoreTrendRecord specialRecord = new CoreTrendRecord();
                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + 86400000l);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_END.getValue());
                specialRecord.setSequenceNumber(lastSeq++);

                trendSamplesAdded.add(specialRecord);
                trendSamplesAddedRet.add(specialRecord);
            }

            // need to have a connection adapter!
            trendDB.getDbActionFactory().createTrendAppender(trendDB.getBridge().getBridgeConnector())
                    .addRecords(metadata, new TrendSampleSequenceContainer(trendSamplesAdded));
        }
        return startTime;
    }



    /**
     * Builds records in memory only, without touching the database or the shared list. Each
     * record's timestamp is startTimeStamp plus its own sequence number times interval, so time
     * follows the sequence number rather than list position. Starting at seqNumber 10 with
     * interval 1000, one group of two samples gives a MANUAL_START at sequence 10 and +10000 ms,
     * samples 11 and 12 at +11000 and +12000, and a MANUAL_END at 13 and +13000. With samplesOnly
     * the bracketing records are left out and the samples take consecutive sequence numbers.
     */
    public List<CoreTrendRecord> generateCoreTrendRecordsWithSpecialRecords(
            int numberOfGroups,
            int interval,
            int seqNumber,
            SampleType sampleType,
            boolean repeatValues,
            boolean incrementValues,
            boolean samplesOnly,
            int numberOfSamplesPerGroup,
            long startTimeStamp,
            boolean useHighPrecision )
    {
        List<CoreTrendRecord> coreTrendRecordList = new ArrayList<CoreTrendRecord>();
        Random rand = new Random();

        for (int i=0; i<numberOfGroups; i++)
        {
            CoreTrendRecord specialRecord;

            if (!samplesOnly)
            {
                specialRecord = new CoreTrendRecord();
                // The cast to long makes the multiplication run in long arithmetic, so a large
                // sequence number times the interval does not overflow int.
                specialRecord.setTimestamp(new Date(startTimeStamp + ((long) seqNumber * interval)));
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(seqNumber++);
                coreTrendRecordList.add(specialRecord);
            }


            for (int j = 0; j < numberOfSamplesPerGroup ; j++)
            {
                CoreTrendRecord record = new CoreTrendRecord();
                record.setValueType(sampleType.getOrdinalId());
                record.setStatusFlags(2);
                // Values follow a precedence: repeatValues gives 5, then incrementValues gives the
                // group index, so all samples of a group share it. For Real only, useHighPrecision
                // comes next and gives 72 plus a random fraction. Otherwise Real gives 72.0 or
                // 72.1 and Integer gives 72 or 73, while other sample types get a value type and
                // status but no value.
                if (sampleType == SampleType.Real)
                {
                    if (repeatValues)
                    {
                        record.setValueAsReal(5.0f);
                    }
                    else if (incrementValues)
                    {
                        record.setValueAsReal(i);
                    }
                    else if (useHighPrecision)
                    {
                        record.setValueAsReal(72.0f + rand.nextFloat());

                    }
                    else
                    {
                        record.setValueAsReal(72.0f + (rand.nextInt(2)*.1f));

                    }
                }
                else if (sampleType == SampleType.Integer)
                {
                    if (repeatValues)
                    {
                        record.setValueAsInt(5);
                    }
                    else if (incrementValues)
                    {
                        record.setValueAsInt(i);
                    }
                    else
                    {
                        record.setValueAsInt(72 + rand.nextInt(2));
                    }
                }

                record.setTimestamp(new Date(startTimeStamp + ((long) seqNumber * interval)));
                // seqNumber is a parameter copy, so the caller cannot see how far it advanced and
                // must compute any following number itself.
                record.setSequenceNumber(seqNumber++);
                coreTrendRecordList.add(record);
            }

            if (!samplesOnly)
            {
                specialRecord = new CoreTrendRecord();
                specialRecord.setTimestamp(new Date(startTimeStamp + ((long) seqNumber * interval)));
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_END.getValue());
                specialRecord.setSequenceNumber(seqNumber++);
                coreTrendRecordList.add(specialRecord);
            }
        }
        return coreTrendRecordList;
    }

    /**
     * Filters trendSamplesAddedRet by sequence number, inclusive at both ends, whatever the
     * parameter names suggest; since every Core insert call restarts sequences at 1, records from
     * different calls with the same sequence number all match. With dataSamplesOnly true, records
     * reporting isSpecialRecord are left out. Results keep insertion order.
     */
    public List<CoreTrendRecord> getTrendSamplesInsertedRangeCore(int startTid, int endTid, Boolean dataSamplesOnly)
    {

        List<CoreTrendRecord> retRecords = new ArrayList<CoreTrendRecord>();

        Iterator<CoreTrendRecord> iterator = trendSamplesAddedRet.iterator();

        while(iterator.hasNext()){
            CoreTrendRecord record =  iterator.next();
            if (record.getSequenceNumber() <= endTid && record.getSequenceNumber() >= startTid)
            {
                if (!dataSamplesOnly)
                    retRecords.add(record);
                else if (!record.isSpecialRecord())
                    retRecords.add(record);
            }
        }
        return retRecords;
    }

    /**
     * Rebuilds, group by group, the same records insertNewTrends produces for the same arguments.
     * It compares them with what TrendRetrieverImpl returns for the window from the group's first
     * timestamp to its last record's timestamp.
     */
    public static void assertNewTrends(int tid,
                                       int samplesToInsert,
                                       int recordsToInsert,
                                       boolean insertSpecialRecords,
                                       java.sql.Timestamp startTime,
                                       int sampleTimeIntervalSecs,
                                       DatabaseConnectionAdapter connector,
                                       TrendDB trendDb) throws DatabaseException
    {
        int lastSeq = 1;
        TrendRetriever retriever;
        TrendResponseObject tro;

        // Metadata is looked up once by tid through the connector and reused for every group's
        // query.
        MetaDataObjectBean mdob = trendDb.getDbActionFactory().createTrendDatasourcesRetriever(connector).findMetaData(tid);

        for (int recCount = 0 ; recCount < recordsToInsert ; recCount ++)
        {
            Timestamp selectStartTime = startTime;
            List<CoreTrendRecord> recList =  new ArrayList<CoreTrendRecord>();

            if (insertSpecialRecords)
            {
                CoreTrendRecord specialRecord = new CoreTrendRecord();

                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + sampleTimeIntervalSecs);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(lastSeq++);
                recList.add(specialRecord);
            }


            for (int i = 1 ; i <= samplesToInsert ; i++)
            {
                float value = samplesToInsert - i;
                CoreTrendRecord record = new CoreTrendRecord();
                record.setValueType(SampleType.Real.getOrdinalId());
                record.setStatusFlags(2);
                record.setRawValue(String.valueOf(value));
                record.setSequenceNumber(lastSeq++);
                record.setTimestamp(startTime);
                recList.add(record);

                startTime = new java.sql.Timestamp(startTime.getTime() + sampleTimeIntervalSecs);
            }

            if (insertSpecialRecords)
            {
                CoreTrendRecord specialRecord = new CoreTrendRecord();

                specialRecord.setTimestamp(new java.sql.Timestamp(startTime.getTime()));
                startTime = new java.sql.Timestamp(startTime.getTime() + sampleTimeIntervalSecs);
                specialRecord.setValueAsAlcStatus(SpecialTrendRecordType.MANUAL_START.getValue());
                specialRecord.setSequenceNumber(lastSeq++);

                recList.add(specialRecord);
            }

            // startTime has already moved one step past the final record, so subtracting one step
            // gives that record's own timestamp; with 3 samples, special records and a step of
            // 1000 from t, the window runs from t to t+4000.
            Timestamp selectEndTime = new Timestamp(startTime.getTime() - sampleTimeIntervalSecs);

            try
            {
                retriever = new TrendRetrieverImpl(connector, trendDb);
                tro = retriever.getAllTrendDataByDate(mdob, selectStartTime, selectEndTime);
                // now assert the items are as we expect
                assertCoreTrendRecordsMatch(tro.getResultList(), recList);
            }
            catch (CJDataValueException e)
            {
                // Only the message of the CJDataValueException is kept; its type and stack trace
                // are dropped.
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Checks that timestamps never decrease and sequence numbers strictly increase, so equal
     * timestamps pass but a repeated sequence number fails. An empty list passes, and the
     * minimum-value seeds give the first record nothing real to be compared against.
     */
    public static void assertCoreTrendRecordsAscend(List<CoreTrendRecord> coreTrendRecordList)
    {
        int prevSeqNum = Integer.MIN_VALUE;
        long prevTime = Long.MIN_VALUE;

        for (CoreTrendRecord record : coreTrendRecordList)
        {
            AssertUtil.assertTrue(record.getTimestamp().getTime() >= prevTime);
            AssertUtil.assertTrue(record.getSequenceNumber() > prevSeqNum);
            prevTime = record.getTimestamp().getTime();
            prevSeqNum = record.getSequenceNumber();
        }
    }

    /**
     * Requires both lists to be non-null and of equal size, then compares elements pairwise by
     * position using CoreTrendRecord equality, so the same records in a different order fail.
     */
    public static void assertCoreTrendRecordsMatch(List<CoreTrendRecord> coreTrendRecordList, List<CoreTrendRecord> decodedCoreTrendRecordList)
    {
        AssertUtil.assertNotNull(coreTrendRecordList);
        AssertUtil.assertNotNull(decodedCoreTrendRecordList);
        AssertUtil.assertEquals(coreTrendRecordList.size(),decodedCoreTrendRecordList.size());

        for(int i=0;  i < coreTrendRecordList.size(); i++)
        {
            CoreTrendRecord origTrendRecord = coreTrendRecordList.get(i);
            CoreTrendRecord decodedTrendRecord = decodedCoreTrendRecordList.get(i);

            AssertUtil.assertNotNull(origTrendRecord);
            AssertUtil.assertNotNull(decodedTrendRecord);
            AssertUtil.assertEquals("Trend record comparison new RuntimeExceptioned on record [" + i + "]", origTrendRecord, decodedTrendRecord);
        }
    }


    /**
     * Truncates to midnight on January 1 of the date's year in the default time zone.
     */
    public Date asStartOfYear(Date someDate){
        Calendar startOfYear = Calendar.getInstance();
        startOfYear.setTime(someDate);
        startOfYear.set(Calendar.SECOND,0);
        startOfYear.set(Calendar.MILLISECOND,0);
        startOfYear.set(Calendar.MINUTE,0);
        startOfYear.set(Calendar.HOUR_OF_DAY,0);
        startOfYear.set(Calendar.MONTH,0);
        startOfYear.set(Calendar.DAY_OF_MONTH,1);
        return startOfYear.getTime();
    }

    /**
     * Moves to 23:59:59.999 on December 31 of the same year, the last millisecond of that year in
     * the default time zone.
     */
    public Date asEndOfYear(Date someDate){
        Calendar endOfYear = Calendar.getInstance();
        endOfYear.setTime(someDate);
        endOfYear.set(Calendar.SECOND,59);
        endOfYear.set(Calendar.MILLISECOND,999);
        endOfYear.set(Calendar.MINUTE,59);
        endOfYear.set(Calendar.HOUR_OF_DAY,23);
        endOfYear.set(Calendar.MONTH,11);
        endOfYear.set(Calendar.DAY_OF_MONTH,31);
        return endOfYear.getTime();
    }

    /**
     * month is zero-based as in Calendar, so 0 is January, and all seven fields are set, so
     * nothing of the current time survives. Calendar recomputes only on getTime, so setting the
     * day before the month is not clamped by the current month's length.
     */
    public Date asSpecifiedTime(int dayOfMonth, int month, int year, int hourOfDay, int minute, int second, int mSec){
        Calendar specifiedTime = Calendar.getInstance();
        specifiedTime.set(Calendar.DAY_OF_MONTH,dayOfMonth);
        specifiedTime.set(Calendar.MONTH,month);
        specifiedTime.set(Calendar.YEAR,year);
        specifiedTime.set(Calendar.HOUR_OF_DAY,hourOfDay);
        specifiedTime.set(Calendar.MINUTE,minute);
        specifiedTime.set(Calendar.SECOND,second);
        specifiedTime.set(Calendar.MILLISECOND,mSec);
        return specifiedTime.getTime();
    }

}
