/*
 * Service request queue that can remove one pending RA request by the record ID carried in its
 * CoreRARecord args.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.service.FIFOEntry;
import com.callazo.green.serviceframework.ServiceRequestQueueImpl;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

/**
 * RA service request queue.
 */
public class RAServiceRequestQ extends ServiceRequestQueueImpl {
    public RAServiceRequestQ(int sizeLimit) {
        super(sizeLimit);
    }

    /**
     * The ID must be a Long. The call succeeds only when a queued request matches and cancel
     * accepts it; that request's status is then set to result code 5 with the user-abort message.
     */
    public Boolean atomicCull(Object lRARecordID) {
        RAServiceRequest request = findByID((Long)lRARecordID);
        if (request != null && cancel(request)) {
            CoreRAManager.updateStatus(request, 5, "Alarm action aborted by user.");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the inherited priorityQueue and returns the first request whose record ID matches, or
     * null.
     */
    private RAServiceRequest findByID(long lRecordID) {
        for (FIFOEntry<ServiceWorkerFutureTask> fifoRequest:priorityQueue) {
            RAServiceRequest request = (RAServiceRequest)fifoRequest.getEntry().getRequest();
            if (request != null) {
                CoreRARecord record = (CoreRARecord) request.getArgs();
                if (record != null && record.getRecordID() == lRecordID) {
                    return request;
                }
            }
        }
        return null;
    }
}
