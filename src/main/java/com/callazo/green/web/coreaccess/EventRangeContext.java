/*
 * Keeps, for one user session, a sorted window of event records that match a filter, along with
 * nine pending and closed counters, and queues every change made to that window so a client can
 * collect it. setupContext builds the EventView and EventFilter from an EventContext.
 * addRecordsToCache then merges batches in, placing each record by binary search under the view's
 * sort order and trimming to maxSize. changedRecords applies incoming notifications to the
 * counters and the window, filling in neighbour ids on each one, and getEventChanges hands the
 * queued notifications over once. All state is guarded by one lock, and after close every method
 * that calls checkHealth throws IllegalStateException.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventChangeNotification;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.event.EventRangeListener;
import com.callazo.green.core.event.EventView;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.events.EventContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class EventRangeContext implements EventRangeListener {
    private static final CJTrace trace = new CJTrace(EventRangeContext.class);

    private EventView view;

    /**
     * Held in the view's sort order, because findRecordInCache binary-searches it with
     * difference().
     */
    private List<CoreEventRecordUnmodifiable> cache;
    /**
     * Upper bound for cache size. It stays zero until setupContext copies ec.maxSize, and it is
     * only set while still zero.
     */
    private int maxSize;
    /**
     * Notifications gathered since the last getEventChanges. A type 4 notification replaces the
     * list, and close sets it to null.
     */
    private ArrayList<EventChangeNotification> changes;


    /**
     * Zero means the edge id is unknown, and the getters then reload it from the event database.
     * It is reset whenever the record at that edge is removed.
     */
    private long startId;
    private long endId;

    /**
     * pos is the cache index last compared and rel is difference(record, cache[pos]): 0 means the
     * record is already present, negative means insert at pos, positive means insert after pos. An
     * empty cache gives pos 0 and rel 1.
     */
    protected class SearchResult {
        public int pos;
        public int rel;

        public SearchResult() {
            pos = 0;
            rel = 0;
        }
    }

    // the counts in this class do not apply any constraints.
    private int systemWaitingForRTNCount;
    /**
     * Whenever changedRecords gets a non-empty list, the three system counts are overwritten from
     * EventInfo. The location and filter counts are instead adjusted one record at a time.
     */
    private int systemWaitingForACKCount;
    private int systemClosedCount;

    private int locationWaitingForRTNCount;   // rtn pending count based on location altone, no related filters
    private int locationWaitingForACKCount;   // ack pending
    private int locationClosedCount;

    private int filterWaitingForRTNCount;     // all the alarm categories applied to location counts.
    private int filterWaitingForACKCount;
    private int filterClosedCount;

    /**
     * Indexed by each state node's numeric KEY attribute. It stays null until setStateText runs,
     * and getStateText then returns null.
     */
    private String[] stateTextArray;

    private CoreDataSession coreDataSession; // the user session that this context exists for.

    /**
     * Guards every mutable field. Methods call one another while holding it, which works because
     * Java monitors are reentrant.
     */
    private final Object lock = new Object();

    private boolean healthy = true;

    /**
     * Holds the KEY of the state node whose reference name is "normal", and stays -1 if no such
     * node exists.
     */
    public int stateNormal = -1; //uninitialized


    /**
     * Yeah there is a constructor without a filter, the object must be "setup" before it can be used.
     *
     * @param session the UserSession within this context will exist. Used to create a CoreDataSession (the context must close this object when done)
     * @throws CoreDatabaseException if the CoreDataSession cannot be properly created.
     */
    public EventRangeContext(UserSession session) throws CoreDatabaseException {
        systemWaitingForRTNCount = 0;
        systemWaitingForACKCount = 0;
        systemClosedCount = 0;
        view = null;
        cache = new ArrayList<>();
        changes = new ArrayList<>();
        maxSize = 0;
        startId = 0;
        endId = 0;

        // Opened last, so if it throws, the constructor fails. close() is what later closes this
        // session.
        coreDataSession = CoreDataSession.open(session);
    }

    /**
     * @noinspection UnusedDeclaration
     */
    public EventRangeContext() {

        // Leaves coreDataSession null. close() checks for that case and skips closing it.
        systemWaitingForRTNCount = 0;
        systemWaitingForACKCount = 0;
        systemClosedCount = 0;
        view = null;
        cache = new ArrayList<>();
        changes = new ArrayList<>();
        maxSize = 0;
        startId = 0;
        endId = 0;

    }

    public CoreDataSession getCoreDataSession() {
        synchronized (lock){
            checkHealth();
            return coreDataSession;
        }
    }

    public boolean isHealthy() {
        synchronized (lock) {
            return healthy;
        }
    }


    /**
     * Returns true if the root location of the events for this eventRangeContext has changed.
     *
     * @param ec the event context
     * @return true if the root location has changed
     */
    public boolean hasLocationChanged(EventContext ec) {
        // Returns true before setupContext has made a view, or when the int-cast location ids
        // differ. Equal ids give true only when they are the system root's dbid. Example: filter
        // 42, ec 42, root 1 gives false, but filter 1 and ec 1 gives true.
        synchronized (lock) {
            checkHealth();
            if (view == null || getFilter() == null)
                return true;

            int oldLocation = getFilter().getLocationDbid();
            if ((int) ec.locationDbid != oldLocation)
                return true;

            // if real root in both situations, the filter ignores location and will be the same
            // so we need to check for the real root rather than if 2 locations match.

            long realRootDbid = coreDataSession.getSystemLocation().getDbid();
            return ec.locationDbid == realRootDbid;
        }
    }

    /**
     * Returns true if the list of categories of the events for this context has changed.
     *
     * @param ec the event context
     * @return true if the categories have changed
     */
    public boolean hasCategoriesChanges(EventContext ec) {
        synchronized (lock) {
            checkHealth();
            if (view == null || getFilter() == null)
                return true;

            // List.equals compares element by element, so the same categories in a different order
            // also count as a change.
            List oldCats = getFilter().getAlarmTypes();
            List newCats = ec.getAlarmTypes();
            return !newCats.equals(oldCats);
        }
    }

    /**
     * Depends on setupContext having created the view.
     */
    public EventFilter getFilter() {
        synchronized (lock) {
            checkHealth();
            return view.getFilter();
        }
    }

    /**
     * A return of 2 is the alarm-list sort that changedRecords handles specially.
     */
    public int getSortView() {
        synchronized (lock) {
            checkHealth();
            return view.getType();
        }
    }

    /**
     * @return the record ID of the first record in the range. This can be the top of the list or the bottom.
     *         The import is it is the id that generated the range. 0 if there is no record that generated the range.
     */
    public long getStartId() {
        synchronized (lock) {
            checkHealth();
            // Loaded lazily. If the query fails it stays 0, so the next call queries again.
            if (startId == 0)
                startId = getFirstRecordId(getFilter());
            return startId;
        }
    }

    /**
     * Database errors are logged and give 0, which callers treat as "no record".
     */
    protected long getFirstRecordId(EventFilter filter) {
        try {
            return CoreDatabaseServer.getEventDB().selectFirstRecordId(filter);
        } catch (DatabaseException e) {
            CJProduct.logFault(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * @return the record ID of the last record in the range.
     *         0 if there is no record that generated the range.
     */
    public long getEndId() {
        synchronized (lock) {
            checkHealth();
            // Loaded lazily, the same way as startId.
            if (endId == 0)
                endId = getLastRecordId(getFilter());
            return endId;
        }
    }

    protected long getLastRecordId(EventFilter filter) {
        try {
            return CoreDatabaseServer.getEventDB().selectLastRecordId(filter);
        } catch (DatabaseException e) {
            CJProduct.logFault(e.getMessage(), e);
        }
        return 0;

    }

    /**
     * Stores the caller's list itself, so that list must already be in sort order. startId and
     * endId are left as they are.
     */
    public void setCache(List<CoreEventRecordUnmodifiable> c) {
        synchronized (lock) {
            checkHealth();
            cache = c;
        }
    }

    public void purgeCache() {
        synchronized (lock) {
            checkHealth();
            // Resetting both edge ids makes the next getStartId and getEndId reread them from the
            // database.
            cache = new ArrayList<>();
            startId = 0;
            endId = 0;
        }
    }

    /**
     * Expects at least nine entries: system RTN, ACK and closed, then the same three for location,
     * then for filter. getCounts returns this same layout.
     */
    public void setCounts(int[] countArray) {
        synchronized (lock) {
            checkHealth();
            systemWaitingForRTNCount = countArray[0];
            systemWaitingForACKCount = countArray[1];
            systemClosedCount = countArray[2];
            locationWaitingForRTNCount = countArray[3];
            locationWaitingForACKCount = countArray[4];
            locationClosedCount = countArray[5];
            filterWaitingForRTNCount = countArray[6];
            filterWaitingForACKCount = countArray[7];
            filterClosedCount = countArray[8];
        }
    }

    public int[] getCounts() {
        synchronized (lock) {
            checkHealth();
            // A new array each call, so callers cannot change the stored counts through it.
            int[] counts = new int[9];
            counts[0] = systemWaitingForRTNCount;
            counts[1] = systemWaitingForACKCount;
            counts[2] = systemClosedCount;
            counts[3] = locationWaitingForRTNCount;
            counts[4] = locationWaitingForACKCount;
            counts[5] = locationClosedCount;
            counts[6] = filterWaitingForRTNCount;
            counts[7] = filterWaitingForACKCount;
            counts[8] = filterClosedCount;
            return counts;
        }
    }

    /**
     * update the count and the cache with events that changed.
     *
     * @param v of EventChangeNotifications, sent to us by CoreEventRecordManager. Ignored if
     *          this object is not healthy.
     */
    public void changedRecords(List v) {
        synchronized (lock) {
            // Uses isHealthy instead of checkHealth, so a closed context drops notifications
            // silently rather than throwing.
            if (!isHealthy()) {
                return;
            }
            // System totals are refreshed once per batch, before any record is looked at.
            if (!v.isEmpty())
                updateAllAccessibleCounts();

            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                EventChangeNotification ecn = (EventChangeNotification) iter.next();
                // this change invalidates everything cached so far
                if (ecn.type == 4) {
                    // Counters are zeroed only for location and filter. The change list becomes
                    // this single notification, and the rest of the batch is skipped by returning.
                    purgeCache();
                    resetLocationCounts();
                    changes = new ArrayList<>();
                    changes.add(ecn);
                    return;
                }
                // Records outside the filter's location subtree change neither counters nor cache.
                if (isInAncestry(ecn.record)) {
                    // Searched before the switch, so both the add and remove branches use the same
                    // position.
                    SearchResult result = findRecordInCache(ecn.record);
                    // Types 0, 6 and 8 are handled as additions and 1, 5 and 7 as removals. Any
                    // other type only causes the system-count refresh.
                    switch (ecn.type) {
                        case 0:
                        case 6:
                        case 8:
                            // Counts go up before the alarm-type and view checks, so location
                            // counts include records that are never cached.
                            addToCounts(ecn.record);
                            // special case for EVENT_SORT_ALARM_LIST. If the event is closed, and the incident is closed,
                            // then it really doesn't matter what the last min/hrs/day action/time is. The event should
                            // be removed.
                            if (getSortView() == 2 && ecn.record.getClosed() && ecn.record.getIncidentClosed()) {
                                removeIncident(ecn.record);
                                break;
                            }
                            // A record that fails the alarm-type or view-type test is counted but
                            // not inserted or reported.
                            if (!isInFilter(ecn.record))
                                break;
                            // With rel 0 the record is already cached, so nothing is inserted or
                            // queued. Negative rel inserts at pos, between pos-1 and pos.
                            if (result.rel < 0) {
                                if (result.pos > 0) {
                                    ecn.nextId = cache.get(result.pos).getRecordID();
                                    ecn.previousId = cache.get(result.pos - 1).getRecordID();
                                    cache.add(result.pos, ecn.record);
                                    changes.add(ecn);
                                } else {
                                    // Inserting at the head. If the old head was the range start,
                                    // the new record takes over as startId.
                                    ecn.nextId = cache.get(result.pos).getRecordID();
                                    ecn.previousId = 0;
                                    if (ecn.nextId == getStartId())
                                        startId = ecn.record.getRecordID();
                                    cache.add(0, ecn.record);
                                    changes.add(ecn);
                                }

                            } else if (result.rel > 0) {
                                // Positive rel inserts after pos. A neighbour id stays 0 when
                                // there is no record on that side; for example, on an empty cache
                                // both ids stay 0.
                                ecn.previousId = 0;
                                ecn.nextId = 0;
                                if (cache.size() > 0) {
                                    ecn.previousId = cache.get(result.pos).getRecordID();
                                }
                                if (result.pos < cache.size() - 1) {
                                    ecn.nextId = cache.get(result.pos + 1).getRecordID();
                                    cache.add(result.pos + 1, ecn.record);
                                } else {
                                    cache.add(ecn.record);
                                    // When appended at the tail after the old end, the new record
                                    // becomes endId. With endId 0 and an empty cache this is also
                                    // true, because previousId is 0.
                                    if (ecn.previousId == endId)
                                        endId = ecn.record.getRecordID();
                                }
                                changes.add(ecn);

                            }
                            // Trimming after an insert always drops the head, unlike resizeCache,
                            // which trims the end chosen by the caller.
                            if (cache.size() > maxSize)
                                cache.remove(0);
                            break;
                        case 1:
                        case 5:
                        case 7:
                            // Decrements are floored at zero, so a removal that was never counted
                            // cannot make a counter negative.
                            removeFromCounts(ecn.record);
                            // Only an exact match is taken out of the cache, but the notification
                            // is queued in both cases so the client can drop the row too.
                            if (result.rel == 0) {
                                cache.remove(result.pos);
                                changes.add(ecn);
                            } else {
                                changes.add(ecn);
                            }
                            // Clearing an edge id makes it reload from the database the next time
                            // it is read.
                            if (ecn.record.getRecordID() == startId)
                                startId = 0;
                            if (ecn.record.getRecordID() == endId)
                                endId = 0;

                            // special case for EVENT_SORT_ALARM_LIST. If the event is closed, and the incident is closed,
                            // need to remove the incident.

                            if (getSortView() == 2 && ecn.record.getIncidentClosed()) {
                                removeIncident(ecn.record);
                            }
                            break;

                    }
                }
            }
        }
    }

    /**
     * Copies the queue into a Vector and starts a fresh list, so each notification is delivered
     * once.
     */
    public Vector getEventChanges() {
        synchronized (lock) {
            checkHealth();
            Vector v = new Vector(changes);
            changes = new ArrayList<>();
            return v;
        }
    }

    /**
     * Records equal under the sort order (rel 0) are skipped as duplicates. after picks the end
     * trimmed on overflow: true removes from the head, false from the tail.
     */
    public void addRecordsToCache(List<CoreEventRecordUnmodifiable> newRecords, boolean after) {
        synchronized (lock) {
            checkHealth();

            int currSize = cache.size();
            int newRecordsSize = newRecords.size();
            for (int i = 0; i < newRecordsSize; i++) {
                CoreEventRecordUnmodifiable newRecord = newRecords.get(i);
                SearchResult result = findRecordInCache(newRecord);
                if (result.rel < 0) {
                    cache.add(result.pos, newRecord);
                } else if (result.rel > 0) {
                    if (result.pos <= currSize - 1) {
                        cache.add(result.pos + 1, newRecord);
                    } else {
                        cache.add(newRecord);
                    }
                }
            }
            // Example: maxSize 100, cache 90, and 20 new records with after true; the 10 records
            // at index 0 are removed.
            if (cache.size() > getMaxSize())
                resizeCache(after);
        }
    }

    /**
     * When the array is set, value must be a valid KEY index.
     */
    public String getStateText(int value) {
        synchronized (lock) {
            checkHealth();
            String returnVal = null;
            if (stateTextArray != null)
                returnVal = stateTextArray[value];
            return returnVal;
        }
    }

    /**
     * Double-checked creation under the session's monitor. The order is: open the data session,
     * load state texts, store the context on the session, then set up the view and filter.
     */
    public static EventRangeContext getEventRangeContext(EventContext ec) throws CoreExpressionException, CoreDatabaseException {
        PlatformUserSession session = ec.getSession();
        EventRangeContext erc;
        if ((erc = session.getEventRangeContext()) == null) {
            synchronized (session) {
                if ((erc = session.getEventRangeContext()) == null) {
                    erc = new EventRangeContext(session);
                    erc.setStateText(erc.getCoreDataSession());
                    session.setEventRangeContext(erc);
                    erc.setupContext(ec);
                }
            }
        }
        return erc;
    }

    /**
     * Checks without creating, so it never opens a data session.
     */
    public static boolean hasEventRangeContext(EventContext ec) {
        PlatformUserSession session = ec.getSession();
        return session.getEventRangeContext() != null;
    }

    public void setupContext(EventContext ec) {
        synchronized (lock) {
            checkHealth();

            EventFilter filter = new EventFilter();
            // A location dbid of 0 leaves the filter's location unset.
            if (ec.locationDbid != 0) {
                filter.setLocationDbid((int) ec.locationDbid);
                long realRootRootDbid = coreDataSession.getSystemLocation().getDbid();
                if (ec.locationDbid == realRootRootDbid) {
                    // Marking the filter as on the root lets isInAncestry accept every record.
                    filter.setIsOnGeoRoot(true);
                }

            }
            List alarmTypes = ec.getAlarmTypes();
            filter.setAlarmTypes(alarmTypes);
            filter.setViewType(ec.view);
            filter.setStartRecordId(ec.getStartID());

            // Non-positive times mean no date bound.
            if (ec.getStartTime() > 0) {
                filter.setStartDate(new Date(ec.getStartTime()));
            }
            if (ec.getEndTime() > 0) {
                filter.setEndDate(new Date(ec.getEndTime()));
            }

            filter.setStartIncidentId(ec.getStartIncidentId());
            filter.setStartToDo(ec.getStartToDo());
            filter.setDirectionTimeIncreasing(ec.after);

            // The EventView type comes from ec.getView(), while the filter's view type comes from
            // ec.view.
            view = new EventView(ec.getView());
            view.setFilter(filter);

            // Only the first setup sets maxSize, and later calls keep the cache bound unchanged.
            if (getMaxSize() == 0)
                setMaxSize(ec.maxSize);
        }
    }

    /**
     * Cleans up the Context and must be called before discarding the Context
     */
    public void close() {
        synchronized (lock) {
            if (trace.general)
                trace.info("Closing EventRangeContext :" + this);

            // Marked unhealthy first, so later calls throw and pending notifications are ignored
            // even after the listener is unregistered.
            healthy = false;
            CoreEventRecordManager.unregisterRangeListener(this);
            view = null;
            cache = null;
            changes = null;
            if (coreDataSession != null) {
                coreDataSession.close();
                coreDataSession = null;
            }
        }
    }

    /**
     * isHealthy takes the lock again, which reentrancy allows.
     */
    private void checkHealth() {
        if (!isHealthy()) {
            throw new IllegalStateException("The EventRangeContext object has been closed.");
        }
    }

    /**
     * System counts are left alone, since updateAllAccessibleCounts refreshes them from EventInfo.
     */
    private void resetLocationCounts() {
        locationWaitingForRTNCount = 0;   // rtn pending count based on location altone, no related filters
        locationWaitingForACKCount = 0;   // ack pending
        locationClosedCount = 0;
        filterWaitingForRTNCount = 0;     // all the alarm categories applied to location counts.
        filterWaitingForACKCount = 0;
        filterClosedCount = 0;
    }

    /**
     * Makes three EventInfo queries for this session's user.
     */
    private void updateAllAccessibleCounts() {
        systemWaitingForRTNCount = EventInfo.getInfo().getTotalReturnPending(coreDataSession.getUserSession());
        systemWaitingForACKCount = EventInfo.getInfo().getTotalAckPending(coreDataSession.getUserSession());
        systemClosedCount = EventInfo.getInfo().getTotalClosed(coreDataSession.getUserSession());
    }

    private void setMaxSize(int val) {
        maxSize = val;
    }

    private int getMaxSize() {
        return maxSize;
    }

    /**
     * Array length equals the node count, and each node's KEY is parsed as the index. KEYs must
     * therefore be integers from 0 to count-1, or parsing or indexing throws.
     */
    private void setStateText(CoreDataSession cs) throws CoreExpressionException {
        List stateTextNodes = cs.getRoot().evalToNodes("$dbad/BACnetEventState");

        stateTextArray = new String[stateTextNodes.size()];
        Iterator iter = stateTextNodes.iterator();
        while (iter.hasNext()) {
            CoreNode state = (CoreNode) iter.next();
            stateTextArray[Integer.parseInt(state.getAttribute(CoreNode.KEY))] = state.getDisplayName();
            if (stateNormal == -1 && state.getReferenceName().equals("normal")) {
                stateNormal = Integer.parseInt(state.getAttribute(CoreNode.KEY));
            }
        }
    }

    /**
     * Example: cache 12 and maxSize 10. With after true the two records at index 0 are removed;
     * otherwise the last two are.
     */
    private void resizeCache(boolean after) {
        synchronized (lock) {
            int currSize = cache.size();
            if (currSize <= maxSize)
                return;
            int difference = currSize - maxSize;
            if (after) {
                for (int i = 0; i < difference; i++) {
                    cache.remove(0);
                }
            } else {
                for (int i = 0; i < difference; i++)
                    cache.remove(cache.size() - 1);
            }
        }
    }

    /**
     * Binary search over cache using the view's sort order. Example with four records and a record
     * after all of them: pos 2 gives rel > 0, so currentSize is 1 and pos is 3; pos 3 gives rel >
     * 0, so currentSize is 0, and it returns pos 3 with positive rel, meaning append.
     */
    private SearchResult findRecordInCache(CoreEventRecordUnmodifiable record) {

        SearchResult result = new SearchResult();
        int currentSize = cache.size();

        int startPos = 0;
        int endPos = currentSize - 1;
        // Integer division already rounds down, so Math.floor leaves the value unchanged.
        result.pos = startPos + ((int) Math.floor(currentSize / 2));
        result.rel = 1; //we now know that it is after this object

        while (currentSize > 0) {
            CoreEventRecordUnmodifiable currRecord = cache.get(result.pos);
            result.rel = difference(view.getSortOrder(), record, currRecord);
            if (result.rel == 0)
                return result;
            if (result.rel < 0) {
                // Narrows to positions startPos through pos-1. If none are left, the loop ends
                // with pos at the record the new one comes before.
                currentSize = result.pos - startPos;
                if (currentSize > 0) {
                    endPos = result.pos - 1;
                    result.pos = startPos + (int) Math.floor(currentSize / 2);
                }
            } else {
                // Narrows to positions pos+1 through endPos. If none are left, pos is the record
                // the new one follows.
                currentSize = endPos - result.pos;
                if (currentSize > 0) {
                    startPos = result.pos + 1;
                    result.pos = startPos + (int) Math.floor(currentSize / 2);

                }
            }
        }
        return result;
    }


    /**
     * returns 1 if r1 is after r2 in DESC order
     * 0 if they are the same
     * otherwise -1.
     */
    public static int difference(int[] sortOrder, CoreEventRecordUnmodifiable r1, CoreEventRecordUnmodifiable r2) {
        boolean order;
        for (int i = 0; i < sortOrder.length; i++) {
            int index = Math.abs(sortOrder[i]);
            order = sortOrder[i] > 0;
            switch (index) {
                case 8: // record id
                    long id1 = r1.getRecordID();
                    long id2 = r2.getRecordID();
                    if (id1 == id2)
                        break;
                    if (order)
                        return id1 > id2 ? 1 : -1;
                    return id1 < id2 ? 1 : -1;
                case 9: // to-do sort
                    int td1 = r1.getToDoSort();
                    int td2 = r2.getToDoSort();
                    if (td1 == td2)
                        break;
                    if (order)
                        return td1 < td2 ? 1 : -1;
                    return td1 > td2 ? 1 : -1;
                case 10: // incident start record id
                    id1 = r1.getIncidentStartRecordID();
                    id2 = r2.getIncidentStartRecordID();
                    if (id1 == id2)
                        break;
                    if (order)
                        return id1 > id2 ? 1 : -1;
                    return id1 < id2 ? 1 : -1;
            }
        }
        return 0;
    }


    /**
     * Walks the record's ancestor levels until it finds the filter location, or a 0 entry ends the
     * list. Example: levels {1, 7, 42, 0} with location 42 matches at index 2.
     */
    private boolean isInAncestry(CoreEventRecordUnmodifiable record) {
        // all events are in geo root
        if (getFilter().getIsOnGeoRoot())
            return true;
        long locationDbid = getFilter().getLocationDbid();
        long[] levels = record.getLevels();
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == locationDbid)
                return true;
            if (levels[i] == 0)
                break;

        }
        return false;

    }

    /**
     * One record can count in several buckets. Filter counts also require a matching alarm
     * category.
     */
    private void addToCounts(CoreEventRecordUnmodifiable record) {
        if (record.getAckPending()) {
            locationWaitingForACKCount++;
            if (isInAlarmTypes(record))
                filterWaitingForACKCount++;
        }
        if (record.getReturnPending()) {
            locationWaitingForRTNCount++;
            if (isInAlarmTypes(record))
                filterWaitingForRTNCount++;
        }
        if (record.getClosed()) {
            locationClosedCount++;
            if (isInAlarmTypes(record))
                filterClosedCount++;
        }
    }

    private void removeFromCounts(CoreEventRecordUnmodifiable record) {
        if (record.getAckPending()) {
            if (locationWaitingForACKCount > 0)
                locationWaitingForACKCount--;
            if (filterWaitingForACKCount > 0 && isInAlarmTypes(record))
                filterWaitingForACKCount--;
        }
        if (record.getReturnPending()) {
            if (locationWaitingForRTNCount > 0)
                locationWaitingForRTNCount--;
            if (filterWaitingForRTNCount > 0 && isInAlarmTypes(record))
                filterWaitingForRTNCount--;
        }
        if (record.getClosed()) {
            if (locationClosedCount > 0)
                locationClosedCount--;
            if (filterClosedCount > 0 && isInAlarmTypes(record))
                filterClosedCount--;
        }
    }

    /**
     * View type 2 keeps only records whose incident has no closed time, view type 1 drops records
     * with to-do sort 6, and any other view type keeps everything.
     */
    private boolean isInFilter(CoreEventRecordUnmodifiable record) {
        if (!isInAlarmTypes(record)) {  // we already test the ancestry
            return false;
        }
        boolean passViewFilter = false;
        EventFilter filter = getFilter();
        int viewType = filter.getViewType();
        if (viewType == 2) {
            if (record.getIncidentClosedTime() == null)
                passViewFilter = true;
        } else if (viewType == 1) {
            if (record.getToDoSort() != 6)
                passViewFilter = true;
        } else
            passViewFilter = true;
        if (!passViewFilter)
            return false;
        return true;
    }

    /**
     * An empty category list matches every record. Otherwise the record's category must match one
     * entry, ignoring case.
     */
    private boolean isInAlarmTypes(CoreEventRecordUnmodifiable record) {
        EventFilter filter = getFilter();
        List alarmTypes = filter.getAlarmTypes();
        if (alarmTypes.isEmpty()) {
            return true;
        }
        for (Object alarmType : alarmTypes) {
            String type = (String) alarmType;
            if (record.getCategory().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every cached record that shares the incident's start id and queues a type 1
     * notification for each. i only advances when nothing was removed at that index.
     */
    private void removeIncident(CoreEventRecordUnmodifiable record) {
        long incidentStartId = record.getIncidentStartRecordID();
        for (int i = 0; i < cache.size(); ) {
            CoreEventRecordUnmodifiable current = cache.get(i);
            if (current.getIncidentStartRecordID() == incidentStartId) {
                EventChangeNotification ecn = new EventChangeNotification(current, 1);
                changes.add(ecn);
                cache.remove(i);
                if (current.getRecordID() == startId)
                    startId = 0;
                else if (current.getRecordID() == endId)
                    endId = 0;
            } else
                i++;
        }
    }

}
