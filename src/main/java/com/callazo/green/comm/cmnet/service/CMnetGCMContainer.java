package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.serviceframework.Service;

/**
 * Sets the gateway configuration of a site and gateway: the highest network number (maxnet),
 * the dead station timeout and the system name (the values the who-are-you answer reports back).
 */
public class CMnetGCMContainer extends CMnetCommandContainer
{
    /** Request type of a gateway configuration. */
    public static final int TYPE_SET_GCM = 122;

    private final int maxnet;
    private final int deadTimeout;
    private final String systemName;

    public CMnetGCMContainer(int site, int gateway, int maxnet, int deadTimeout, String systemName)
    {
        // Only site and gateway address the command. The three settings travel as fields of this
        // container.
        super(site, gateway, -1, -1, -1, -1);
        this.maxnet = maxnet;
        this.deadTimeout = deadTimeout;
        this.systemName = systemName;
    }

    public int getMaxnet() { return maxnet; }

    public int getDeadTimeout() { return deadTimeout; }

    public String getSystemName() { return systemName; }

    public CMnetBuffer execute(Service service, TuningParameter waitTime) throws CMnetException
    {
        // Sends the container itself as the request, so the sender reads maxnet, deadTimeout and
        // systemName from it.
        return request(service, waitTime, TYPE_SET_GCM, "GCM");
    }

    public String toString()
    {
        return " GCM Command: " + super.toString() + " maxnet=" + maxnet + " deadTimeout=" + deadTimeout + " systemName=" + systemName;
    }
}
