package com.callazo.green.addonsupport.bacnet.impl.connection;

import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * This class manages the BACnet Server's communication.
 */
public class ServerManagerImpl implements IEventConsumer
{
    /**
     * Appended to serviceName to form the registered server and client service names, e.g.
     * "BACnet" becomes "BACnet Server".
     */
    private static final CJTrace trace = new CJTrace(ServerManagerImpl.class);

    public static final String SERVER        = " Server";
    public static final String CLIENT        = " Client";
    
    private BACnetDevice       theDevice;
    private BACnetProtocol     theBACnetStack;
    private DatalinkManagerImpl  dlManager;
    private String serviceName;

    /**
     * <p>Constructs a ServerManager.</p>
     */
    public ServerManagerImpl(DatalinkManagerImpl dlManager)
    {
        this.dlManager = dlManager;
    }

    /**
     * Sets the BACnet Device for the stack to use.
     * 
     * @param device the device to set
     */
    public void setDevice(BACnetDevice device)
    {
        theDevice = device;
    }
    
    /**
     * Returns the service used to do client requests
     */
    public Service getClient()
    {
        // Finds the client service by name; it is registered only after start() has started the
        // stack.
        return ServiceManager.lookup(getClientName());

    }

    public BACnetDevice getBACnetDevice()
    {
        return theDevice;
    }

    public BACnetServer getBACnetServer()
    {
        // Requires init() to have run first, since the stack is created there.
        return theBACnetStack.getServer();
    }

    private String getServerName()
    {
        return serviceName + SERVER;
    }

    private String getClientName()
    {
        return serviceName + CLIENT;
    }

    /**
     * Initializes the service and the protocol stack.
     * 
     */
    public void init(String serviceName, IStackStatisticsFactory statisticsFactory)
    {
        // setDevice() must be called before this, because the APDU timeout and retry count are
        // read from theDevice.
        this.serviceName = serviceName;
        // Create the Server Service.
        BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getServerName(), 1, this, false );
        ServiceManager.addService(sf);

