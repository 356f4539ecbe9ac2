package com.callazo.green.comm.bacnet;

import com.callazo.green.commbase.api.SerialPortException;
import com.callazo.green.commbase.api.SerialPortManager;
import com.callazo.green.common.CJException;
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
 * The access port's own commands (reset, module status, reading, deleting and setting the IP
 * settings of the IP interface) are the network-EAPI commands (NetworkEapiProtocol), framed as
 * over a local port: '{' command checksum '}'. The module status of a module of a network gives
 * the network protocol and the module address as the value, "protocol,module". Raw CMnet commands
 * (sendCMnetCommand, sendModstatString) are sent as given. The replies are returned as they come;
 * a set is checked for its return code (IpConfigHelper).
 */
public class SetupManager
{
    private static final CJTrace trace = new CJTrace(SetupManager.class);

    /** How long a reply may take to start and, once started, to end, in ms. */
    private static final int REPLY_TIMEOUT = 3000;

    private SerialPort serialPort;

    /**
     * No target address: on the access port commands go framed only, without a packet header.
     */
    private final NetworkEapiProtocol protocol = new NetworkEapiProtocol(null);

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
        // Closing first means this manager holds at most one port; if the open fails, none stays
        // open.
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
                // A failing close is only traced, so the field is still cleared and a new port can
                // be opened.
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
            // This method never throws; the failure's message is returned in place of a reply, so
            // callers cannot tell the two apart by type.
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

    /**
     * Asks the module on the port for its status.
     */
    public String sendModstatCommand() throws SetupException
    {
        // Module status (3) with no variable (4): "M4", framed as "{M47E}" ('M' 77 + '4' 52 = 129
        // = 0x81, 0xFF - 0x81 = 0x7E).
        return sendEapi(3, 4, null);
    }

    /**
     * Asks for the status of a module of a network behind the port.
     */
    public String sendModstatCommand(int networkProtocol, int moduleAddress) throws SetupException
    {
        // Protocol 2 and module 5 give "M42,5".
        return sendEapi(3, 4, networkProtocol + "," + moduleAddress);
    }

    public String sendResetCommand() throws SetupException
    {
        // Reset (4) with no variable: "R4".
        return sendEapi(4, 4, null);
    }

    /**
     * Sets the IP address, subnet mask and default gateway of the module's IP interface.
     * @throws SetupException when the module refuses one of them
     */
    public void initializeLGE(String ipAddress, String subnetMask, String defaultGateway) throws SetupException
    {
        // The array index is the variable number (0 IP address, 1 subnet mask, 2 gateway), so
        // reordering it sets the wrong values.
        String[] values = {ipAddress, subnetMask, defaultGateway};
        IpConfigHelper helper = new IpConfigHelper();
        for (int variable = 0; variable < values.length; variable++)
        {
            String reply = sendEapi(0, variable, values[variable]);
            // Stops at the first refused value; values set before it stay set on the module.
            if (helper.hasErrors(0, variable, reply))
                throw new SetupException(helper.getErrorMessage());
        }
    }

    public String sendGetIPCommand() throws SetupException
    {
        return sendEapi(1, 0, null);
    }

    public String sendGetSubnetCommand() throws SetupException
    {
        return sendEapi(1, 1, null);
    }

    public String sendGetUDPPortCommand() throws SetupException
    {
        return sendEapi(1, 3, null);
    }

    public String sendGetDefaultGatewayCommand() throws SetupException
    {
        // The gateway is variable 2 and the UDP port is variable 3, which is not the order of
        // these methods.
        return sendEapi(1, 2, null);
    }

    public String sendDeleteIPCommand() throws SetupException
    {
        return sendEapi(2, 0, null);
    }

    public String sendDeleteSubnetCommand() throws SetupException
    {
        return sendEapi(2, 1, null);
    }

    public String sendDeleteUDPPortCommand() throws SetupException
    {
        return sendEapi(2, 3, null);
    }

    public String sendDeleteDefaultGatewayCommand() throws SetupException
    {
        return sendEapi(2, 2, null);
    }

    /**
     * Sends a network-EAPI command framed for the port and returns the reply.
     */
    private String sendEapi(int cmdType, int variable, String data) throws SetupException
    {
        String command;
        try
        {
            // Unknown types or variables, and a set without a value, are rejected before anything
            // is sent.
            command = protocol.buildCommand(cmdType, variable, data);
        }
        catch (CJException e)
        {
            // Rethrown as SetupException so this class throws only that type.
            throw new SetupException(e.getMessage(), e);
        }
        return sendAndReceive(protocol.frameCommand(command));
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
            // Drops leftover bytes first, so a late reply to an earlier command is not taken as
            // the reply to this one.
            while (in.available() > 0)
                in.read();
            // Characters outside US-ASCII are sent as '?'.
            out.write(command.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            StringBuilder reply = new StringBuilder();
            // The deadline restarts with each byte, so a reply may take more than 3 s in all, as
            // long as no single gap reaches 3 s.
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
            while (System.currentTimeMillis() < deadline)
            {
                if (in.available() == 0)
                {
                    // Polls every 20 ms instead of blocking in read, so the deadline is checked
                    // even when nothing arrives.
                    Thread.sleep(20);
                    continue;
                }
                int c = in.read();
                // End of stream ends the reply with whatever came so far.
                if (c < 0)
                    break;
                // Each byte becomes the char of the same value.
                reply.append((char) c);
                deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
                // Stops at the first '>'; bytes after it stay in the stream until the next call
                // drops them.
                if (c == '>')
                    break;
            }
            // Only a port that stays silent is an error; a partial reply without '>' is returned
            // as it is.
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
            // Restores the interrupt flag so the caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new SetupException("Interrupted while waiting for a reply to " + command);
        }
    }
}
