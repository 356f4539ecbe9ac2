/*
 * Drives one serial modem through a dial-out. establishConnection opens the port, taking it over
 * from an idle dial-in connection if needed. resetModem then forces command mode and sends the
 * optional reset string, and the dial command is written and replies are read until one holds
 * "connect", a failure word, or the timeout passes. disconnect hangs up, closes the port, marks
 * the modem not connected and restarts listening on any dial-in connection whose port was taken.
 * State lives in an observable whose setter wakes threads blocked in waitForStateChange, and every
 * modem reply is lower-cased before keyword checks.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

public class Modem
{
    private static final CJTrace trace = new CJTrace(Modem.class);

    private String modemName;
    private String portName;
    private String resetString;
    private String dialPrefix;
    private String description;
    /**
     * ModemManager.getModemForDialOut never hands out a modem with this flag set.
     */
    private boolean dialInOnly = false;
    /**
     * Set and read only through the accessors; the local variable of the same name in
     * initializeSerialPort shadows it.
     */
    private Connection connection;
    /**
     * Dial-in connection whose port initializeSerialPort took over; disconnect restarts its
     * listening and then clears this.
     */
    private Connection stolenConnection;

    private SerialPort serialPort;
    /**
     * Looked up once from portName and cached by initializeSerialPort or getCommPortId, so later
     * changes to portName do not change it.
     */
    private CommPortIdentifier portId;
    /**
     * CR LF terminator appended to the dial command and the attention command.
     */
    private static final String newLineChar = "\r\n";
    /**
     * When null, sendHangUpCommand sends nothing and disconnect only closes the port.
     */
    private String hangupString;

    /**
     * Port name and description are set later through setters, so the trace line shows them as
     * null here.
     */
    public Modem(String rString, String dPrefix)
    {
        resetString = rString;
        dialPrefix = dPrefix;

        if (trace.general)
        {
            trace.info("Created Modem :" + this);
        }
    }

    public String getPortName()
    {
        return portName;
    }

    public String getResetString()
    {
        return resetString;
    }

    public String getDialPrefix()
    {
        return dialPrefix;
    }

    public String getDescription()
    {
        return description;
    }

    public String getModemName()
    {
        return modemName;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public boolean isDialInOnly()
    {
        return dialInOnly;
    }

    public void setPortName(String name)
    {
        portName = name;
    }

    public void setDialInOnly(boolean value)
    {
        dialInOnly = value;
    }

    public void setDescription(String desc)
    {
        description = desc;
    }

    public void setModemName(String name)
    {
        modemName = name;
    }

    public void setConnection(Connection conn)
    {
        connection = conn;
    }

    public void setHangupString(String str)
    {
        hangupString = str;
    }

    /**
     * In Use is true only for CONNECTED, so a modem that is still CONNECTING is reported as not in
     * use.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();

        buff.append("Modem parameters are : Description = ");
        buff.append(description);
        buff.append(", Serial Port Name = ");
        buff.append(portName);
        buff.append(", Reset String = ");
        buff.append(resetString);
        buff.append(", Dial Prefix = ");
        buff.append(dialPrefix);
        buff.append(", DialIn Only = ");
        buff.append(dialInOnly);
        buff.append(", In Use = ");
        buff.append(getState() == CONNECTED);

        return buff.toString();
    }

    SerialPort getSerialPort()
    {
        return serialPort;
    }

    void setSerialPort(SerialPort port)
    {
        serialPort = port;
    }

    /**
     * Opens the port under the owner name "DialOutConnection". An owned port is taken over only
     * when ModemManager maps it to a connection in state NOT_CONNECTED: that connection is told to
     * release the port and is remembered in stolenConnection. Every failure, including the
     * port-in-use case thrown inside the try, ends in the catch below and is rethrown with error
     * number 4021 and the original message appended.
     */
    private void initializeSerialPort()
            throws ConnectionException
    {
        if (trace.general)
        {
            trace.info("Initializing Serial Port");
        }

        try
        {
            if (portId == null)
            {
                portId = getCommPortIdHelper(portName);
            }

            // if port is owned, then try to steal it.
            if (portId.isCurrentlyOwned())
            {
                Connection connection = ModemManager.getConnForPortId(portId);
                // A cast of null succeeds, so an unmapped port still reaches the null check below;
                // a mapped connection that is not an IDialInConnection fails here and is reported
                // through the catch.
                IDialInConnection dialIn = (IDialInConnection) connection;
                if (connection == null || connection.getState() != Connection.NOT_CONNECTED)
                {
                    String msg = "Port currently used by " + portId.getCurrentOwner();
                    throw new ConnectionException(msg );
                }
                else
                {
                    dialIn.stealPort();
                    stolenConnection = connection;
                }
            }
            serialPort = ModemManager.initializeSerialPort(portName, "DialOutConnection");

        }
        catch (Throwable e)
        {
            String msg = "Could not open serial port " + portName + ". ";
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new ConnectionException(4021, msg + e.getMessage(), e);
        }
    }

    CommPortIdentifier getCommPortId()
            throws ConnectionException
    {
        if (portId == null)
        {
            portId = getCommPortIdHelper(portName);
        }
        return portId;
    }

    /**
     * Scans every port the comm library reports and returns the first whose name matches ignoring
     * case; for example "com1" matches "COM1". No match throws with error number 4021. It is
     * static so ModemManager can resolve ports without a Modem instance.
     */
    static CommPortIdentifier getCommPortIdHelper(String comPortName)
            throws ConnectionException
    {
        CommPortIdentifier portId;
        CommPortIdentifier retPortId = null;
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();

        while (portList.hasMoreElements())
        {
            portId = (CommPortIdentifier) portList.nextElement();
            String name = portId.getName();
            if (name.equalsIgnoreCase(comPortName))
            {
                retPortId = portId;
                break;
            }
        }
        if (retPortId == null)
        {
            String msg = "Could not find CommPortIdentifier for :" + comPortName;
            if (trace.general)
            {
                trace.error(msg);
            }
            throw new ConnectionException(4021, msg);
        }
        return retPortId;
    }

    /**
     * Writes the string's bytes in the platform default charset; a write failure is traced, logged
     * as a product fault and rethrown unchanged.
     */
    private void sendMessage(String msg)
            throws IOException
    {
        if (trace.general)
        {
            trace.info("Writing to the serial port (" + serialPort.getName() + " ) :" + msg);
        }

        try
        {
            serialPort.getOutputStream().write(msg.getBytes());
        }
        catch (IOException e)
        {
            String exMsg = "Exception while writing to serial port " + serialPort.getName();
            if (trace.general)
            {
                trace.error(exMsg, e);
            }
            CJProduct.logFault(exMsg, e);
            throw e;
        }
    }


    /**
     * Does a single read of at most 64 bytes, so a long or split reply comes back over several
     * calls and callers loop. A read of -1 or 0 bytes yields an empty string, which
     * forceCommandMode takes as the end of modem output. Read errors become ConnectionException
     * with number 4022.
     */
    private String readResponse()
            throws ConnectionException
    {
        byte[] responseBytes = new byte[64];
        String response = "";
        int numBytes = 0;
        try
        {
            numBytes = serialPort.getInputStream().read(responseBytes);
        }
        catch (IOException e)
        {
            String msg = "Error reading from modem on serial port (" + serialPort.getName() + ") : ";
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new ConnectionException(4022, msg + e.getMessage(), e);
        }

        if (numBytes > -1)
        {
            response = new String(responseBytes, 0, numBytes);
        }

        if (trace.detail)
        {
            trace.info("Read from serial port (" + serialPort.getName() + ") :" + response);
        }

        // Lower-casing lets every caller match "ok", "connect", "busy" and so on regardless of the
        // modem's casing.
        return response.toLowerCase();

    }

    /**
     * Keywords are tested in the order busy, no carrier, no dial tone, error, and the first found
     * picks the message; text with none of them returns quietly so the caller keeps reading.
     */
    private void checkForError(String response)
            throws ConnectionException
    {
        if (response.indexOf("busy") != -1)
        {
            throw new ConnectionException("Modem contact could not be established due to busy signal.");
        }
        else if (response.indexOf("no carrier") != -1)
        {
            throw new ConnectionException("Modem contact could not be established because carrier was not detected.");
        }
        else if (response.indexOf("no dial tone") != -1)
        {
            throw new ConnectionException("Modem contact could not established because dialtone was not detected.");
        }
        else if (response.indexOf("error") != -1)
        {
            throw new ConnectionException("Modem contact could not be established due to communication error.");
        }
    }

    /**
     * Sets NOT_CONNECTED, which also wakes waiters, even when no port was ever opened.
     */
    void disconnect()
    {
        if (serialPort != null)
        {
            sendHangUpCommand();
            if (trace.general)
            {
                trace.info("Sent hangup command, now closing serial port");
            }
            serialPort.close();
        }
        setState(NOT_CONNECTED);

        // If a dial-in connection had its port stolen,
        // then wait and then let it listen for dial-in again.
        if (stolenConnection != null && stolenConnection instanceof IDialInConnection)
        {
            // wait a second for things to settle
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
            // A failure to restart listening is swallowed so stolenConnection is still cleared
            // below.
            try
            {
                ((IDialInConnection) stolenConnection).listenForDialIn();
            }
            catch (CJRuntimeException e)
            {
                // nothing to do here, swallow silently
            }
            // Cleared so a later disconnect does not restart the same dial-in connection a second
            // time.
            stolenConnection = null;
        }
    }

    /**
     * Synchronized so one Modem runs one dial attempt at a time. The order is: open the port,
     * reset, send prefix plus number plus CR LF, then read. For example, prefix "ATDT" and number
     * "123" send "ATDT123\r\n". If resetModem returns false or the timer runs out before
     * "connect", the method returns without throwing and the state is left unchanged, so callers
     * check getState afterwards.
     */
    synchronized void establishConnection(String dialNumber, int timeout)
            throws ConnectionException
    {
        try
        {
            initializeSerialPort();
        }
        catch (ConnectionException e)
        {
            // Putting the state back to NOT_CONNECTED lets getModemForDialOut offer this modem
            // again.
            setState(NOT_CONNECTED);
            throw e;
        }

        if (resetModem(timeout))
        {
            String atCommand = getDialPrefix() + dialNumber + newLineChar;
            try
            {
                sendMessage(atCommand);
            }
            catch (IOException e)
            {
                throw new ConnectionException("Could not send AT command to modem " + e.getMessage());
            }

            CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);
            // Replies are appended before matching because a word such as "connect" can be split
            // across two reads.
            StringBuffer completeResponse = new StringBuffer();
            while (getState() != CONNECTED && !timer.expired())
            {
                try
                {
                    completeResponse = completeResponse.append(readResponse());
                    String response = completeResponse.toString();
                    // The connect test runs before checkForError, so a buffer holding both
                    // "connect" and a failure word counts as connected.
                    if (response.indexOf("connect") != -1)
                    {
                        setState(Modem.CONNECTED);
                        if (trace.general)
                        {
                            trace.info("Modem connection established in :" + timer.elapsed(TimeUnit.SECONDS) + " seconds.");
                        }
                    }
                    else
                    {
                        checkForError(response);
                    }
                }
                catch (ConnectionException e)
                {
                    // Both read failures and checkForError failures arrive here; the state returns
                    // to NOT_CONNECTED and the error number becomes 4022.
                    setState(NOT_CONNECTED);

                    String msg = "Error reading response from modem while establishing connection: (" + getDescription() + ") ";
                    if (trace.general)
                    {
                        trace.error(msg, e);
                    }
                    e.setErrorNumber(4022);
                    throw e;
                }
            }
        }
    }

    /**
     * Tries to force modem to command mode, thereby terminating any
     * client connection. Blocks until an OK response has been read
     * and the modem has no more output.
     */
    private void forceCommandMode()
            throws ConnectionException
    {
        // wait 2 seconds before sending escape sequence
        if (trace.detail)
        {
            trace.info("Trying to force modem back into command mode");
        }

        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            //ignore interruption - nothing to do here
        }

        try
        {
            // The "+++" escape is sent with no terminator and framed by quiet periods of two
            // seconds on both sides, the guard time Hayes-style modems need to leave data mode.
            sendMessage("+++");
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                // intentionally blank
            }    // send attention code
            sendMessage("AT" + newLineChar);
        }
        catch (IOException e)
        {
            throw new ConnectionException("Could not send attention command to modem. " + e.getMessage());
        }

        // foundOk carries an OK seen in an earlier read, so the loop ends only on the first empty
        // read after an OK. A non-empty reply without ok just loops again, and an empty read
        // before any OK throws.
        boolean foundOk = false;
        while (true)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                if (trace.general)
                {
                    trace.error("Thread interrupted when waiting for modem response", e);
                }
            }

            String response = readResponse();
            if (response.indexOf("ok") != -1)
            {
                foundOk = true;
                continue;
            }
            else if (response.length() == 0)
            {
                if (foundOk)
                {
                    return;
                }
                else
                {
                    throw new ConnectionException("Could not force modem to command mode - OK not found.");
                }
            }
        }
    }

    /**
     * Returns true straight after forceCommandMode when no reset string is set. Otherwise it sends
     * the string with CR LF and checks each reply on its own, without accumulating: a reply with
     * "ok" gives true, and an expired timer gives false. A reply with "error" or a read failure is
     * thrown with number 4022 and logged as a product fault. Errors from forceCommandMode pass
     * through without that number.
     */
    boolean resetModem(int timeout)
            throws ConnectionException
    {
        forceCommandMode();
        if ((resetString == null) || (resetString.length() == 0))
        {
            return true;
        }
        if (trace.detail)
        {
            trace.info("Resetting modem " + this);
        }
        CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);
        boolean returnCode = false;

        try
        {
            sendMessage(resetString + "\r\n");
        }
        catch (IOException e)
        {
            throw new ConnectionException("Could not send reset string to modem. " + e.getMessage());
        }

        while (!timer.expired())
        {
            try
            {
                String response = readResponse();
                if (response.indexOf("ok") != -1)
                {
                    returnCode = true;
                    if (trace.general)
                    {
                        trace.info("Successfully reset modem.");
                    }
                    break;
                }
                else if (response.indexOf("error") != -1)
                {
                    throw new ConnectionException("Modem reset string is invalid.");
                }
            }
            catch (ConnectionException e)
            {
                String msg = "Error reading response from modem on reset: (" + getDescription() + ") ";
                if (trace.general)
                {
                    trace.error(msg, e);
                }
                e.setErrorNumber(4022);
                CJProduct.logFault(msg, e);
                throw e;
            }
        }
        return returnCode;
    }


    /**
     * Sends hangupString as stored, with no terminator added, and only while the port reports
     * carrier detect. Write errors are logged and not rethrown, so disconnect still closes the
     * port. A non-null hangupString needs serialPort to be set, since the trace line reads its
     * name.
     */
    public void sendHangUpCommand()
    {
        if (hangupString != null)
        {
            if (trace.general)
                trace.info("Sending hangup command " + hangupString + " to serial port " + serialPort.getName() + ".");

            try
            {
                if (serialPort.isCD())
                    sendMessage(hangupString);
            }
            catch (IOException e)
            {
                String exMsg = "Exception while writing hangup command to serial port " + serialPort.getName() + " ";
                if (trace.general)
                {
                    trace.error(exMsg, e);
                }
                CJProduct.logFault(exMsg, e);
            }
        }
    }

    /**
     * The private constructor means the three constants below are the only instances, so states
     * are compared by identity with ==.
     */
    public static class State
    {
        private String name;

        private State(String name)
        {
            this.name = name;
        }

        public String toString()
        {
            return name;
        }
    }

    public static final State NOT_CONNECTED = new State("Not connected");
    public static final State CONNECTING = new State("Connecting");
    public static final State CONNECTED = new State("Connected");

    /**
     * The overridden setter calls notifyAll on the observable while holding its lock, waking
     * threads in waitForStateChange. It notifies even when the new state equals the old one. The
     * initial value is NOT_CONNECTED.
     */
    private CJObservableValueImpl stateObservable = new CJObservableValueImpl(NOT_CONNECTED)
    {
        public synchronized void setValue(Object newVal)
        {
            super.setValue(newVal);
            notifyAll();
        }
    };

    /**
     * Waits up to timeout milliseconds, where 0 means no limit as in Object.wait, for any setState
     * call. It then returns the state at wake-up. A timeout, spurious wake-up or interrupt all
     * return the current value, which may equal the previous one.
     */
    public State waitForStateChange(int timeout)
    {
        synchronized (stateObservable)
        {
            try
            {
                stateObservable.wait(timeout);
            }
            catch (InterruptedException e)
            {
                //woken early, just return the current state
            }
            return (State) stateObservable.getValue();
        }
    }

    public State getState()
    {
        return (State) stateObservable.getValue();
    }

    public CJObservableValue getStateObservable()
    {
        return stateObservable;
    }

    protected void setState(State newState)
    {
        stateObservable.setValue(newState);
    }
}
