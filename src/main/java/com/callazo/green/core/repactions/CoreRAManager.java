package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Launches, queues, aborts and deletes reporting (alarm) actions whose records are stored
 * in the event database.
 */
public class CoreRAManager {
    private static final CJTrace trace = new CJTrace(CoreRAManager.class);

    /**
     * Maps an RA record id to its pending delayed executor. Entries are added when an action is
     * queued and removed when it runs or is aborted. Every access locks on the map itself, because
     * the executor's run method does not hold the class lock.
     */
    private static final Map<Long, TimedEvent> delayedActions = new HashMap<Long, TimedEvent>();

    /**
     * Launch all RAs that are not in complete or failed state.
     */
    public static synchronized void launchActiveRAs() {
        if (trace.general) trace.info("Getting all pending reporting actions...");

        // The default must be set before any records are loaded or built. Otherwise CoreRARecord
        // falls back to its own fallback condition on the first construction.
        CoreRARecord.setDefaultRunCondition( RunCondition.getDefaultRunCondition() );

        try
        {
            List listRA = CoreRARecordManager.getActiveRAs();
            if (trace.general) trace.info("Pending reporting actions found: " + listRA.size());

            // Launch active notifications

            Iterator iter = listRA.iterator();
            while (iter.hasNext()) {
                CoreRARecord raRecord = (CoreRARecord) iter.next();
                try {
                    // A failure to launch one record is logged and skipped, so the remaining
                    // active records still launch.
                    launchNotification(raRecord);
                }
                catch (CJException ex) {
                    // Log a message in the event dbase
                    ErrorManager.logInfo(7001,ex.toString());
                }
            }
        } catch (CoreRARecordException ex) {
            if (trace.general) trace.error("Exception: ", ex);
            ErrorManager.logError(1004,ex.getMessage());
        }
    }
    
    public static synchronized void deleteEventRAs(long eventRecordID) {
        try {
            List listRA = CoreRARecordManager.getEventRAs(eventRecordID);
            if (trace.general) trace.info("Number of reporting actions to delete: " + listRA.size());
            // The loop walks backwards over the list, deleting each record after aborting it if it
            // is still live.
            for ( int inc = listRA.size() - 1; inc >= 0; inc-- ) {
                CoreRARecord record = (CoreRARecord)listRA.get(inc);
                deleteRA( record );
            }
        } catch (CoreRARecordException ex) {
            String msg = "Exception when selecting alarm actions from event database: " + ex.getMessage();
            if (trace.general) trace.error(msg, ex);
            CoreProduct.logFault(msg, ex);
        }
    }

    /**
     * Abort all that are currently in progress.
     */
    public static synchronized void abortAllRAs() {
        // Unscheduling does not clear the map. Entries stay until their executor runs or
        // abortAlarmAction removes them.
        synchronized (delayedActions) {
            for (TimedEvent delayedAlarmAction : delayedActions.values()) {
                delayedAlarmAction.unschedule();
            }
        }

        for ( String name : RARequestProcessorBase.raServiceNames ) {
            // Empty service names are skipped; they mark slots with no service.
            if ( name.length() > 0 ) {
                if ( trace.general ) trace.info("Aborting all RAs from manager: " + name);
                try {
                    RARequestProcessorBase service = RARequestProcessorBase.getServiceFor( name );
                    service.abortAll();
                }
                // This should never happen, but just to be safe
                // don't let it stop us from iterating through all the possible service
                // names only log it if trace is on.
                catch (CJException e) {
                    if (trace.on) {
                        trace.error("Could not find RA service manager: " + name);
                    }
                }
            }         
        }
    }

    /**
     * Called from RA service embedded in a manager to update its status.
     * @param requestRA - The original notification request
     * @param nStatus - The new status
     * @param strText - The text to update
     */
    public static synchronized void updateStatus(RAServiceRequest requestRA, int nStatus, String strText) {
        if (trace.general)
            trace.info("Status update: " + nStatus + ":" + strText);

        switch (requestRA.getType()) {
            // Type 101 carries a CoreRARecord as its argument and is written to the database. Type
            // 102 only sets an observable status on the request itself. Any other type is ignored.
            case 101:
                CoreRARecord record = (CoreRARecord)requestRA.getArgs();

                // If the RA record was not set up there is no record to update,
                // we can just return.
                if (record == null ) {
                    if (trace.general)
                        trace.error("Status update failed: Invalid RA record!");
                    return;
                }

                updateStatusInDb(record, nStatus, strText);
                break;
            case 102:
                if (trace.general) trace.info("Setting observable field: " + strText);
                requestRA.setStatus(strText);
                break;
        }
    }

