/*
 * Hands the Packet carried by each service request to the event consumer given at construction.
 * Requests whose args are not a Packet are rejected with a CJException, and when there is no
 * consumer the packet is dropped. The lifecycle and status-observer methods do nothing, so the
 * processor keeps no state besides the consumer.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

/**
 * The server side of a CMnet connection's service: each request carries a message the stack
 * received unasked (a Packet), which is handed to the event consumer.
 */
public class CMnetServerRequestProcessor implements RequestProcessor<CJServiceRequest>
{
    private static final CJTrace trace = new CJTrace(CMnetServerRequestProcessor.class);

    private final IEventConsumer eventConsumer;

    public CMnetServerRequestProcessor(IEventConsumer eventConsumer)
    {
        this.eventConsumer = eventConsumer;
    }

    public void initialize()
    {
    }

    public int processRequest(CJServiceRequest request) throws CJException
    {
        // A null args value also fails the instanceof test, so it throws here as well.
        if (!(request.getArgs() instanceof Packet))
            throw new CJException("Unknown request for this service: " + request);
        if (eventConsumer == null)
        {
            // A dropped packet is logged only when general tracing is on; the request still
            // returns 0, the same as a delivered one.
            if (trace.general) trace.info("No event consumer; message dropped: " + request.getArgs());
            return 0;
        }
        eventConsumer.processCMnetEvent((Packet) request.getArgs());
        return 0;
    }

    public void terminate()
    {
    }

    public void setStatusObserver(ServiceStatusObservable statusObserver)
    {
    }

    public String getDiagnosticInfo()
    {
        return null;
    }
}
