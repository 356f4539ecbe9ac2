package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommRnetLocalAccessDeniedException;
import com.callazo.green.commbase.api.CommRnetUnconfiguredException;
import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

/**
 * A BACnet stack over the Rnet port of a controller (a local serial connection), without the core:
 * the stand-alone counterpart of the core's BACnetRnetConnection, in the way MSTPDongleConnection
 * stands for the MS/TP dongle. connect() opens the port, starts the stack and asks the controller
 * for its host id; the state then tells why a connection failed (ACCESS_DENIED when the controller
 * blocks Rnet local access, UNCONFIGURED when it needs a download, UNABLE_TO_CONNECT otherwise).
 */
public class RnetConnection extends ConnectionBase
{
    private static final CJTrace trace = new CJTrace(RnetConnection.class);

    private final RnetConnectionParameters myConnPars;
    private BACnetDataLinkRnet dataLink;
    private SerialPort serialPort;
    private RnetHost host;

    /**
     * Only the port and baud rate come from the constructor. The rest default to 8 data bits, one
     * stop bit, no parity, 3000 ms and three attempts.
     */
    public static class RnetConnectionParameters
    {
        private String portName = "COM1";
        private int baudRate = 115200;
        private int dataBits = 8;
        private int stopBits = SerialPort.STOPBITS_1;
        private int parity = SerialPort.PARITY_NONE;
        private int timeout = 3000;
        private int retries = 3;

        /**
         * @param portName the serial port, like "COM1"
         * @param baudRate the baud rate, or -1 for automatic (the port is opened at 115200)
         */
        public RnetConnectionParameters(String portName, int baudRate)
        {
            this.portName = portName;
            this.baudRate = baudRate;
        }

        public String getPortName()
        {
            return portName;
        }

        /**
         * The port name doubles as the connection name, so services are named after the port, such
         * as "COM1 Client".
         */
        public String getName()
        {
            return portName;
        }

        public int getBaudRate()
        {
            return baudRate;
        }

        /**
         * initializeSerialPort replaces -1 with 115200 here, so after the first connect
         * getBaudRate no longer returns -1.
         */
        public void setBaudRate(int baudRate)
        {
            this.baudRate = baudRate;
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

        /** Milliseconds to wait for an Rnet reply. */
        public int getTimeout()
        {
            return timeout;
        }

        public void setTimeout(int timeout)
        {
            this.timeout = timeout;
        }

        /** Attempts per Rnet message. */
        public int getRetries()
        {
            return retries;
        }

        public void setRetries(int retries)
        {
            this.retries = retries;
        }
    }

    public RnetConnection(RnetConnectionParameters connPars)
    {
        this.myConnPars = connPars;
        if (trace.general) trace.info("Created RnetConnection object :" + this);
    }

    @Override
    public String getName()
    {
        return myConnPars.getName();
    }

    @Override
    public BACnetDataLink getDatalink()
    {
        return dataLink;
    }

    /**
     * Returns the controller found by the last successful connect, or null.
     */
    public RnetHost getHost()
    {
        return host;
    }

    @Override
    public void connect() throws ConnectionException
    {
        // CONNECTING is set before any work starts. Every failure path below sets a final state
        // before it throws.
        setState(State.CONNECTING);
        // The two Rnet catches must stay above the CommException catch, since both extend it
        // (failed takes them as one). Each maps to its own state.
        try
        {
            initializeServices();
            verifyConnection();
            setState(State.CONNECTED);
        }
        catch (CommRnetLocalAccessDeniedException e)
        {
            failed(State.ACCESS_DENIED, e);
        }
        catch (CommRnetUnconfiguredException e)
        {
            failed(State.UNCONFIGURED, e);
        }
        catch (CommException e)
        {
            failed(State.UNABLE_TO_CONNECT, e);
        }
    }

    /**
     * The state is set before shutdown and the throw, so observers learn why the connection
     * failed. Shutdown also closes the port, so the next connect can open it again.
     */
    private void failed(State state, CommException e) throws ConnectionException
    {
        if (trace.general) trace.error("Rnet connection on " + getName() + " failed: " + e.getMessage(), e);
        setState(state);
        shutdownServices();
        throw new ConnectionException(e.getMessage());
    }