    /**
     * Launch a notification request to its server process. Called by new alarms from the event manager
     * @param adapter - The alarm associated with this launch
     * @param record - The event database record associated with this alarm
     */
    public static synchronized void launchNotifications(EventAdapter adapter, CoreEventRecord record) {
        List            notifications = EventConfigManager.getNotifications(adapter);
        Iterator        iter = notifications.iterator();

        while (iter.hasNext()) {
            CoreNode notificationNode = (CoreNode)iter.next();

            try {
                // The record is added to the database only if it passes the alarm type check. A
                // discarded notification leaves no RA row.
                CoreRARecord rarecord = createNotRecord(notificationNode, adapter, record);

                if (!passesAlarmTypeCriteria(rarecord, record)) {
                    if (trace.general)
                        trace.info("Discarding alarm action " + record + " because it does not satisfy alarm type criteria");
                    continue;
                }

                CoreRARecordManager.addRecord(rarecord);

                if (trace.verbose) trace.info("Launching notification: " + notificationNode);

                launchNotification(rarecord, record);
            }
            catch (Exception ex)
            {
                if (trace.general)
                    trace.error(ex.getMessage(),ex);
                // Any failure is logged against the config location two levels above the
                // notification node. If the action's service cannot be resolved, the generic info
                // number 7001 is used instead.
                long raLocationDbid = notificationNode.getParent().getParent().getDbid();
                try
                {
                    // Get the name of the value placed in the "action" field of the config, which
                    // identifies the type of reporting action, and get the RA record service name based on
                    // that value, which requires an adapter to the action type.
                    String raName = notificationNode.getAttribute(CoreNode.KEY);
                    int raType = RARequestProcessorBase.getServiceFor(raName).getType();
                    EventRequestProcessor.logRAInfo(
                            RARequestProcessorBase.getInfoNumber(raType),
                            ex.getMessage(), raLocationDbid);
                }
                catch (CJException e)
                {
                    EventRequestProcessor.logRAInfo(
                            7001,
                            ex.getMessage(), raLocationDbid);
                }
            }
        }
    }

    private static void updateStatusInDb(CoreRARecord record, int nStatus, String strText) {
        try {
            CoreRARecordManager.updateRecord(record, nStatus, strText, new Date());
        } catch (CoreRARecordException ex) {
            if (trace.general) trace.error("Exception: ", ex);
        }
    }

    /**
     * Called from within synchronized block. Delete a notification record from its service and
     * from the database.
     *
     * @param record The notification record to be removed
     */
    private static void deleteRA(CoreRARecord record) {
        //If record is completed, failed, or aborted, we are in a good state
        //to delete it from the DB    	
        int nStatus = record.getStatusCode();
        // Only a record in a terminal state is deleted directly. A pending or executing record is
        // aborted first, which either cancels a queued delay or asks its service to abort.
        if ((nStatus != CoreRARecord.RA_COMPLETED) && (nStatus != CoreRARecord.RA_FAILED) && (nStatus != CoreRARecord.RA_ABORTED)) {
            //Otherwise, try aborting the record    		
            CoreRAManager.abortAlarmAction(record);
        }

        try {
            if (trace.general) trace.info("Deleting RA record: " + record.getRecordID());
            CoreRARecordManager.deleteRecord(record.getRecordID());
            if (trace.general) trace.info("RA deleted successfully!");
        } catch (CoreRARecordException ex) {
            String msg = "Exception when deleting alarm action in event database: " + ex.getMessage();
            if (trace.general) trace.error(msg, ex);
            CoreProduct.logFault(msg, ex);
        }
    }

    /**
     * Build a pending reporting action record for a notification config node and an event.
     * 
     * @param notNode The notification config node
     * @param adapter The alarm associated with the notification
     * @param record The event database record associated with the alarm
     */
    private static CoreRARecord createNotRecord(
            CoreNode notNode, EventAdapter adapter, CoreEventRecord record) throws CJException
    {
        // A missing key becomes "ERROR". That name is then expected to fail the service lookup,
        // which throws a CJException.
        String                  serviceName = notNode.getAttribute(CoreNode.KEY, "ERROR");
        RARequestProcessorBase  service = RARequestProcessorBase.getServiceFor(serviceName);
        CoreNode eventValues = adapter.getEventValuesNode(record);
        String  strConfigText = service.getConfigText(notNode, adapter, record, eventValues);
        String  strOutput = service.getOutputText(strConfigText, notNode, adapter, record, eventValues);

        RunCondition runCondition = RunCondition.createAlarmActionRunCondition(notNode);

        long raLocationDbid = notNode.getParent().getParent().getDbid();

        CoreRARecord rarecord = new CoreRARecord();

        rarecord.setRAType(service.getType());
        rarecord.setEventRecordID(record.getRecordID());
        rarecord.setStatusCode(CoreRARecord.RA_PENDING);
        rarecord.setStatusText("Waiting to execute.");
        rarecord.setOutputText(strOutput);
        rarecord.setRALocation(raLocationDbid);
        rarecord.setConfigText(strConfigText);
        rarecord.setRunCondition(runCondition);

        return rarecord;
    }

