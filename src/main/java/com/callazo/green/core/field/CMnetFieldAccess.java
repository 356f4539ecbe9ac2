package com.callazo.green.core.field;

import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.serviceframework.Service;

import java.util.List;

/**
 * This abstract class contains common functionality for file based CMnet.
 */
abstract class CMnetFieldAccess implements FieldAccess {
    private static final CJTrace trace = new CJTrace(CMnetFieldAccess.class);

    protected FieldDataSession fds;

    public CMnetFieldAccess(FieldDataSession fds) {
        this.fds = fds;
    }

    /**
     * Only this List form throws here; subclasses provide other upload paths. The message reads
     * element 0, so an empty list throws IndexOutOfBoundsException instead.
     */
    public void uploadFileDeferred(List accessList, int offset, int size, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        throw new UnsupportedOperationException("Upload File Deferred is not implemented for access type: " + (AccessSpecifier) accessList.get(0));
    }

    @Override
    public void uploadCache(AccessSpecifier access, boolean waitForReturn, int priority) throws CJException {
        throw new UnsupportedOperationException("Upload Cache not implemented for access type: " + access);
    }

    @Override
    public void uploadCacheDeferred(DeferredAccessGroup accessGroup, boolean useBatch, boolean waitForReturn, int priority) throws CJException {
        throw new UnsupportedOperationException("Upload Cache Deferred is not implemented for access type: " + accessGroup.first());
    }

    /**
     * This helper method queues up a service request
     *
     * @param conn           the connection associated with the node used in the request
     * @param request        the service request that will be queued or executed
     * @param waitForReturn  if true, the request is called synchronously
     *                       and a result will be returned.  Otherwise the request is
     *                       put in queue and the method returns immediately.
     * @throws CJException if unable to complete operation
     * @see com.callazo.green.common.service.CJServiceRequest
     */
    public static void commandHelper(Connection conn, CJServiceRequest request, boolean waitForReturn)
            throws CJException {
        Service service = conn.getClientService();
        if (service == null) {
            if (trace.on) {
                trace.error("Error : protocol stack for " + conn.getName() + " is not found!");
            }
            return;
        }
        // A duplicate async request is not submitted again; a sync request is always submitted so
        // the caller waits for its result.
        if (!waitForReturn && service.exists(request))
        {
            // we have already seen this request (maybe several cm's) - so for now at least, use the existing one.
            return;
        }
        // The synchronous wait is bounded by the connection's DOSYNC tuning parameter.
        if (waitForReturn) {
            TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
            if (trace.verbose) trace.info("Calling doSync() with priority: " + Integer.toString(request.getPriority()));
            service.doSyncRequest(request, waitTime);
        } else {
            if (trace.verbose)
                trace.info("Calling putAsync() with priority: " + Integer.toString(request.getPriority()));
            service.putAsyncRequest(request);
        }
    }
}