    /**
     * Asks the controller on the Rnet port for its host id.
     * @throws CommRnetLocalAccessDeniedException if the controller blocks Rnet local access
     * @throws CommRnetUnconfiguredException if the controller needs a download
     * @throws CommException if no controller answers
     */
    public void verifyConnection() throws CommException
    {
        // Without a data link there is nothing to ask, so this counts as a failure to connect.
        if (dataLink == null)
            throw new CommException(CommException.CANNOT_CONNECT);
        // If askHostId throws, host keeps its previous value. connect turns the thrown type into
        // the failure state.
        host = dataLink.askHostId();
        if (trace.general) trace.info("Rnet host on " + getName() + ": " + host);
    }

    @Override
    public void disconnect()
    {
        // Safe to call when never connected, because shutdownServices checks the client, protocol
        // and port before touching each.
        shutdownServices();
        host = null;
        setState(State.STOPPED);
    }

    /**
     * Called by the data link when the controller reports that it is unconfigured.
     */
    @Override
    public void setResults(Object results)
    {
        // The results are not examined. Any call marks the connection UNCONFIGURED.
        setState(State.UNCONFIGURED);
    }

    private void initializeServices() throws CommException
    {
        // Services are built once; a later connect while a client exists reuses them.
        if (getClient() != null)
            return;

        TuningParameter timeout = new TuningParameter("timeout", myConnPars.getTimeout());
        TuningParameter retries = new TuningParameter("retries", myConnPars.getRetries());
        // The port must be open before the data link is built on it. If a later step fails, the
        // catch below closes it again.
        initializeSerialPort();
        try
        {
            dataLink = new BACnetDataLinkRnet(serialPort, false, this, retries, timeout);
            protocol = new BACnetProtocol(timeout, retries);

            if (myDevice == null)
                myDevice = new NonActiveDevice(instance, "non-active-device", new AddressBindingTable(0, null));

            // Rnet has no network number of its own (-1).
            protocol.start(myDevice, getName(), dataLink, getName() + " Server", instance, -1, false);

            // Registered last, so a failure in the steps above leaves no client service
            // registered.
            ServiceManager.addService(new RnetClientServiceFactory(getName() + " Client", 1, protocol));
        }
        catch (CommException e)
        {
            // Clears the port, protocol and data link so that a later connect builds them anew.
            closeSerialPort();
            protocol = null;
            dataLink = null;
            throw e;
        }
    }

    private void shutdownServices()
    {
        // The client service is stopped before the protocol it was built on.
        if (getClient() != null)
            ServiceManager.stop(getName() + " Client");
        if (protocol != null)
            protocol.stop();
        protocol = null;
        dataLink = null;
        closeSerialPort();
    }

    private void initializeSerialPort() throws CommException
    {
        // -1 means automatic baud rate; the port is opened at the default rate
        if (myConnPars.getBaudRate() == -1)
            myConnPars.setBaudRate(115200);
        try
        {
            serialPort = SerialPortManager.initializeSerialPort(myConnPars.getPortName(), myConnPars.getBaudRate(),
                myConnPars.getDataBits(), myConnPars.getStopBits(), myConnPars.getParity());
        }
        catch (SerialPortException e)
        {
            if (trace.general) trace.error(e.getMessage(), e);
            // Serial errors become CANNOT_CONNECT, which connect reports as UNABLE_TO_CONNECT.
            throw new CommException(e.getMessage(), CommException.CANNOT_CONNECT);
        }
    }

    private void closeSerialPort()
    {
        if (serialPort != null)
            serialPort.close();
        serialPort = null;
    }

    /**
     * Each client request gets a new processor bound to the same protocol instance.
     */
    private static class RnetClientServiceFactory extends ServiceFactory
    {
        private final BACnetProtocol myProtocol;

        RnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol myProtocol)
        {
            super(serviceName, workerPoolSize);
            this.myProtocol = myProtocol;
        }

        public RequestProcessor createRequestProcessor()
        {
            return new BACnetClientRequestProcessor(myProtocol);
        }
    }
}
