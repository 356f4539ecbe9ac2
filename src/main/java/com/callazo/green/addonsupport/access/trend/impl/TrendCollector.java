package com.callazo.green.addonsupport.access.trend.impl;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendResponseObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects trend samples for one node by joining historian database records with newer samples
 * read from the field, and finds bookends and the next sample after a range. Holds state between
 * calls, so getData must run before the bookend and after-range methods.
 */
public class TrendCollector {

    private static final CJTrace trace = new CJTrace(TrendCollector.class);

    /**
     * Shared by every collector, so cached field trends and cached failures for a path are seen by
     * all instances.
     */
    private static TrendFieldCache trendCollectorFieldCache = TrendFieldCache.getInstance();

    private CoreNode node;
    private List<Integer> dataTypes;
    protected final boolean useFieldData;
    protected final boolean useFieldCache;
    private CoreTrendRecord startBookend;
    private CoreTrendRecord endBookend;
    private CoreTrendRecord sampleAfterRange;
    private MetaDataObjectBean metadata;
    /**
     * Starts empty so the bookend scans still work when getData did not read field trends.
     */
    private List<CoreTrendRecord> fieldData = Collections.emptyList();
    private List<CoreTrendRecord> dataList;
    private TrendRangeImpl range;
    private TrendHistorianInterface trendHistorian;

    /**
     * Default historian access that passes each call straight to the static TrendHistorianAPIs
     * methods; tests can swap it out.
     */
    private static class TrendHistorianImpl implements TrendHistorianInterface {

        @Override
        public MetaDataObjectBean getMetaData(String path) throws TrendHistorianServiceException {
            return TrendHistorianAPIs.getMetaData(path);
        }

        @Override
        public TrendResponseObject getByRange(CoreNode trendLogNode, Timestamp startDate, Timestamp endDate, int limit,
                boolean directionFromStart, boolean limitDataToRange, boolean dataSamplesOnly, int nSeqNum)
                throws TrendHistorianServiceException {
            return TrendHistorianAPIs.getByRange(trendLogNode, startDate, endDate, limit, directionFromStart, limitDataToRange, dataSamplesOnly, nSeqNum);
        }

        @Override
        public CoreTrendRecord getBookend(CoreNode trendLogNode, int referenceSeqNum, List<Integer> dataTypes,
                boolean isStartBookend) throws TrendHistorianServiceException {
            return TrendHistorianAPIs.getBookend(trendLogNode, referenceSeqNum, dataTypes, isStartBookend);
        }
    }

    public TrendCollector(CoreNode node, List<Integer> dataTypes, boolean useFieldData) {
        this(node, dataTypes, useFieldData, false);
    }

    public TrendCollector(CoreNode node, List<Integer> dataTypes, boolean useFieldData, boolean useFieldCache) {
        this.node = node;
        this.dataTypes = dataTypes;
        this.useFieldData = useFieldData;
        this.useFieldCache = useFieldCache;
        this.trendHistorian = new TrendHistorianImpl();
    }

    /**
     * Package-private hook that lets tests replace the historian calls.
     */
    void setTrendHistorianForTest(TrendHistorianInterface impl) {
        this.trendHistorian = impl;
    }

    void setMetadataForTest(MetaDataObjectBean bean) {
        this.metadata = bean;
    }

