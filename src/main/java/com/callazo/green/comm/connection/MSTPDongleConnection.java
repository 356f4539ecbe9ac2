/*
 * Opens a BACnet MS/TP connection through a serial dongle and keeps re-checking it on a timer.
 * connect() moves the state to CONNECTING and opens the serial port, data link, protocol stack and
 * a client service. It then marks the connection CONNECTED and starts a VerifyConnectionEvent. If
 * any step fails, the services are shut down and the state becomes UNABLE_TO_CONNECT. disconnect()
 * stops the watcher before tearing the services down and marking STOPPED. The serial port, data
 * link and protocol fields are written by initializeServices and released by shutdownServices, and
 * main runs the whole sequence as a command-line test that reads one device's object-name.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkMstpDongle;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class MSTPDongleConnection extends ConnectionBase
{
    private static final CJTrace trace = new CJTrace(MSTPDongleConnection.class);

    /**
     * Null means no watcher is running; startConnectionWatcher and stopConnectionWatcher use this
     * as their flag, so at most one watcher exists per connection.
     */
    private VerifyConnectionEvent watchConn = null;
    
    private MSTPConnectionParameters myConnPars;
    /**
     * Stays null until initializeServices succeeds, so getDatalink returns null before the first
     * successful connect.
     */
    private BACnetDataLinkMstpDongle dataLink;

    /**
     * Only the port, network number and station id come from the constructor and the baud rate
     * from its setter; data bits, stop bits, parity and service timeout keep the defaults below.
     */
    public static class MSTPConnectionParameters
    {
        private int serviceTimeout = 100;
        private String portName = "COM1";
        /**
         * A value of -1 is replaced by 115200 in initializeSerialPort before the port is opened;
         * otherwise 76800 is used.
         */
        private int baudRate = 76800;
        private int networkNumber = 58163;
        /**
         * Held as a byte, so station ids are limited to -128..127, which is the range main accepts
         * for -s.
         */
        private byte stationid = 80;
        private int dataBits = 8;
        private int stopBits = 1;
        private int parity = 0;

        public String getPortName()
        {
            return portName;
        }

        public int getBaudRate()
        {
            return baudRate;
        }

        public int getDataBits()
        {
            return dataBits;
        }

        public int getStopBits()
        {
            return stopBits;
        }

        public int getParity()
        {
            return parity;
        }

        public int getNetworkNumber()
        {
        	return networkNumber;
        }
        
        public byte getStationid()
        {
        	return stationid;
        }

        public MSTPConnectionParameters(String portName, int netnum, byte station)
        {
            this.portName = portName;
            this.networkNumber = netnum;
            this.stationid = station;
        }

        public void setBaudRate(int baudRate)
        {
            this.baudRate = baudRate;
        }

        /**
         * The port name also serves as the connection name and as the prefix of the "<port>
         * Server" and "<port> Client" names used in initializeServices and shutdownServices.
         */
        public String getName()
        {
            return portName;
        }

        public int getServiceTimeout()
        {
            return serviceTimeout;
        }
    }

    /**
     * Only stores the parameters; no port or service is opened until connect.
     */
    public MSTPDongleConnection(MSTPConnectionParameters mconn)
    {
        this.myConnPars = mconn;
        if (trace.general) trace.info("Created MSTPConnection object :" + this);
    }
    
    @Override
    public BACnetDataLink getDatalink()
    {
        return dataLink;
    }

    @Override
    public String getName()
    {
        return this.myConnPars.getName();
    }

    @Override
    public void connect() throws ConnectionException
    {
        try
        {
            // Order matters: services must be running before verifyConnection, and the watcher
            // starts only after the state reaches CONNECTED.
            setState(State.CONNECTING);
            initializeServices();
            verifyConnection();
            setState(State.CONNECTED);
            
            // 2000 is in milliseconds; VerifyConnectionEvent divides it by 1000, so 2 is passed to
            // schedule.
            startConnectionWatcher(2000);   // Start verify connection
            
        }
        catch (CommException e)
        {
            // Failures in the port or protocol setup arrive as CJRuntimeException and failures in
            // verifyConnection as CommException; both branches close whatever was already opened,
            // such as the serial port, before reporting the failure.
            setState(State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(e.getMessage());
        }
        catch (CJRuntimeException e)
        {
            setState(State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public void disconnect()
    {
        // The watcher is stopped first so that no later scheduled run can move the state from
        // STOPPED back to CONNECTED.
        stopConnectionWatcher();
        shutdownServices();
        setState(State.STOPPED);
    }

    
    public void verifyConnection() throws CommException
    {
    }
    
    /**
     * If a watcher already exists, the call does nothing, so a repeated connect keeps the first
     * watcher and its interval.
     */
    private void startConnectionWatcher(int interval)
    {
        if (watchConn == null)
        {
            watchConn = new VerifyConnectionEvent(this, interval);
            watchConn.start();
        }
    }

    private void stopConnectionWatcher()
    {
        if (watchConn != null)
        {
            watchConn.stop();
            // Clearing the reference lets a later connect start a new watcher.
            watchConn = null;
        }
    }

    private static class VerifyConnectionEvent extends TimedEvent
    {
        int interval = 0;
        MSTPDongleConnection conn = null;

        public VerifyConnectionEvent(MSTPDongleConnection conn, int interval)
        {
            this.interval = interval;
            this.conn = conn;
        }

        public void start()
        {
            // Integer division: 2000 becomes 2, and any interval under 1000 becomes 0.
            schedule(interval / 1000);
        }

        public void stop()
        {
            unschedule();
        }

        public void run()
        {
            try
            {
                conn.verifyConnection();
                // CONNECTED is set only when the state differs, which restores it after an earlier
                // run set NOT_CONNECTED.
                if (conn.getStateObservable().getValue() != State.CONNECTED) conn.setState(State.CONNECTED);
            }
            catch (CommException e)
            {
                conn.setState(State.NOT_CONNECTED);
            }

            if (trace.general) trace.info("Connection State = " + conn.getStateObservable().getValue());

            // The event reschedules after every run, whether or not the check failed, so it
            // repeats until stop() unschedules it.
            reschedule(interval / 1000);  // Reschedule

        }

        public String getName()
        {
            return "Verify Connection";
        }
    }
    
    
    private void initializeServices() throws CommException
    {
        // An existing client is used as the sign that services are already running, so a repeated
        // call does nothing.
        if (getClient() == null)
        {
        	// The data link and the protocol share one 3000 timeout and 3 retries.
        	TuningParameter timeout = new TuningParameter("timeout", 3000);
        	TuningParameter retries = new TuningParameter("retries", 3);	
            try
            {
                initializeSerialPort();
                boolean logBindingConflicts = false;

                // Built after the port is opened because it needs serialPort; it also gets the
                // baud rate after any -1 substitution.
                dataLink = new BACnetDataLinkMstpDongle(serialPort, retries, timeout, myConnPars.baudRate, myConnPars.networkNumber, myConnPars.stationid);
            	protocol = new BACnetProtocol(timeout, retries);
            	
            	AddressBindingTable addrBinding = new AddressBindingTable(0, null);
                
            	// The device is created only when none exists, so later reconnects reuse it.
            	if (this.myDevice == null)
            		this.myDevice = new com.callazo.green.comm.connection.NonActiveDevice(instance, "non-active-device", addrBinding);

        		protocol.start(this.myDevice, this.myConnPars.getName(), dataLink, getName() + " Server", instance, myConnPars.getNetworkNumber(), logBindingConflicts);
            	
                // The client name must match the one that shutdownServices passes to
                // ServiceManager.stop; the pool size is 1.
                BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", 1, protocol);
                ServiceManager.addService(csf);

            }
            catch (CommException ce)
            {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, ce);
                // A CommException here is rethrown as an unchecked CJRuntimeException, which
                // connect turns into UNABLE_TO_CONNECT and a ConnectionException.
                throw new CJRuntimeException(msg + ce.getMessage());
            }
        }
    }

    private void shutdownServices()
    {
        // Uses the client's presence as the sign that services are running; if no client exists,
        // only a serial port left open by a failed start is closed.
        if (getClient() != null)
        {
            // The client service is stopped before the protocol it was built on, and the port is
            // closed last.
            ServiceManager.stop(getName() + " Client");
            if (protocol != null)
            	protocol.stop();

            protocol = null;
            if (serialPort != null)
                serialPort.close();
            serialPort = null;
        }
        else if (serialPort != null)
        {
            serialPort.close();
            serialPort = null;
        }
    }

    
    private SerialPort serialPort;
    private void initializeSerialPort()
    {
        if (this.myConnPars.getBaudRate() == -1)
            this.myConnPars.setBaudRate(115200);
        
        try
        {
        	// The field is assigned only if the call returns; if it throws, serialPort keeps its
        	// previous value.
        	serialPort = SerialPortManager.initializeSerialPort("USBSimple", myConnPars.getPortName(), myConnPars.getBaudRate(), myConnPars.getDataBits(), myConnPars.getStopBits(), myConnPars.getParity());
        }
        catch (SerialPortException e)
        {
            if (trace.general) trace.error(e.getMessage(), e);
            // The error is rethrown unchecked so that connect's CJRuntimeException branch handles
            // it.
            throw new CJRuntimeException(e.getMessage());
        }
    }
    
    
   
    // For testing only
    public static void main(String[] args) 
    {
        // Test entry point: the defaults below can be overridden by -p port, -i device instance,
        // -s station id, -n network number and -w capture.
        trace.setLevel(CJTrace.DETAIL);
        CJTrace.init();
        
        // Echo trace output to standard out as well
        CJTrace.addListener(new CJTrace.Listener()
        {
            public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
            {
                // Trace output is echoed to standard out only while tracing is on.
                if (trace.on)
                {
                    System.out.println(traceFor.getClassName() + " " + msg);
                    if (t != null) t.printStackTrace();
                }
            }
        });

        String port = "COM9";
        int device_instance = 481641;
        byte stationid = 80;
        int networkNumber = 58163;
        boolean captureToWireshark = false;
        
        // Each value-taking flag advances carg to consume the argument after it; unknown arguments
        // are skipped.
        for (int carg = 0; carg < args.length; carg++)
        {
            if (args[carg].equals("-p"))
            {
                carg++;
                port = args[carg];
            }
            else
            if (args[carg].equals("-i"))
            {
                try
                {
                    carg++;
                    device_instance = Integer.parseInt(args[carg]);
                }
                catch (NumberFormatException e)
                {
                    System.out.println("-i argument must be followed by a number.  The instance of the device you wish to talk to.");
                    System.exit(1);
                }
            }
            else
            if (args[carg].equals("-s"))
            {
                try
                {
                    carg++;
                    // Byte.parseByte accepts only -128..127, so -s 200 prints the message and
                    // exits with status 1.
                    stationid = Byte.parseByte(args[carg]);
                }
                catch (NumberFormatException e)
                {
                    System.out.println("-s argument must be followed by a byte.  This is the mstp dongle node id.");
                    System.exit(1);
                }
            }
            else if (args[carg].equals("-n"))
            {
                try
                {
                    carg++;
                    networkNumber = Integer.parseInt(args[carg]);
                }
                catch (NumberFormatException e)
                {
                    System.out.println("-n argument must be followed by an int.  This is the network number on which the mstp dongle is connected.");
                    System.exit(1);
                }
            }
            else
            if (args[carg].equals("-w"))
            {
                captureToWireshark = true;
            }
        }

        trace.info("Initializing Test for port (" + port + ") and device (DEV:" + device_instance + ")");

        // The property is set before the connection is created and connected.
        if (captureToWireshark)
        	CommEnvironment.setProperty("capture_mstp_enable", "true");

        MSTPConnectionParameters connPars = new MSTPConnectionParameters(port, networkNumber, stationid);

        MSTPDongleConnection conn = new MSTPDongleConnection(connPars);
        
        try
        {
            System.out.println(conn.getStateObservable().toString());
            conn.connect();
            System.out.println(conn.getStateObservable().toString());
            
            BACnetClientHelper helper = conn.getHelper();

            String sdevid = "DEV:"+ device_instance;
            int devid = BACnet.stringToInt(sdevid);
                
            
            // Read the name of the device
            int objid = BACnet.stringToInt(sdevid);       
            // Send a test request
            try
            {
            	ASNBuffer buf = (ASNBuffer) helper.readProperty(devid, objid, BACnet.PROPID_OBJECT_NAME, -1);  // object-name
            	System.out.println("Value = " + buf.decodeAnySequenceIntoString(-1));
            }
            catch (CommException e)
            {
                System.out.println("Error occurred: " + e.toString());
            }
            
            // Wait for enter
            System.out.println("Press enter to stop.");
            // Blocks until Enter is pressed; an IOException is ignored and execution falls through
            // to disconnect.
            try
            {
                InputStreamReader isr = new InputStreamReader (System.in);
                BufferedReader br = new BufferedReader (isr);
                br.readLine();
            }
            catch (IOException e)
            {
            }
            
            conn.disconnect();
            System.out.println(conn.getStateObservable().toString());

        }
        catch (ConnectionException e)
        {
            e.printStackTrace();
        }
        // Exit status is 0 even after a ConnectionException has been printed.
        System.exit(0);
    }
    
    
    
    /**
     * Gives ServiceManager a way to create client request processors, all bound to the protocol
     * passed in.
     */
    private class BACnetClientServiceFactory extends ServiceFactory
    {
        protected BACnetProtocol myProtocol = null;

        public BACnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol myProtocol)
        {
            super(serviceName, workerPoolSize);
           	this.myProtocol = myProtocol;
        }

        public RequestProcessor createRequestProcessor()
        {
            // A new processor is created on each call, and every processor shares the same
            // protocol instance.
            return new BACnetClientRequestProcessor(myProtocol);
        }
    }

    
}
