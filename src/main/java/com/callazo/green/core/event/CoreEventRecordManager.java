package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.EventDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the class that the other Event Packages use directly (or indirectly) to interact with the
 * Event Records database. Most methods in this class are synchronized.
 */
public class CoreEventRecordManager
{
    private static final CJTrace trace = new CJTrace(CoreEventRecordManager.class);

    //Following are a few bitmasks that will be used for few operations
    public static final int MASK_ACK_PEND = 1;
    public static final int MASK_RETURN_PEND = 2;
    public static final int MASK_CLOSED = 32;
    public static final int MASK_CRITICAL_ACK_PEND = 64;
    public static final int MASK_NON_CRITICAL_ACK_PEND = 128;

    //The indexes of the array in which the return value of getAllCounts method be stored
    public static final int SYSTEM_WAITING_RTN_COUNT = 0;
    public static final int SYSTEM_WAITING_ACK_COUNT = 1;
    public static final int SYSTEM_CLOSED_COUNT = 2;
    public static final int LOCATION_WAITING_RTN_COUNT = 3;
    public static final int LOCATION_WAITING_ACK_COUNT = 4;
    public static final int LOCATION_CLOSED_COUNT = 5;
    public static final int FILTER_WAITING_RTN_COUNT = 6;
    public static final int FILTER_WAITING_ACK_COUNT = 7;
    public static final int FILTER_CLOSED_COUNT = 8;
    public static final int NUMBER_OF_COUNTS = 9;

    //The listeners that will be notified about the changes in Event Records.
    private static ListenerList<EventRangeListener> eventRangeListeners = new ListenerList<EventRangeListener>();
    private static int incidentGroupCacheSize;
    private static Object[] incidentGroupCache;

