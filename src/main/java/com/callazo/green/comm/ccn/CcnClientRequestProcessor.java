package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.List;

/**
 * The request processor of the CCN client service of a connection (service name
 * "&lt;connection&gt; Client"). It carries the connection's {@link CcnProtocol}, reads and writes
 * table blocks for {@link CcnServiceRequest}s, and keeps the state of the registration with the
 * CCN gateway: the gateway's element number and whether the gateway's routing table (the bindings
 * of the stations behind it) has been received.
 * <p>
 * Registration ({@link #serviceTransferBindings}) is answered by the gateway with its routing
 * table (see {@link CcnClientHelper} for the messages).
 */
public class CcnClientRequestProcessor implements RequestProcessor<CcnServiceRequest>
{
    private static final CJTrace trace = new CJTrace(CcnClientRequestProcessor.class);

    /** Milliseconds {@link #waitForRoutingTable} waits for the gateway's routing table. */
    public static final long ROUTING_TABLE_WAIT = 60000;

    private final String connectionName;
    private CcnProtocol protocol;
    private CcnClientHelper clientHelper;
    private ServiceStatusObservable statusObserver;
    /**
     * -1 means not yet set; getGatewayAddress then falls back to the gateway binding.
     */
    private int gatewayAddress = -1;

    private final Object routingLock = new Object();
    private boolean routingTableReceived;
    private boolean routingWaitInterrupted;

    public CcnClientRequestProcessor(String connectionName)
    {
        this.connectionName = connectionName;
    }

    @Override
    public String getServiceName()
    {
        return connectionName + " Client";
    }

    /**
     * Synchronized with the getters so protocol and helper always change together; a null protocol
     * also clears the helper.
     */
    public synchronized void setProtocol(CcnProtocol protocol)
    {
        this.protocol = protocol;
        clientHelper = protocol != null ? new CcnClientHelper(protocol) : null;
    }

    public synchronized CcnProtocol getProtocol()
    {
        return protocol;
    }

    /**
     * Throws instead of returning null, so callers never send without a protocol stack.
     */
    public synchronized CcnClientHelper getClientHelper() throws CcnException
    {
        if (clientHelper == null)
            throw new CcnException(getServiceName() + ": no CCN protocol stack");
        return clientHelper;
    }

    public CcnAddressBindingMap getAddressBindingTable()
    {
        CcnProtocol p = getProtocol();
        return p != null ? p.getBindingTable() : null;
    }

    /**
     * Returns a copy of the current address bindings (empty without a protocol stack).
     */
    public List<CcnAddressBinding> queryAddressBindings()
    {
        CcnAddressBindingMap map = getAddressBindingTable();
        // A new empty list, so callers can always iterate the result.
        return map != null ? map.getBindings() : new java.util.ArrayList<CcnAddressBinding>();
    }

    /**
     * Returns the element number of the gateway, as the source element of its replies.
     */
    public int getGatewayAddress()
    {
        // An element set with setGatewayAddress wins over the map; with neither, the gateway
        // counts as element 0.
        if (gatewayAddress >= 0)
            return gatewayAddress;
        CcnAddressBindingMap map = getAddressBindingTable();
        CcnAddressBinding gateway = map != null ? map.getGateway() : null;
        return gateway != null ? gateway.getElement() : 0;
    }

    public void setGatewayAddress(int element)
    {
        gatewayAddress = element;
    }

    /**
     * Asks the gateway for its own element number and binds it to the gateway's address.
     */
    public void retrieveAndRegisterGatewayCcnAddressBinding() throws CcnException
    {
        // The gateway binding must already hold the gateway's address; only its element number is
        // replaced.
        int element = getClientHelper().queryGatewayElement();
        CcnAddressBindingMap map = getAddressBindingTable();
        CcnAddressBinding gateway = map.getGateway();
        if (gateway == null)
            throw new CcnException(getServiceName() + ": no gateway address");
        // Address and NAT address are kept from the old binding; only the element comes from the
        // reply.
        map.setGateway(new CcnAddressBinding((byte) element, gateway.getAddress(), gateway.getNatAddress()));
        setGatewayAddress(element);
        if (trace.verbose) trace.info(getServiceName() + ": gateway is element " + element);
    }