    /**
     * The data returned may extend before and after the range start and end.
     * This allows interpolation at the ends.  Note that the data is NOT
     * filtered to only be for trend records of the right sample type.
     *
     * @param dataRange the range for the data
     * @return a List of returned CoreTrendRecords
     * @throws CJException if anything goes wrong
     */
    public List<CoreTrendRecord> getData(TrendRangeImpl dataRange) throws CJException {
        range = dataRange;
        metadata = getMetaData();
        // With no metadata the database is treated as holding nothing newer than time 0, so any
        // range end counts as newer and field data is read from the epoch.
        long newestDatabaseTime = metadata == null ? 0 : metadata.getNewestSampleTime().getTime();
        Timestamp startTime = new Timestamp(range.getStart().getTime());
        Timestamp endTime = new Timestamp(range.getEnd().getTime());
        List<CoreTrendRecord> extraFieldData = null;
        if (useFieldData) {
            // Field data is only needed when the range reaches past the newest database sample.
            if (endTime.getTime() >= newestDatabaseTime) {
                extraFieldData = readFieldTrends(newestDatabaseTime, endTime.getTime());
                // Keeps an unfiltered copy before sanitizing, so the bookend scans can see samples
                // outside the range.
                fieldData = new ArrayList<>(extraFieldData);
                sanitizeFieldData(extraFieldData, startTime.getTime(), endTime.getTime());
                // The database read stops where field data begins, so the two sources do not
                // overlap.
                endTime = new Timestamp(newestDatabaseTime);
            }
        } else if (range.getEnd().after(new Date(newestDatabaseTime))) {
            // Clamps the database read to the newest stored sample when field data is off.
            endTime = new Timestamp(newestDatabaseTime);
        }
        // Read the database (internal historian) trends, if any
        if (metadata != null) {
            // The raw limit and direction come from the range; records are not filtered by value
            // type here.
            dataList = readDatabaseTrends(startTime, endTime, range.getRawLimit(), range.isDirectionFromStart(), false);
        } else {
            dataList = new ArrayList<>();
        }

        if (trace.detail) {
            trace.info("getData result for " + dataRange + " : " +
                    "fieldSize=" + (extraFieldData != null ? extraFieldData.size() : 0) +
                    " dbSize=" + dataList.size() + " ");
        }
        // Add the field data if it exists... it will be the "later in time"
        if (extraFieldData != null) {
            // Field data is appended after the database records, which keeps the list in time
            // order with the later samples last.
            dataList.addAll(extraFieldData);
        }
        // Callers get a read-only view; the backing list is still used by the bookend and
        // after-range methods.
        return Collections.unmodifiableList(dataList);
    }

    /**
     * Get the first sample at or before the first data value.
     *
     * @return the bookend (already initialized or newly fetched)
     * @throws TrendHistorianServiceException
     */
    public CoreTrendRecord getStartBookend() throws TrendHistorianServiceException {
        // Depends on dataList set by getData; if getData has not run this throws a
        // NullPointerException.
        if (!dataList.isEmpty()) {
            CoreTrendRecord firstRecord = dataList.get(0);
            if (firstRecord.isReadFromField()) {
                long startLong = range.getStart().getTime();
                // fieldData is in ascending time order here, so the last matching record before
                // the range start wins.
                for (CoreTrendRecord record : fieldData) {
                    if (!dataTypes.contains(record.getValueType()))
                        continue;
                    if (record.getTimestamp().getTime() >= startLong)
                        break; // stop now that we've processed the before sample
                    startBookend = record;
                }
                // If there isn't a startBookend yet then look in database provided the range start
                // is not before our oldest database time.
                if (startBookend == null && metadata != null && !range.getStart()
                        .before(metadata.getOldestSampleTime())) {
                    startBookend = getDatabaseStartBookend();
                }
            } else {
                // When the first record came from the database, the historian finds the bookend
                // from its sequence number.
                startBookend = getDatabaseStartBookend(firstRecord.getSequenceNumber());
            }
        } else if (metadata != null && !range.getStart().before(metadata.getOldestSampleTime())) {
            startBookend = getDatabaseStartBookend();
        }
        return startBookend;
    }

