package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks a site which of its gateways hold alarms (of a priority) or trends waiting to be
 * collected; parse gives the gateway numbers.
 * <p>
 * The tree does not show the layout of the answer; it is chosen here as the gateway numbers one
 * after the other, each written as a command writes a gateway (CMnetBuffer.encodeGateway).
 */
public class CMnetQueryContainer extends CMnetCommandContainer
{
    /** Request type of an alarm or trend query. */
    public static final int TYPE_QUERY = 113;

    private final boolean alarms;
    private final int priority;

    public CMnetQueryContainer(int site, int gateway, boolean alarms, int priority)
    {
        // Only site and gateway address the query.
        super(site, gateway, -1, -1, -1, -1);
        this.alarms = alarms;
        this.priority = priority;
    }

    public boolean isAlarmQuery() { return alarms; }

    public int getPriority() { return priority; }

    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        // The priority is kept for alarm queries only; toString shows none for trends.
        return request(service, waitTime, TYPE_QUERY, alarms ? "alarm query" : "trend query");
    }

    /**
     * Reads the answer (see the class comment).
     * @return the gateway numbers (Integer) that hold alarms or trends
     */
    public List parse(CMnetBuffer buffer) throws CommException
    {
        List<Integer> gateways = new ArrayList<Integer>();
        // A null buffer, which request gives without a service, yields an empty list. Otherwise
        // gateways are read until the buffer runs out.
        while (buffer != null && buffer.hasMore())
            gateways.add(buffer.decodeGateway());
        return gateways;
    }

    public String toString()
    {
        return " Query Command: " + super.toString() + (alarms ? " alarms priority=" + priority : " trends") + "\n";
    }
}
