package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;

import java.util.Iterator;
import java.util.List;

/**
 * Counts outstanding requests through a latch that is held while any request is unfinished, and
 * keeps the first failure seen.
 */
public class ServiceRequestCountMonitor implements CJServiceRequestMonitor {
    private final static CJTrace trace = new CJTrace(ServiceRequestCountMonitor.class);

    volatile CJException failureReason = null;
    private ConditionWaiter.ResourceNonZeroLatch waitMonitor;

    public ServiceRequestCountMonitor() {
        this.waitMonitor = new ConditionWaiter.ResourceNonZeroLatch();
    }

    public void requestAdded(CJServiceRequest request) {
        try {
            // Each added request takes one count; an interrupt here is swallowed, which leaves the
            // count without this request.
            waitMonitor.acquire();
        } catch (InterruptedException e) {
        }
    }

    public void requestStarted(CJServiceRequest request) {
        if (trace.verbose) {
            trace.info("Request " + request.toString() + " started.  Monitor=" + this);
        }
    }

    public void requestCompleted(CJServiceRequest request) {
        // Only the first failure is kept; later failures do not overwrite it.
        if (request.failed() && failureReason == null) {
            failureReason = request.getResultFailure();
        }

        // When the args are a list of sub-requests, the first failed sub-request is copied onto
        // the parent. The scan stops at the first element that is not a request.
        if (failureReason == null && request.getArgs() instanceof List) {
            List test = (List)request.getArgs();
            Iterator it = test.iterator();
            while (it.hasNext()) {
                Object item = it.next();
                if (item instanceof CJServiceRequest) {
                    CJServiceRequest subRequest = (CJServiceRequest) item;
                    if (subRequest.failed()) {
                        failureReason = subRequest.getResultFailure();
                        request.setResultFailure(failureReason);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        try {
            waitMonitor.free();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Wait for the current number of requests to be done on the ServiceRequestCountMonitor and if necessary for
     * a time period specified.  If the time is 0, then check to see if all requests monitored are completed.
     * @param timeout - the time to wait.  0=don't wait, -1=wait indefinitely
     * @return true if all monitored requests are done, false if the time expired without completion of all monitored requests
     */
    public synchronized boolean waitForAllDone(long timeout) throws CJException {

        // Deal with not waiting at all
        if (timeout == 0) {
            // If the time is 0, then use this as a mechanism to see if the requests are all done
            if (trace.detail) {
                trace.info("Times up don't wait");
            }
            // With a zero timeout this only checks whether the count is already back to zero, and
            // never throws a recorded failure.
            return !waitMonitor.shouldWait();
        }

        // Deal with waiting indefinitely
        if (timeout < 0) {
            // -1 and any other negative value mean wait without limit.
            timeout = Long.MAX_VALUE;
        }

        // Just wait for "timeout" ms for the monitor to notify us that the request count is zero
        try {
            boolean allRequestsCompleted = waitMonitor.await(timeout);
            // If the wait completed for Zero Response requests, but one of the requests failed,
            // throw the failure result's exception
            if (failureReason != null) {
                // A recorded failure is thrown even when the wait timed out.
                throw failureReason;
            }
            return allRequestsCompleted;
        } catch (InterruptedException e) {
        }
        // Being interrupted is reported the same way as a timeout.
        return false;
    }
}
