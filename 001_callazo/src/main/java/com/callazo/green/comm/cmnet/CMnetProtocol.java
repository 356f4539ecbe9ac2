package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetNetLayer;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * A CMnet protocol stack: a data link, the net layer over it and the local station (address book
 * and open transactions). start wires and starts them, stop closes them. The tuning values
 * (timeout, retries, network grab time) are kept for the client side that sends requests.
 */
public class CMnetProtocol
{
    private static final CJTrace trace = new CJTrace(CMnetProtocol.class);

    private final CJNamedIntValue timeout;
    private final CJNamedIntValue retries;
    private final CJNamedIntValue grabNet;

    private CMnetDataLink myDataLink;
    private CMnetNetLayer myNetLayer;
    private CMnetDevice myDevice;
    private String serverServiceName;

    public CMnetProtocol(CJNamedIntValue timeout, CJNamedIntValue retries, CJNamedIntValue grabNet)
    {
        this.timeout = timeout;
        this.retries = retries;
        this.grabNet = grabNet;
    }

    /**
     * Starts the stack on the data link.
     * @param name names the threads
     * @param dataLink the link (initialised here if the caller has not done so)
     * @param serverServiceName the service that receives unsolicited messages, or null
     * @param station the local station number
     */
    public void start(String name, CMnetDataLink dataLink, String serverServiceName, int station) throws CommException
    {
        this.myDataLink = dataLink;
        this.serverServiceName = serverServiceName;
        this.myDevice = new CMnetDevice(station);
        if (!dataLink.isAlive())
            dataLink.init();
        dataLink.start(name + " DL");
        myNetLayer = new CMnetNetLayer();
        myNetLayer.init(this);
        myNetLayer.start(name + " NL");
        if (trace.on) trace.info("CMnet stack " + name + " started on " + dataLink.getAddress());
    }

    /**
     * Stops the net layer, which closes the data link.
     */
    public void stop()
    {
        if (myNetLayer != null)
            myNetLayer.close();
        else if (myDataLink != null)
            myDataLink.close();
        myNetLayer = null;
    }

    public CMnetDataLink getDataLink() { return myDataLink; }

    public CMnetNetLayer getNetLayer() { return myNetLayer; }

    public CMnetDevice getDevice() { return myDevice; }

    public String getServerServiceName() { return serverServiceName; }

    public CJNamedIntValue getTimeout() { return timeout; }

    public CJNamedIntValue getRetries() { return retries; }

    public CJNamedIntValue getGrabNet() { return grabNet; }

    /**
     * The data link statistics; callers may add their own groups to the returned list.
     */
    public List getStatistics()
    {
        List<IStatGroup> stats = new ArrayList<IStatGroup>(1);
        if (myDataLink instanceof BaseDataLink)
        {
            IStatGroup group = ((BaseDataLink) myDataLink).getStatGroup();
            if (group != null)
                stats.add(group);
        }
        return stats;
    }
}