    private static void launchNotification(CoreRARecord record) throws CJException {
        CoreEventRecord event = CoreEventRecordManager.selectRecord(record.getEventRecordID());
        launchNotification(record, event);
    }

    private static void launchNotification(CoreRARecord record, CoreEventRecord event) throws CJException {
        // The delay time is in minutes, so 5 gives 300000 ms. The multiplication is done in the
        // type getDelayTime returns.
        long delayTimeInMillis = record.getRunCondition().getDelayTime() * 60 * 1000;
        if (delayTimeInMillis != 0 &&
            CoreProduct.doesDelayedActions()) {
            // This alarm action must be delayed.
            Date executionTime = new Date(event.getReceiptTime().getTime() + delayTimeInMillis);
            Date currentTime = new Date();
            if (currentTime.before(executionTime)) {
                // Queue the alarm action
                if (trace.general) trace.info("Queueing the alarm action " + record + " because it does not satisfy delay time criteria");
                queueAlarmAction(record, executionTime);
                return;
            }
        }

        launchNotificationHelper(record, event);
    }

    private static void launchNotificationHelper(CoreRARecord record, CoreEventRecord event) throws CJException {
        // These checks run at launch time, after any delay, so they see the current ack, return
        // and schedule state.
        if (!passesDelayTypeCriteria(record, event)) {
            String msg = "Discarding alarm action because it does not satisfy delay type criteria";
            updateStatusInDb(record, CoreRARecord.RA_DISCARDED, msg);
            if (trace.general) trace.info(msg);
            return;
        }

        if (!passesScheduleStateCriteria(record)) {
            String msg = "Discarding alarm action because it does not satisfy schedule state criteria";
            updateStatusInDb(record, CoreRARecord.RA_DISCARDED, msg);
            if (trace.general) trace.info(msg);
            return;
        }

        try {
            // Request type 101 routes status updates back into updateStatusInDb through
            // updateStatus.
            RAServiceRequest request = new RAServiceRequest(101,
                    20,
                    record,   // The argument to be parsed
                    null,
                    null);

            ServiceManager.lookup(record.getServiceName()).putAsyncRequest(request);
        }
        catch (CJServiceException ex)
        {
            String strErr = "Could not launch alarm action to service "
                    + record.getServiceName() + ": " + ex.getMessage();
            if ( trace.general ) trace.error(strErr, ex);

            // Re-throw the exception so that the calling method can handle it appropriately. 
            throw new CJException(strErr, ex);
        }
    }

    private static void abortAlarmAction(CoreRARecord record) {
        try {
            // If a delayed executor is still queued, cancelling it is enough, because the service
            // has not received the request yet. Otherwise the abort goes to the service.
            synchronized (delayedActions) {
                TimedEvent delayedAlarmActionExecutor = delayedActions.remove(record.getRecordID());
                if (delayedAlarmActionExecutor != null) {
                    delayedAlarmActionExecutor.unschedule();
                    return;
                }
            }
            RARequestProcessorBase service = RARequestProcessorBase.getServiceFor(record.getServiceName());
            service.abort(record.getRecordID());
        } catch (CJException e) {
            if ( trace.general ) trace.error("Error aborting notification. ", e);
            CJProduct.logFault("Error aborting notification. " + record.getServiceName(), e);
            // The service could not be found; just quietly return.
        }
    }

    private static boolean passesAlarmTypeCriteria(CoreRARecord raRecord, CoreEventRecord eventRecord) {
        RunCondition.AlarmType alarmType = raRecord.getRunCondition().getAlarmType();
        int eventToState = eventRecord.getToState();

        if (alarmType == RunCondition.AlarmType.ON_ALARM) {
            // A to-state of 0 is treated as normal. ON_ALARM needs a nonzero state,
            // ON_RETURN_TO_NORMAL needs 0, and any other type passes.
            return eventToState != 0;
        } else if (alarmType == RunCondition.AlarmType.ON_RETURN_TO_NORMAL) {
            return eventToState == 0;
        } else {
            return true;
        }
    }