        CJNamedIntValue timeout = new CJNamedIntValue("timeout", theDevice.getApduTimeout());
        CJNamedIntValue retries = new CJNamedIntValue("retries", theDevice.getNumberOfApduRetries());
        BACnetDataLinkManager bacnetDataLinkManager = dlManager.getBacnetDataLinkManager();
        // Create the stack here, but delay the startup until start() is called.
        theBACnetStack = new BACnetProtocol(timeout, retries, false, 0, 255, bacnetDataLinkManager,statisticsFactory);
    }
    
    /**
     * Clears all the address bindings for the device.
     */
    public void clearBindings()
    {
        // A null check, so this is a no-op when no device has been set.
        if (theDevice != null)
            theDevice.getAddressBindingTable().resetAddressBindings();
    }

    
    /**
     * Method start.
     * @param logConflicts  whether the stack logs conflicts
     * @see #stop
     */
    public BACnetProtocol start(boolean logConflicts )
    {
        // Starts on a placeholder datalink with network number 0, whose send discards packets;
        // real traffic goes through the datalink manager given to the stack in init().
        BACnetDataLink dummyDL = new DummyDataLink();
        return start( 0, logConflicts, dummyDL );
    }

    /**
	 * Method start.
     * @param networkNumber the Network Number for the server
     * 
     * @see #stop 
     */
    private BACnetProtocol start(int networkNumber, boolean logConflicts, BACnetDataLink datalink )
    {
        // A null datalink skips startup but still returns the stack, which is then unstarted.
        if( datalink != null )
        {
            // Client worker thread count, tunable with the bacnet.ip.threads property, default 10.
            int numthreads = CommEnvironment.getIntProperty("bacnet.ip.threads", 10);
	
            try
            {
                // The client service is registered only if the stack starts; on CommException no
                // client service exists and getClient() finds nothing.
                theBACnetStack.start(theDevice, serviceName, datalink, getServerName(), theDevice.getInstance(), networkNumber, logConflicts);
    	        // Create the Client Service.
    	        BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getClientName(), numthreads, theBACnetStack);
    	        ServiceManager.addService(csf);
            }
            catch(CommException ce)
            {
            	String msg = "Could not start protocol stack.  Reason: ";
            	// The failure is only traced, and only when general tracing is on; callers get the
            	// unstarted stack back with no error.
            	if (trace.general) trace.error(msg, ce);
            }
        }
        return theBACnetStack;
    }

    /**
     * Method stop.
     * @see #start
     */
    public void stop()
    {
        // A null check lets stop() run even when init() never did.
        if(theBACnetStack != null)
            theBACnetStack.stop();
    }

    /**
     * Method processCMnetEvent.
     * @param packet the incoming event.
     */
    public void processCMnetEvent(Packet packet) throws CommException
    {

    }

    /**
     * Method processBACnetEvent.
     * @param buffer the incoming event.
     */
    public void processBACnetEvent(Buffer buffer)
    {

    }

    /**
     * This factory class returns the requestProcessor via
     * a call to createRequestProcessor().
     */
    private static class BACnetServerServiceFactory extends ServiceFactory
    {
        /**
         * The event consumer handed to every request processor this factory creates.
         */
        protected IEventConsumer ec;
        protected boolean fieldEventsDisabled;

        /**
         * Constructs this factory class with the serviceName and
         * workerPoolSize values.  These are passed along to the ServiceFactory
         * class for use in the subsequent superclass constructor call.
         */
        public BACnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer ec, boolean eventsDisabled)
        {
            super(serviceName, workerPoolSize);
            this.ec = ec;
            this.fieldEventsDisabled = eventsDisabled;
        }

        /**
         * Create an instance of the BACnetServerRequestProcessor.
         *
         * @return an instance of the BACnetServerRequestProcessor.
         */
        public RequestProcessor createRequestProcessor()
        {
            return new BACnetServerRequestProcessor(ec,fieldEventsDisabled);
        }
    }
    
    /**
     * This Client Service class handles client requests from other BACnet Devices.
     * 
     */
    private class BACnetClientServiceFactory extends ServiceFactory
    {
        protected BACnetProtocol myProtocol = null;
        // the default permits allow only one request per device at a time
        // this may be overridden with the properties bacnet.ip.permits or bacnet.ip.permits.<instance>
        private static final int DEFAULT_PERMITS = 1;
        /**
         * Per-device overrides use this name plus "." plus the instance, e.g.
         * bacnet.ip.permits.1234.
         */
        private static final String PERMIT_TUNING_PROPERTY = "bacnet.ip.permits";

        public BACnetClientServiceFactory( String serviceName, int workerPoolSize, BACnetProtocol myProtocol)
        {
            super(serviceName, workerPoolSize);
            if(trace.verbose) trace.info("Created ClientServiceFactory with "+workerPoolSize+" workers.  Tunable with bacnet.ip.threads");
            this.myProtocol = myProtocol;
        }


        /* (non-Javadoc)
		 * @see com.callazo.green.serviceframework.ServiceFactory#createRequestProcessor()
		 */
		public RequestProcessor createRequestProcessor()
		{
            return new BACnetClientRequestProcessor(myProtocol);
        }
        
        /**
         * A permit will be required before getting dispatched to be worked on.
         * Permits are kept per device instance (see findSemaphore).
         */
        public SemaphoreRequestSelector createRequestSelector()
        {

            // Read once per selector; it is the fallback when no per-device property is set.
            int permits = CommEnvironment.getIntProperty(PERMIT_TUNING_PROPERTY, DEFAULT_PERMITS);  // default to one permit per device objid
            if(trace.verbose) trace.info("Creating a map of semaphores per device with "+permits+" permits per semaphore.");

            return new SemaphoreRequestSelector()
            {

                protected final Map<Integer, Semaphore> semaphores = new HashMap<Integer, Semaphore>();
                // The key is the target device instance; requests with an empty container list
                // share the key -1, so they are throttled together.
                protected Object findSemKey(CJServiceRequest r)
                {
                    int devinstance = -1;

                    // Args are either one BACnetContainer or a list of them; for a list only the
                    // first container's device picks the semaphore.
                    Object args = r.getArgs();
                    BACnetContainer container = null;
                    if(args instanceof List)
                    { 
                        @SuppressWarnings("unchecked")
						List<BACnetContainer> blist = (List<BACnetContainer>)args;
                        if(!blist.isEmpty()) container = blist.get(0);
                        else trace.error("List of containers is empty, cannot determine a device.");
                    }
                    else container = (BACnetContainer)args;
                    if(container != null) devinstance = BACnet.getObjidInstance(container.getDevid());
                    
                    if(trace.verbose) trace.info("Found key for request and it was: "+devinstance);
                    return devinstance;
                }

                protected Semaphore findSemaphore(Object key)
                {
                    int deviceinstance = (Integer)key;
                    if(trace.verbose) trace.info("find or create semaphore for: "+deviceinstance);
                    // The map is unsynchronised, so two callers racing for a new device could each
                    // create a semaphore.
                    Semaphore semaphore = semaphores.get(deviceinstance);
                    if (null == semaphore)
                    {
                        // Permits are fixed when a device is first seen; a later property change
                        // does not affect an existing semaphore.
                        semaphore = new Semaphore(getPermits(deviceinstance));
                        semaphores.put(deviceinstance, semaphore);
                    }
                    if(trace.verbose) trace.info(" Permits available: "+semaphore.availablePermits());
                    return semaphore;
                }
                private int getPermits(int deviceinstance)
                {
                    String propertystr =  PERMIT_TUNING_PROPERTY + "." + deviceinstance;
                    int devicePermits = CommEnvironment.getIntProperty(propertystr, permits);
                    return devicePermits;
                }
            };
        }

    }

    private static class DummyDataLink implements BACnetDataLink
    {
        /**
         * Every address this datalink reports is network 0 with a one-byte MAC of 0.
         */
        private BACnetAddress dummyAddr = new BACnetAddress(0, new byte[] { 0 });

        public DummyDataLink()
        {
        }

        @Override
        public void send(BACnetPacket p)
        {
        }

        @Override
        public void close()
        {
        }

        @Override
        public Address getAddress()
        {
            return dummyAddr;
        }

        public Packet checkQueue(int timeout)
        {
            return null;
        }

        @Override
        public void start(String name, BACnetProtocol protocol) throws CommException
        {
        }

        @Override
        public void init() throws CommException
        {
        }

        @Override
        public boolean isAlive()
        {
            return true;
        }

        public boolean isHalfRouter()
        {
            return false;
        }

        public Address getEffectiveSourceAddress(Address addr)
        {
            return dummyAddr;
        }

        public void DL_CONNECT_request()
        {
        }

        public void DL_DISCONNECT_request()
        {
        }
    }
}