    /**
     * Get the first sample at or after the last data value.
     *
     * @return the bookend (already initialized or newly fetched)
     * @throws TrendHistorianServiceException
     */
    public CoreTrendRecord getEndBookend() throws TrendHistorianServiceException {
        if (!dataList.isEmpty()) {
            CoreTrendRecord lastRecord = dataList.get(dataList.size() - 1);
            if (lastRecord.isReadFromField()) {
                long endLong = range.getEnd().getTime();
                // Reverses a copy of fieldData, so the shared list keeps its ascending order.
                List<CoreTrendRecord> reversedFieldData = new ArrayList<>(fieldData);
                Collections.reverse(reversedFieldData); // iterate backwards in time
                for (CoreTrendRecord record : reversedFieldData) {
                    if (!dataTypes.contains(record.getValueType()))
                        continue;
                    // Walking backwards, each record at or after the end replaces the last,
                    // leaving the earliest one at or after the end.
                    if (record.getTimestamp().getTime() < endLong)
                        break; // stop at the first record before the end
                    endBookend = record;
                }
                // If not found in field data the database may still contain samples.
                // But, we don't want to go back in time so only try searching the database if we haven't fetched samples older than what the databases newest sample is.
                if (endBookend == null && metadata != null && !range.getEnd()
                        .after(metadata.getNewestSampleTime())) {
                    endBookend = getDatabaseEndBookend();
                }
            } else {
                endBookend = getDatabaseEndBookend(lastRecord.getSequenceNumber());
            }
        } else if (metadata != null && !range.getEnd().after(metadata.getNewestSampleTime())) {
            endBookend = getDatabaseEndBookend();
        }
        return endBookend;
    }

    public MetaDataObjectBean getMetaData() throws TrendHistorianServiceException {

        // May return null when the historian has no record of this path; callers treat null as an
        // empty database.
        MetaDataObjectBean mdo = trendHistorian.getMetaData(node.getPath());
        if (trace.on) {
            if (mdo == null) {
                if (trace.detail)
                    trace.info("MetadataObject for " + node + " is NULL");
            } else {
                if (trace.verbose) {
                    trace.info("MetadataObject for " + node);
                    trace.info("   MDO tid: " + mdo.getTID());
                    trace.info("   MDO oldest sample time: " + mdo.getOldestSampleTime());
                    trace.info("   MDO newest sample time: " + mdo.getNewestSampleTime());
                    trace.info("   MDO last seq num: " + mdo.getLastSequenceNumber());
                    trace.info("   MDO record count: " + mdo.getRecordCount());
                }
            }
        }
        return mdo;
    }

    protected List<CoreTrendRecord> readFieldTrends(long start, long end) throws CJException {
        TrendAdapter ta = TrendAdapter.getMyAdapter(node);

        List<CoreTrendRecord> fieldTrends = Collections.emptyList();
        if (ta.canGetFieldTrends()) {
            // A cached entry for the path is used in place of reading the field, including a
            // cached failure, which is thrown again.
            if (useFieldCache() && trendCollectorFieldCache.hasCachedFieldTrends(node.getPath())) {
                if (trace.detail) {
                    trace.info("Requesting field trends from cache: [from=" + new Date(start) + ", to=" + new Date(end) + "]");
                }
                if (trendCollectorFieldCache.findCachedFieldTrendsException(node.getPath()) != null) {
                    throw trendCollectorFieldCache.findCachedFieldTrendsException(node.getPath());
                }
                fieldTrends = trendCollectorFieldCache.findCachedFieldTrends(node.getPath());
            } else {
                if (useFieldCache() && trendCollectorFieldCache.hasCapacity()) {
                    if (trace.detail) {
                        trace.info("Requesting field trends for cache: [from=" + new Date(start) + ", to=" + new Date(System.currentTimeMillis()) + "]");
                    }
                    try {
                        // A cache fill reads with no upper limit so the entry can serve later
                        // requests with different end times.
                        fieldTrends = ta.getByRange(new Date(start), null).getResultList(); // null -> with no upper limit
                    } catch (CJException cje) {
                        // Records the failure so later requests for the path fail at once without
                        // reading the field again.
                        trendCollectorFieldCache.addFieldAccessFailure(node.getPath(), cje);
                        throw cje;
                    }
                    trendCollectorFieldCache.addFieldTrends(node.getPath(), fieldTrends);
                } else {
                    if (trace.detail) {
                        trace.info("Requesting field trends: [from=" + new Date(start) + ", to=" + new Date(end) + "]");
                    }
                    // Without the cache the read is bounded to the requested end, and failures are
                    // not recorded.
                    fieldTrends = ta.getByRange(new Date(start), new Date(end)).getResultList(); // not caching exceptions
                }
                traceOutFieldTrendDetail(fieldTrends);
            }

        } else {
            if (trace.detail) {
                trace.info("canGetFieldTrends() returned false for " + node);
            }
        }

        return fieldTrends;
    }

