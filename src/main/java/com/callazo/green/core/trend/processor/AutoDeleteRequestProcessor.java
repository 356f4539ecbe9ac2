/*
 * Runs one pass of expired-trend deletion using the TrendExpirationState carried in the service
 * request and the executor's trend record manager. While expired records remain, it queues a
 * follow-up auto-delete request instead of looping. Audit log entries mark the start and the end
 * of the whole run.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.trend.TrendExpirationState;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.core.trend.TrendRequestExecutor;

public class AutoDeleteRequestProcessor implements TrendRequestProcessor {

    private static final CJTrace trace = new CJTrace(AutoDeleteRequestProcessor.class);
    private final TrendRecordManager trendRecordManager;
    private final CJServiceRequest serviceRequest;

    public AutoDeleteRequestProcessor(CJServiceRequest serviceRequest, TrendRequestExecutor exec) {
        this.trendRecordManager = exec.getTrendRecordManager();
        this.serviceRequest = serviceRequest;
    }


    public Boolean process() throws TrendHistorianServiceException {
        TrendExpirationState expState = (TrendExpirationState) serviceRequest.getArgs();
        if ( trace.general ) {
            trace.info("Deleting all expired trends for expstate=[" + expState.toString() + "]");
        }
        // The start entry is written only when the state's current TID is -1; a run whose state
        // holds any other TID skips it.
        if ( expState.getCurrentTID() == -1 ) {
            AuditLog.logComment(null, null, "Beginning to delete expired trends", "");
        }
        try {
            // A true result means expired records remain, so the same expState is handed to a new
            // auto-delete request; completion is audited only when this returns false.
            boolean hasMoreExpiredRecords = trendRecordManager.processAutoDelete(expState, false );
            if ( hasMoreExpiredRecords ) {
                TrendHistorianAPIs.requestAutoDeleteNow(20, expState);
                if ( trace.general ) {
                    trace.info("Rescheduling next trend AutoDelete.");
                }
            }
            else {
                AuditLog.logComment(null, null, "Completed deleting expired trends", "");
            }
        }
        catch(TrendRecordManagerException e) {
            // Manager failures are rewrapped as the declared service exception; true is returned
            // only when nothing escapes.
            throw new TrendHistorianServiceException("Could not delete all expired trends! Exception: ", e);
        }
        return true;
    }

    public boolean isCMnet() {
        return false;
    }

}
