package com.callazo.green.comm.bacnet;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.IEventConsumer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

/**
 * This class handles communicating with a serial port.
 */
public class IpConfigOverLocalPortComm implements IEventConsumer, SerialPortEventListener
{
    private static final CJTrace trace = new CJTrace(IpConfigOverLocalPortComm.class);
    private final int SERVICENUMBER_2 = 2;  // Service number for alc links
    /**
     * Written by the listener thread in serialEvent and read then cleared by pollForReceivedData,
     * both while holding lock. A non-null value is a response that has not yet been consumed.
     */
    private volatile String receivedData = null;    // modified by our listener thread when a message has been received,
                                                      // and consumed by the thread that is sending a request and awaiting a response.
    private Object lock = new Object();

    private String serialPortName;
    private SerialPort serialPort;
    private String targetDeviceId = "DEV:0";

    private NetworkEapiProtocol networkEapiProtocol;
    private IpConfigHelper commHelper;

    /**
     * Construct a 'raw' connection to a NetEthernet serial port.
     *
     * @param serialPortName the port name to use, like 'COM1'
     * @param baudRate The baud rate to use for the port
     * @throws CJException if an problem is encountered when trying to open the port
     */
    protected IpConfigOverLocalPortComm(String serialPortName, int baudRate) throws CJException
    {
        this.serialPortName = serialPortName;
        this.networkEapiProtocol = new NetworkEapiProtocol(targetDeviceId);
        this.commHelper = new IpConfigHelper();
        initialize(baudRate);
    }

    /**
     * Initialize the low level communications with the master network and get us ready to talk to devices.
     * @throws CommException if there was an error while initializing communications
     * @throws SerialPortException if there was an error while initializing a serial port
     */
    private void initialize(int baudRate) throws CommException, SerialPortException
    {
        try
        {
            if (trace.detail)
            {
                trace.info("Initializing communications");
            }
            // *** Set up that port (8 data bits)
            serialPort =SerialPortManager.initializeSerialPort(serialPortName, baudRate, 8,
                                                                          NetworkEapiProtocol.STOPBITS_1.intValue(), NetworkEapiProtocol.PARITY_NONE.intValue());

            // *** Add our 'serial port available' listener
            initializeSerialPortListener();

            if (trace.detail)
            {
                trace.info("Communications initialized");
            }
        }
        catch (SerialPortException e)
        {
            // Log this for prosperity.
            String msg = "Exception while initializing serial port: " + e.getMessage();
            CommEnvironment.logError(4021, msg);

            // Allow the exception to propagate up to the caller, who might do some cleanup before signing off.
            if (trace.general) trace.error(msg,e);
            throw e;
        }

    }
    /**
     * Add a listener to this serial port that will be called asynchronously when data is available.
     * @throws CommException if there was a problem adding the listener
     */
    private void initializeSerialPortListener() throws CommException
    {
        // Removing and re-adding the listener are done together while holding the port's monitor,
        // so no other caller holding the same monitor can act on the port between the two calls.
        synchronized (serialPort)
        {

            try
            {
                // A gnu.io port accepts only one event listener, and adding a second throws
                // TooManyListenersException. Removing any existing listener first lets this method
                // run again on the same port.
                serialPort.removeEventListener();
                serialPort.addEventListener(this);
            }
            catch (Exception e)
            {
                String msg = "Exception while adding serial port listener: ";
                // Log this for prosperity.
                CommEnvironment.logError(4021, msg + e.getMessage());

                if (trace.general) trace.error(msg,e);
                throw new CommException(msg,106);       /* Comm Flt */
            }
            // Data-available events are turned on only after this object is registered, so the
            // first DATA_AVAILABLE event goes to serialEvent.
            serialPort.notifyOnDataAvailable(true);
        }
    }

    /**
     * Close the connection to the device and perform any necessary shutdown.
     */
    protected void shutdown()
    {
        // Close the serial port.
        if (trace.detail) trace.info("Closing serial port.");
        serialPort.close();
        if (trace.detail) trace.info("Serial port closed.");
    }