    private void traceOutFieldTrendDetail(List<CoreTrendRecord> fieldTrends) {
        if (trace.detail) {
            trace.info("Got " + fieldTrends.size() + " field trends for [" + node + "]");
            if (trace.verbose) {
                for (CoreTrendRecord trend : fieldTrends) {
                    trace.info("   Field Trend: " + trend);
                }
            }
        }
    }

    /**
     * The field trends can have duplicates or otherwise out of order trend values.  Samples before the start,
     * after the end or earlier than the preceding kept sample are removed.
     *
     * @param start      the Time of the first valid sample.
     * @param end        the Time of the last valid sample.
     * @param fieldTrends the List of field provided samples to be sanitized
     * @return the (adjusted) fieldTrends list
     */
    protected List<CoreTrendRecord> sanitizeFieldData(List<CoreTrendRecord> fieldTrends, long start, long end) {
        // Starting at start drops samples before the range, and each kept time raises the floor.
        // For example, times 5, 3, 7 with start 4 keep 5 and 7; an equal time is kept, so
        // duplicates stay.
        long lastTime = start;
        int beforeCount = fieldTrends.size();
        Iterator<CoreTrendRecord> iterator = fieldTrends.iterator();
        while (iterator.hasNext()) {
            long recordTime = iterator.next().getTimestamp().getTime();
            if (recordTime < lastTime || recordTime > end) {
                // Removes in place, so the list passed in must support removal through its
                // iterator.
                iterator.remove();
            } else {
                lastTime = recordTime;
            }
        }
        if (trace.detail) {
            if (fieldTrends.size() != beforeCount) {
                trace.info("sanitizeFieldData removed " + (beforeCount - fieldTrends.size()));
            }
        }
        return fieldTrends;
    }

    /**
     * Filter a list of CoreTrendRecord to those whose value type is in the TrendCollector's dataTypes list.
     *
     * @param records the List of CoreTrendRecords to be filtered.  It is modified by this operation.
     */

    private void filterToDataSamplesOnly(List<CoreTrendRecord> records) {
        records.removeIf(record -> !dataTypes.contains(record.getValueType()));
    }

    /**
     * Extracted method that handles searching for trend records.
     */
    private CoreTrendRecord findTrendRecordHelper(Timestamp startTime,
            Timestamp endTime,
            int dbReadLimit,
            boolean dataSamplesOnly,
            Predicate<CoreTrendRecord> predicate)
            throws TrendHistorianServiceException {
        // Reads forward in time and only within the given range; -1 is passed as the sequence
        // number.
        TrendResponseObject resp = trendHistorian.getByRange(node,
                startTime,
                endTime,
                dbReadLimit,
                true, // directionFromStart
                true, // limitDataToRange
                dataSamplesOnly,
                -1);
        List<CoreTrendRecord> dbTrends = resp.getResultList();
        for (CoreTrendRecord dbTrend : dbTrends) {
            if (predicate.test(dbTrend))
                return dbTrend;
        }
        return null;
    }

