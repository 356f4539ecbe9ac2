package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.List;
import java.util.Properties;

/**
 * The client side of a BACnet connection's service ("&lt;connection&gt; Client"): each
 * BACnetServiceRequest is carried out by a BACnetClientThread through the BACnetClientHelper of
 * the running protocol stack.
 */
public class BACnetClientRequestProcessor implements RequestProcessor<BACnetServiceRequest>
{
    private static final CJTrace trace = new CJTrace(BACnetClientRequestProcessor.class);

    private final BACnetProtocol protocol;
    private BACnetClientHelper clientHelper;
    private BACnetClientThread clientThread;

    /**
     * The default observer keeps only the last status until setStatusObserver replaces it. The
     * field is volatile so a status set on one thread is seen by getStatus on another.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable()
    {
        private volatile String status = "";

        public void setStatus(String msg)
        {
            status = msg;
        }

        public String getStatus()
        {
            return status;
        }
    };

    /**
     * @param protocol the stack the requests go through; it must be running when the first
     * request (or the helper) is needed
     */
    public BACnetClientRequestProcessor(BACnetProtocol protocol)
    {
        this.protocol = protocol;
    }

    public boolean isServiceStartable()
    {
        return CommEnvironment.doesBACnetProtocol();
    }

    public void initialize()
    {
        // This makes the helper and thread now, so the protocol stack must already be running when
        // initialize is called.
        getClientThread();
        statusObserver.setStatus("Service initialized");
    }

    public void terminate()
    {
        // This uses the same lock as getClientThread and getClientHelper, so no request can pick
        // up the helper while it is being closed. A request after terminate builds a fresh helper
        // and thread.
        synchronized (this)
        {
            if (clientHelper != null)
                clientHelper.close();
            clientHelper = null;
            clientThread = null;
        }
    }

    public void setStatusObserver(ServiceStatusObservable statusObserver)
    {
        // A null observer is ignored, so statusObserver is never null.
        if (statusObserver != null)
            this.statusObserver = statusObserver;
    }

    public String getDiagnosticInfo()
    {
        // The field is read once into a local, so a concurrent terminate nulling it cannot break
        // the check-then-use below.
        BACnetClientHelper helper = clientHelper;
        if (helper == null)
            return "Client not started";
        // A null list is reported as 0 devices.
        List dead = helper.enumAllDead();
        return "Devices on delay: " + (dead == null ? 0 : dead.size());
    }

    public int processRequest(BACnetServiceRequest request) throws CJException
    {
        // After terminate, this call makes a new helper and client thread on demand.
        return getClientThread().processRequest(request);
    }

    private synchronized BACnetClientThread getClientThread()
    {
        // The helper is made or reused before the thread under the same lock, so the thread is
        // never made without one.
        if (clientThread == null)
            clientThread = new BACnetClientThread(this, statusObserver, getClientHelper());
        return clientThread;
    }

    /**
     * @return the helper that does the BACnet services, made on first use (the stack must be
     * running by then)
     */
    public synchronized BACnetClientHelper getClientHelper()
    {
        if (clientHelper == null)
            clientHelper = new BACnetClientHelper(protocol);
        return clientHelper;
    }

    public BACnetProtocol getProtocol()
    {
        return protocol;
    }

    public AddressBindingTable getAddressBindingTable()
    {
        return protocol.getDevice().getAddressBindingTable();
    }

    /**
     * @return the address binding of the device, or null when none is known
     */
    public BACnetAddressBinding getAddressBinding(int devid)
    {
        return getAddressBindingTable().getAddressBinding(devid, 0);
    }

    /**
     * @return the device address bindings now known
     */
    public List<BACnetAddressBinding> queryAddressBindings()
    {
        return getAddressBindingTable().getAddressBindings();
    }

    /**
     * @return the routers to other networks now known
     */
    public List<BACnetRouterAddress> queryNetworkBindings()
    {
        return getAddressBindingTable().getNetworkBindings();
    }

    /**
     * @return the router to the network as now known, or null when no router has answered for it
     * (this does not ask; see BACnetClientHelper.sendWhoIsRouter)
     */
    public BACnetRouterAddress getRouterBinding(int network)
    {
        return getAddressBindingTable().getNetBinding(network, 0);
    }

    /**
     * Sets the number of the network the stack is directly on; bindings learned with network 0
     * are then kept under this number.
     */
    public void setLocalNetworkNumberBinding(int netNum)
    {
        getAddressBindingTable().setLocalNetworkNumber(netNum);
    }

    /**
     * Moves the binding of the local server device to its new instance number.
     * @param id the new device instance number, as text
     */
    public void updateServerBindingDeviceId(String id)
    {
        getAddressBindingTable().updateServerBindingDeviceId(id);
    }

