/*
 * Schedules a reload of autodeletion settings after a write under the cleanup key. The action
 * string picks one of three commit tasks, for schedules, events or trends, and each is added to
 * the session at most once. When the session commits, the task tells the matching service to
 * reload its autodeletion information. A null or unrecognised action adds nothing.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.services.DeleteExpiredSchedules;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;

/**
 * This post write handler will manage the handling of changes to delete data items.
 */
public class DeleteDataPostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(DeleteDataPostWriteHandler.class);

    public void postWrite(String aHandlerKey, CoreNode node, NodeAttribute na, String oldValue, String action) {
        // Key matching ignores case, as does matching the action below.
        if (aHandlerKey.equalsIgnoreCase("cleanup")) {
            if (action != null) {
                if (action.equalsIgnoreCase("schedule")) {
                    DeleteScheduleOnCommitHandler handler = new DeleteScheduleOnCommitHandler();
                    // only add the handler once, even if several autodelete items change

                    if (!node.getSession().doesTaskListContain(DeleteScheduleOnCommitHandler.class))
                        node.getSession().addNewOnCommitTask(handler);
                }
                else if (action.equalsIgnoreCase("event")) {
                    // Same once-per-session check as for schedules, keyed on the task class, so
                    // repeated writes to event cleanup items queue a single reload.
                    if (!node.getSession().doesTaskListContain(DeleteEventsOnCommitHandler.class))
                        node.getSession().addNewOnCommitTask(new DeleteEventsOnCommitHandler());

                }
                else if (action.equalsIgnoreCase("trend")) {
                    if (!node.getSession().doesTaskListContain(DeleteTrendsOnCommitHandler.class))
                        node.getSession().addNewOnCommitTask(new DeleteTrendsOnCommitHandler());

                }
            }
        }
    }

    /**
     * Static nested task with no state; its class is what doesTaskListContain checks for.
     */
    static class DeleteScheduleOnCommitHandler implements OnCommitHandler {
        public void doWork() {
            if (trace.verbose)
                trace.info("Notifying DeleteExpiredSchedules to reload autodeletion information.");
            DeleteExpiredSchedules.reloadTime();
        }
    }

    static class DeleteEventsOnCommitHandler implements OnCommitHandler {
        public void doWork() {
            if (trace.verbose)
                trace.info("Notifying Event Manager to reload autodeletion information.");

            try {
                EventRequestProcessor.reloadAutoDelete();
            }
            catch (CoreEventManagerException ex) {
                // A failed reload is only reported through the trace when tracing is on; it is
                // never rethrown from doWork.
                if (trace.on) trace.error(ex.toString());
            }
        }
    }

    static class DeleteTrendsOnCommitHandler implements OnCommitHandler {
        public void doWork() {
            if (trace.verbose)
                trace.info("Notifying Trend Historian to reload autodeletion information.");

            try {
                TrendHistorianAPIs.reloadAutoDelete();
            }
            catch (TrendHistorianServiceException ex) {
                // Same handling as for events: a trend historian failure is traced if tracing is
                // on and otherwise dropped.
                if (trace.on) trace.error(ex.toString());
            }
        }
    }

}