    // User Commands
    protected void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask,
                                      int newBacnetPortNumber) throws CJException
    {
        // send each setting in turn
        sendCommand(0, 0, newIpAddr);
        // The variable codes are not in argument order: 0 is the IP, 2 the gateway, 1 the subnet
        // mask and 3 the BACnet port. Each set is a separate round trip and throws on the first
        // failure, so earlier settings may already be applied.
        sendCommand(0, 2, newGatewayIpAddr);
        sendCommand(0, 1, newSubnetMask);
        String portNumberStr = Integer.toString(newBacnetPortNumber);
        sendCommand(0, 3, portNumberStr);

        // Only one reset is done, after all four settings, and only if the helper flagged that one
        // is needed.
        if (commHelper.getResetRequired())
        {
            resetDevice();
        }
    }

    protected String[] getIpConfiguration() throws CJException
    {
        // The array order matches the argument order of setIpConfiguration: IP, gateway, mask,
        // port.
        String[] result = new String[4];

        result[0] = getIp();
        result[1] = getGatewayIp();
        result[2] = getIpSubnetMask();
        result[3] = Integer.toString(getBacnetPortNumber());
        return result;
    }

    protected void setIp(String newIpAddr) throws CJException
    {
        sendCommand(0, 0, newIpAddr);
        if (commHelper.getResetRequired())
        {
            resetDevice();
        }
    }

    protected String getIp() throws CJException
    {
        String response = sendCommand(1, 0);
        return commHelper.extractIpAddress(response);
    }

    protected void setGatewayIp(String newGatewayIpAddr) throws CJException
    {
        sendCommand(0, 2, newGatewayIpAddr);
        if (commHelper.getResetRequired())
        {
            resetDevice();
        }
    }

    protected String getGatewayIp() throws CJException
    {
        String response = sendCommand(1, 2);
        return commHelper.extractIpAddress(response);
    }

    protected void setIpSubnetMask(String newSubnetMask) throws CJException
    {
        sendCommand(0, 1, newSubnetMask);
        if (commHelper.getResetRequired())
        {
            resetDevice();
        }
    }

    protected String getIpSubnetMask() throws CJException
    {
        String response = sendCommand(1, 1);
        return commHelper.extractIpAddress(response);
    }

    protected void setBacnetPortNumber(int newPortNumber) throws CJException
    {
        String portNumberStr = Integer.toString(newPortNumber);
        sendCommand(0, 3, portNumberStr);
        if (commHelper.getResetRequired())
        {
            resetDevice();
        }
    }

    protected int getBacnetPortNumber() throws CJException
    {
        String response = sendCommand(1, 3);
        // The port number comes through the same extractor as the addresses. A non-numeric reply
        // throws NumberFormatException, which is not a CJException.
        return Integer.parseInt(commHelper.extractIpAddress(response));
    }

    protected void resetDevice() throws CJException
    {
        // Command type 4 with variable 4 is the reset. The device then has to answer a later get
        // before it counts as operational.
        sendCommand(4, 4);
        if (!waitForOperational())
        {
            String msg = "Module did not become operational after reset.  Consider increasing timeout value.";
            trace.error(msg);
            CommEnvironment.logError(0, msg);
            throw new CJException(msg);
        }
        // The flag is cleared only after the device answers again. If the reset fails the flag
        // stays set, so the next set call tries the reset again.
        commHelper.setResetRequired(false);
    }

    /**
     * Builds the command, sends the command, and checks the checksum of the response message.
     * @param cmd_type      the type of command to send (get, set)
     * @param variable_name the code for the variable to get or set
     * @param data          the data to be set, or null if doing a get
     * @return              the response string received
     * @throws CJException  if received checksums do not match
     */
    private String sendCommand(int cmd_type, int variable_name, String data) throws CJException
    {
        String commandPart = networkEapiProtocol.buildCommand(cmd_type, variable_name, data);
        // The checksum covers only the inner command text, and the braces are added around the
        // command plus its checksum.
        String commandComplete = "{" + commandPart + networkEapiProtocol.calculateChecksum(commandPart) + "}";
        if (trace.detail)
        {
            trace.info("Command built: "+commandComplete);
        }

        String response = send(commandComplete);
        if (trace.detail)
        {
            trace.info("Command sent");
        }

        // The checksum is verified before the reply is inspected for errors, so a garbled reply is
        // never parsed as a device error.
        if (!commHelper.doesDataMatchChecksum(response))
        {
            throw new CJException(4030,"Checksums do not match. Response: " + response);
        }
        else if (commHelper.hasErrors(cmd_type, variable_name, response))
        {
            throw new CJException(commHelper.getErrorMessage());
        }
        return response;
    }

    /**
     * Builds the command, sends the command, and checks the checksum of the response message.
     * This version of the method is used for get commands, which require no 'data' parameter.
     * @param cmd_type      the type of command to send (get, set)
     * @param variable_name the code for the variable to get or set
     * @return              the response string received
     * @throws CJException  if received checksums do not match
     */
    private String sendCommand(int cmd_type, int variable_name) throws CJException
    {
        return sendCommand(cmd_type, variable_name, null);
    }

    private String send(String command) throws CJException
    {
        try
        {
            // A failed write is only logged. The missing reply then surfaces as error 4004 from
            // send after the 10 s poll.
            serialPort.getOutputStream().write(command.getBytes());
        }
        catch (IOException e)
        {
            // Don't throw an error here.  Try to receive data instead.  If something is wrong,
            // then we won't get a response.
            if (trace.general) trace.error("Error writing to serial port (" + serialPort.getName() + "):" + e);
        }

        // This waits up to 10 s for serialEvent to deliver a reply containing '>'.
        String response = pollForReceivedData();
        if (response == null)
        {
            String msg = "No response after sending command: " + command +
                    ".  Verify: 1. device power; 2. good physical connection; and 3. driver supports remote management of IP configuration.";
            throw new CJException(4004,msg);
        }
        return response;
    }

    /**
     * Reads from the serial port until the end of message character ('>') is found or the timeout expires.
     * @return      the data received through the serial port, possibly incomplete if the timeout expired.
     */
    private String getCompleteResponse()
    {
        // This runs on the listener thread. The loop spins without sleeping while no bytes are
        // available, until '>' arrives or 50 s pass.
        int timeout = 50;
        CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);
        StringBuffer completeResponse = new StringBuffer();

        while (!timer.expired())
        {
            // We've received all of the message when the '>' is found.
            completeResponse = completeResponse.append(readResponse());
            String response = completeResponse.toString();
            // The end marker may arrive anywhere in a chunk, so any bytes after '>' in the same
            // read stay in the returned text.
            if (response.indexOf(">") != -1)
            {
                if (trace.detail) trace.info("Received complete response: " + completeResponse.toString());
                return completeResponse.toString();
            }
        }
        return completeResponse.toString();
    }

    /**
     * Read from the serial port, if bytes are available in the port
     * as determined by {@link java.io.InputStream#available}.
     * @return    the string of bytes read from the serial port, or an empty string if none could be read.
     */
    private String readResponse()
    {
        // At most 64 bytes are taken per call, so longer replies are assembled over several calls
        // by getCompleteResponse.
        byte[] responseBytes = new byte[64];
        String response = "";
        int numBytes = 0;
        try
        {
            InputStream is = serialPort.getInputStream();
            if (is.available() > 0)
            {
                try
                {
                    numBytes = is.read(responseBytes);
                    if (trace.detail) trace.info("Number of bytes read: " + numBytes);
                }
                catch (IOException e)
                {
                    // Don't throw an error here.  Instead, return an empty string.  The caller will throw an exception if no
                    // response can be obtained.
                    if (trace.general) trace.error("Error reading from serial port (" + serialPort.getName() + "):" + e);
                }
                // numBytes stays 0 when the read threw, and read returns -1 at end of stream. Both
                // cases give an empty string.
                if (-1 < numBytes)
                {
                    response = new String(responseBytes, 0, numBytes);
                }
            }
        }
        catch (IOException e)
        {
            if (trace.general) trace.error("Can not get an input stream.");
        }
        return response;
    }

    /**
     * Not used by this class.
     * @param packet The event packet
     */
    public void processCMnetEvent(Packet packet) throws CommException
    {

    }

    @Override
    public void processBACnetEvent(Buffer buffer) {

    }

    public boolean useDeadList()
    {
        return false;
    }

        /**
         * Gets the service number assigned to this comm module
         * @return the service number - SERVICENUMBER_2
         */
        public int getServiceNumber()
        {
                return SERVICENUMBER_2;
        }

        protected NetworkEapiProtocol getProtocol()
        {
                return networkEapiProtocol;
        }

    /**
     * This method is called by the serial port when data is available for reading.
     * This method is part of the SerialPortEventListener interface and gets called asynchronously,
     * on a different thread from the one issuing network commands.  Therefore, any variables
     * used in here need to be careful with thread safety.
     * @param serialPortEvent The event object which actually contains the serial message data
     */
    public void serialEvent(SerialPortEvent serialPortEvent)
    {
        // The lock is held for the whole read, up to 50 s. A poller inside wait() has to reacquire
        // this lock, so it cannot return until this read finishes, even after its own 10 s timer
        // expires.
        synchronized (lock)
        {
            // This could have happened just as we were disconnecting.
            if (serialPort != null)
            {
                try
                {
                    // The text is converted to ISO-8859-1 bytes and back with the default charset,
                    // so byte values 0 to 255 map one-to-one only where the default charset does
                    // the same.
                    receivedData = new String(getCompleteResponse().getBytes("8859_1") );
                    if (trace.detail) trace.info("Response: " + receivedData);
                    lock.notifyAll();
                }
                catch (UnsupportedEncodingException e)
                {
                    // This shouldn't ever happen.  If it does, rethrow as a runtime exception.
                    throw new CJRuntimeException("Unsupported character set", e);
                }
            }
        }
    }

    /**
    * This method is called by send to wait until receivedData holds a complete response or the timeout expires.
    */
    private String pollForReceivedData()
    {
        String response = null;
        synchronized (lock)
        {
            int timeout = 10;
            CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);
            try
            {
                while (!timer.expired())
                {
                    if (trace.detail) trace.info("Entering wait for response.");
                    // The wait is done in 1 s slices so the timer is checked again even if no
                    // notify arrives. The loop also covers spurious wakeups.
                    lock.wait(1000);
                    if (trace.detail) trace.info("Leaving wait for response with receivedData: " + receivedData);
                    if (receivedData == null)
                    {
                        // No message received has been received yet (or it may have been a discovery message).  Continue waiting.
                        continue;
                    }
                    if (receivedData == null || receivedData.indexOf(">") != -1)
                    {
                        // The receivedData contains an end-of-message character.
                        break;
                    }
                    // This is not a complete message, so reset receivedData and continue waiting.
                    receivedData = null;
                }
            }
            catch (InterruptedException e)
            {
                String msg = "'wait' was interrupted unexpectedly.";
                if (trace.general) trace.error(msg, e);
                CommEnvironment.logFault(msg, e);
            }

            // The reply is read and cleared in one locked step, so each reply is handed out once.
            // On timeout this returns null, or whatever partial text is still present.
            response = receivedData;
            receivedData = null;
        }

        return response;
    }

    /**
     * Return whether device became operational within specified maximum retries
     * @return true if device did become operational, else false
     */
    private boolean waitForOperational()
    {
        // There are three attempts, and each is a full getIp that can take at least 10 s of
        // polling when unanswered. Roughly 30 s or more can pass before this returns false.
        for (int i = 0; i < 3; i++)
        {
            try
            {
                // send status command
                int status = getDeviceStatus();
                if (status == 0)
                {
                    if (trace.detail)
                    {
                        trace.info("Device now operational");
                    }
                    return true;
                }
            }
            catch (CJException e)
            {
                if (trace.general) trace.info("Waiting for device to become operational.");
            }
        }

        return false;
    }

    /**
     * Get status of device after reset
     * @return 0 if the device answered, or 4 if an error occurred
     * @throws CJException declared for callers; errors are mapped to a status instead
     */
    private int getDeviceStatus() throws CJException
    {
        // Status is derived only from whether getIp succeeds: 0 if it answered, 4 otherwise.
        // Exceptions are never passed to the caller.
        try
        {
            // any command can be sent to check status.  GetIP command is most efficient.
            getIp();
            if (trace.detail)
            {
                trace.info("Device now operational");
            }
            return 0;
        }
        catch (CJException e)
        {
            if (trace.detail) trace.info("Waiting for device to become operational.");
        }
        return 4;
    }
}
