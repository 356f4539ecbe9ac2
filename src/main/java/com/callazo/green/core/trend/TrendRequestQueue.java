package com.callazo.green.core.trend;

import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.FIFOEntry;
import com.callazo.green.serviceframework.ServiceRequestQueueImpl;
import com.callazo.green.serviceframework.ServiceWorkerFutureTask;

/**
 * The queue of the trend historian service. Besides the usual priority order it can tell whether
 * a buffer-ready request for a trend log (device and object id) is already waiting, so repeated
 * notifications do not queue the same read twice.
 */
public class TrendRequestQueue extends ServiceRequestQueueImpl
{
    public TrendRequestQueue(int sizeLimit)
    {
        super(sizeLimit);
    }

    /**
     * @return true when a queued buffer-ready request is for the device and object
     */
    public boolean isCMnetQueued(String deviceId, String objectId)
    {
        // Scans every waiting entry, so the cost grows with the queue length.
        for (FIFOEntry<ServiceWorkerFutureTask> entry : priorityQueue)
        {
            CJServiceRequest request = entry.getEntry().getRequest();
            // Entries without a request, and requests of other types, never match, even when they
            // name the same trend log.
            if (request == null || request.getType() != TrendRequestType.BUFFER_READY_EVENT.getType())
                continue;
            Object args = request.getArgs();
            if (args instanceof TrendContainer)
            {
                TrendContainer container = (TrendContainer)args;
                if (equal(deviceId, container.getDeviceID()) && equal(objectId, container.getObjectID()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Two nulls count as equal, so a null deviceId matches a queued request whose device id is
     * null.
     */
    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
