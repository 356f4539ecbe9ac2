package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

/**
 * Gets the alarm buffer of a site and gateway for one alarm priority (request 114).
 */
public class CMnetAlarmContainer extends CMnetEventContainer
{
    private final int priority;

    public CMnetAlarmContainer(int site, int gateway, int priority)
    {
        super(site, gateway);
        this.priority = priority;
    }

    public int getPriority()
    {
        return priority;
    }

    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        // The processor sends network command "A" with this priority as two hex digits and puts
        // the answer into this container's buffer.
        return request(service, waitTime, CMnetServiceRequest.TYPE_GET_ALARMS, "getAlarms");
    }

    /**
     * Builds the event values of a simulated alert: each latched value encoded as a CMnet real.
     */
    public static CMnetBuffer getEventValuesForTest(float[] latchedData)
    {
        // The buffer has room for 8 bytes per value plus 8 spare; for example, 3 values give 32.
        CMnetBuffer buffer = new CMnetBuffer(latchedData.length * 8 + 8);
        try
        {
            for (float value : latchedData)
                buffer.encodeReal(value);
        }
        catch (CommException e)
        {
            // The checked CommException is rethrown unchecked, so the method declares no
            // exception.
            throw new IllegalStateException("Could not encode test event values", e);
        }
        return buffer;
    }

    public String toString()
    {
        return " Get Alarms Command: " + super.toString() + " priority=" + priority + "\n";
    }
}