    //Bounded map from generation time to the next record id to hand out for that time
    private static Map recordIdLookupMap = new LinkedHashMap(200)
    {
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > 100;
        }
    };
    private static long mostRecentGenerationTime;

    //Bounded map holding the last known alarm for each device/object
    private static Map duplicateAlarmLookupMap = new LinkedHashMap(200)
    {
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > 100;
        }
    };

    /**
     * Only static methods; not to be instantiated.
     */
    private CoreEventRecordManager()
    {
    }

    /**
     * This is a private method for getting the count of all the event records in the database that satisfy the
     * criteria given in the parameters.
     *
     * @param filterMask bitmask that would be applied to the records to match certain Ack/Return pending
     *                   or Closed status.
     * @param filterDbid The dbid of the location, which when compared with the parent_id of geo ancestors returns
     *                   all the events that are below that location.
     * @param levelValue The level value associated with the filterDbid
     * @return The number of records satisfying the criteria.
     */
    private static synchronized int getRecordCount(int filterMask, long filterDbid, int levelValue)
    {
        return getRecordCountForCategories(filterMask, filterDbid, levelValue, Collections.<String>emptyList());
    }

    /**
     * An empty category list places no category restriction, and a dbid and level of 0 mean the
     * whole system. A database error is logged, and the count is reported as 0.
     */
    private static synchronized int getRecordCountForCategories(int filterMask, long filterDbid, int levelValue, List<String> eventCats)
    {
        int count = 0;
        try
        {
            count = CoreDatabaseServer.getEventDB().getRecordCount(filterMask, filterDbid, levelValue, eventCats);
        }
        catch(DatabaseException e)
        {
            if(trace.general) trace.error("Exception while selecting record count");
        }
        return count;
    }

    /**
     * Returns the total number of records in the database.
     *
     * @return The total number of records in the database
     */
    public static int getRecordCount()
    {
        return getRecordCount(0, 0, 0);
    }

    /**
     * This method is to be used by the other packages to get the number of records below a node.
     *
     * @param filterMask The bit mask for ack pending, return pending or Closed
     * @param node       The node whose subtree we are interested in.  Can be the root which means all records.
     * @return The number of matching records in the database.
     */
    public static int getRecordCount(int filterMask, CoreNode node)
    {
        // The level is found from the node's dbid. The root node has the dbid that matches all
        // records.
        long filterDbid = node.getDbid();
        int levelValue = CoreNodeUtility.getLevelFromTreeRoot(filterDbid);
        return getRecordCount(filterMask, filterDbid, levelValue);
    }

    public static synchronized AlarmData getOldestUnackedRecord(long locationDbid, List catRefNames) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().getOldestUnackedAlarm(locationDbid, catRefNames);
        }
        catch(DatabaseException e)
        {
            throw new CoreEventRecordException(e.getMessage(), e);
        }
    }

    /**
     * This method returns the requested number of Event Records starting from the record ID supplied as a start record
     * id in the EventFilter object.  The filter object is used for filtering the return values.
     *
     * @param filter The Filter object which has all the filter parameters.
     * @param count  The number of records to be returned.  If the count is 0 and a start id is set then only the
     *               record with the specified start id is selected.
     * @return List of Event Records that need to be returned.
     */
    public static synchronized List getRecords(EventFilter filter, int count)
    {
        if(trace.verbose) trace.info("Entering getRecords(EventFilter, int[], int) method. count :" + count);

        final List eventsList = new ArrayList();

        try
        {
            // A count of 0 with no start id goes to the scan below. The processor still adds the
            // first record it receives, because the size check comes after the add.
            if(count == 0 && filter.getStartRecordId() != 0)
            {
                //The user wants to see only the record pointed by the start recordID.
                CoreEventRecord record =
                    CoreDatabaseServer.getEventDB().selectEventRecord(filter.getStartRecordId());
                eventsList.add(record);
            }
            else
            {
                try
                {
                    CoreDatabaseServer.getEventDB().processEventRecords(filter, count,
                                                                        new EventDB.EventRecordProcessor()
                                                                        {
                                                                            public boolean process(CoreEventRecord record)
                                                                            {
                                                                                eventsList.add(record);
                                                                                return eventsList.size() < count;
                                                                            }
                                                                        });
                }
                catch(DatabaseException e)
                {
                    // Rethrown so that database errors reach the outer handler. Any other
                    // exception from the scan is logged here, and the partial list is kept.
                    throw e;
                }
                catch(Exception e)
                {
                    if(trace.general)
                        trace.error("Unexpected exception selecting records from database.", e);
                }
            }
        }
        catch(DatabaseException e)
        {
            if(trace.general) trace.error("Exception selecting records from database.", e);
        }

        if(trace.verbose)
            trace.info("Exiting getRecords(EventFilter, int[], int) method. Result count: " + eventsList.size());

        return eventsList;
    }


    /**
     * This method works in conjunction with another method in class EventInfo and sets all
     * the count numbers in the EventInfo from the database.
     *
     * @param eventInfo The EventInfo object whose counts have to be updated.
     * @throws CoreEventRecordException if there was an exception talking to the database.
     */
    static synchronized void setEventInfoCountsFromDb(EventInfo eventInfo) throws CoreEventRecordException
    {
        try
        {
            CoreDatabaseServer.getEventDB().setCountsInEventInfo(eventInfo);

        }
        catch(DatabaseException e)
        {
            String msg = "Database Exception occured while setting counts in EventInfo " + e.toString();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * Sums counts over every event root location of the operator, running four database counts per
     * location.
     */
    static synchronized void setEventInfoCountsFromDbForOperator(OperatorEventInfoData data)
    {
        int totalCriticalAckPend = 0;
        int totalNonCriticalAckPend = 0;
        int totalReturnPend = 0;
        int totalClosed = 0;
        for(Long locDbid : data.determiner.getEventRootLocations())
        {
            int levelValue = CoreNodeUtility.getLevelFromTreeRoot(locDbid);
            totalCriticalAckPend += getRecordCount(MASK_CRITICAL_ACK_PEND, locDbid, levelValue);
            totalNonCriticalAckPend += getRecordCount(MASK_NON_CRITICAL_ACK_PEND, locDbid, levelValue);
            totalReturnPend += getRecordCount(MASK_RETURN_PEND, locDbid, levelValue);
            totalClosed += getRecordCount(MASK_CLOSED, locDbid, levelValue);
        }
        data.criticalAckPend = totalCriticalAckPend;
        data.nonCriticalAckPend = totalNonCriticalAckPend;
        data.totalReturnPend = totalReturnPend;
        data.totalClosed = totalClosed;
    }

    /**
     * This method returns the total number of Ack Pending, Return Pending and Closed events in the system and the
     * number of those which satisfy the filter criteria
     *
     * @param filter      The EventFilter being used
     * @param totalEvents This parameter is used for returning the total number of records in different categories.
     */
    public static synchronized void getAllCounts(EventFilter filter, int[] totalEvents)
    {
        //The system counts come from the EventInfo.
        EventInfo eventInfo = EventInfo.getInfo();

        totalEvents[SYSTEM_WAITING_RTN_COUNT] = eventInfo.getTotalReturnPending();
        totalEvents[SYSTEM_WAITING_ACK_COUNT] = eventInfo.getTotalAckPending();
        totalEvents[SYSTEM_CLOSED_COUNT] = eventInfo.getTotalClosed();

        boolean isOnGeoRoot = filter.getIsOnGeoRoot();
        // At the geo root, the location counts equal the system counts. The database is queried
        // only when categories narrow the filter.
        if(isOnGeoRoot)
        {
            totalEvents[LOCATION_WAITING_RTN_COUNT] = totalEvents[SYSTEM_WAITING_RTN_COUNT];
            totalEvents[LOCATION_WAITING_ACK_COUNT] = totalEvents[SYSTEM_WAITING_ACK_COUNT];
            totalEvents[LOCATION_CLOSED_COUNT] = totalEvents[SYSTEM_CLOSED_COUNT];
            List<String> categories = filter.getAlarmTypes();
            if(categories.isEmpty())
            {
                totalEvents[FILTER_WAITING_RTN_COUNT] = totalEvents[SYSTEM_WAITING_RTN_COUNT];
                totalEvents[FILTER_WAITING_ACK_COUNT] = totalEvents[SYSTEM_WAITING_ACK_COUNT];
                totalEvents[FILTER_CLOSED_COUNT] = totalEvents[SYSTEM_CLOSED_COUNT];
            }
            else
            {
                totalEvents[FILTER_WAITING_RTN_COUNT] = getRecordCountForCategories(MASK_RETURN_PEND, 0, 0, categories);
                totalEvents[FILTER_WAITING_ACK_COUNT] = getRecordCountForCategories(MASK_ACK_PEND, 0, 0, categories);
                totalEvents[FILTER_CLOSED_COUNT] = getRecordCountForCategories(MASK_CLOSED, 0, 0, categories);
            }
        }
        else
        {
            int filterDbid = filter.getLocationDbid();

            int levelValue = CoreNodeUtility.getLevelFromTreeRoot(filterDbid);

            if(trace.verbose) trace.info("Filter Dbid is :" + filterDbid + ", levelValue is :" + levelValue);
            //The location counts use only the location; the filter counts use location and category.
            totalEvents[LOCATION_WAITING_RTN_COUNT] = getRecordCount(MASK_RETURN_PEND, filterDbid, levelValue);
            totalEvents[LOCATION_WAITING_ACK_COUNT] = getRecordCount(MASK_ACK_PEND, filterDbid, levelValue);
            totalEvents[LOCATION_CLOSED_COUNT] = getRecordCount(MASK_CLOSED, filterDbid, levelValue);

            List<String> categories = filter.getAlarmTypes();
            totalEvents[FILTER_WAITING_RTN_COUNT] = getRecordCountForCategories(MASK_RETURN_PEND, filterDbid, levelValue, categories);
            totalEvents[FILTER_WAITING_ACK_COUNT] = getRecordCountForCategories(MASK_ACK_PEND, filterDbid, levelValue, categories);
            totalEvents[FILTER_CLOSED_COUNT] = getRecordCountForCategories(MASK_CLOSED, filterDbid, levelValue, categories);
        }
    }

    private static class DuplicateAlarmHolder
    {
        long generationTime;
        int toState;
        String messageText;

        public DuplicateAlarmHolder(long generationTime, int toState, String messageText)
        {
            this.generationTime = generationTime;
            this.toState = toState;
            this.messageText = messageText;
        }
    }


    /**
     * Decides whether an incoming alarm repeats one already seen for the same device/object. It
     * first checks the in-memory map, then the database. Unlike most methods here, it is not
     * synchronized, so it reads and writes the static maps without the class lock.
     */
    public static boolean isDuplicateAlarm(CoreEventRecord eventRecord) throws CoreEventRecordException
    {
        long alarmGenTime = eventRecord.getGenerationTime().getTime();
        int alarmToState = eventRecord.getToState();
        String messageText = eventRecord.getMessageText();

        // The first alarm seen seeds the high-water mark. Because its time is then not greater
        // than the mark, it goes through the lookup path below.
        if(mostRecentGenerationTime == 0)
            mostRecentGenerationTime = alarmGenTime;

        // Any alarm newer than everything seen so far cannot be a repeat. Its details are
        // remembered, and it is reported as new without a database query.
        if(alarmGenTime > mostRecentGenerationTime)
        {
            mostRecentGenerationTime = alarmGenTime;
            DuplicateAlarmHolder holder = new DuplicateAlarmHolder(alarmGenTime, alarmToState, messageText);
            long key = makeKey(eventRecord.getDevice(), eventRecord.getObject());
            duplicateAlarmLookupMap.put(key, holder);
            return false;
        }
        
        long key = makeKey(eventRecord.getDevice(), eventRecord.getObject());
        DuplicateAlarmHolder holder = (DuplicateAlarmHolder)duplicateAlarmLookupMap.get(key);
        if(holder != null)
        {
            // A repeat needs the same generation time and the same to-state. A remembered message
            // text of null matches any incoming text. Otherwise the texts must be equal.
            if(holder.generationTime == alarmGenTime && holder.toState == alarmToState)
            {
                if(holder.messageText == null)
                    return true;
                else if(holder.messageText.equals(messageText))
                    return true;
            }
            // Not a repeat: the holder is overwritten, so the next comparison for this key uses
            // this alarm.
            holder.generationTime = alarmGenTime;
            holder.toState = alarmToState;
            holder.messageText = messageText;
            return false;
        }

        holder = new DuplicateAlarmHolder(alarmGenTime, alarmToState, messageText);
        duplicateAlarmLookupMap.put(key, holder);

        try
        {
            // With no event database available, an alarm not found in memory is treated as new.
            if(CoreDatabaseServer.getEventDB() == null)
                return false;
            else
                return CoreDatabaseServer.getEventDB().isDuplicateAlarm(eventRecord);
        }
        catch(DatabaseException e)
        {
            throw new CoreEventRecordException(e.getMessage(), e);
        }
    }

    /**
     * This method adds the Event record object supplied as a parameter to the database and sets
     * its recordID, incidentStartRecordID and, where known, incidentEndRecordID.
     *
     * @param record The CoreEventRecord to be added to the database.
     * @throws CoreEventRecordException If exception occurred while reading or writing to the database
     */
    public static synchronized void addRecord(CoreEventRecord record) throws CoreEventRecordException
    {
        long startTiming = 0;

        if(trace.verbose) startTiming = System.currentTimeMillis();

        CoreEventRecord[] oldRecordsInIncident = null;
        CoreEventRecord[] newRecordsInIncident = null;

        record.setRecordID(obtainRecordID(record));

        //A record of type 6 is an incident of its own
        if(record.getRecordType() == 6)
        {
            record.setIncidentStartRecordID(record.getRecordID());
            record.setIncidentEndRecordID(record.getRecordID());
        }
        else
        {
            // This is the cached or stored start of the open incident for this device/object, or
            // this record's own id when none is open.
            record.setIncidentStartRecordID(obtainIncidentStartRecordID(record));
            // A to-state of 0 ends the incident at this record. Earlier records in the same
            // incident are returned with this record's id and generation time.
            if(record.getToState() == 0) //checking for return to normal
            {
                record.setIncidentEndRecordID(record.getRecordID());
                record.setReturnTime(record.getGenerationTime());

                // When the incident started at this record, there are no earlier records to
                // update. The two arrays then stay null, and the loops below are skipped.
                if(record.getIncidentStartRecordID() != record.getRecordID())
                {
                    //If we got incidentStartRecId different than record.recordId then *some records* in the incident
                    //have to be made RTN. We find the records first and then update them everytime. In a case where
                    //we don't find any records to be RTN'd this part of the code will anyways run.
                    try
                    {
                        oldRecordsInIncident = CoreDatabaseServer.getEventDB().selectRecordsInIncident(record);
                        newRecordsInIncident = returnRecordsInIncident(oldRecordsInIncident, record);
                    }
                    catch(DatabaseException e)
                    {
                        String msg = "Error selecting incidents in record. " + e.toString();
                        if(trace.general) trace.error(msg);
                        throw new CoreEventRecordException(msg);
                    }
                }

                //We are returning to normal.  There can not be any more value in the cache against this
                //device/object.  Just report the fact that we have seen a return to normal so that the next time
                //we don't even look in the database.
                putIncidentGroupInCache(record.getDevice(), record.getObject(), 1);
            }
            else if(!record.getReturnExpected())
            {
                record.setIncidentEndRecordID(record.getRecordID());
            }
            else if(record.getReturnPending())
            {
                // This record represents the start of a new incident or perhaps the start of something
                // not represented by the others in the cache already.
                putIncidentGroupInCache(record.getDevice(), record.getObject(), record.getIncidentStartRecordID());
            }
        }

        record.computeToDoSort();

        try
        {
            // true is passed here, unlike insertInDB, which passes false for records that still
            // need further treatment.
            CoreDatabaseServer.getEventDB().insertEventRecord(record, true);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception inserting Event Record in database. " + e.toString();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        boolean incident_closed = false;
        if(record.getClosed())
        {
            incident_closed = tryToCloseIncidentGroup(record, record.getReceiptTime());
        }

        EventInfo.getInfo().alarmAdded(record);

        List ecns = new ArrayList(1);

        addECN(ecns, record, 0);

        // Both arrays come from returnRecordsInIncident and have the same length, so index i pairs
        // each record's before and after state.
        if(record.getToState() == 0 && oldRecordsInIncident != null)
        {
            final int size = oldRecordsInIncident.length;
            for(int i = 0; i < size; i++)
            {
                addECN(ecns, oldRecordsInIncident[i], 5);
                addECN(ecns, newRecordsInIncident[i], 6);
            }
        }

        // Closed-incident notifications are sent from clones, so the records already queued above
        // keep their unclosed state.
        if(incident_closed && newRecordsInIncident != null)
        {
            final int size = oldRecordsInIncident.length;
            for(int i = 0; i < size; i++)
            {
                CoreEventRecord closedClone = (CoreEventRecord)newRecordsInIncident[i].clone();
                closedClone.setIncidentClosedTime(record.getReceiptTime());
                addECN(ecns, closedClone, 9);
            }
        }

        informEventRangeListeners(ecns);

        if(trace.verbose)
            trace.info("Total time to add event record ---> " + (System.currentTimeMillis() - startTiming) + " msecs.");
    }

    /**
     * Wraps the record in an unmodifiable view, so listeners cannot change the record that later
     * notifications are built from.
     */
    private static void addECN(List ecns, CoreEventRecord record, int ecnType)
    {
        ecns.add(new EventChangeNotification(new CoreEventRecordUnmodifiable(record), ecnType));
    }

    /**
     * This is the first step in adding a record to the database.  We find the max recordID for
     * the same generation time and set the recordID to that +1.  If there are no records found for the same generation
     * time we set the recordId to the generation time*1000.  This way if we receive more than one events with the same
     * generation time then we will be able to add them to the database.
     *
     * @param record The event record which is to be added to the database.
     * @return The new recordID.
     * @throws CoreEventRecordException If the database returns exception or if we receive too many alarms with the same
     *                                  generation time= we throw an exception.
     */
    private static long obtainRecordID(CoreEventRecord record) throws CoreEventRecordException
    {
        try
        {
            long genTime = record.getGenerationTime().getTime();

            class MutableLong
            {
                public long value;

                MutableLong(long value)
                {
                    this.value = value;
                }
            }

            // The map is keyed by the Date object. Date equality compares the millisecond value,
            // so records with equal generation times share one counter.
            MutableLong nextId = (MutableLong)recordIdLookupMap.get(record.getGenerationTime());
            // On a cache miss, the counter restarts from the database. It continues after the
            // largest stored id for this time, or begins at genTime*1000 when none exist. This
            // also covers times evicted from the 100-entry map.
            if(nextId == null)
            {
                long maxRecID = CoreDatabaseServer.getEventDB().getMaxRecordID(genTime);

                if(maxRecID != 0)
                    nextId = new MutableLong(maxRecID + 1);
                else
                    nextId = new MutableLong(genTime * 1000);

                recordIdLookupMap.put(record.getGenerationTime(), nextId);
            }

            // The next id would fall into the next millisecond's range. For example, for time 1700
            // the next value would be 1701000. The record is refused rather than colliding with
            // ids of a later generation time.
            if(nextId.value >= ((genTime + 1) * 1000))
            {
                throw new CoreEventRecordException("More than 1000 events received with the same generation time.  "
                    + "The database is not designd to handle this case.");
            }

            // Post-increment: this record gets the current value, and the counter moves on for the
            // next record with the same time.
            return nextId.value++;
        }
        catch(DatabaseException e)
        {
            String msg = "Exception reading from database. " + e.toString();
            if(trace.general) trace.error(msg);
            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * We get the record which has to be added and find its incidentStartRecordID, first from the cache and then
     * from the database.  If none is found, or the cache shows a return to normal, the record starts a new incident.
     *
     * @param record Reference record whose incidentStartRecordID has to be found.
     * @return The incident startRecordID that was assigned to this incident.
     * @throws CoreEventRecordException if database reports any errors.
     */
    private static long obtainIncidentStartRecordID(CoreEventRecord record) throws CoreEventRecordException
    {
        int deviceId = record.getDevice();
        int objectId = record.getObject();

        long incidentStartID = findIncidentGroupInCache(deviceId, objectId);

        if(incidentStartID == 0)
        {
            if(trace.verbose)
                trace.info("Cache miss!!  Going to database to obtain Incident Start recordId."
                    + "  record.toState=" + record.getToState());

            try
            {
                incidentStartID = CoreDatabaseServer.getEventDB().getIncidentStartRecordID(record);
                if(incidentStartID == 0)
                {
                    incidentStartID = record.getRecordID();
                }
            }
            catch(DatabaseException e)
            {
                String msg = "Exception reading from database. " + e.toString();
                if(trace.general) trace.error(msg);
                throw new CoreEventRecordException(msg);
            }
        }
        else if(incidentStartID == 1)
        {
            incidentStartID = record.getRecordID();
        }

        return incidentStartID;
    }

    /**
     * The referenceRecord is a return to normal.  Now we mark in the database all the records
     * that are in the same incident as returned. Here we know the old and new records in the incident.  So we just make
     * an array of new records as a return value of this method while updating all of them in the database.  Also
     * informing the EventInfo class about the changes of status.
     *
     * @param oldRecordsInIncident All the records that have to be updated as a part of this incident.
     * @param referenceRecord      The return to normal record against which all the records in oldRecordsInIncident
     *                             have to be returned.
     * @return  The new records that have been put into the database, just in case someone wants to send them out as
     *          ECN.
     * @throws CoreEventRecordException if the updating the records fail in database.
     */
    private static CoreEventRecord[]
        returnRecordsInIncident(CoreEventRecord[] oldRecordsInIncident, CoreEventRecord referenceRecord)
        throws CoreEventRecordException
    {
        int size = oldRecordsInIncident.length;

        CoreEventRecord[] newRecordsInIncident = new CoreEventRecord[size];

        for(int i = 0; i < size; i++)
        {
            CoreEventRecord aRecord = oldRecordsInIncident[i];

            CoreEventRecord newRecord = (CoreEventRecord)aRecord.clone();
            newRecord.setIncidentEndRecordID(referenceRecord.getRecordID());
            newRecord.setReturnTime(referenceRecord.getGenerationTime());
            newRecord.computeToDoSort();

            recordRTNInDB(newRecord);

            EventInfo.getInfo().alarmReturnedToNormal(aRecord, newRecord);
            newRecordsInIncident[i] = newRecord;
        }

        return newRecordsInIncident;
    }

    /**
     * This is a helper method to notify modules that event records have been changed in some way, such as adding the
     * new event records or a change in their record status.
     */
    private static void informEventRangeListeners(List ecns)
    {
        for(EventRangeListener listener : eventRangeListeners)
        {
            try
            {
                listener.changedRecords(ecns);
            }
            catch(Exception e)
            {
                String msg = "Notification of eventRangeListener failed";
                if(trace.on)
                    trace.error(msg, e);
                CJProduct.logFault(msg, e);
            }
        }
    }

    /**
     * This method selects all the EventRecords the meet the specified criteria
     * and returns them in a List.
     *
     * @param locationDbid The Dbid of the location for which the filter is being asked.
     * @param eventCats    A list of event categories to include.
     * @param count        The count of EventRecords requested.
     * @param requestTime  The time at which the request was made.
     * @param critical     Whether critical events are included.
     * @param nonCritical  Whether non critical events are included.
     * @param ackedOnly    Whether only acknowledged events are included.
     * @return The list of EventRecords meeting the criteria.
     * @throws CoreEventRecordException if DatabaseException is given out by the EventDB object.
     */
    public static final synchronized List selectAllEvents(int locationDbid,
                                                          List eventCats,
                                                          int count,
                                                          long requestTime,
                                                          boolean critical,
                                                          boolean nonCritical,
                                                          boolean ackedOnly)
        throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectAllEvents(locationDbid, eventCats, count, requestTime, critical, nonCritical, ackedOnly);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while selecting all events. " + e.toString();
            if(trace.general) trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    public static final synchronized List selectSystemEvents(int count, long requestTime, boolean critical, boolean nonCritical)
        throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectSystemEvents(count, requestTime, critical, nonCritical);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while selecting system events. " + e.toString();
            if(trace.general) trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    public static final synchronized List selectUnackedEvents(int locationDbid, List eventCats,
                                                              int count, long requestTime) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectUnackedEvents(locationDbid, eventCats, count, requestTime);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while selecting unacked events. " + e.toString();
            if(trace.general) trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    public static final synchronized List selectAutoDeleteEvents(int count, long requestTime) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectAutoDeleteEvents(count, requestTime);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while selecting events for auto delete. " + e.toString();
            if(trace.general) trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * Returns the oldest events
     *
     * @param count number of events (at the most) the user requires
     * @return the CoreEventRecord list of oldest events
     */
    public static List selectOldestEvents(int count) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectOldestEvents(count);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while selecting oldest events: " + e.getMessage();

            if(trace.general) trace.error(msg, e);

            throw new CoreEventRecordException(msg, e);
        }
    }

    /**
     * This method selects all the closed EventRecords the meet the specified criteria
     * and returns them in a List.
     *
     * @param locationDbid The Dbid of the location for which the filter is being asked.
     * @param eventCats    A list of event categories to include.
     * @param count        The count of EventRecords requested.
     * @param requestTime  The time at which the request was made.
     * @param critical     Whether critical events are included.
     * @param nonCritical  Whether non critical events are included.
     * @return The list of EventRecords meeting the criteria.
     * @throws CoreEventRecordException if DatabaseException is given out by the EventDB object.
     */
    public static final synchronized List selectClosedEvents(int locationDbid,
                                                             List eventCats,
                                                             int count,
                                                             long requestTime,
                                                             boolean critical,
                                                             boolean nonCritical)
        throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().selectClosedEvents(locationDbid, eventCats, count, requestTime, critical, nonCritical);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while selecting closed events. " + e.toString();
            if(trace.general) trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * This method deletes  the EventRecord object that has the specified id.
     *
     * @param recordID The recordID of the EventRecord object that has to be deleted from the database.
     * @throws CoreEventRecordException Thrown if record fails to get deleted
     */
    public static final synchronized void deleteRecord(long recordID) throws CoreEventRecordException
    {
        if(!recordExists(recordID))
        {
            if(trace.general) trace.info("Record might have been already deleted");
            return;
        }

        CoreEventRecord oldRecord = selectRecord(recordID);

        try
        {
            CoreDatabaseServer.getEventDB().deleteEventRecord(oldRecord);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while deleting record. " + e.getMessage();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        try
        {
            //close the incident if it can be closed after deleting this record
            if(!oldRecord.getIncidentClosed() && CoreDatabaseServer.getEventDB().incidentCanBeClosed(oldRecord))
            {
                closeIncident(oldRecord, new Date());
            }
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while closing the incident. " + e.getMessage();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        List deletedRecords = new ArrayList(1);
        deletedRecords.add(oldRecord);

        notifyDeletedEvents(deletedRecords);
    }

    public static final synchronized int deleteAllRecords(int locationDbid,
                                                          List eventCats,
                                                          int count,
                                                          long deleteTime, boolean affectCritical, boolean affectNonCritical)
        throws CoreEventRecordException
    {
        List deletedRecords;
        try
        {
            deletedRecords = CoreDatabaseServer.getEventDB().deleteAllEventRecords(locationDbid, eventCats, count, deleteTime, affectCritical, affectNonCritical);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while deleting all event records. " + e.toString();
            if(trace.general) trace.error(msg);
            throw new CoreEventRecordException(msg);
        }

        // A delete-everything notification is sent only for the whole system with no category
        // filter. It is also sent only when fewer than count records were removed, meaning nothing
        // was left to delete. Otherwise each deleted record is reported individually.
        if(eventCats.isEmpty() && CoreNodeUtility.isGeoRoot(locationDbid))
        {
            if(deletedRecords.size() < count)
                notifyDeleteAllEvents();
        }
        else
        {
            notifyDeletedEvents(deletedRecords);
        }

        return deletedRecords.size();
    }

    public static final synchronized int deleteClosedRecords(int locationDbid,
                                                             List eventCats,
                                                             int count,
                                                             long deleteTime, boolean affectCritical,
                                                             boolean affectNonCritical)
        throws CoreEventRecordException
    {
        List deletedRecords;

        try
        {
            deletedRecords = CoreDatabaseServer.getEventDB().deleteClosedEventRecords(locationDbid, eventCats, count, deleteTime, affectCritical, affectNonCritical);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while deleting closed events." + e.toString();
            if(trace.general) trace.error(msg);
            throw new CoreEventRecordException(msg);
        }

        notifyDeletedEvents(deletedRecords);

        return deletedRecords.size();
    }

    public static final synchronized int deleteSystemRecords(int count, long deleteTime, boolean affectCritical, boolean affectNonCritical)
        throws CoreEventRecordException
    {
        List deletedRecords;

        try
        {
            deletedRecords = CoreDatabaseServer.getEventDB().deleteSystemEventRecords(count, deleteTime, affectCritical, affectNonCritical);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while deleting system event records. " + e.toString();
            if(trace.general) trace.error(msg);
            throw new CoreEventRecordException(msg);
        }

        notifyDeletedEvents(deletedRecords);

        return deletedRecords.size();
    }

    public static final synchronized void deleteEventsInList(List deletedRecords) throws CoreEventRecordException
    {
        try
        {
            CoreDatabaseServer.getEventDB().deleteEventsInList(deletedRecords);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while deleting events :" + e;
            if(trace.general) trace.error(msg, e);

            throw new CoreEventRecordException(msg);
        }

        //An empty list still sends out an ECN with zero deleted events in it.
        notifyDeletedEvents(deletedRecords);
    }

    /**
     * Sends one notification built from a blank record, rather than one per deleted record.
     */
    private static void notifyDeleteAllEvents()
    {
        EventInfo.getInfo().allAlarmsDeleted();
        CoreEventRecord dummyRecord = new CoreEventRecord();
        List ecns = new ArrayList(1);
        addECN(ecns, dummyRecord, 4);
        informEventRangeListeners(ecns);
    }

    private static void notifyDeletedEvents(List records)
    {
        EventInfo.getInfo().alarmsDeleted(records);
        List ecns = new ArrayList(records.size());
        for(int i = 0; i < records.size(); i++)
        {
            addECN(ecns, (CoreEventRecord)records.get(i), 1);
        }
        informEventRangeListeners(ecns);
    }

    /**
     * This method Acknowledges an Event, and it also updates the database.
     *
     * @param recordID     The recordID of the event record to be acknowledged.
     * @param operatorDbid The dbid of the operator who acknowledged the event
     * @param ackTimeInTz  The time of the acknowledgement.
     * @param comments     Comments that the user wants to give while acknowledging the events.
     * @throws CoreEventRecordException If the record does not exist or the database reports an error.
     */
    public static synchronized void ackRecord(long recordID, long operatorDbid, Date ackTimeInTz, String comments)
        throws CoreEventRecordException
    {
        CoreEventRecord oldRecord = selectRecord(recordID);

        if(!oldRecord.getAckPending())
        {
            if(trace.general) trace.info("ACK not pending for the record");
            return;
        }

        CoreEventRecord ackRecord = (CoreEventRecord)oldRecord.clone();

        ackRecord.setAckTime(ackTimeInTz);
        ackRecord.setAckOperatorDbid(operatorDbid);
        ackRecord.setComments(comments);
        ackRecord.computeToDoSort();

        try
        {
            CoreDatabaseServer.getEventDB().ackRecord(ackRecord);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while acknowledging event record. " + e.toString();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        List ecns = new ArrayList(2);
        addECN(ecns, oldRecord, 7);
        addECN(ecns, ackRecord, 8);

        if(ackRecord.getClosed())
        {
            // try to close the incident
            Date ackTime = ackRecord.getAckTime();
            boolean incident_closed = tryToCloseIncidentGroup(ackRecord, ackTime);
            // If the whole incident closed, every record in it is reported with the ack time as
            // the close time. Otherwise only this record is reported as closed.
            if(incident_closed)
            {
                try
                {
                    CoreEventRecord[] oldRecordsInIncident = CoreDatabaseServer.getEventDB().selectRecordsInIncident(ackRecord);

                    final int length = oldRecordsInIncident.length;
                    for(int i = 0; i < length; i++)
                    {
                        CoreEventRecord rec = oldRecordsInIncident[i];
                        rec.setIncidentClosedTime(ackTime);
                        addECN(ecns, rec, 9);
                    }
                }
                catch(DatabaseException e)
                {
                    String msg = "Error selecting incidents in record. " + e.toString();
                    if(trace.general) trace.error(msg);
                    throw new CoreEventRecordException(msg);
                }
            }
            else
                addECN(ecns, ackRecord, 9);
        }

        EventInfo.getInfo().alarmAcked(oldRecord, ackRecord);

        informEventRangeListeners(ecns);
    }

    /**
     * This method acts as a field acknowledgement which is also called override acknowledgement.  This method in turn
     * calls the EventDB objects fieldAckRecord method.
     *
     * @param recordID The recordID for which the field acknowledgement has to be provided.
     * @throws CoreEventRecordException In cases when EventDB returns an exception or if the record has already
     *                                  been acknowledged.
     */
    public static synchronized void fieldAckRecord(long recordID) throws CoreEventRecordException
    {
        CoreEventRecord oldRecord = selectRecord(recordID);

        CoreEventRecord newRecord = (CoreEventRecord)oldRecord.clone();

        newRecord.setFieldAckPending(false);
        newRecord.computeToDoSort();

        int status;
        try
        {
            status = CoreDatabaseServer.getEventDB().fieldAckRecord(newRecord);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while field acknowledgement of record. " + e.toString();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        // Any status other than 1 is treated as the record not being updated.
        if(status != 1)
            throw new CoreEventRecordException("Record might have already been acknowledged in field");

        if(newRecord.getClosed())
        {
            tryToCloseIncidentGroup(newRecord, new Date());
        }

        List ecns = new ArrayList(1);
        addECN(ecns, newRecord, 2);
        informEventRangeListeners(ecns);
    }

    /**
     * Returns the EventInfo object that holds the alarm related counts for the System.
     *
     * @return the eventInfo Object that contains the ALARM counts for the System at that moment
     */
    public static synchronized EventInfo getEventInfo()
    {
        return EventInfo.getInfo();
    }

    /**
     * This method would just insert the CoreEventRecord passed in the database.  The record is not complete
     * in any case and needs further treatment.
     *
     * @param record The event record that has to be put in database.
     */
    public static synchronized void insertInDB(CoreEventRecord record)
    {
        // Database errors are swallowed, so the caller cannot tell whether the insert happened.
        try
        {
            CoreDatabaseServer.getEventDB().insertEventRecord(record, false);
        }
        catch(DatabaseException e)
        {
            //Errors are ignored.
        }
    }

    /**
     * This method is used to add new listeners who might be interested in knowing about the additions and changes made
     * to the alarms.  Listeners already in the list are not added twice.
     *
     * @param ctx The object which is interested in listening to changes in the event record.
     */
    public static void registerRangeListener(EventRangeListener ctx)
    {
        // Registering the same listener twice has no effect.
        eventRangeListeners.addIfNew(ctx);
    }

    /**
     * This method is used to unregister eventRangeListeners that have announced that they are no longer interested in
     * receiving notifications about the changes in alarms.
     *
     * @param ctx The object that won't be listening to notifications about alarms.
     */
    public static void unregisterRangeListener(EventRangeListener ctx)
    {
        eventRangeListeners.remove(ctx);
    }

    /**
     * This method will try to check if the incident group of record can be closed .  And if so then will
     * close the incident.
     */
    private static boolean tryToCloseIncidentGroup(CoreEventRecord record, Date closeDate)
        throws CoreEventRecordException
    {
        try
        {
            if(!CoreDatabaseServer.getEventDB().incidentCanBeClosed(record))
                return false;

            closeIncident(record, closeDate);
            return true;
        }
        catch(DatabaseException e)
        {
            String msg = "Database Exception occured while closing incident. " + e.toString();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }
    }

    private static void closeIncident(CoreEventRecord record, Date closeDate)
        throws CoreEventRecordException
    {
        if(trace.verbose) trace.info("Entering closeIncident(CoreEventRecord, Date) method");

        // The close time is set on the caller's record before the database call and cleared again
        // on failure. The record therefore only shows a close time when the close was stored.
        record.setIncidentClosedTime(closeDate);

        try
        {
            CoreDatabaseServer.getEventDB().closeIncident(record);
        }
        catch(DatabaseException e)
        {
            String msg = "Database Exception occured while closing incident. " + e.toString();
            if(trace.general) trace.error(msg);
            record.setIncidentClosedTime(null);
            throw new CoreEventRecordException(msg);
        }

        if(trace.verbose) trace.info("Incident closed successfully.");
        if(trace.verbose) trace.info("Exiting closeIncident(CoreEventRecord, Date) method");
    }

    private static void recordRTNInDB(CoreEventRecord record) throws CoreEventRecordException
    {
        try
        {
            CoreDatabaseServer.getEventDB().recordRTNInDB(record);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while returning Event Record to Normal in database. " + e.toString();
            if(trace.general) trace.error(msg);
            throw new CoreEventRecordException(msg);
        }
    }

    /**
     * This method selects the Event record whose recordID has been supplied to it
     * and returns it.
     * It throws an exception if the entry does not exist or if the database returns an exception for the SELECT query.
     *
     * @param recordID The recordID of the EventRecord object that needs to be returned.
     * @return The EventRecord object matching the query.
     * @throws CoreEventRecordException Thrown if the record does not exist in the database or the database returns some error.
     */
    public static CoreEventRecord selectRecord(long recordID) throws CoreEventRecordException
    {
        CoreEventRecord record;

        try
        {
            record  = CoreDatabaseServer.getEventDB().selectEventRecord(recordID);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while selecting record " + recordID + " from database" + e.toString();
            if(trace.general) trace.error(msg);

            throw new CoreEventRecordException(msg);
        }

        // A missing record is an error here, unlike recordExists, which lets the caller test
        // first.
        if(record == null)
            throw new CoreEventRecordException("Record does not exist in database");

        return record;
    }

    private static boolean recordExists(long recordID) throws CoreEventRecordException
    {
        try
        {
            return CoreDatabaseServer.getEventDB().recordExists(recordID);
        }
        catch(DatabaseException e)
        {
            String msg = "Exception while checking for record :" + recordID;
            if(trace.general)
                trace.error(msg, e);

            throw new CoreEventRecordException(msg + e);
        }
    }

    /**
     * Sets up the empty incident group cache; to be called at startup.
     */
    public static void initialize()
    {
        // The cache size is read once from the product properties, with a default of 10000 slots.
        // It is fixed for the life of the table. Calling this again replaces the table with an
        // empty one.
        incidentGroupCacheSize = CJProduct.getIntProperty("event.incidentgroupcachesize", 10000);
        incidentGroupCache = new Object[incidentGroupCacheSize];
    }


    /**
     * Looks up the cached incident start record id for a device/object, using open addressing.
     *
     * @param deviceId the id of device of the alarm
     * @param objectId the id of the object of the alarm
     * @return the cached value, 1 after a return to normal, or 0 if nothing is cached
     */
    private static long findIncidentGroupInCache(int deviceId, int objectId)
    {
        long key = makeKey(deviceId, objectId);
        // initialize() must have run first, because incidentGroupCacheSize is the divisor here. A
        // size of 0 would throw ArithmeticException.
        final int hashCode = makeHashCode(deviceId, objectId) % incidentGroupCacheSize;
        int i = hashCode;

        do
        {
            IncidentGroupCacheHolder holder = (IncidentGroupCacheHolder)incidentGroupCache[i];

            if(holder == null)
                return 0;

            if(holder.key == key)
                return holder.value;

            i = (i + 1) % incidentGroupCacheSize;
        }
        while(i != hashCode);

        return 0;
    }


    /**
     * Stores or updates the cached value for a device/object, using the same probe order as
     * findIncidentGroupInCache. Entries are never removed; only their values change. That is why
     * an empty slot reliably ends a lookup.
     */
    private static void putIncidentGroupInCache(int deviceId, int objectId, long recordId)
    {
        long key = makeKey(deviceId, objectId);
        final int hashCode = makeHashCode(deviceId, objectId) % incidentGroupCacheSize;
        int i = hashCode;
        int firstGoodSlot = -1;

        do
        {
            IncidentGroupCacheHolder holder = (IncidentGroupCacheHolder)incidentGroupCache[i];

            if(holder == null)
            {
                firstGoodSlot = i;
                break;
            }

            // An existing key is updated in place, so each device/object pair occupies at most one
            // slot.
            if(holder.key == key)
            {
                holder.value = recordId;
                return;
            }

            i = (i + 1) % incidentGroupCacheSize;
        }
        while(i != hashCode);

        // Every slot is occupied by some other key. The home slot's holder is reused, which evicts
        // that key. A later lookup for the evicted key misses and falls back to the database.
        if(firstGoodSlot == -1)
        {
            //Cache is full: overwrite the entry in the home slot
            final String msg = "IncidentGroupCache full!  Might want to edit core.properties"
                + " and uncomment the line: #event.incidentgroupcachesize = 25000";
            if(trace.general)
                trace.error(msg);

            IncidentGroupCacheHolder holder = (IncidentGroupCacheHolder)incidentGroupCache[hashCode];
            holder.key = key;
            holder.value = recordId;
        }
        else
        {
            incidentGroupCache[firstGoodSlot] = new IncidentGroupCacheHolder(key, recordId);
        }
    }

    /**
     * Packs the device id into the upper 32 bits and the object id into the lower 32 bits. This
     * gives one long that serves as both the incident group cache key and the duplicate alarm key.
     * For example, device 3 and object 5 give 0x0000000300000005.
     */
    private static long makeKey(int deviceId, int objectId)
    {
        return (((long)deviceId << 32)) | objectId;
    }

    /**
     * Spreads device/object pairs over the incident group cache. The object id has its two 16-bit
     * halves swapped before the XOR, so low object bits mix with high device bits and the reverse.
     * For example, 0x00010002 becomes 0x00020001. The final mask clears the sign bit so that the
     * caller's "% incidentGroupCacheSize" always gives a valid, non-negative slot index.
     */
    private static int makeHashCode(int deviceId, int objectId)
    {
        final int wordSwappedObjectId = (objectId << 16) | (objectId >>> 16);
        return (deviceId ^ wordSwappedObjectId) & 0x7fffffff;
    }

    private static class IncidentGroupCacheHolder
    {
        public long key;
        public long value;

        IncidentGroupCacheHolder(long key, long value)
        {
            this.key = key;
            this.value = value;
        }
    }
}
