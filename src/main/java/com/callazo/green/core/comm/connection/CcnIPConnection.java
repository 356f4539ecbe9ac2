/*
 * Maintains a CCN-over-IP link to a gateway. loadConfiguration reads the local IP, port, element
 * and gateway address, and builds the binding table. initializeServices then creates the client
 * request processor and starts the protocol stack over an IP data link. protocolConnect binds
 * server and gateway addresses, starts the client service if it is not running, launches a
 * background registration thread and polls up to two minutes for CONNECTED. That thread repeatedly
 * starts the service, registers with the gateway, waits for the routing table, marks the
 * connection connected and sleeps out a five-minute cycle; shutdownServices stops the thread
 * before releasing clientService and protocol, which are null before initialization and after
 * shutdown.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnAddressBindingMap;
import com.callazo.green.comm.ccn.CcnClientRequestProcessor;
import com.callazo.green.comm.ccn.CcnClientServiceFactory;
import com.callazo.green.comm.ccn.CcnDataLinkIP;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnProtocol;
import com.callazo.green.comm.ccn.StandardCcnAddressBindingMap;
import com.callazo.green.comm.ccn.StaticCcnAddressBindingMap;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.ccn.CcnNatBindings;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CcnIPConnection extends Connection implements IPSocketConnection{
	private static final CJTrace trace = new CJTrace(CcnIPConnection.class);
	
	/**
	 * Sentinel value; protocolConnect refuses to connect while the gateway address still equals
	 * it.
	 */
	private static final String DEFAULT_GATEWAY_ADDRESS="0.0.0.0";
	
	private CcnClientRequestProcessor clientService;
	private CcnProtocol protocol;
	private byte[] ipAddress;
	/**
	 * Starting value handed to ConnectionUtility.getPort in loadConfiguration, whose result
	 * replaces it; used for the local data link and NAT bindings.
	 */
	private int port=47812;
	/**
	 * Local CCN element of this host, the server side; used for the data link, the server binding
	 * and both kinds of binding map.
	 */
	private byte element=(byte)0xEF;
	private String gatewayAddress;
	/**
	 * Built by loadConfiguration and passed into the protocol by initializeServices; later code
	 * reads the table back through protocol.getBindingTable().
	 */
	private CcnAddressBindingMap bindingTable;
    /**
     * Written by interruptConnect from another thread and read by the polling loop in
     * protocolConnect, hence volatile; the loop clears it once it acts on it.
     */
    private volatile boolean abortWaitOnConnect;

	public CcnIPConnection(CoreNode connNode){
		super(connNode);
	}

    @Override
    protected boolean isMonitored() {
        return true;
    }

    @Override
    public boolean needsTimeSyncOnConnect() {
        return false;
    }

    /**
     * Before initializeServices or after shutdownServices there is no protocol, so the base class
     * statistics are returned.
     */
    public List getStatistics() {
        if (protocol == null)
            return super.getStatistics();

        return protocol.getStatistics();
    }

    /**
     * Returns the fixed 50005 rather than the configured port field; the same constant is the
     * gateway port used in protocolConnect.
     */
    public int getPort() {
		return 50005;
	}

	protected void validateStartConditions(CoreNode node)
			throws ConnectionInitializationException {
		super.validateStartConditions(node);
		
		if(!CJProduct.doesCcnProtocol()){
			throw new ConnectionInitializationException(getGatewayAddress()+": License does not support the CCN Protocol.  Cannot start this connection.");
		}
	}
	
	protected void protocolConnect(UserSession userSession) throws ConnectionException {
		//A gateway address still at its default value was never configured
		if(DEFAULT_GATEWAY_ADDRESS.equals(getGatewayAddress())){
			throw new ConnectionException(getGatewayAddress()+": Gateway Address not configured");
		}

		// Pairs the local element with the address of the protocol's data link; requires
		// initializeServices to have created the protocol.
		CcnAddressBinding myAddress = new CcnAddressBinding(element, protocol.getDataLink().getAddress());
		CcnAddressBinding destAddress;
		try{
			//getByName uses the name service to get an InetAddress.  This will lookup using DNS
			//if the address is actually a name (it can be an actual IP address too)
			InetAddress iaddr = InetAddress.getByName(getGatewayAddress());
			// Appends port 50005 to the resolved address bytes; the gateway is then bound as
			// element 0.
			byte[] mac = CJCommUtility.addPortToIPAddress(iaddr.getAddress(), 50005);
			destAddress = new CcnAddressBinding((byte)0, new Address(mac,null));
		} catch (UnknownHostException e) {
			String msg = getGatewayAddress()+": Could not find destination address.  Reason: ";
			if(trace.general){
				trace.error(msg, e);
			}
			throw new ConnectionInitializationException(msg+e.getMessage());
		}
		
		// This local table is the protocol's own, not the field; server and gateway bindings must
		// be set before the client service registers the gateway binding below.
		CcnAddressBindingMap bindingTable = protocol.getBindingTable();
		bindingTable.setServer(myAddress);
		bindingTable.setGateway(destAddress);

		// Don't try and start the service if we are already running
		try
		{
			// On a start failure the service is stopped so a partly started service is not left
			// registered, and the error is rethrown.
			if (!isClientServiceRunning())
			{
				try
				{
					CcnClientServiceFactory factory = new CcnClientServiceFactory(clientService);
                    clientService.retrieveAndRegisterGatewayCcnAddressBinding();
					ServiceManager.start(factory);
				} catch (Exception e)
				{
					ServiceManager.stop(clientService.getServiceName());
					throw new ConnectionException(getGatewayAddress()+": "+e.getMessage(), e);
				}
			}
		}
		finally
		{
			// start registration regardless of whether we are already started, or just started.
            if (registerThread == null) {
                registerThread = new RegistrationThread();
                registerThread.start();
            }
		}

        // Polls for up to 120 seconds (2 * 60), waiting in short slices of 100 so an abort request
        // is noticed between waits; the registration thread is what sets CONNECTED.
        CJTimer timer = new CJTimer(2 * 60, TimeUnit.SECONDS);
        while (!timer.expired()) {
            if (abortWaitOnConnect || waitForState(CONNECTED, 100) == CONNECTED) {
                // Clearing the flag keeps a later connect from ending at once; an abort returns
                // normally instead of throwing.
                abortWaitOnConnect = false;
                return;
            }
        }
		throw new ConnectionException(getGatewayAddress()+": Did not receive routing table from gateway");
	}

	private boolean isClientServiceRunning() {
		// lookup may find nothing registered under the name, in which case the service counts as
		// not running.
		Service service = ServiceManager.lookup(clientService.getServiceName());
        //noinspection ConstantConditions
        return service != null && service.getState().get() == ServiceState.RUNNING;
	}

    protected void interruptConnect() {
        abortWaitOnConnect = true;
    }

	protected void protocolDisconnect() {
		try {
			// Counterpart of serviceTransferBindings(1) in the registration thread; failures are
			// only logged so disconnect still completes.
			clientService.serviceTransferBindings(0);
		} catch (CJException e) {
			CommEnvironment.writeCcnDebugError("Error during route table unbind. ", e);
		}
	}

	protected int physicalConnect(UserSession userSession)
			throws ConnectionException {
		//The client service will initiate any physical connection if necessary.
		return 1;
	}

	protected void physicalDisconnect() {
		//Nothing for this connection type
	}

	protected void initializeServices() {
		// Runs only while no client service exists, so repeated calls are harmless; it needs
		// ipAddress, port, element and bindingTable from loadConfiguration.
		if(clientService==null){
			clientService = new CcnClientRequestProcessor(getName());	
			try {
				CcnDataLinkIP dl = new CcnDataLinkIP(ipAddress,port,element);
				protocol = new CcnProtocol(dl,bindingTable,getTuningParameter(TuningParameter.TIMEOUT),getTuningParameter(TuningParameter.RETRIES));
				protocol.start();
				clientService.setProtocol(protocol);
			} catch (CommException ce) {
				// Both fields are reset on failure so the next call starts over instead of keeping
				// a processor without a protocol.
				protocol = null;
				clientService = null;
				String msg = getGatewayAddress()+": Could not start protocol stack.  Reason: ";
				if(trace.general){
					trace.error(msg,ce);
				}
				throw new CJRuntimeException(msg+ce.getMessage());
			}
		}
	}

	protected void shutdownServices() {
        // The thread is stopped first, so it no longer uses clientService once that is nulled
        // below. The flag ends its loop, the interrupts break its sleeps, and
        // interruptWaitForRoutingTable releases a routing-table wait; the second interrupt reaches
        // the thread if it began a new sleep after the first.
        if(registerThread!=null){
            registerThread.shouldRun =false;
            registerThread.interrupt();
            clientService.interruptWaitForRoutingTable();
            registerThread.interrupt();
            try {
                registerThread.join();
            } catch (InterruptedException e) {
                // Ignore
            }
            registerThread = null;
        }

        if(clientService!=null){
			// The service is stopped before its protocol, matching the order they were started in.
			ServiceManager.stop(clientService.getServiceName());
			//When the clientService is stopped, its protocol's stop should also be called
			if(protocol!=null)
				protocol.stop();
			protocol = null;
			clientService = null;
		}
	}

	/**
	 * Order matters: createBindingTable runs last because it uses gatewayAddress, ipAddress,
	 * element and port set above. A null IP or a missing gateway child fails initialization.
	 */
	protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
		ipAddress = ConnectionUtility.getIpAddress(connNode);
		port = ConnectionUtility.getPort(connNode, port);
		if(ipAddress==null)
			throw new ConnectionInitializationException(connNode.getDisplayName()+": IP address for this connection could not be determined.");
		
		//Verify that it is a proper IP address format
		ConnectionUtility.validateIPAddress(ipAddress);
		
		//set the address of this host (the src side, which will be the server)
		element = (byte)ConnectionUtility.getElement(connNode, element);
		
		//read the configured gateway address
		try {
            CoreNode ipAddressNode = connNode.getChild(RefName.GATEWAY_ADDRESS);
            gatewayAddress = ipAddressNode.getValueString();
		} catch (CoreNotFoundException e) {
			throw new ConnectionInitializationException(connNode.getDisplayName()+": Gateway address for this connection could not be determined.");
		}
		
		//Locate potential NAT bindings
		bindingTable = createBindingTable(connNode);
	}
	
	/**
	 * Scans every CCN group in the session and stops at the first whose connection reference
	 * targets this node's path. Only if that group's parent site has devices or server behind NAT
	 * is a static map with refreshed NAT bindings built; no matching group, or no NAT, yields a
	 * standard map. The parent of a group is cast to CoreSiteNode.
	 */
	private CcnAddressBindingMap createBindingTable(CoreNode connNode)
			throws ConnectionException
	{
		//See if this is attached to a CCN group that is behind a NAT
		List<CoreCcnGroup> ccnGroups = CoreCcnGroup.findAllCcnGroups(connNode.getSession());
		Iterator<CoreCcnGroup> it = ccnGroups.iterator();
		CoreSiteNode natSiteNode = null;
		while( it.hasNext()){
			CoreCcnGroup ccnGroup = it.next();
			
			//Get the connection object referenced by this CCN group
			//CoreCcnGroups must have a connection reference to be added.
			CoreNode tildeConnectionNode = ccnGroup.getExpectedChild(RefName.CONNECTION);
			String connectionPath = tildeConnectionNode.getAttribute(CoreNode.TARGET);
			if (connectionPath.equals(connNode.getPath())){
				CoreSiteNode siteNode = (CoreSiteNode)ccnGroup.getParent();
				if(siteNode.areDevicesBehindNat() || siteNode.isServerBehindNat()){
					//The devices are behind NAT.  Configure the bindings.
					natSiteNode=siteNode;
				}
				break;
			}
		}
		if(natSiteNode!=null){
			CcnNatBindings bindings = new CcnNatBindings(gatewayAddress,ipAddress,element,port);
			bindings.refreshBindings(natSiteNode);
			StaticCcnAddressBindingMap bindingMap = new StaticCcnAddressBindingMap(gatewayAddress,element);
			bindingMap.setNatAddressBindings(bindings.getBindings());
			return bindingMap;
		}else
			return new StandardCcnAddressBindingMap(gatewayAddress,element);
	}

	public String getParamDescription() {
		String ipString = CJCommUtility.createIPAddressString(ipAddress);
		return "gatewayAddress="+gatewayAddress+" ipAddress="+ipString+" port="+port+" element="+element;
	}
	
	public String getGatewayAddress() {
		return gatewayAddress;
	}

    /**
     * Returns the logical address of the gateway which is the source element number
     * of responses on this device.
     */
    public int getGatewayElement() throws ConnectionInitializationException {
    	// clientService exists only between initializeServices and shutdownServices.
    	if(clientService==null)
    		throw new ConnectionInitializationException(getGatewayAddress()+": Connection must be connected to retrieve the gateway element number.");
    	return clientService.getGatewayAddress();
    }

    /**
     * Bus 0 with element 0 denotes the gateway and resolves through the gateway element reported
     * by the client service; any other address is looked up by element alone, its bus ignored, and
     * a missing binding throws.
     */
    public CcnAddressBinding getIntegratorBinding(CcnAddress address) throws ConnectionException {
    	if(clientService==null)
    		throw new ConnectionInitializationException(getGatewayAddress()+": Connection must be connected to retrieve CCN bindings.");

       	CcnAddressBindingMap bindingTable = protocol.getBindingTable();

    	//Check for the gateway address and return the gateway binding
    	if(address.getBus()==0 && address.getElement()==0){
    		byte gatewayAddress = (byte)clientService.getGatewayAddress();
    		return bindingTable.getBinding(gatewayAddress);
    	}
    	    	
    	//Check for a binding to this address
    	CcnAddressBinding binding = bindingTable.getBinding((byte)address.getElement());
    	if (binding==null)
    		throw new ConnectionException(getGatewayAddress()+": Impossible has happened! We were able to communicate to device with address "+address+" while we don't have it in our routing table!");
        return binding;
	}
	
	/**
	 * Provides access to a helper class for ccn discovery related tasks.
	 * 
	 * @return A helper class that provides useful discovery related methods
	 * 
	 * @throws com.callazo.green.common.CcnException if the client service is not available.
	 */
	public CcnDiscoveryHelper getDiscoveryHelper() throws CcnException
	{
		com.callazo.green.serviceframework.Service clientService = this.getClientService();
		if (clientService == null)
		{
			throw new CcnException(9005);
		}
		// The helper is built over the service's request processor, cast to the CCN client
		// processor type.
		CcnDiscoveryHelper helper = new CcnDiscoveryHelper((CcnClientRequestProcessor) clientService.getRequestProcessor());
		return helper;
	}

    /**
     * Null until protocolConnect starts a thread and again after shutdownServices joins it.
     */
    private RegistrationThread registerThread;

    private class RegistrationThread extends Thread {
        /**
         * Cleared by shutdownServices from another thread, hence volatile.
         */
        volatile boolean shouldRun = true;

        RegistrationThread() {
            super("CCN Gateway Registrator");
        }

        /**
         * Each step returns false on failure, after its own pause, and the loop starts over from
         * the service check. The five-minute timer is set right after a successful bind, so the
         * sleep covers only what remains: if the routing table took 20 seconds, about 280 seconds
         * are slept. An interrupt from shutdownServices ends the thread.
         */
        public void run() {
            CJTimer registerTimer = new CJTimer();

            try {
                while (shouldRun) {
                    if (startCcnService()) {
                        if (registerServerAddressWithGateway())
                        {
                            registerTimer.set(300, TimeUnit.SECONDS); // 5 minutes
                            if (waitForRoutingTable())
                            {
                                setConnected();

                                if(trace.verbose)
                                    trace.info(getGatewayAddress() + ": Sleeping " + registerTimer.remaining(TimeUnit.SECONDS) + " seconds before beginning again");

                                registerTimer.sleepUntilExpired();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                //Assume that the stop function has been called and clean up
            }
        }

        /**
         * Same start sequence as protocolConnect. On failure the connection is marked failed, the
         * service is stopped and the thread pauses 30 seconds before returning false so the loop
         * retries.
         */
        private boolean startCcnService() throws InterruptedException {
        	if (isClientServiceRunning())
        		return true;
        	
        	String connectionName = getGatewayAddress();
            try
            {
                if (trace.detail)
                    trace.info(connectionName+": Starting client service");

                CcnClientServiceFactory factory = new CcnClientServiceFactory(clientService);
                clientService.retrieveAndRegisterGatewayCcnAddressBinding();
                ServiceManager.start(factory);
                if (trace.verbose)
                    trace.info(connectionName + ": Client service started successfully");
            } catch (Exception e)
            {
                if (trace.on)
                    trace.error(connectionName + ": Error starting client service", e);
                setState(CONNECTION_FAILED);
                ServiceManager.stop(clientService.getServiceName());
                Thread.sleep(30000);
                return false;
            }
            return true;
        }

        /**
         * A failed bind disconnects, queues this connection for the check timer, marks it failed
         * and pauses 30 seconds before the loop retries.
         */
        private boolean registerServerAddressWithGateway() throws InterruptedException {
            String connectionName = getGatewayAddress();
            if (trace.general)
                trace.info(connectionName+": Starting route binding");

            try
            {
                if (trace.detail)
                    trace.info(connectionName + ": Beginning registration with gateway");

                clientService.serviceTransferBindings(1);
                if (trace.verbose)
                    trace.info(connectionName + ": Successfully registered with gateway");
            } catch (CJException e)
            {
                if (trace.on)
                    trace.error(connectionName + ": Error registering with gateway", e);
                CommEnvironment.writeCcnDebugError(connectionName + ": Error during route table bind. ", e);
                disconnect(null, true);
                ConnectionManager.addToCheckTimerList(CcnIPConnection.this);
                setState(CONNECTION_FAILED);

                // wait before retrying
                Thread.sleep(30000);
                return false;
            }
            return true;
        }

        /**
         * On timeout the connection is torn down and marked failed like a failed bind, but with no
         * extra pause, so the loop retries right away.
         */
        private boolean waitForRoutingTable() throws InterruptedException {
            String connectionName = getGatewayAddress();
            if (!clientService.waitForRoutingTable())
            {
                if (trace.on)
                    trace.error(connectionName + ": Did not receive routing table in expected time");
                disconnect(null, true);
                ConnectionManager.addToCheckTimerList(CcnIPConnection.this);
                setState(CONNECTION_FAILED);
                return false;
            }
            if (trace.verbose)
                trace.info(connectionName + ": Received routing table from gateway");
            return true;
        }

        /**
         * Only changes state when not already CONNECTED, so each five-minute re-registration does
         * not queue the connection again or re-announce the state.
         */
        private void setConnected()
        {
            //we have successfully connected!
            if (CcnIPConnection.this.getState()!= CONNECTED)
            {
                ConnectionManager.addToCheckTimerList(CcnIPConnection.this);
                setState(CONNECTED);
            }
        }
    }
}