    private static boolean passesDelayTypeCriteria(CoreRARecord raRecord, CoreEventRecord eventRecord) {
        int delayTime = raRecord.getRunCondition().getDelayTime();
        // This mirrors the gate in launchNotification. A zero delay, or a product without delayed
        // actions, always passes.
        if (delayTime != 0 && CoreProduct.doesDelayedActions()) {
            // This alarm action might have been delayed.
            RunCondition.DelayType delayType = raRecord.getRunCondition().getDelayType();
            if (delayType == RunCondition.DelayType.NOT_ACKNOWLEDGED) {
                return eventRecord.getAckPending();
            } else if (delayType == RunCondition.DelayType.NOT_RETURNED_TO_NORMAL) {
                return eventRecord.getReturnPending();
            } else {
                throw new IllegalStateException("Unexpected delay type: " + delayType);
            }
        } else {
            // This alarm action should not be delayed.
            return true;
        }
    }

    private static boolean passesScheduleStateCriteria(CoreRARecord raRecord) throws CJException {
        String schGroup = raRecord.getRunCondition().getScheduleGroup();
        if (schGroup != null && CoreProduct.doesScheduledActions()) {
            CoreDataSession tmpSession = null;
            boolean currentState;

            try {
                tmpSession = CoreDataSession.open();

                try
                {
                    CoreNode scheduleGroupNode = new ScheduleGroupBase(tmpSession).getGroup(schGroup);

                    // If the group in the database does not have a matching dbid, we
                    // default to propagating the reporting action.
                    long groupDbid = raRecord.getRunCondition().getScheduleGroupDbid();
                    // A dbid of -1 skips the identity check. A mismatched dbid means the group was
                    // replaced, and the action is allowed to run.
                    if ((scheduleGroupNode.getDbid() != groupDbid) && (groupDbid != -1))
                        return true;

                    Calendar now = new GregorianCalendar();
                    String isOccupied = ScheduleUtility.getScheduleState(scheduleGroupNode, ScheduleCategory.OCCUPANCY.toString(), now);
                    // Any schedule state text other than "true" (case ignored) counts as
                    // unoccupied.
                    currentState = Boolean.valueOf(isOccupied);
                }
                // Trap the exception when the schedule no longer exists.  In this
                // case we must allow the alarm action to pass.
                catch (CoreNotFoundException e)
                {
                    return true;
                }
            }
            finally {
                // The temporary session is closed on every path, including the early returns
                // above.
                if (tmpSession != null) {
                    tmpSession.close();
                }
            }

            RunCondition.ScheduleState expectedState = raRecord.getRunCondition().getScheduleState();
            if (currentState) {
                return expectedState == RunCondition.ScheduleState.OCCUPIED;
            } else {
                return expectedState == RunCondition.ScheduleState.UNOCCUPIED;
            }
        } else {
            return true;
        }
    }

    private static void queueAlarmAction(CoreRARecord alarmAction, Date executionTime) {
        TimedEvent alarmActionExecutor = new DelayedAlarmActionExecutor(alarmAction);
        synchronized (delayedActions) {
            // The executor is registered before it is scheduled, so an abort that arrives in
            // between can still find and cancel it.
            delayedActions.put(alarmAction.getRecordID(), alarmActionExecutor);
        }
        alarmActionExecutor.schedule(executionTime);
    }

    private static class DelayedAlarmActionExecutor extends TimedEvent {
        CoreRARecord alarmAction;

        public DelayedAlarmActionExecutor(CoreRARecord record) {
            alarmAction = record;
        }

        public void run() {
            synchronized (delayedActions) {
                // The executor removes itself first, so a later abort goes to the service instead
                // of this finished executor.
                delayedActions.remove(alarmAction.getRecordID());
            }
            try {
                // The record may have been deleted while the action was waiting. In that case
                // nothing is launched or updated.
                if (!CoreRARecordManager.raExists(alarmAction.getRecordID())) {
                    if (trace.general) trace.info("Discarding the delayed alarm action because the associated alarm has been deleted");
                    return;
                }
                CoreEventRecord event = CoreEventRecordManager.selectRecord(alarmAction.getEventRecordID());
                launchNotificationHelper(alarmAction, event);
            } catch (Exception ex) {
                String msg = "Could not launch alarm action after the delay: " + ex.getMessage();
                if (trace.general) trace.error(msg, ex);
                updateStatusInDb(alarmAction, CoreRARecord.RA_FAILED, msg);
                EventRequestProcessor.logRAInfo(7001, msg, alarmAction.getRALocation());
            }
        }

        public String getName() {
            return "Delayed " + RARequestProcessorBase.getName(alarmAction.getRAType()) +
                    " alarm action defined at DBID: " + alarmAction.getRALocation();
        }
    }
}
