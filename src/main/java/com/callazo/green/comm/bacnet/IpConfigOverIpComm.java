/*
 * Sends NETWORK-EAPI text commands to a remote device as BACnet private-transfer requests on
 * service 2, and turns the replies into readings or updates of its IP address, gateway, subnet
 * mask and BACnet port. Every operation goes through sendCommand. It builds the command and packet
 * with NetworkEapiProtocol and sends them with send. It then waits in pollForReceivedData until
 * process hands over a matching reply, and checks that reply's checksum and error content with
 * IpConfigHelper. The constructor chooses the client, either an IPConnection it opens itself or a
 * service it is given, and registers this object for service 2 packets. The address and port
 * setters record where the device will be after a reset, reset it when the helper asks, and poll
 * its system status before switching the address used for later commands.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

public class IpConfigOverIpComm implements IPTServiceConsumer {

    // Instrumentation:
    private static final CJTrace trace = new CJTrace(IpConfigOverIpComm.class);


    /**
     * Holds the reply text passed from process to pollForReceivedData. Both methods synchronize on
     * lock, and the poll clears this field before returning so each reply is consumed only once.
     */
    private volatile String  receivedData = null;
    /**
     * Set by process when a reply arrives. It is cleared before each send and whenever the poll
     * rejects a reply.
     */
    private volatile boolean ready = false;
    private final Object     lock = new Object();

    // BACnet-related parameters:
    //
    // SERVER_DEVICE_ID is the device ID of the local BACnet server device.  
    //
    // NETWORK is the network number the target BACnet device is on.
    // NETWORK number zero indicates no remote network.
    //
    // SERVICENUMBER is for utilizing the correct service.
    private final int NETWORK = 0;
    private final int SERVER_DEVICE_ID = -1;
    private final int SERVICENUMBER_2 = 2;
    /**
     * Converted with BACnet.stringToInt in send to address the private transfer. The plain-IP and
     * test constructors pass a fixed value.
     */
    private String    targetDeviceId;


    // Determine source of address binding table implementation.
    private boolean usingDatabase = false;

    // Top level connection object.
    private ConnectionBase cnx = null;
    
    // Local address binding table
    private AddressBindingTable addrBinding;
    
    private BACnetDevice device;
    private com.callazo.green.serviceframework.Service client;
    
    // Other members
    private NetworkEapiProtocol networkEapiProtocol;
    private IpConfigHelper      commHelper;
    
    // Testing:
    private boolean testMode = false;


    /**
     * Where commands are sent right now. The after-reset pair below is where the device is
     * expected once a pending reset completes; the two pairs differ only while an address or port
     * change is in progress.
     */
    private String currentDeviceIpAddr;
    private int    currentDeviceIpPort;
    private String deviceIpAddrAfterReset;
    /**
     * The status check after a reset uses this pair rather than the current one, so it reaches the
     * device at its new location.
     */
    private int    deviceIpPortAfterReset;

    /**
     * Null unless the plain-IP constructor received parameters; initialize then builds parameters
     * from properties instead.
     */
    private IPConnection.IPConnectionParameters ipConnPars;


    //
    // ///////////////////////////////////////////////////////////////////
    // Constructors:
    // ///////////////////////////////////////////////////////////////////
    //

    //
    // Simple IP Connection:
    //
    protected
    IpConfigOverIpComm(
        IPConnection.IPConnectionParameters ipPars,
        String                 targetDeviceIpAddr,
        int                    targetDeviceIpPort
    )
        throws com.callazo.green.common.CJException
    {
        // The plain-IP path is not service-bound, has no service, uses a fixed device ID, and
        // connects immediately through initialize.
        this(
            false,
            null,                   // service not needed
            targetDeviceIpAddr,
            targetDeviceIpPort,
            "8:0",
            ipPars,
            false                   // in test mode?
        );
    }


    //
    // For testing.
    //
    protected
    IpConfigOverIpComm(
        boolean testmode,
        String  targetDeviceIpAddr,
        int     targetDeviceIpPort
    )
        throws com.callazo.green.common.CJException
    {
        // Test mode skips initialize, so no connection or client exists. The protocol and helper
        // objects can still be exercised through their getters.
        this(
            false,
            null,                   // service not needed for conn
            targetDeviceIpAddr,
            targetDeviceIpPort,
            "8:0",
            null,                   // ip config parameters: none needed
            testmode
        );
    }


    //
    // Service bound connection:
    //
    protected
    IpConfigOverIpComm(
        com.callazo.green.serviceframework.Service service,
        String                                      targetDeviceIpAddr,
        int                                         targetDeviceIpPort,
        String                                      targetDeviceId
    )
        throws com.callazo.green.common.CJException
    {
        this(
            true,
            service,
            targetDeviceIpAddr,
            targetDeviceIpPort,
            targetDeviceId,
            null,               // ip config parameters: none needed
            false               // not test mode
        );
    }
    
    
    //
    // //////////////////////////////////////////////////////////////////
    // INTERNAL CONSTRUCTOR:
    // //////////////////////////////////////////////////////////////////
    //
    private
    IpConfigOverIpComm(
        boolean                 usingDatabase,
        com.callazo.green.serviceframework.Service service,
        String                  targetDeviceIpAddr,
        int                     targetDeviceIpPort,
        String                  targetDeviceId,
        IPConnection.IPConnectionParameters  serverIpPars,     
        boolean                 testmode        
    )
        throws com.callazo.green.common.CJException
    {
        // These fields must be set before initialize runs, because it reads usingDatabase,
        // ipConnPars and currentDeviceIpPort.
        testMode         = testmode;
        this.usingDatabase = usingDatabase;
        
        client = service;
        
        this.targetDeviceId = targetDeviceId;

        currentDeviceIpAddr   = targetDeviceIpAddr;
        deviceIpAddrAfterReset = targetDeviceIpAddr;

        currentDeviceIpPort   = targetDeviceIpPort;
        deviceIpPortAfterReset = targetDeviceIpPort;

        // The protocol starts out addressed to the target and is readdressed after each successful
        // address change.
        networkEapiProtocol = new NetworkEapiProtocol(targetDeviceIpAddr);
        
        commHelper = new IpConfigHelper();

        ipConnPars = serverIpPars;

        if (!testMode)
            initialize();
    }


    //
    // //////////////////////////////////////////////////////////////////
    // METHOD TO MAKE THE CONNECTION TO THE BACNET NETWORK
    // //////////////////////////////////////////////////////////////////
    //
    private void
    initialize()
        throws com.callazo.green.common.CJException
    {
    	// Create the connection
        try {
            // The service-bound path skips connection setup, because client already holds the
            // given service.
            if (!usingDatabase) {
            
                IPConnection.IPConnectionParameters connPars;
            	if (ipConnPars != null)
            	{
            	    connPars = ipConnPars;
            	}
            	else
            	{
            	    String ipstr = 
            	        CommEnvironment.getProperty(
            	            "ipconfigoverip.address", 
            	            ""
            	        );
            	    String ipsubnet =
            	        CommEnvironment.getProperty(
            	            "ipconfigoverip.subnet", 
            	            "255.255.0.0"
            	        );
                    connPars =
                		new IPConnection.IPConnectionParameters(
                            ipstr,
                            ipsubnet,
                            currentDeviceIpPort
                        );
            	}
                cnx = new IPConnection(connPars);
                
                // Create the local address binding table
                addrBinding = new AddressBindingTable(0,null );
                
                // Must create a device so that the connection can register
                // itself with us.
                device = new BACnetDeviceSpec(
                    SERVER_DEVICE_ID, 
                    "Simple IP Device",      // object-name
                    24,                 // Vendor ID
                    addrBinding
                );

                // Order matters: the device must be attached before connect, and the client can
                // only be taken from the connection after connect.
                cnx.setDevice(device);
                cnx.connect();
                client = cnx.getClient();
            }
        }
        catch (com.callazo.green.common.CJException e) {
            // On failure, shutdown disconnects whatever was already opened before the message is
            // appended and the exception rethrown.
            String msg = "Failed to initialize IP communications.";
            if (trace.general) trace.error(msg, e);
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg, e);
            shutdown();
            e.appendToMessage(msg);
            throw e;
        }
        
        // On both paths addrBinding ends up as the table of the device behind the client's
        // protocol, which is where checkSystemStatus adds its binding. Registering for service 2
        // afterwards is what routes device replies into process.
        addrBinding =
            ((BACnetClientRequestProcessor)client.getRequestProcessor())
                .getProtocol().getDevice().getAddressBindingTable();

        // Must register for incoming service 2 packets 
        ((BACnetClientRequestProcessor)client.getRequestProcessor())
            .getProtocol()
            .getDevice()
            .addConsumer( SERVICENUMBER_2, this );
    }
    
    
    protected void
    shutdown()
    {
        if (trace.detail) trace.info("Closing connection.");
        // Only the plain-IP path has a connection to close. On the service-bound path the service
        // itself is left running, and only the references are dropped.
        if (cnx != null) {
            cnx.disconnect();
            this.cnx = null;
        }
        this.client = null;
        this.device = null;
        this.addrBinding = null;
        if (trace.detail) trace.info("Connection closed.");
    }


    protected void
    setIpConfiguration(
        String newIpAddr, 
        String newGatewayIpAddr,
        String newSubnetMask,
        int    newBacnetPortNumber
    )
        throws  com.callazo.green.common.CJException
    {
        // The four sets go in the order IP (0), gateway (2), mask (1), port (3), all to the
        // current address. If one fails, the rest are not sent and the current address stays as it
        // was.
        sendCommand(
            0,      // set
            0,      // IP address
            newIpAddr
        );
        
        sendCommand(
            0,      // set
            2,      // gateway IP address
            newGatewayIpAddr
        );
        
        sendCommand(
            0,      // set
            1,      // IP subnet mask
            newSubnetMask
        );
        
        // The port travels as decimal text, so 47808 is sent as "47808".
        String portNumberStr = Integer.toString(newBacnetPortNumber);
        sendCommand(
            0,      // set
            3,      // BACnet port number
            portNumberStr
        );

        // These are recorded before any reset, so checkSystemStatus polls the device at its new
        // address and port.
        deviceIpAddrAfterReset = newIpAddr;
        deviceIpPortAfterReset = newBacnetPortNumber;

        // If a module reset is required, reset module.
        if (commHelper.getResetRequired())
            resetDevice();

        // Only after the reset, or immediately if none was needed, do later commands go to the new
        // address and port.
        networkEapiProtocol.setTargetDeviceIpAddress(deviceIpAddrAfterReset);
        currentDeviceIpAddr = deviceIpAddrAfterReset;
        currentDeviceIpPort = deviceIpPortAfterReset;
    }

    
    protected String[]
    getIpConfiguration()
        throws com.callazo.green.common.CJException
    {
        // Makes four separate round trips; any one failing throws and no partial array is
        // returned.
        String[] result = new String[4];
        result[0] = getIp();
        result[1] = getGatewayIp();
        result[2] = getIpSubnetMask();
        result[3] = Integer.toString(getBacnetPortNumber());
        return result;
    }
    
    
    protected void
    setIp(String newIpAddr) throws com.callazo.green.common.CJException
    {
        sendCommand(
            0,      // set
            0,      // IP address
            newIpAddr
        );
        // Only the address changes here; the after-reset port keeps its existing value.
        deviceIpAddrAfterReset = newIpAddr;

        // If a module reset is required, reset module.
        if (commHelper.getResetRequired())
            resetDevice();

        networkEapiProtocol.setTargetDeviceIpAddress(deviceIpAddrAfterReset);
        currentDeviceIpAddr = deviceIpAddrAfterReset;
    }
    
    
    protected String
    getIp()
        throws  com.callazo.green.common.CJException
    {
        String response = 
            sendCommand(
                1,      // get
                0       // IP address
            );
        // The helper pulls the value field out of the raw reply; the gateway and mask getters
        // reuse the same extraction.
        return commHelper.extractIpAddress(response);
    }
    
    
    protected void
    setGatewayIp(String newGatewayIpAddr)
        throws  com.callazo.green.common.CJException
    {
        sendCommand(
            0,      // set
            2,      // gateway IP address
            newGatewayIpAddr
        );
        // Gateway and mask do not change where the device is reached, so no address fields are
        // touched, even when a reset happens.
        if (commHelper.getResetRequired())
            resetDevice();
    }
    
    
    protected String
    getGatewayIp()
        throws  com.callazo.green.common.CJException
    {
        String response = 
            sendCommand(
                1,      // get
                2       // gateway IP address
            );
        return commHelper.extractIpAddress(response);
    }


    protected void
    setIpSubnetMask(String newSubnetMask)
        throws  com.callazo.green.common.CJException
    {
        sendCommand(
            0,      // set
            1,      // IP subnet mask
            newSubnetMask
        );
        if (commHelper.getResetRequired())
            resetDevice();
    }
    
    
    protected String
    getIpSubnetMask()
        throws  com.callazo.green.common.CJException
    {
        String response =
            sendCommand(
                1,      // get
                1       // IP subnet mask
            );
        return commHelper.extractIpAddress(response);
    }


    protected void
    setBacnetPortNumber(int newPortNumber)
        throws  com.callazo.green.common.CJException
    {
        String portNumberStr = Integer.toString(newPortNumber);
        sendCommand(
            0,      // set
            3,      // BACnet port number
            portNumberStr
        );

        // The status check after a reset is sent to the new port, and the current port switches
        // only afterwards.
        deviceIpPortAfterReset = newPortNumber;

        // If a module reset is required, reset module.
        if (commHelper.getResetRequired())
            resetDevice();

        currentDeviceIpPort = deviceIpPortAfterReset;
    }


    protected int
    getBacnetPortNumber()
        throws  com.callazo.green.common.CJException
    {
        String response = 
            sendCommand(
                1,      // get
                3       // BACnet port number
            );
        // The port reply goes through the same extraction and then Integer.parseInt. A non-numeric
        // value throws NumberFormatException rather than CJException.
        return Integer.parseInt(commHelper.extractIpAddress(response));
    }
    

    protected void
    resetDevice()
        throws  com.callazo.green.common.CJException
    {
        // The reset command is checked like any other command: its reply must pass the checksum
        // and error checks before waiting starts.
        sendCommand(
            4,      // reset
            4       // device
        );   
        //Sleep for device reset by waiting for the acknowledgement
        //after reset.
        if (!waitForOperational()) {
            // On this path the helper's reset flag stays set, so the next setter that consults it
            // tries to reset again.
            String msg =
                "Module did not become operational after reset."
                + "  Consider increasing timeout value.";
            trace.error(msg);
            com.callazo.green.commbase.api
                .CommEnvironment
                .logError(0, msg);
            throw new CJException(msg);
        }
        // Cleared only after the device reports operational.
        commHelper.setResetRequired(false);
    }


    //
    // //////////////////////////////////////////////////////////////////
    // METHOD TO SEND A NETWORK-EAPI COMMAND TO THE TERMINAL MODULE...
    // //////////////////////////////////////////////////////////////////
    //
    private String
    sendCommand(
        int cmd_type,
        int variable_name,
        String data
    )
        throws  com.callazo.green.common.CJException
    {
        // Get and reset commands pass null data. Outgoing commands and packets are traced only
        // when detail tracing is on.
        String command = 
            networkEapiProtocol.buildCommand(
                cmd_type,
                variable_name,
                data);
        if (trace.detail) trace.info("Command built: " + command);
        String packet = networkEapiProtocol.buildPacket(command);
        if (trace.detail) trace.info("Packet built: " + packet);
        // The checksum is checked before the error content, so a corrupted reply raises code 4030
        // whatever it contains. A reply that passes the checksum but holds errors throws with the
        // helper's message.
        String response = send(packet);
        if (trace.detail) trace.info("Packet sent");

        // If response contains errors, handle.
        if (!commHelper.doesDataMatchChecksum(response))
            throw new CJException(
                4030,
                "Checksums do not match. Response: " + response
            );

        if (commHelper.hasErrors(cmd_type, variable_name, response))
            throw new CJException(commHelper.getErrorMessage());

        return response;
    }


    private String
    sendCommand(
        int cmd_type,
        int variable_name
    )
        throws  com.callazo.green.common.CJException
    {
        // Get and reset commands carry no data.
        return sendCommand(cmd_type, variable_name, null);
    }


    //
    // //////////////////////////////////////////////////////////////////
    // METHOD SENDS THE PACKET AS A SERVICE 2 PRIVATE TRANSFER
    // //////////////////////////////////////////////////////////////////
    //
    // Sends packet to designated IP address.  The response is 
    // returned for processing.
    //
    private String
    send(String packet) throws com.callazo.green.common.CJException
    {
        String response;
        try {
            // Send command to base...
            ASNBuffer octetBuffer = new ASNBuffer(200);
            // The whole packet text becomes a single octet string, which is the private-transfer
            // payload.
            octetBuffer.encodeOctetStringFromString(
                -1, 
                packet
            );
            // The device address is formed from destinationOf the current address plus the current
            // port, so a subclass can redirect traffic without touching this method.
            byte[] mac =
                CJCommUtility.parseMacAddressString(
                    destinationOf(currentDeviceIpAddr),
                    MediaType.BACNET_IP,
                    currentDeviceIpPort
                );

            // The binding from device ID to address is re-added on every send, so each request is
            // routed to whatever the current address is at that moment.
            int ndevid = BACnet.stringToInt(targetDeviceId);

            // For confirmed service:
            BACnetAddressBinding binding =
                new BACnetAddressBinding(
                    ndevid,
                    new BACnetAddress(
                        NETWORK,
                        mac
                    ),
                    3,
                    3,
                    24
                );

            // Add binding to local device
            ((BACnetClientRequestProcessor)client.getRequestProcessor())
                .getProtocol()
                .getDevice()
                .getAddressBindingTable()
                .addAddressBinding(
                    binding, 
                    false
                );

            //
            // Common to confirmed and unconfirmed service:
            //
            boolean UNCONFIRMED = false;
            // UNCONFIRMED is false, so this is a confirmed private transfer on service 2.
            BACnetPTContainer container =
                new BACnetPTContainer(
                    targetDeviceId,
                    SERVICENUMBER_2,
                    octetBuffer,
                    UNCONFIRMED
                );
            BACnetServiceRequest request =
                new BACnetServiceRequest(
                    119,
                    20,
                    container,
                    null
                );

            //
            // For confirmed service:
            //
            ready = false;
            // ready is cleared just before this call, so a flag left over from an earlier reply
            // cannot end the wait before this request's reply arrives.
            client.putAsyncRequest( request );
            response = pollForReceivedData();
        }
        catch (CommException ce) {
            // Failures map to distinct codes: encoding problems give 1901, a stopped client
            // service gives 4031, and no reply gives 4004.
            String msg = 
                "Cannot encode the message.  Notify Core Team.";
            com.callazo.green.commbase.api
                .CommEnvironment.logFault(msg, ce);
            if (trace.general) trace.error(msg, ce);
            throw new CJException(
                1901,
                msg,
                ce
            );
        }
        catch (com.callazo.green.common.service.CJServiceException se) {
            String msg = 
                "Cannot communicate with field.  The client service"
                + " is not running.";
            com.callazo.green.commbase.api.CommEnvironment.logFault(msg,se);
            if (trace.general) trace.error(msg, se);
            throw new CJException(
                4031,
                msg,
                se
            );
        }

        // A null response means the poll timed out or was interrupted with no reply stored.
        if (response == null) {
            String msg =
                "No response after sending packet" + packet
                + ".  Verify: 1. device power; 2. good physical connection;"
                + " and 3. driver supports remote management of IP configuration.";
            if (trace.general) trace.error(msg);
            throw new CJException(4004, msg);
        }
        return response;
    }
    
    
    /**
     * The IP address the packets for the device at the address are sent to: the device itself
     * here; a subclass reaching the device through another one says which.
     */
    protected String
    destinationOf(String deviceIpAddr)
    {
        // Both send and checkSystemStatus build their addresses through this method.
        return deviceIpAddr;
    }


    //
    // The dead list is not used.
    //
    public boolean
    useDeadList()
    {
        // Part of the IPTServiceConsumer contract: this consumer does not use the dead list.
        return(false);
    }


    //
    // The BACnet service number 2 is used for the NETWORK-EAPI commands.
    //
    public int
    getServiceNumber()
    {
        // Must match the service number registered in initialize and sent in send, or replies
        // never reach process.
        return(SERVICENUMBER_2);
    }
    
    
    /**
     * Exposes the protocol object and the helper to subclasses and package code, for example when
     * driving the object in test mode.
     */
    protected NetworkEapiProtocol
    getProtocol() { return(networkEapiProtocol); }
    

    protected IpConfigHelper
    getCommHelper() { return(commHelper); }
    
    
    
    public void 
    process(BACnetPacket p) 
    {
        try {
            synchronized(lock) {
                // ISO-8859-1 maps each byte to exactly one character, so reply bytes survive
                // unchanged in the string. A reply not yet consumed is overwritten.
                receivedData = new String(p.getBuffer().getData(), "8859_1");
                if (trace.detail) trace.info("Response: " + receivedData);
                ready = true;
                // Wakes the poll loop waiting on lock.
                lock.notifyAll();
            }
        }
        catch(UnsupportedEncodingException e) {
            // broken java VM or language binding
            throw new com.callazo.green.common.CJRuntimeException(
                "Unsupported character set",
                e
            );
        }
    }


    private String
    pollForReceivedData()
    {
        synchronized(lock) {
            // The timer allows 10 seconds, but one wait lasts up to 20000 ms. With no reply, the
            // first wait ends after about 20 s, the timer has already expired, and null is
            // returned.
            int timeout = 10;
            com.callazo.green.common.CJTimer timer =
                new com.callazo.green.common.CJTimer(
                    timeout, 
                    TimeUnit.SECONDS
                );

            // SYNCHRONIZED LOOP...
            try {
                while (!timer.expired())
                {
                    if (trace.detail) trace.info("Entering wait for response.");
                    // When ready is already set, the wait is skipped, so a reply that arrived
                    // between the send and this point is still seen.
                    if (!ready) lock.wait(20000);
                    if (trace.detail) trace.info("Leaving wait for response with receivedData: " + receivedData);

                    if (receivedData == null)
                        continue;

                    // Is the received data for the current command?
                    // If yes, break.  If no, reset receivedData.
                    if (receivedData == null)
                        break;

                    // '>' must be present and the response must match
                    // the active request.
                    if (receivedData.indexOf(">") != -1
                        && commHelper.isResponseForActiveRequest(
                        receivedData,
                        networkEapiProtocol))
                    {
                        break;
                    }
                    // A reply not for this request is dropped and ready is cleared, so the loop
                    // waits for the next reply.
                    receivedData = null;
                    ready = false;
                }
            }
            catch (InterruptedException e) {
                // After an interrupt, the method logs and falls through, returning whatever
                // receivedData holds, which may be null or an unchecked reply.
                String msg = "'wait' was interrupted unexpectedly.";
                if (trace.general) trace.error(msg, e);
                com.callazo.green.commbase.api
                    .CommEnvironment
                    .logError(0, msg);
            }

            // RETURN DATA
            String response = receivedData;
            // Cleared so the next poll starts empty.
            receivedData = null;
            return response;
        }
    }


    private boolean
    waitForOperational()
        throws com.callazo.green.common.CJException
    {
        // Makes up to three status checks. An exception counts as not yet operational, and the
        // processor's dead entries are cleared before the next try.
        for (int i = 0; i < 3; i++) {
            try {
                // A status value of 0 is the only one treated as operational.
                if (0 == checkSystemStatus()) {
                    if (trace.detail) trace.info("Device now operational");
                    return true;
                }
            }
            catch (com.callazo.green.common.CJException e) {
                // Caught exception is (presumably) due to device still
                // not being operational.  Continue.
                if (trace.detail) trace.info("Waiting for device to become operational.");
            }
            ((BACnetClientRequestProcessor)client.getRequestProcessor()).clearAllDead();
        }
        return false;
    }

    
    
    //
    // This method utilizes an additional device object id.
    // 8:4194303 is used to indicate this dummy device object.
    //
    protected int
    checkSystemStatus()
        throws com.callazo.green.common.CJException
    {
        // The status is read from this extra device object, whose ID is explained above.
        String dummyDevId = "8:4194303";
        
        // Get the VMAC
        // Convert the device ipaddr to an array of standard IP address bytes.
        byte[] mac = 
            CJCommUtility.parseMacAddressString(
                destinationOf(deviceIpAddrAfterReset), 
                MediaType.BACNET_IP,
                deviceIpPortAfterReset
            );
        
        // The binding points at the after-reset address and port, so after a change the device is
        // looked for at its new location.
        int ndevid = BACnet.stringToInt(dummyDevId);
        // For the current IP address of the field, create device 
        // binding entry and add to remote address binding table.
        BACnetAddressBinding binding =
            new BACnetAddressBinding(
                ndevid, 
                new BACnetAddress(NETWORK, mac)
            );
        addrBinding.addAddressBinding(binding, false);

        // Reads a single property of the dummy device, and the reply value lands in this
        // container's buffer.
        BACnetPropertyContainer container =
            new BACnetPropertyContainer(
                dummyDevId,
                "8:-1",
                112,
                -1,
                -1
            );
        BACnetServiceRequest request =
            new BACnetServiceRequest(
                101,
                20,
                container,
                null
            );
        // The timeout and retry values set here stay on the protocol after this call, so later
        // confirmed requests use 6000 and 5 as well.
        try {
            // Note: The following retries and timeout provides delay for 
            // field to recover from reset.
            ( (BACnetClientRequestProcessor) client.getRequestProcessor() )
                .getProtocol()
                .confirmedRequestTimeout =
                    new com.callazo.green.common.CJNamedIntValue(
                        "timeout",
                        6000
                    );
            ( (BACnetClientRequestProcessor) client.getRequestProcessor() )
                .getProtocol()
                .confirmedClientRetries =
                    new com.callazo.green.common.CJNamedIntValue(
                        "retries",
                        5
                    );
            // A synchronous request with its own 30000 limit. Any failure is annotated with the
            // dummy ID and rethrown for waitForOperational to count as a failed attempt.
            client.doSyncRequest(
                request,
                new com.callazo.green.common.CJNamedIntValue(
                    "timeout",
                    30000
                )
            );
        }
        catch (com.callazo.green.common.CJException e) {
            e.addInfo("Failed to check system status of " + dummyDevId);
            throw e;
        }

        int nvalue = -1;
        //
        // Accommodate devices that encode the system status as an
        // unsigned value instead of an enumerated value.
        //
        ASNBuffer buffer = 
            (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();

        // Enumerated decoding is tried first, then unsigned. If both fail, the exception
        // propagates and counts as not yet operational.
        try {
            nvalue = buffer.decodeEnumerated(-1);
        }
        catch (com.callazo.green.common.CJException e) {
            nvalue = buffer.decodeUnsigned(-1);
        }
        return nvalue;
    }

    
}