    /**
     * Searches for trend records starting after `startDate` and ending at `endDate`, limiting the database search to
     * `dbReadLimit` records.  Trend records are examined using the `predicate`, returning the
     * first one passed otherwise, null.
     *
     * @param startDate beginning of the search range
     * @param endDate end of the search range
     * @param dbReadLimit the maximum number of records to read from the historian database
     * @param dataSamplesOnly true if only data samples should be included else false
     * @param predicate a Predicate that accepts a CoreTrendRecord returning true to select the trend
     *                   record to be returned
     * @return the first matching CoreTrendRecord or null when not found
     */
    private CoreTrendRecord findTrendRecord(Date startDate,
            Date endDate,
            int dbReadLimit,
            boolean dataSamplesOnly,
            Predicate<CoreTrendRecord> predicate)
            throws TrendHistorianServiceException {
        Timestamp startTime = (startDate == null) ? null : new Timestamp(startDate.getTime());
        // The database is searched only if the start is before its newest sample; a null start
        // searches from the oldest sample.
        if (metadata != null && (startDate == null || startDate.compareTo(metadata.getNewestSampleTime()) < 0)) {
            Timestamp dbEndTime = new Timestamp(metadata.getNewestSampleTime().getTime());
            CoreTrendRecord dbRecord = findTrendRecordHelper(startTime, dbEndTime, dbReadLimit, dataSamplesOnly, predicate);
            if (dbRecord != null)
                return dbRecord;
            // The field search picks up where the database ends.
            startTime = dbEndTime;
        }
        if (!useFieldData)
            return null;
        Timestamp endTime = (endDate == null) ? null : new Timestamp(endDate.getTime());
        // The field search reads at most 10 records.
        return findTrendRecordHelper(startTime, endTime, 10, dataSamplesOnly, predicate);
    }

    /**
     * Reads trends from the database for the given time range.
     * @param startDate  earliest date from which to get trends
     * @param endDate    latest date from which to get trends
     * @param limit      the maximum number of trends to return
     * @param directionFromStart true to start with first trends else start from last trends
     * @param dataSamplesOnly true to filter the results to "real" samples (for interpolation) else false
     * @return the List of trends read from the database, empty if none.
     */
    protected List<CoreTrendRecord> readDatabaseTrends(Date startDate, Date endDate, int limit, boolean directionFromStart, boolean dataSamplesOnly) throws TrendHistorianServiceException {
        Timestamp startTime = startDate == null ? null : new Timestamp(startDate.getTime());
        Timestamp endTime = endDate == null ? null : new Timestamp(endDate.getTime());
        TrendResponseObject resp = trendHistorian.getByRange(node, startTime, endTime, limit, directionFromStart, false, dataSamplesOnly, -1);
        List<CoreTrendRecord> dbTrends = resp.getResultList();
        // Filters the list returned by the historian in place, so that list must allow removal.
        if (dataSamplesOnly) {
            filterToDataSamplesOnly(dbTrends);
        }
        if (trace.detail) {
            trace.info("Got " + dbTrends.size() + " database trends for " + node +
                    " [from=" + startDate + ", to=" + endDate + ", limit=" + limit + ", directionFromStart=" + directionFromStart + ", dataSamplesOnly=" + dataSamplesOnly +
                    "]");
            if (trace.verbose) {
                for (CoreTrendRecord trend : dbTrends) {
                    trace.info("   Database Trend: " + trend);
                }
            }
        }
        return dbTrends;

    }

    protected CoreTrendRecord getDatabaseStartBookend(int referenceSeqNum) throws TrendHistorianServiceException {
        // Without field data, a range starting after the newest database sample has nothing before
        // it to use.
        if (dontTryReadingStart(range.getStart())) {
            return null;
        }
        CoreTrendRecord bookend = trendHistorian.getBookend(node, referenceSeqNum, dataTypes, true);
        if (trace.detail) {
            trace.info("Got database start bookend [refSeqNum=" + referenceSeqNum + "]: " + bookend);
        }
        return bookend;
    }

    protected CoreTrendRecord getDatabaseStartBookend() throws TrendHistorianServiceException {
        if (dontTryReadingStart(range.getStart())) {
            return null;
        }
        // No start date: search backwards from the range start over the whole database
        List<CoreTrendRecord> dbTrends = readDatabaseTrends(null, range.getStart(), 300, false, true);
        if (dbTrends == null || dbTrends.isEmpty()) {
            return null;
        } else {
            return dbTrends.get(dbTrends.size() - 1);
        }
    }

