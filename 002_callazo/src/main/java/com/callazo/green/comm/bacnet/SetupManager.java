package com.callazo.green.comm.bacnet;

import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Talks to a module over its serial access port for the initial setup: opens and closes the port
 * and sends text commands, returning the module's text reply. A CMnet command is framed by '[' or
 * '{' and answered by a reply that ends with '&gt;' (see CMnetPacket).
 * <p>
 * Stand-in part: the commands of the access port itself (reset, plain module status, reading,
 * deleting and setting the IP settings of the IP interface) are not shown anywhere in this tree,
 * so those methods refuse with a SetupException instead of sending a guessed command. Raw CMnet
 * commands (sendCMnetCommand, sendModstatString) are sent as given.
 */
public class SetupManager
{
    private static final CJTrace trace = new CJTrace(SetupManager.class);

    private static final String NOT_AVAILABLE = " is not available in this build (the access port command format is not part of this source tree)";

    /** How long a reply may take to start and, once started, to end, in ms. */
    private static final int REPLY_TIMEOUT = 3000;

    private SerialPort serialPort;

    /**
     * @return the serial ports that no program owns now
     */
    public List getAvailableComPorts()
    {
        return SerialPortManager.getAvaliableSerialPorts();
    }

    /**
     * @return every serial port of the computer, owned or not
     */
    public List getAllComPorts()
    {
        return SerialPortManager.getAllSerialPorts();
    }

    /**
     * Opens the port (closing the one opened before).
     * @param stopBits and parity are the gnu.io values (see NetworkEapiProtocol STOPBITS_* and PARITY_*)
     */
    public synchronized void initializeSerialPort(String portName, int baudRate, int dataBits, int stopBits, int parity) throws SetupException
    {
        closeSerialPort();
        try
        {
            serialPort = SerialPortManager.initializeSerialPort(portName, baudRate, dataBits, stopBits, parity);
        }
        catch (SerialPortException e)
        {
            throw new SetupException("Could not open serial port " + portName + ": " + e.getMessage(), e);
        }
    }

    /**
     * Closes the port; does nothing when none is open.
     */
    public synchronized void closeSerialPort()
    {
        if (serialPort != null)
        {
            try
            {
                serialPort.close();
            }
            catch (RuntimeException e)
            {
                if (trace.general) trace.error("Closing serial port failed", e);
            }
            serialPort = null;
        }
    }

    /**
     * Sends a CMnet command as given and returns the reply, or the error text when it fails.
     */
    public String sendCMnetCommand(String command)
    {
        try
        {
            return sendAndReceive(command);
        }
        catch (SetupException e)
        {
            return e.getMessage();
        }
    }

    /**
     * Sends a module status command that the caller built (e.g. CMnetUtility.getModstatCommandMessage)
     * and returns the reply.
     */
    public String sendModstatString(String command) throws SetupException
    {
        return sendAndReceive(command);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendModstatCommand() throws SetupException
    {
        throw new SetupException("Module status" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendModstatCommand(int networkProtocol, int moduleAddress) throws SetupException
    {
        throw new SetupException("Module status of module " + moduleAddress + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendResetCommand() throws SetupException
    {
        throw new SetupException("Reset" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public void initializeLGE(String ipAddress, String subnetMask, String defaultGateway) throws SetupException
    {
        throw new SetupException("Setting the IP address" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendGetIPCommand() throws SetupException
    {
        throw new SetupException("Reading the IP address" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendGetSubnetCommand() throws SetupException
    {
        throw new SetupException("Reading the subnet mask" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendGetUDPPortCommand() throws SetupException
    {
        throw new SetupException("Reading the UDP port" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendGetDefaultGatewayCommand() throws SetupException
    {
        throw new SetupException("Reading the default gateway" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendDeleteIPCommand() throws SetupException
    {
        throw new SetupException("Deleting the IP address" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendDeleteSubnetCommand() throws SetupException
    {
        throw new SetupException("Deleting the subnet mask" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendDeleteUDPPortCommand() throws SetupException
    {
        throw new SetupException("Deleting the UDP port" + NOT_AVAILABLE);
    }

    /** Stand-in: refuses, see the class comment. */
    public String sendDeleteDefaultGatewayCommand() throws SetupException
    {
        throw new SetupException("Deleting the default gateway" + NOT_AVAILABLE);
    }

    /**
     * Writes the text and reads the reply up to and including its closing '&gt;' (or whatever
     * arrived when the port falls silent).
     */
    private synchronized String sendAndReceive(String command) throws SetupException
    {
        if (serialPort == null)
            throw new SetupException("The serial port is not initialized");
        try
        {
            InputStream in = serialPort.getInputStream();
            OutputStream out = serialPort.getOutputStream();
            while (in.available() > 0)
                in.read();
            out.write(command.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            StringBuilder reply = new StringBuilder();
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
            while (System.currentTimeMillis() < deadline)
            {
                if (in.available() == 0)
                {
                    Thread.sleep(20);
                    continue;
                }
                int c = in.read();
                if (c < 0)
                    break;
                reply.append((char) c);
                deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
                if (c == '>')
                    break;
            }
            if (reply.length() == 0)
                throw new SetupException("No reply to " + command);
            if (trace.verbose) trace.info("Setup command " + command + " answered " + reply);
            return reply.toString();
        }
        catch (IOException e)
        {
            throw new SetupException("Serial port error: " + e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new SetupException("Interrupted while waiting for a reply to " + command);
        }
    }
}
