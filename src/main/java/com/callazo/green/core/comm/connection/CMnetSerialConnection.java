package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkSerial;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetClientServiceFactory;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetServerServiceFactory;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to create and monitor UCMnet serial connections.
 *
 */

public class CMnetSerialConnection extends Connection
                               implements CMnetConnectionInterface
                               { 

    /* Informational variables */
    private static final CJTrace trace = new CJTrace(CMnetSerialConnection.class);
    
    /* Services running for this connection */    
    private CMnetProtocol protocol;
    private CMnetEventConsumer ec;
    
    
    //connection parameters / configuration data initialized in loadConfiguration()
    private boolean monitored = true;
    private int serviceTimeout = 100;        
    private String portName = "COM1";
    private int baudRate = 19200;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private SerialPort serialPort;
    private int connSite;
    private String connSystem;      
    private int pollInterval = 60;   
    
    private boolean overrideConnect = false;
    
    /**
     * Standard constructor.
     */
    public CMnetSerialConnection(CoreNode connNode) {
        super(connNode);
        if (trace.general) trace.info("Created CMnetSerialConnection object :"+ this);
    }

    /**
     * This connection can only be started if the license
     * supports the CMnet Protocol.
     * @param node the core node representing this connection
     * @throws ConnectionInitializationException
     */
    protected void validateStartConditions(CoreNode node)
            throws ConnectionInitializationException {
        super.validateStartConditions(node);
        // The license check comes after the base class checks, so those failures are reported
        // first.
        if (!CJProduct.doesCMnetProtocol())
            throw new ConnectionInitializationException("License does not support the CMnet Protocol.  Cannot start this connection.");
    }
    
    public List getStatistics() {
        // Before the protocol is started, or after shutdown clears it, the base class statistics
        // are returned.
        if (protocol == null)
            return super.getStatistics();
        return protocol.getStatistics();
    }
    
    public boolean needsTimeSyncOnConnect() {
        return false;   //no time sync on CMnet serial connections
    }

    protected void protocolConnect(UserSession user) throws ConnectionException {
        //CMnet Serial Connections really do not connect.  Instead, we do the following:
        //Determine direct network.
        //If direct, not much else to do, everything is on the same segment.  If not direct, we 
        //should check system and site on the gateway to ensure the gateway matches the connection
        //we are config'd for. Then we register for events and trends.
        
        boolean directNetwork = determineDirectNetwork();
        if(!directNetwork){
            validateConnection();
            ec.registerForEventsAndTrends();
        }
        
    }

    protected void protocolDisconnect() {
    	//do nothing - cmnet connections don't disconnect
    }

    /**
     * No physical link is opened here; the port was taken in initializeServices. The returned 1
     * stands for the single gateway assumed on a serial line.
     */
    protected int physicalConnect(UserSession user) throws ConnectionException {
        //this is sort of strange for CMnet serial, because we are not physically connecting, but we have latched
        //on to the serial port in initializeServices.
        
        //but even if we are not physically connecting, we still need to say something here, so I will say
        //that there is only one gateway on a serial line, for now.
        return 1;
    }

    /**
     * The serial port is kept open here; it is released only in shutdownServices.
     */
    protected void physicalDisconnect() {
        //this is sort of strange for CMnet serial, because we are not physically disconnecting, but we have latched
        //on to the serial port in initializeServices and we are not giving it up.
    }
    
    public List findPollableGateways(){
        List gateways = new ArrayList();
        gateways =  CMnetPollUtility.findPollableGateways(connSite);        
        return gateways;
    }
    
    public boolean isPollingContinuous(){
        return true;
    }
    
    /**
     * The interval is stored in seconds and returned in milliseconds; the default of 60 gives
     * 60000.
     */
    public int getPollingInterval(){
        return this.pollInterval*1000;
    }
    
    /**
     * Trends and events share the one disableFieldEvents switch, so they are always enabled or
     * disabled together.
     */
    public boolean areTrendsEnabled() {
        return !getDisableFieldEvents(); 
    }

    public boolean areEventsEnabled() {
        return !getDisableFieldEvents(); 
    }

    public int getSite() {
        return connSite;
    }
    
    public void registerForEventsAndTrends(){
        ec.registerForEventsAndTrends();
    }
    
    public void unregisterForEventsAndTrends(){
        ec.unregisterForEventsAndTrends();
    }
    
    protected boolean isMonitored() {
        return monitored;
    } 
     
    //init server
    //init client
    //init protocol / data link
    protected void initializeServices() throws ConnectionInitializationException {
        
        // Existing client service means the stack was already built; returning early keeps the
        // serial port from being opened a second time and the services from being registered
        // twice.
        if (getClientService() != null)
            return;   //already running
        //create an event consumer and a server service (which provides the event interface)
        
        ec = new CMnetEventConsumer(this);
        CMnetServerServiceFactory ssf = new CMnetServerServiceFactory(getName() +" Server", 1, ec);
        ServiceManager.addService(ssf);
        
        try {
            // The port is opened before the data link and protocol are built, since the data link
            // wraps the already opened port. A failure here escapes as CJRuntimeException, not
            // CommException, so the catch below does not handle it.
            initializeSerialPort();
            CMnetDataLinkSerial dataLink = new CMnetDataLinkSerial(serialPort);
            protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),getTuningParameter(TuningParameter.RETRIES),getTuningParameter(TuningParameter.CMNET_GRABNET));
            // The protocol is started against the server service name registered above, so that
            // name and this string must stay identical.
            protocol.start(getName(), dataLink, getName() +" Server", 0);
            CMnetClientServiceFactory csf = new CMnetClientServiceFactory(getName() +" Client", 1, protocol,false);
            ServiceManager.addService(csf);
        } catch (CommException ce) {
            String msg = "Could not start protocol stack.  Reason: ";
            if (trace.general) trace.error(msg, ce);
            throw new CJRuntimeException(msg + ce.getMessage());
        }       

        //Establish bindings on connect.
      	try {      	
      		//call the binding utility static class
      		CMnetBindingUtility.establishBindings(this);
      	} catch (CJException cje) {
            //binding table could not get established for this connection
            String msg = "Binding table could not be established for this connection "+this+". Reason: ";
            if (trace.general) trace.error(msg, cje);
            throw new CJRuntimeException(msg + cje.getMessage());
      	}             
      }
        
    /**
     * Needs the client service from initializeServices; a CJException from the request is rethrown
     * as an initialization failure.
     */
    private boolean determineDirectNetwork() throws ConnectionInitializationException{
        boolean directNetwork = false;
        try{
            CMnetContainer cc = new CMnetContainer(-1,0,-1,-1, 0,0);
            CMnetServiceRequest r = new CMnetServiceRequest(0x80, 20, cc, null);
            getClientService().doSyncRequest(r, getTuningParameter(TuningParameter.DOSYNC));
            
            Object test = r.getResults();   //Returns Object.

            // A null result counts as not direct. A non-null result must be a Boolean or the cast
            // throws ClassCastException.
            if (test != null) {
                directNetwork = ((Boolean) test).booleanValue();
            } 
         
            return directNetwork;                        
        } catch (CJException e) {
            throw new ConnectionInitializationException("Direct network could not be determined. "+ e.getMessage());
        }
    }
      
    private void validateConnection() throws ConnectionException {
    	int site = -1;
    	String system = "";
    	//connect and get site from connected gateway
    	try{
    		CMnetWRUContainer wruc = CMnetPollUtility.getInfoFromDevice(this);
    		site = wruc.getWruSite();
    		system = wruc.getSystemName();
    	} catch (ConnectionException cme) {
    		if (trace.general) trace.error("Site could not be obtained from connected gateway.");
    	}
    	
    	//compare connected gateway's site/system with site/system that we are configured for.
        if( (site != connSite) || (!(system.equalsIgnoreCase(connSystem))) ){
            String msg = "Gateway system ("+system+") and site ("+site+") " +
            " do not match connection system ("+connSystem+") and site ("+connSite+").";
            
            //check override flag, reject connection if it is false
            if(!overrideConnect){
            	String errormsg = "Connection failed: " + msg + " Change the connection to use 'override connect' if you need to connect anyway." ;
                if (trace.general) trace.error(errormsg);
                throw new ConnectionInitializationException(errormsg);
            }
            if (trace.general) trace.error(msg);
            if (trace.general) trace.error("Override enabled...Connecting to gateway with site " + site + " and system " + system);        	        			
        }
    	
    }
    
    protected void shutdownServices() {
        // The event consumer is closed even when no client service is running, because
        // initializeServices creates it before the stack and may fail after that.
        if (ec!=null)
            ec.close();
        
        if (getClientService() == null)
            return;   //not running

        // Teardown runs client, protocol, port, then server, the reverse of start-up, so nothing
        // is still using the port when it is closed.
        ServiceManager.stop(getName() +" Client");
        if (protocol!=null)
            protocol.stop();
        protocol = null;
        
        // Very important to release resource
        if (serialPort != null)
            serialPort.close();
        // Clearing the fields lets a later initializeServices build a fresh stack instead of
        // reusing a closed port or stopped protocol.
        serialPort = null;

        ServiceManager.stop(getName() +" Server");
    } 
        
    //loadConfiguration
    protected void loadConfiguration(CoreNode connNode) throws ConnectionException {
    	        
    	monitored = ConnectionUtility.getMonitored(connNode,monitored);
		disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);
        portName = ConnectionUtility.getPortName(connNode, portName);
        baudRate = ConnectionUtility.getBaudRate(connNode, baudRate);
        dataBits = ConnectionUtility.getDataBits(connNode, dataBits);
        stopBits = ConnectionUtility.getStopBits(connNode, stopBits);
        parity = ConnectionUtility.getParity(connNode, parity);
        pollInterval = ConnectionUtility.getPollInterval(connNode, pollInterval);
        overrideConnect = ConnectionUtility.getOverrideConnect(connNode, overrideConnect);
        // The system name falls back to "CHK" when none is configured; validateConnection compares
        // against it ignoring case.
        connSystem = ConnectionUtility.getSystemName(connNode,"CHK");
        // The site is looked up after the other fields are read, since the lookup is handed this
        // connection.
        connSite = CMnetPollUtility.getSiteFromConnection(this, connNode.getSession());
                
        serviceTimeout = CJProduct.getIntProperty("connection.cmnetserial.timeout",serviceTimeout);        

    }

    public String getParamDescription() {
        StringBuffer buf = new StringBuffer();
        String DN = "Disabled";
        
        if (getClientService() == null)
            buf.append("No Client Service running. ");
        else{
        	buf.append(getClientService().getRequestProcessor().toString());
        	// The cast assumes the client request processor is a CMnetClientRequestProcessor, as
        	// built by the CMnet client factory.
        	DN = ((CMnetClientRequestProcessor) getClientService().getRequestProcessor()).accessPortEnabled() ? "Enabled" : "Disabled";
        }

        buf.append( " DisableFieldEvents=" + disableFieldEvents +" monitored=" +monitored+" pollInterval="+pollInterval+" override="+overrideConnect+
        		" System Name="+connSystem+" Site="+connSite+" Direct Network="+DN );
        return buf.toString();
    }
    
    private void initializeSerialPort(){
        try{
            serialPort = SerialPortManager.initializeSerialPort(portName,baudRate,dataBits,stopBits,parity);
        } catch (SerialPortException spe){
        	if (trace.general) trace.error(spe.getMessage(), spe);
            // The message goes to the trace, standard output and the error log under code 4021
            // before the unchecked exception is thrown.
            System.out.println(spe.getMessage());  
            ErrorManager.logError(4021, spe.getMessage());
            throw new CJRuntimeException(spe.getMessage());
        }
    }
}
