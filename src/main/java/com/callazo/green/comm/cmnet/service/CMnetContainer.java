package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.serviceframework.Service;

/**
 * Arguments and result of a CMnet request: the station (site, gateway, module), the function
 * block or program, the offset and size of the data, and the buffer that carries the data sent or
 * the reply received. -1 means a part is not given.
 */
public class CMnetContainer
{
    /**
     * After construction only size and buffer can change. The station address and data position
     * are fixed.
     */
    private int site;
    private int gateway;
    private int module;
    private int fb;
    private int offset;
    private int size;
    private Buffer buffer;

    public CMnetContainer(int site, int gateway, int module, int fb, int offset, int size)
    {
        this.site = site;
        this.gateway = gateway;
        this.module = module;
        this.fb = fb;
        this.offset = offset;
        this.size = size;
    }

    public int getSite() { return site; }

    public int getGateway() { return gateway; }

    public int getModule() { return module; }

    public int getFb() { return fb; }

    public int getOffset() { return offset; }

    public int getSize() { return size; }

    public void setSize(int size) { this.size = size; }

    public Buffer getBuffer() { return buffer; }

    public void setBuffer(Buffer buffer) { this.buffer = buffer; }

    public String toString()
    {
        return "(" + site + "," + gateway + "," + module + "," + fb + "," + offset + "," + size + ")";
    }

    /**
     * Sends this container as a request of the type through the client service and waits for it.
     * @return the buffer the service filled in, or null without a service
     * @throws CMnetException code 110 naming the request and station when the request fails
     */
    protected CMnetBuffer request(Service service, TuningParameter waitTime, int type, String what) throws CMnetException
    {
        // Without a service nothing is sent, and the caller gets null rather than an exception.
        if (service == null)
            return null;
        CMnetServiceRequest request = new CMnetServiceRequest(type, 20, this, null);
        try
        {
            // Blocks until the service finishes the request or waitTime runs out.
            service.doSyncRequest(request, waitTime);
        }
        catch (CJException e)
        {
            // The framework error's message is kept in the text; the code is always 110.
            throw new CMnetException("Request for " + what + " (" + site + "," + gateway + ",) failed. " + e.getMessage(), (short) 110);
        }
        // The service puts the answer in the buffer of the container carried as the request's
        // args. Here that container is this one.
        return (CMnetBuffer) ((CMnetContainer) request.getArgs()).getBuffer();
    }
}
