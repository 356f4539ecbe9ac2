/*
 * Sends synchronous CMnet service requests for the site and gateway pair held by the parent
 * container. Code 115 fetches trend data and code 116 clears the trend buffer. Each request passes
 * this object as its argument and blocks in the service until it finishes or the wait time runs
 * out. The buffer is then read back from the request's argument container. A null service returns
 * null without sending anything. A CJException from the service is traced and rethrown as a
 * CMnetException with code 110.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

/**
 * Issues CMnet get trends and clear trend buffer requests.
 */
public class CMnetTrendEventContainer extends CMnetEventContainer
{
    private final static CJTrace trace = new CJTrace(CMnetTrendEventContainer.class);

    public CMnetTrendEventContainer(int site, int gateway)
    {
        super(site, gateway);
    }

    public String toString()
    {
        StringBuffer tmp = new StringBuffer();
        tmp.append(" Get Trends Command: ");
        tmp.append(super.toString() + "\n");

        return tmp.toString();
    }

    /**
     * Gets the trend buffer of the site and gateway (request 115).
     */
    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        // The generic buffer from requestGet is cast, so the argument container must hold a
        // CMnetBuffer or a ClassCastException follows.
        return (CMnetBuffer) requestGet(service, waitTime);
    }

    Buffer requestGet(Service service, TuningParameter waitTime) throws CMnetException
    {
        if (service == null)
            return null;

        // 115 = get trends request
        CMnetServiceRequest request = new CMnetServiceRequest(115, 20, (Object) this, null);
        try
        {
            service.doSyncRequest(request, waitTime);
        } catch (CJException e)
        {
            String msg = "Request for getTrends (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), (short) 110);
        }
        // The result is read through the request's argument, which is this object, cast to
        // CMnetContainer to reach its buffer after the synchronous call returns.
        return ((CMnetContainer) request.getArgs()).getBuffer();
    }

    Buffer requestClearBuffer(Service service, TuningParameter waitTime) throws CMnetException
    {
        if (service == null)
            return null;

        // 116 = clear trends request
        CMnetServiceRequest request = new CMnetServiceRequest(116, 20, (Object) this, null);
        try
        {
            service.doSyncRequest(request, waitTime);
        } catch (CJException e)
        {
            String msg = "Request for clear trends (" + getSite() + "," + getGateway() + ",) failed. ";
            if (trace.general) trace.error(msg, e);
            throw new CMnetException(msg + e.getMessage(), (short) 110);
        }
        // Same read-back as requestGet; the returned buffer is whatever the argument container
        // holds once the clear request completes.
        return ((CMnetContainer) request.getArgs()).getBuffer();
    }
}
