package com.callazo.green.comm.cmnet;

import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetNetLayer;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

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
        // The fields are set before the net layer is handed this stack in init.
        this.myDataLink = dataLink;
        this.serverServiceName = serverServiceName;
        this.myDevice = new CMnetDevice(station);
        // A link the caller has already initialised is not initialised again.
        if (!dataLink.isAlive())
            dataLink.init();
        // The data link starts receiving before the net layer is created over it.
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
        // The net layer closes the data link itself, so the link is closed directly only when no
        // net layer was started.
        if (myNetLayer != null)
            myNetLayer.close();
        else if (myDataLink != null)
            myDataLink.close();
        // A null net layer marks the stack as stopped, and CMnetClientHelper refuses to exchange
        // then. The device and the link are kept.
        myNetLayer = null;
    }

    /** Prefix of the properties that give static CMnet bindings (see establishBindings). */
    public static final String BINDING_PROPERTY_PREFIX = "cmnet.bind.";

    /**
     * Adds the static bindings given in the properties to the device's address book. Each
     * property named cmnet.bind.&lt;anything&gt; holds "site gateway address netid", as the shell's
     * bind add command takes them: the address in BACnet/IP notation (port 47806 when none is
     * given) and the station's CMnet net ID (may be left out). Entries that cannot be read are
     * traced and skipped.
     * @return the number of bindings added
     */
    public static int establishBindings(Properties properties, CMnetDevice device)
    {
        int added = 0;
        // Without properties or a device, nothing is added.
        if (properties == null || device == null)
            return 0;
        // Property names come in no set order. When two entries have the same site and gateway,
        // whichever came last stays, and both are counted.
        for (String key : properties.stringPropertyNames())
        {
            if (!key.startsWith(BINDING_PROPERTY_PREFIX))
                continue;
            String value = properties.getProperty(key);
            try
            {
                // Fields are separated by spaces, tabs or commas. For example, "3,1,<address>"
                // binds site 3 and gateway 1 with an empty net ID.
                StringTokenizer tokens = new StringTokenizer(value, " \t,");
                int site = Integer.parseInt(tokens.nextToken());
                int gateway = Integer.parseInt(tokens.nextToken());
                byte[] mac = CJCommUtility.parseMacAddressString(tokens.nextToken(), MediaType.BACNET_IP, 47806);
                String netId = tokens.hasMoreTokens() ? tokens.nextToken() : "";
                device.addBinding(site, gateway, netId, mac);
                added++;
            }
            catch (CJException | RuntimeException e)
            {
                // A missing field (NoSuchElementException) or a number that does not parse
                // (NumberFormatException) is a RuntimeException and is also skipped here.
                if (trace.general) trace.error("CMnet binding " + key + "=" + value + " skipped: " + e);
            }
        }
        return added;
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
        // The list is empty when the link has no statistics group, e.g. a data link that is not a
        // BaseDataLink.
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
