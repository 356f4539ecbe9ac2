package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * The CCN protocol stack of one connection: a data link, the address bindings of the stations
 * reachable through it, and a request/reply exchange with the timeout and retry count of the
 * connection. One request is outstanding at a time.
 * <p>
 * A reply starts with an acknowledgement byte: {@link #ACK} followed by the reply data, anything
 * else is a negative acknowledgement and gives a {@link NackException}. A message to the broadcast
 * address ({@link #BROADCAST} as bus and element) goes to every station and is not answered.
 * <p>
 * A request packet names the CCN station in its destination address (bus and element) and the
 * data-link address it goes to (the station's binding, else the gateway's) in its data-link
 * destination address.
 */
public class CcnProtocol
{
    private static final CJTrace trace = new CJTrace(CcnProtocol.class);

    /** First byte of a positive reply. */
    public static final int ACK = 0x06;

    /** Bus and element number of a message to all stations. */
    public static final int BROADCAST = 0xF1;

    private final CcnDataLink dataLink;
    private final CcnAddressBindingMap bindingTable;
    private final CJNamedIntValue timeout;
    private final CJNamedIntValue retries;
    /**
     * The field is volatile so the unsynchronized isStarted sees the latest state.
     */
    private volatile boolean started;

    /**
     * @param timeout milliseconds to wait for each reply
     * @param retries number of times a request is sent again when no reply comes
     */
    public CcnProtocol(CcnDataLink dataLink, CcnAddressBindingMap bindingTable, CJNamedIntValue timeout, CJNamedIntValue retries)
    {
        this.dataLink = dataLink;
        this.bindingTable = bindingTable;
        this.timeout = timeout;
        this.retries = retries;
    }

    /**
     * Opens the data link and starts receiving.
     * @throws CommException if the data link cannot be opened
     */
    public synchronized void start() throws CommException
    {
        if (started)
            return;
        // started is set only after init and start both succeed, so a failed start can be tried
        // again.
        dataLink.init();
        dataLink.start("CCN");
        started = true;
    }

    public synchronized void stop()
    {
        if (!started)
            return;
        // started is cleared before close, so isStarted reports stopped from then on.
        started = false;
        dataLink.close();
    }

    public boolean isStarted()
    {
        return started;
    }

    public CcnDataLink getDataLink()
    {
        return dataLink;
    }

    public CcnAddressBindingMap getBindingTable()
    {
        return bindingTable;
    }

    public int getTimeout()
    {
        return timeout.getValue();
    }

    public int getRetries()
    {
        return retries.getValue();
    }

    /**
     * Returns the statistics of the data link (a list of accumulators), empty if it keeps none.
     */
    public List getStatistics()
    {
        if (dataLink instanceof BaseDataLink)
        {
            IStatGroup group = ((BaseDataLink) dataLink).getStatGroup();
            if (group != null)
                return group.getAccumulators(true);
        }
        // This returns a new list each call, so callers may change it.
        return new ArrayList();
    }

    /**
     * Returns the data-link address a message for the element is sent to: the station bound to
     * the element on bus 0, else the gateway, which routes to other buses and unknown stations.
     * @throws CcnException if neither is bound
     */
    public Address resolveDestination(int bus, int element) throws CcnException
    {
        // Only bus 0 stations are bound directly; the element is looked up as a byte.
        CcnAddressBinding binding = bus == 0 ? bindingTable.getBinding((byte) element) : null;
        if (binding == null)
            binding = bindingTable.getGateway();
        if (binding == null)
            throw new CcnException("No address binding for CCN station " + bus + "," + element + " and no gateway");
        return binding.getDestinationAddress();
    }

    /**
     * Sends a message to the station and returns the data of its positive reply (without the
     * acknowledgement byte). The message is sent again, up to the retry count, while no reply
     * comes within the timeout. A broadcast is sent once and gives no data.
     * @throws NackException if the station answers with a negative acknowledgement
     * @throws CcnException if no reply comes or the stack is not started
     */
    public synchronized byte[] sendRequest(int bus, int element, byte[] message) throws CcnException
    {
        if (!started)
            throw new CcnException("CCN protocol stack is not started");
        Address destination = resolveDestination(bus, element);
        // drop stale replies to earlier, timed-out requests
        while (dataLink.checkQueue(0) != null)
        {
        }
        // Bus and element are truncated to their low 8 bits.
        Address station = new Address(new byte[] { (byte) bus, (byte) element }, null);
        if (bus == BROADCAST && element == BROADCAST)
        {
            // Each packet gets its own copy of the message, so the caller's array is not shared
            // with the link.
            Packet request = new Packet(new CcnBuffer(message.clone()));
            request.setDestinationAddress(station);
            request.setDLDestinationAddress(destination);
            request.setBroadcast(true);
            dataLink.send(request);
            return new byte[0];
        }
        // A negative retry count counts as 0: retries 2 gives 3 sends, -1 gives 1.
        int attempts = Math.max(0, retries.getValue()) + 1;
        for (int attempt = 0; attempt < attempts; attempt++)
        {
            Packet request = new Packet(new CcnBuffer(message.clone()));
            request.setDestinationAddress(station);
            request.setDLDestinationAddress(destination);
            dataLink.send(request);
            // A timeout of 0 or less still waits 1 ms, instead of the immediate check used for
            // draining.
            Packet reply = dataLink.checkQueue(Math.max(1, timeout.getValue()));
            if (reply == null)
            {
                if (trace.verbose) trace.info("No reply from CCN station " + bus + "," + element + ", attempt " + (attempt + 1));
                continue;
            }
            byte[] data = reply.getData();
            // An empty reply counts as a refusal. A refusal is not retried.
            if (data.length == 0 || (data[0] & 0xFF) != ACK)
                throw new NackException("CCN station " + bus + "," + element + " refused the request"
                        + (data.length > 0 ? " (code " + (data[0] & 0xFF) + ")" : ""));
            // The acknowledgement byte is stripped: a reply {0x06, 0x10, 0x20} gives {0x10, 0x20}.
            byte[] result = new byte[data.length - 1];
            System.arraycopy(data, 1, result, 0, result.length);
            return result;
        }
        // This is reached only when every attempt timed out.
        throw new CcnException("No reply from CCN station " + bus + "," + element + " after " + attempts + " attempts");
    }
}
