/*
 * Sets up a BACnet/IP connection over a laptop's link-local service port and learns its BACnet
 * network number from the device at the other end. connect() starts a server service, the protocol
 * stack and a client service, then sends a routing request and blocks until a reply or a timeout.
 * The reply arrives on a stack thread through stackEvent, which stores it under
 * servicePortRoutingInfoLock and notifies the waiter. The waiter then applies the returned network
 * number to both the protocol and the connection parameters.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCServicePortRoutingInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetMinDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetPTDevice;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

public class IPServicePortConnection extends IPConnection implements StackListener {

    private static final CJTrace trace = new CJTrace(IPServicePortConnection.class);

    /**
     * Monitor shared by stackEvent and waitForServicePortResponse; the three fields below are read
     * and written only while it is held.
     */
    private final Object servicePortRoutingInfoLock = new Object();
    /**
     * Set by stackEvent when a reply arrives and cleared by the waiter once it has used that
     * reply, so a later wait needs a fresh reply.
     */
    private boolean receivedServicePortRoutingInfo;
    private boolean connectionInterrupted;
    private ALCServicePortRoutingInfo routingInfo;

    /**
     * Read once at class load from bacnet.maxinvokeid, default 255, and passed to the protocol as
     * its highest invoke ID.
     */
    private static int MAX_INVOKE_ID = CommEnvironment.getIntProperty("bacnet.maxinvokeid", 255);
    /**
     * Seconds to wait for the routing reply, default 2.
     */
    private static int NETWORK_NUMBER_RESPONSE_TIMEOUT = CommEnvironment.getIntProperty("connection.bacnetipserviceport.netnumresponsetimeout", 2);

    public static final String SERVICE_PORT_CONNECTION_NAME = "IPServicePortConnection";

    public static String getConnectionDeviceIPAddress() {
        return "169.254.1.1";
    }
    public static String getSubnetMask() {
        return "255.255.255.248";
    }

    public String getName() {
        return SERVICE_PORT_CONNECTION_NAME;
    }

    private boolean firstTimeThru = true;

    boolean isFirstTimeThru() {
        return firstTimeThru;
    }

    private void setFirstTimeThru(boolean firstTimeThru) {
        this.firstTimeThru = firstTimeThru;
    }

    /**
     * Renames the parameters to the same constant getName() returns, which prefixes every service
     * this connection registers.
     */
    public IPServicePortConnection(IPConnectionParameters ipconn)
    {
        super(ipconn);
        myConnPars.setName(SERVICE_PORT_CONNECTION_NAME);
        if (trace.general) {
            trace.info( "Created IPServicePortConnection object :" + this);
        }
    }

    /**
     * Both failure paths roll back the same way: state becomes UNABLE_TO_CONNECT and any started
     * services are shut down before a ConnectionException is thrown with only the original
     * message. CJRuntimeException is caught because initializeServices converts startup failures
     * into it.
     */
    public void connect() throws ConnectionException {
        try {
            setState(ConnectionBase.State.CONNECTING);
            initializeServices();
            // Must follow initializeServices, since it sends through the client service and relies
            // on the stack listener registered there.
            updateProtocolNetworkNumberFromConnectionDevice();
            setState(ConnectionBase.State.CONNECTED);

        }
        catch (CommException ex) {
            setState(ConnectionBase.State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(ex.getMessage());
        }
        catch (CJRuntimeException ex) {
            setState(ConnectionBase.State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(ex.getMessage());
        }
    }
    
    /**
     * Does nothing when a "<name> Client" service already exists, so a second call does not start
     * another stack.
     */
    protected void initializeServices() throws CommException {
        if (trace.on) trace.info( "In the IPServicePort initializeServices method");
        if (ServiceManager.lookupProcessor(getName()+" Client") == null) {
            CJNamedIntValue timeout = new CJNamedIntValue("timeout", 3000);
            CJNamedIntValue retries = new CJNamedIntValue("retries", 3);
            try {
                BACnetAddress myAddress = new BACnetAddress(0, myConnPars.getIPAddress(), myConnPars.getSubnetMask());
                BACnetDataLinkIP dataLink = new BACnetDataLinkIP(myConnPars.getPort(), myAddress);
                // Registered before protocol.start, which is given this service's name.
                BACnetServerServiceFactory sf = new BACnetServerServiceFactory(getName() + " Server", 1, this, false);
                ServiceManager.addService(sf);
                protocol = new BACnetProtocol(timeout, retries, false, 0, MAX_INVOKE_ID);
                AddressBindingTable addrBinding = new AddressBindingTable(myConnPars.getNetwork(), null);
                addrBinding.setReplaceBindings(true); // Turn on automatic address binding replacement
                // The device name is the environment device name plus the instance, e.g. "<device
                // name> 3" for instance 3.
                BACnetMinDeviceSpec myDevice = new BACnetPTDevice(this.instance, CommEnvironment.getDeviceName() + " " + this.instance, CommEnvironment.getVendorId(), addrBinding);
                protocol.start(myDevice, getName(), dataLink,
                        getName() + " Server", myDevice.getInstance(), myConnPars.getNetwork(), false);

            }
            catch (CommException ce) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, ce);
                throw new CJRuntimeException(msg + ce.getMessage());
            }
            catch (Exception ex) {
                String msg = "Exception in InitializeServices.  Reason: ";
                if (trace.general) trace.error("In InitializeServices Exception: " + msg, ex);
                if (trace.general) trace.error(msg, ex);
                throw new CJRuntimeException(msg + ex.getMessage());
            }
            // Now add in the client service for processing all bacnet client requests.
            BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", 1, protocol);
            // Built only after protocol exists because it wraps that protocol.
            ServiceManager.addService(csf);
            // Without this registration the routing reply never reaches stackEvent and the
            // network-number wait always times out.
            protocol.getNetLayer().registerStackListener(this);
        }
    }

    /**
     * Throws CJException 4027 when no interface has a service-port address.
     */
    public static String getIPAddressAssignmentFromRouter() throws CJException {
        byte[] servicePortIpAddress = findFirstServicePortIpAddress();
        if (servicePortIpAddress.length > 0 ) {
            //Found a valid service ip address.
            return CJCommUtility.createIPAddressString(servicePortIpAddress);
        } else {
            throw new CJException(4027);
        }
    }

    private static byte[] findFirstServicePortIpAddress() {
        //This code gets a brand-new list every time it is called. Otherwise, the 'list' may never be updated.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements()){
                NetworkInterface anInterface = interfaces.nextElement();

                Enumeration<InetAddress> iAddresses = anInterface.getInetAddresses();
                while(iAddresses.hasMoreElements()){
                    InetAddress tmpAddr = iAddresses.nextElement();
                    byte [] byteAddr = tmpAddr.getAddress();                                    // There will always be at least 4 elements in this byte array. Those are the ones we are going to use.
                    // Masking with 0xFF turns signed bytes into 0–255, so 254 compares as 254
                    // rather than -2.
                    if (((byteAddr[0] & 0xFF) == 169) && ((byteAddr[1] & 0xFF) == 254) && ((byteAddr[2] & 0xFF) == 1)
                            && ((byteAddr[3] & 0xFF)>1) && ((byteAddr[3] & 0xFF)<8)) {
                        return byteAddr;
                    }
                }
            }
        }
        catch (SocketException ignored) {
            // This is quite weird.  No hope.  Just don't find it
        }
        return new byte[0] ;
    }

    /**
     * Sends a routing request with the configured network and port, then blocks. Interruption, an
     * error reply and a timeout all end in ConnectionException 4028, so it can only return true.
     */
    public boolean updateProtocolNetworkNumberFromConnectionDevice() throws ConnectionException {
        boolean servicePortResponded = false;
        Service client = getClient();
        ((BACnetClientRequestProcessor)client.getRequestProcessor()).getClientHelper().sendRequestServicePortRouting(myConnPars.getNetwork(), myConnPars.getPort());

        try {
            servicePortResponded = waitForServicePortResponse(); // blocks thread
            protocol.setMyNetwork(myConnPars.getNetwork());
        }
        catch (InterruptedException e) {
            throw new ConnectionException(4028, e.getMessage());
        }
        catch (ConnectionException e) {
            throw new ConnectionException(4028, e.getMessage());
        }
        if (!servicePortResponded) {
            throw new ConnectionException(4028,"");
        }
        return servicePortResponded;
    }

    /**
     * Runs on the stack's thread and ignores any event type but 10, whose argument must be an
     * ALCServicePortRoutingInfo or the cast fails.
     */
    public void stackEvent(int type, Object argument) {
        if (type == 10) {
            synchronized (servicePortRoutingInfoLock) {
                if (trace.on) trace.info( "In the stack event - setting boolean to true");
                receivedServicePortRoutingInfo = true;
                setRoutingInfo((ALCServicePortRoutingInfo)argument);
                servicePortRoutingInfoLock.notify();
            }
        }
    }

    private void interruptWaitForServicePortResponse() {
        synchronized (servicePortRoutingInfoLock) {
            connectionInterrupted = true;
            servicePortRoutingInfoLock.notify();
            connectionInterrupted = false;
        }
    }


    private void setRoutingInfo(ALCServicePortRoutingInfo routingInfo) {
        this.routingInfo = routingInfo;
    }

    /**
     * Holds the lock for the whole wait and hands it to the timer, the same monitor stackEvent
     * notifies, so a reply can end the wait early. A thread interrupt is only logged and the loop
     * continues until the timer expires. Returns false on timeout.
     */
    private boolean waitForServicePortResponse() throws InterruptedException, ConnectionException {
        synchronized (servicePortRoutingInfoLock) {
            CJTimer timer = new CJTimer(NETWORK_NUMBER_RESPONSE_TIMEOUT, TimeUnit.SECONDS);
            while (!timer.expired()) {
                if (connectionInterrupted) {
                    throw new InterruptedException();
                }

                try {
                    timer.waitUntilExpired(servicePortRoutingInfoLock);
                } catch (InterruptedException e) {
                    if (trace.on) {
                        trace.error(" Connection process interrupted while waiting on service port response", e);
                    }
                    if (trace.verbose) {
                        trace.info("Did not receive network number in expected time");
                    }
                }


                if (receivedServicePortRoutingInfo) {
                    if (trace.on) {
                        trace.info("In waitforserviceresponse - got it - boolean is true");
                    }
                    // An error code in the reply throws here, so the network below is applied only
                    // for a successful reply.
                    processResponseFromConnectionDevice(routingInfo); // throws exception if there is a problem
                    protocol.setMyNetwork(routingInfo.getServicePortNetwork());
                    // Stored in the parameters so later code sees the assigned number instead of
                    // the configured one.
                    myConnPars.setNetwork(routingInfo.getServicePortNetwork());
                    if (trace.on) {
                        trace.info("assigned network number = " + routingInfo.getServicePortNetwork());
                    }
                    receivedServicePortRoutingInfo = false;
                    return true;
                }
            }
            if (trace.on) {
                trace.info("fell out to bottom of the wait");
            }
            return false;
        }
    }

    /**
     * Codes above zero are failures: the error is logged with extra text for code 1, the
     * connection is disconnected and set to NOT_CONNECTED, and 4033 is thrown. Zero or negative
     * codes are accepted.
     */
    private void processResponseFromConnectionDevice(ALCServicePortRoutingInfo argument) throws ConnectionException {
        ALCServicePortRoutingInfo routingInfo = argument;
        int errorCode = routingInfo.getErrorCode();
        if (errorCode > 0) {
            if (trace.on) {
                trace.error("Error code:" + errorCode + " returned when processing service port connection response.");
            }
            String msg = "Error processing service port connection response when trying to establish connection.";
            if (errorCode == 1)
                msg += "  Failed to assign network number - no available network numbers for auto assignment process.";
            CommEnvironment.logError(errorCode, msg);
            disconnect();
            setState(ConnectionBase.State.NOT_CONNECTED);
            throw new ConnectionException(4033,"Error Code:" + errorCode);
        }
        protocol.setMyNetwork(routingInfo.getServicePortNetwork());
    }

    /**
     * Finds the service-port address, connects with the /29 mask, port 0xBAC0 (47808) and a
     * starting network of 65535 that the reply replaces, reads one property, then disconnects on
     * Enter and exits.
     */
    public static void main(String[] args) {
        enableTracer(false);
        try{
            String laptopIPAddress = getIPAddressAssignmentFromRouter();
            getConnectionDeviceIPAddress();
            String subnetMask = getSubnetMask();
            int networkNumber = 65535;
            IPConnectionParameters connPars = new IPConnectionParameters( laptopIPAddress,
                    subnetMask,
                    0xBAC0,
                    networkNumber);
            IPServicePortConnection conn = new IPServicePortConnection(connPars);
            conn.connect();
            testConnection(conn);
            System.out.println("Press enter to stop.");
            try
            {
                InputStreamReader isr = new InputStreamReader( System.in);
                BufferedReader br = new BufferedReader( isr );
                br.readLine();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }

            conn.disconnect();
        }
        catch ( ConnectionException e )
        {
            e.printStackTrace();
        }
        catch ( CJException e )
        {
            System.out.println("CJ Exception Error occurred: "+ e.toString());
        }
        System.exit(0);
     }

     /**
      * With true, sets DETAIL level and prints each trace message and stack trace to standard
      * output; false changes nothing.
      */
     public static void enableTracer(boolean startTracer) {

        if (startTracer) {
            trace.setLevel(CJTrace.DETAIL);
            CJTrace.init();
            CJTrace.addListener(new CJTrace.Listener(){
            public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
                {
                if (trace.on) {
                    System.out.println(traceFor.getClassName()+" " + msg);
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
                }
            });
        }
    }

    /**
     * Reads and prints the object name of the device parsed from "DEV:483706"; communication
     * errors are printed rather than thrown.
     */
    public static void testConnection(IPServicePortConnection conn) {
        BACnetClientHelper helper = conn.getHelper();
        int devid = BACnet.stringToInt("DEV:483706");

        int objid = BACnet.stringToInt("DEV:483706");
        try
        {
            ASNBuffer buf = (ASNBuffer) helper.readProperty( devid, objid, BACnet.PROPID_OBJECT_NAME, -1);
            System.out.println("Value = "+ buf.decodeAnySequenceIntoString(-1));
        }

        catch ( CommException e )
        {
            System.out.println("Error occurred: "+ e.toString());
        }

    }



}