    /**
     * Forgets every device address binding (static ones too).
     */
    public void resetAddressBindings()
    {
        getAddressBindingTable().resetAddressBindings();
    }

    /**
     * Adds static bindings: each key is a device ("DEV:1234" or the instance number), each value
     * its address as read by NetworkBindingParser ("mac:" prefix optional, port 47808 when
     * none is given). Entries that cannot be read are traced and skipped.
     */
    public void doProcessGivenBindings(Properties bindings)
    {
        if (bindings == null)
            return;
        for (String key : bindings.stringPropertyNames())
        {
            // The key comes from stringPropertyNames, so getProperty finds a value here (defaults
            // included). Only surrounding spaces are removed.
            String value = bindings.getProperty(key).trim();
            try
            {
                String k = key.trim();
                // A key holding a colon is a full object id as text (e.g. "DEV:1234"). A bare
                // number is a device instance, made into a device object id. A key that is neither
                // throws, and the catch below skips that entry.
                int devid = k.indexOf(':') >= 0 ? BACnet.stringToInt(k) : BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, Integer.parseInt(k));
                // Only the all-lower or all-upper prefix is removed. A mixed-case prefix such as
                // "Mac:" stays and reaches the parser as written.
                if (value.startsWith("mac:") || value.startsWith("MAC:"))
                    value = value.substring(4);
                // 47808 is the UDP port used for an IP address given without one.
                NetworkBindingParser parser = new NetworkBindingParser(value, 47808);
                getAddressBindingTable().addAddressBinding(
                        new BACnetAddressBinding(devid, new BACnetAddress(parser.getNet(), parser.getMac())), false);
            }
            catch (CJException | RuntimeException e)
            {
                if (trace.general)
                    trace.error("Static binding " + key + "=" + value + " skipped: " + e.getMessage());
            }
        }
    }

    /**
     * Takes every device off the dead (delay) list.
     */
    public void clearAllDead()
    {
        getClientHelper().clearAllDead();
    }

    /**
     * @return the devices now on the dead (delay) list
     */
    public List enumAllDead()
    {
        return getClientHelper().enumAllDead();
    }

    /**
     * How long a synchronous request may wait for its result, in ms: every APDU try (timeout
     * times retries plus one) for every application level try, plus a second.
     */
    public int getSyncTimeout()
    {
        // Example: an APDU timeout of 3000 ms with 3 retries gives 4 tries. The default 2
        // application retries give 3 tries. The result is 3000 * 4 * 3 + 1000 = 37000 ms.
        int apduTimeout = protocol.getDevice().getApduTimeout();
        int apduTries = protocol.getDevice().getNumberOfApduRetries() + 1;
        int appTries = CommEnvironment.getIntProperty("bacnet.app_retries", 2) + 1;
        return apduTimeout * apduTries * appTries + 1000;
    }

    /**
     * Reads an address given as text, "network,media:address" (e.g. "0,bacnet/ip:10.1.1.5:47808"
     * or "5,ms/tp:12"): the network number (0, the local network, when left out), then the MAC
     * address in the notation of the media type (guessed from the address when left out).
     */
    public class NetworkBindingParser
    {
        private final int net;
        private final byte[] mac;

        /**
         * @param address the address text
         * @param defaultPort the UDP port of an IP address given without one
         * @throws CJException when the text is not an address
         */
        public NetworkBindingParser(String address, int defaultPort) throws CJException
        {
            if (address == null)
                throw new CJException("No address given");
            String text = address.trim();
            // Without a comma the address is on network 0, the local network.
            int network = 0;
            int comma = text.indexOf(',');
            if (comma >= 0)
            {
                try
                {
                    // Only the text before the first comma is the network. An empty or non-numeric
                    // part is reported as a CJException, not a NumberFormatException.
                    network = Integer.parseInt(text.substring(0, comma).trim());
                }
                catch (NumberFormatException e)
                {
                    throw new CJException("Invalid network number in address " + address);
                }
                text = text.substring(comma + 1).trim();
            }
            MediaType media = MediaType.UNKNOWN;
            int colon = text.indexOf(':');
            if (colon > 0)
            {
                MediaType named = MediaType.fromString(text.substring(0, colon).trim());
                if (named != MediaType.UNKNOWN)
                {
                    media = named;
                    text = text.substring(colon + 1).trim();
                }
            }
            this.net = network;
            // With MediaType.UNKNOWN the notation is worked out from the address text itself.
            this.mac = CJCommUtility.parseMacAddressString(text, media, defaultPort);
            if (trace.detail)
                trace.info("Parsed address " + address + " to network " + net);
        }

        public int getNet()
        {
            return net;
        }

        public byte[] getMac()
        {
            return mac;
        }
    }
}