    /**
     * Registers this server with the gateway (mode 1) or removes the registration (mode 0); the
     * gateway answers a registration with its routing table, which is taken with
     * {@link #setRoutingTable}.
     */
    public void serviceTransferBindings(int mode) throws CJException
    {
        CcnClientHelper helper = getClientHelper();
        // The flag is cleared before the request, so a waiter does not take an earlier table as
        // this one's answer.
        synchronized (routingLock)
        {
            routingTableReceived = false;
        }
        List<CcnAddressBinding> routingTable = helper.transferBindings(getGatewayAddress(), mode);
        // Only a registration yields a table; after mode 0 the flag stays false.
        if (mode == 1)
            setRoutingTable(routingTable);
    }

    /**
     * Takes the routing table the gateway sent: the bindings of the stations reachable through
     * it. Wakes {@link #waitForRoutingTable}.
     */
    public void setRoutingTable(List<CcnAddressBinding> bindings)
    {
        // Bindings go into the map before the flag is set, so a woken waiter finds them there;
        // without a map they are dropped but the flag is still set.
        CcnAddressBindingMap map = getAddressBindingTable();
        if (map != null)
        {
            for (CcnAddressBinding binding : bindings)
                map.addBinding(binding);
        }
        synchronized (routingLock)
        {
            routingTableReceived = true;
            routingLock.notifyAll();
        }
    }

    /**
     * Waits until the gateway's routing table has been received.
     * @return true if it was received, false on timeout or when the wait was interrupted with
     *         {@link #interruptWaitForRoutingTable}
     */
    public boolean waitForRoutingTable() throws InterruptedException
    {
        // The deadline is fixed once, so wakeups and repeated notifies never stretch the wait past
        // 60 seconds.
        long end = System.currentTimeMillis() + ROUTING_TABLE_WAIT;
        synchronized (routingLock)
        {
            // An interruptWaitForRoutingTable call made before this point has no effect on this
            // wait.
            routingWaitInterrupted = false;
            while (!routingTableReceived && !routingWaitInterrupted)
            {
                long left = end - System.currentTimeMillis();
                // wait(0) would wait forever, so a used-up time ends the loop instead.
                if (left <= 0)
                    break;
                routingLock.wait(left);
            }
            // If the table and an interrupt arrive together, true is still returned.
            return routingTableReceived;
        }
    }

    public void interruptWaitForRoutingTable()
    {
        synchronized (routingLock)
        {
            routingWaitInterrupted = true;
            routingLock.notifyAll();
        }
    }

    @Override
    public boolean isServiceStartable()
    {
        return getProtocol() != null;
    }

    @Override
    public void initialize()
    {
    }

    /**
     * Reads (TYPE_READ_BLOCK, result a CcnBuffer) or writes (TYPE_WRITE_BLOCK) the table block
     * named by the request's CcnContainer.
     */
    @Override
    public int processRequest(CcnServiceRequest request) throws CJException
    {
        Object args = request.getArgs();
        // Only a CcnContainer carries the bus, element, type, block and instance to send.
        if (!(args instanceof CcnContainer))
            throw new CcnException(getServiceName() + ": request without a CCN message: " + request);
        CcnContainer c = (CcnContainer) args;
        switch (request.getType())
        {
            case CcnServiceRequest.TYPE_READ_BLOCK:
                // Always read by type and instance; the result holds the status byte followed by
                // the block.
                request.setResults(getClientHelper().readTableBlock(c.getBus(), c.getElement(), c.getType(), c.getBlockNumber(), c.getInstance(), null));
                break;
            case CcnServiceRequest.TYPE_WRITE_BLOCK:
                getClientHelper().writeTableBlock(c.getBus(), c.getElement(), c.getType(), c.getBlockNumber(), c.getInstance(), c.getBlock());
                break;
            default:
                throw new CcnException(getServiceName() + ": unknown request type " + request.getType());
        }
        // Results go back through the request, not the return value.
        return 0;
    }

    @Override
    public void terminate()
    {
        // Wakes a thread in waitForRoutingTable so shutdown does not wait out the 60 seconds.
        interruptWaitForRoutingTable();
    }

    @Override
    public void setStatusObserver(ServiceStatusObservable statusObserver)
    {
        this.statusObserver = statusObserver;
    }

    @Override
    public String getDiagnosticInfo()
    {
        return getServiceName() + " gateway=" + getGatewayAddress() + " bindings=" + queryAddressBindings().size();
    }

    @Override
    public String toString()
    {
        return getServiceName();
    }
}
