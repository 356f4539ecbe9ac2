package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.ui.AccessDeterminer;
import com.callazo.green.core.ui.UserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event counts per user session for operators with location dependent access.
 */
public class LocationDependentEventInfo extends EventInfo {

    /**
     * Keeps per-session counts only for operators who cannot see every event. All other sessions
     * fall back to the global counts in EventInfo.
     */
    private final static CJTrace trace = new CJTrace(LocationDependentEventInfo.class);

    Map<UserSession, OperatorEventInfoData> operatorEventInfo = new HashMap<UserSession, OperatorEventInfoData>();

    // loads an operator's counts from the database in the background
    LDEventInfoHelper helper = new LDEventInfoHelper();

    static {
        // remove the static ref to the event info when the database closes
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            public void databaseClose() {
                eventInfo = null;
            }
        });
    }

    LocationDependentEventInfo() {
    }

    /**
     * The cast assumes the shared eventInfo was created here as a LocationDependentEventInfo.
     * Creation is not synchronized.
     */
    public static LocationDependentEventInfo getInfo() {
        if (eventInfo == null) {
            eventInfo = new LocationDependentEventInfo();
            if (trace.verbose)
                trace.info("Initializing location dependent event info...");
        }
        return (LocationDependentEventInfo) eventInfo;
    }

    /**
     * Add an AccessDeterminer if the user has more location specific view eg
     * they don't have view privilige on the root location nodes of the network and geographic trees.
     *
     * @param userSession The user session which the AccessDeterminer is for
     * @param ad          A non null AccessDeterminer, being passed 'null' is interpreted as the
     *                    user has access to all the events in the system.
     */
    public void add(final UserSession userSession, final AccessDeterminer ad) {
        // A null determiner or full view means no entry is made, so the session uses the global
        // counts.
        if (ad == null || canSeeAllEvents(userSession))
            return;
        
        OperatorEventInfoData newData;

        // A session that is already registered keeps its first determiner and counts, and a later
        // ad is ignored.
        if (operatorEventInfo.get(userSession) == null) {
            newData = new OperatorEventInfoData();
            newData.determiner = ad;
            // The counts load on a separate thread, so the entry is in the map with zero counts
            // until loading finishes. Events handled in the meantime may be counted twice.
            helper.setEventInfoCountsFromDbForOperator(newData);
            operatorEventInfo.put(userSession, newData);
            if (trace.verbose)
                trace.info("putting data for user session " + userSession.getId() + "; entries storred = " + operatorEventInfo.size());
        }
    }

    /**
     * Full view requires both view privilege and function privilege 11 on the geographic root and
     * on the network root. A database error counts as not full view.
     */
    private boolean canSeeAllEvents(final UserSession userSession) {
        try {
            try (CoreDataSession session = CoreDataSession.open(userSession)){
                final CoreNode geoRoot = HSUtil.getRealRoot(session);
                final CoreNode netRoot = session.getExpectedNode("/trees/network");

                return geoRoot.hasViewPriv() && geoRoot.hasFuncPriv(11) &&
                        netRoot.hasViewPriv() && netRoot.hasFuncPriv(11);
            }
        } catch (CoreDatabaseException e) {
            return false;
        }
    }

    /**
     * This method should be called when the user session gets ended, it allows
     * us to properly dipose of the AccessDeterminer that is not needed anymore
     *
     * @param userSession The user session that was closed
     */
    public void remove(final UserSession userSession) {
        operatorEventInfo.remove(userSession);
        if (trace.verbose)
            trace.info("reoving data for user session " + userSession.getId() + "; entries storred = " + operatorEventInfo.size());
    }

    /**
     * The number of critical alarms pending in the system that the user can see
     */
    public int getCriticalAckPending(final UserSession session) {
        final OperatorEventInfoData data = operatorEventInfo.get(session);
        if (data == null)
            return getCriticalAckPending();

        return data.criticalAckPend;
    }

    /**
     * The number of non-critical alarms pending in the system that the user can see
     */
    public int getNonCriticalAckPending(final UserSession session) {
        final OperatorEventInfoData data = operatorEventInfo.get(session);
        if (data == null)
            return getNonCriticalAckPending();

        return data.nonCriticalAckPend;
    }

    public int getTotalReturnPending(final UserSession session) {
        final OperatorEventInfoData data = operatorEventInfo.get(session);
        if (data == null)
            return getTotalReturnPending();

        return data.totalReturnPend;
    }

    /**
     * The number of total ack pending alarms in the system that the user can see
     */
    public int getTotalAckPending(final UserSession session) {
        final OperatorEventInfoData data = operatorEventInfo.get(session);
        if (data == null)
            return getTotalAckPending();

        // This is derived and not stored, so it always equals the sum of the two ack pending
        // counts.
        return data.criticalAckPend + data.nonCriticalAckPend;
    }

    /**
     * The number of total closed alarms in the system that the user can see.
     */
    public int getTotalClosed(final UserSession session) {
        final OperatorEventInfoData data = operatorEventInfo.get(session);
        if (data == null)
            return getTotalClosed();

        return data.totalClosed;
    }

    private void incrementCriticalAckPending(final OperatorEventInfoData data) {
        data.criticalAckPend++;
    }

    private void incrementNonCriticalPending(final OperatorEventInfoData data) {
        data.nonCriticalAckPend++;
    }

    private void incrementReturnPending(final OperatorEventInfoData data) {
        data.totalReturnPend++;
    }

    private void incrementClosed(final OperatorEventInfoData data) {
        data.totalClosed++;
    }

    private void decrementCriticalAckPending(final OperatorEventInfoData data) {
        data.criticalAckPend--;
    }

    private void decrementNonCriticalAckPending(final OperatorEventInfoData data) {
        data.nonCriticalAckPend--;
    }

    private void decrementReturnPending(final OperatorEventInfoData data) {
        data.totalReturnPend--;
    }

    private void decrementClosed(final OperatorEventInfoData data) {
        data.totalClosed--;
    }

    /**
     * Called when an alarm is added
     *
     * @param addedRecord added <code>CoreEventRecord</code>
     */
    void alarmAdded(final CoreEventRecord addedRecord) {
        super.alarmAdded(addedRecord);

        for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
            final OperatorEventInfoData data = entry.getValue();

            if (canSeeAlarm(data, addedRecord)) {
                updateOnAdd(addedRecord, data);
            }
        }
    }

    /**
     * The record's levels are checked in order. The first level accepted by the determiner allows
     * the alarm, and a 0 level ends the search with no access.
     */
    private boolean canSeeAlarm(final OperatorEventInfoData data, final CoreEventRecord record) {
        final long[] levels = record.getLevels();

        for (long levelDbid : levels) {
            if (levelDbid == 0)
                return false;
            if (data.determiner.isEventRootLocation(levelDbid))
                return true;
        }

        return false;
    }

    private void updateOnAdd(final CoreEventRecord addedRecord, final OperatorEventInfoData data) {
        // A closed alarm counts only as closed, never as ack or return pending, so the counts on
        // delete must mirror this branch.
        if (addedRecord.getClosed()) {
            incrementClosed(data);
        } else {
            if (addedRecord.getAckPending()) {
                if (addedRecord.getCritical())
                    incrementCriticalAckPending(data);
                else
                    incrementNonCriticalPending(data);
            }
            if (addedRecord.getReturnPending())
                incrementReturnPending(data);
        }
    }

    /**
     * Called when an alarm is acknowledged
     *
     * @param unAckedRecord <code>CoreEventRecord</code> for un-acknowledged alarm
     * @param ackedRecord   <code>CoreEventRecord</code> for acknowledged event
     */
    void alarmAcked(final CoreEventRecord unAckedRecord, final CoreEventRecord ackedRecord) {
        super.alarmAcked(unAckedRecord, ackedRecord);

        for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
            final OperatorEventInfoData data = entry.getValue();

            updateOnAck(unAckedRecord, ackedRecord, data);
        }
    }

    /**
     * This removes the old record's pending count and adds a closed count if the acked record is
     * now closed. Each side checks visibility on its own, because the records can differ.
     */
    private void updateOnAck(final CoreEventRecord unAckedRecord, final CoreEventRecord ackedRecord, final OperatorEventInfoData data) {
        if (canSeeAlarm(data, unAckedRecord) && unAckedRecord.getAckPending()) {
            if (unAckedRecord.getCritical())
                decrementCriticalAckPending(data);
            else
                decrementNonCriticalAckPending(data);
        }
        if (canSeeAlarm(data, ackedRecord)) {
            if (ackedRecord.getClosed()) {
                incrementClosed(data);
            }
        }
    }

    /**
     * Called when an alarm returns to normal
     *
     * @param alarmRecord <code>CoreEventRecord</code> for alarm
     * @param rtnRecord   <code>CoreEventRecord</code> for return to normal event
     */
    void alarmReturnedToNormal(final CoreEventRecord alarmRecord, final CoreEventRecord rtnRecord) {
        super.alarmReturnedToNormal(alarmRecord, rtnRecord);

        for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
            final OperatorEventInfoData data = entry.getValue();

            updateOnRtn(alarmRecord, rtnRecord, data);
        }
    }

    /**
     * This follows the same pattern as updateOnAck, but for return pending.
     */
    private void updateOnRtn(final CoreEventRecord alarmRecord, final CoreEventRecord rtnRecord, final OperatorEventInfoData data) {
        if (canSeeAlarm(data, alarmRecord) && (alarmRecord.getReturnPending())) {
            decrementReturnPending(data);
        }
        if (canSeeAlarm(data,rtnRecord)){
            if (rtnRecord.getClosed())
                incrementClosed(data);
        }
    }

    /**
     * Called when an alarm is deleted
     *
     * @param deletedRecords one or more <code>CoreEventRecord</code>s
     */
    void alarmsDeleted(final List deletedRecords) {
        super.alarmsDeleted(deletedRecords);

        for (Object obj : deletedRecords) {
            final CoreEventRecord deletedRecord = (CoreEventRecord) obj;
            for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
                final OperatorEventInfoData data = entry.getValue();

                if (canSeeAlarm(data, deletedRecord))
                    updateOnDelete(deletedRecord, data);
            }
        }
    }

    /**
     * This must undo updateOnAdd exactly, or the counts drift away from the database.
     */
    private void updateOnDelete(final CoreEventRecord deletedRecord, final OperatorEventInfoData data) {
        if (deletedRecord.getClosed()) {
            decrementClosed(data);
        } else {
            if (deletedRecord.getAckPending()) {
                if (deletedRecord.getCritical())
                    decrementCriticalAckPending(data);
                else
                    decrementNonCriticalAckPending(data);
            }
            if (deletedRecord.getReturnPending())
                decrementReturnPending(data);
        }
    }

    /**
     * Called when all alarms are deleted
     */
    void allAlarmsDeleted() {
        super.allAlarmsDeleted();

        for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
            final OperatorEventInfoData data = entry.getValue();

            clear(data);
        }


    }

    private void clear(final OperatorEventInfoData data) {
        data.criticalAckPend = 0;
        data.nonCriticalAckPend = 0;
        data.totalReturnPend = 0;
        data.totalClosed = 0;
    }

    /**
     * Compares against counts freshly loaded from the database. After a mismatch it waits one
     * second and reloads the database copy, then throws if the counts still differ.
     */
    void assertEventInfoIsCorrect() {
        try {
            // A new instance has no sessions, so each registered session's counts are loaded into
            // it with the same determiner.
            final LocationDependentEventInfo dbEventInfo = new LocationDependentEventInfo();
            for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
                final OperatorEventInfoData dbData = new OperatorEventInfoData();
                dbData.determiner = entry.getValue().determiner;
                CoreEventRecordManager.setEventInfoCountsFromDbForOperator(dbData);
                dbEventInfo.operatorEventInfo.put(entry.getKey(), dbData);
            }

            CoreEventRecordManager.setEventInfoCountsFromDb(dbEventInfo);

            if (!equals(dbEventInfo)) {
                System.out.println("In-memory EventInfo event counts donot match the database counts." +
                        " In-memory counts: " + this + ", database counts: " + dbEventInfo);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }

                for (OperatorEventInfoData dbData : dbEventInfo.operatorEventInfo.values())
                    CoreEventRecordManager.setEventInfoCountsFromDbForOperator(dbData);
            }

            if (!equals(dbEventInfo))
                throw new CJRuntimeException("In-memory EventInfo event counts donot match the database counts." +
                        " In-memory counts: " + this + ", database counts: " + dbEventInfo);
        } catch (CoreEventRecordException e) {
            throw new CJRuntimeException("Unable to get EventInfo counts from database", e);
        }
    }

    public String toString() {
        final StringBuilder buf = new StringBuilder();
        for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
            final OperatorEventInfoData data = entry.getValue();
            final UserSession session = entry.getKey();

            buf.append("For session ");
            buf.append(session.getId());
            buf.append(", Critical Ack Pending: ");
            buf.append(data.criticalAckPend);
            buf.append(", Non-Critical Ack Pending: ");
            buf.append(data.nonCriticalAckPend);
            buf.append(", Total Return Pending: ");
            buf.append(data.totalReturnPend);
            buf.append(", Total Closed: ");
            buf.append(data.totalClosed);
            buf.append("\n");
        }

        return buf.toString();
    }

    /**
     * Two instances are equal when they hold the same sessions with the same four counts.
     * Determiners are not compared, and hashCode is not overridden.
     */
    public boolean equals(final Object obj) {
        if (!(obj instanceof LocationDependentEventInfo))
            return false;

        final LocationDependentEventInfo that = (LocationDependentEventInfo) obj;

        if (operatorEventInfo.size() != that.operatorEventInfo.size())
            return false;

        for (Map.Entry<UserSession, OperatorEventInfoData> entry : operatorEventInfo.entrySet()) {
            final UserSession thisSession = entry.getKey();
            final OperatorEventInfoData thisData = entry.getValue();

            final OperatorEventInfoData thatData = that.operatorEventInfo.get(thisSession);
            if (thatData == null)
                return false;
            
            if (thisData.criticalAckPend != thatData.criticalAckPend ||
                thisData.nonCriticalAckPend != thatData.nonCriticalAckPend ||
                thisData.totalReturnPend != thatData.totalReturnPend ||
                thisData.totalClosed != thatData.totalClosed)
                return false;
        }

        return true;
    }

    static class LDEventInfoHelper {
        /**
         * Runs on a new unnamed thread so that add does not block on the database. A
         * RuntimeException is logged as a fault and never reaches the caller.
         */
        void setEventInfoCountsFromDbForOperator(final OperatorEventInfoData data) {
            Runnable run = new Runnable() {

                public void run() {
                    try {
                        CoreEventRecordManager.setEventInfoCountsFromDbForOperator(data);
                    } catch (RuntimeException e) {
                        CJProduct.logFault("setEventInfoCountsFromDbForOperator() failed", e);
                    }
                }
            };
            new Thread(run).start();
        }
    }

}