    private boolean dontTryReadingStart(Date start) {
        if (!useFieldData && metadata != null) {
            // Since there is no "field data" for this log, see if there is prior data
            Date newestSampleTime = metadata.getNewestSampleTime();
            // Rule: true only when field data is off, metadata exists and the newest sample is
            // before the start.
            return newestSampleTime.compareTo(start) < 0; // no prior data since the newest sample is prior to the start
        }
        return false;
    }

    protected CoreTrendRecord getDatabaseEndBookend(int referenceSeqNum) throws TrendHistorianServiceException {
        CoreTrendRecord bookend = trendHistorian.getBookend(node, referenceSeqNum, dataTypes, false);
        if (trace.detail) {
            trace.info("Got database end bookend [refSeqNum=" + referenceSeqNum + "]: " + bookend);
        }
        return bookend;
    }

    protected CoreTrendRecord getDatabaseEndBookend() throws TrendHistorianServiceException {
        // Without field data or metadata there is nowhere to search.
        if (!useFieldData && metadata == null) {
            return null;
        }
        return findTrendRecord(range.getEnd(), // getStart
                useFieldData ? null : metadata.getNewestSampleTime(), // getEnd
                300, // dbReadLimit
                true, // dataSamplesOnly
                record -> true); // accept first record
    }

    CoreTrendRecord getNextSampleAfterRange() throws TrendHistorianServiceException {
        if (!dataList.isEmpty()) {
            CoreTrendRecord lastRecord = dataList.get(dataList.size() - 1);
            // A last record exactly at the range end is moved out of dataList and becomes the
            // sample after the range.
            if (lastRecord.getTimestamp().equals(range.getEnd())) {
                sampleAfterRange = lastRecord;
                dataList = dataList.subList(0, dataList.size() - 1);
            } else if (lastRecord.isReadFromField()) {
                long endLong = range.getEnd().getTime();
                // Reverses a copy of fieldData, so the shared list keeps its ascending order.
                List<CoreTrendRecord> reversedFieldData = new ArrayList<>(fieldData);
                Collections.reverse(reversedFieldData); // iterate backwards in time
                // Unlike the end bookend scan, records of any value type are taken here.
                for (CoreTrendRecord record : reversedFieldData) {
                    if (record.getTimestamp().getTime() < endLong)
                        break; // stop at the first record before the end
                    sampleAfterRange = record;
                }
                // If not found in field data, the database may still contain samples.
                // But, we don't want to go back in time so only try searching the database if we haven't fetched samples older than what the databases newest sample is.
                if (sampleAfterRange == null && metadata != null && !range.getEnd()
                        .after(metadata.getNewestSampleTime())) {
                    sampleAfterRange = getNextDatabaseSampleAfterDate(range.getEnd());
                }
            } else {
                sampleAfterRange = getNextDatabaseSampleAfterDate(range.getEnd());
            }
        } else if (metadata != null && !range.getEnd().after(metadata.getNewestSampleTime())) {
            sampleAfterRange = getNextDatabaseSampleAfterDate(range.getEnd());
        }
        return sampleAfterRange;
    }

    CoreTrendRecord getNextDatabaseSampleAfterDate(Date endDate) throws TrendHistorianServiceException {
        if (!useFieldData && metadata == null) {
            return null;
        }
        return findTrendRecord(endDate, // getStart
                useFieldData ? null : metadata.getNewestSampleTime(), // getEnd
                300, // dbReadLimit
                false, // dataSamplesOnly
                record -> record.getTimestamp().after(endDate));
    }

    private boolean useFieldCache() {
        // Both this collector's flag and the global cache switch must be on.
        return useFieldCache && trendCollectorFieldCache.isFieldCacheEnabled();
    }
}
