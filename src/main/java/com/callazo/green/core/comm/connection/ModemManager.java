/*
 * Keeps a static pool of Modem objects built from the modem entries of the configuration tree,
 * keyed by each node's full path. getModemForDialOut claims a free modem by marking it CONNECTING,
 * getModemAtPort finds one by port name, and initializeSerialPort opens and configures a port for
 * callers such as Modem. A second static map from port identifier to connection lets Modem see
 * which connection owns a busy port before taking it over. initialize must run before lookups;
 * resetModemPool rebuilds the pool and shutdown drops it.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModemManager
{
    private static final CJTrace trace = new CJTrace(ModemManager.class);
    /**
     * Null means not initialized; initialized() and every lookup test for that.
     */
    private static Map modemPool;

    /**
     * Reads the dialprefix, resetstring and portname children and the display-name attribute, and
     * turns a missing child into ModemException. The hangup string and dial-in flag keep their
     * defaults.
     */
    private static Modem createModemFromCoreNode(CoreNode modemNode) throws ModemException
    {
        try
        {
            String dialPrefix = modemNode.getChild("dialprefix").getValueString();
            String resetString = modemNode.getChild("resetstring").getValueString();
            String portName = modemNode.getChild("portname").getValueString();
            String description = modemNode.getAttribute(CoreNodeConstants.DISPLAY_NAME);
            String refName = modemNode.getReferenceName();
            Modem modem = new Modem(resetString, dialPrefix);
            modem.setModemName(refName);
            modem.setPortName(portName);
            modem.setDescription(description);
            return modem;
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
            {
                trace.error("Cannot find modem parameters :", e);
            }
            throw new ModemException(e.getMessage());
        }
    }

    public static boolean initialized()
    {
        return modemPool != null;
    }

    /**
     * Returns at once if the pool exists. The pool is assigned before the database is read, so a
     * CJException leaves a partial or empty pool that still counts as initialized. The error is
     * logged, not thrown, and the session is closed in every case.
     */
    public static void initialize()
    {
        if (initialized())
        {
            return;
        }
        modemPool = new HashMap();
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            if (trace.general)
            {
                trace.info("Initializing the modem pool");
            }
            List modems = session.getRoot().evalToNode("/trees/config/modemconfiguration").getChildren();
            Iterator it = modems.iterator();
            while (it.hasNext())
            {
                CoreNode modemNode = (CoreNode) it.next();
                Modem modem = createModemFromCoreNode(modemNode);
                if (trace.detail)
                    trace.info("Adding " + modem + " to modem pool");
                // Keying by full path is what lets getModemObject find a modem from its
                // configuration node.
                modemPool.put(modemNode.getFullPath(), modem);
            }
        }
        catch (CJException e)
        {
            String msg = "Database exception while initializing modem pool:" + e;
            ErrorManager.logError(4022, msg);
            if (trace.general)
            {
                trace.error(msg, e);
            }
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * Builds new Modem objects, so state held by the old instances is not carried into the new
     * pool.
     */
    public static void resetModemPool()
    {
        if (trace.detail)
            trace.info("Resetting modem pool");

        if (initialized())
        {
            modemPool.clear();
            modemPool = null;
        }

        initialize();

    }

    public static void shutdown()
    {
        if (trace.detail)
            trace.info("Shutting down ModemManager");
            
        if (initialized())
        {
            modemPool.clear();
            modemPool = null;
        }
    }

    public static Modem getModemObject(CoreNode node) throws CoreDatabaseException
    {
        if (!initialized())
        {
            throw new CoreDatabaseException("ModemManager has not been initialized");
        }

        Modem modem = (Modem) modemPool.get(node.getFullPath());
        if (modem != null)
        {
            return modem;
        }
        else
        {
            String msg = "Requested modem was not found in database.";
            throw new CoreDatabaseException(msg);
        }
    }

    /**
     * Iterates the live pool values, or nothing when the pool is not initialized.
     */
    public static Iterator getAllModems()
    {
        if (initialized())
        {
            return modemPool.values().iterator();
        }
        else
        {
            return Collections.EMPTY_LIST.iterator();
        }
    }

    /**
     * Synchronized, and the chosen modem is marked CONNECTING before it is returned, so two
     * callers cannot claim it together. It prefers a modem that is not dial-in-only, is
     * NOT_CONNECTED and has an unowned port. Failing that, it returns the last such modem seen on
     * an owned port, and Modem.initializeSerialPort later tries to take that port over. A modem
     * whose port cannot be resolved is logged and skipped.
     */
    static synchronized Modem getModemForDialOut() throws ModemNotAvailableException
    {
        if (!initialized())
        {
            throw new ModemNotAvailableException("ModemManager has not been initialized");
        }

        Modem modemOnBusyPort = null;

        if (trace.general)
        {
            trace.info("Finding a modem for dial out");
        }
        Iterator it = modemPool.values().iterator();
        while (it.hasNext())
        {
            Modem aModem = (Modem) it.next();
            if (trace.detail)
            {
                trace.info("Checking " + aModem.getDescription());
            }
            if (!aModem.isDialInOnly() && aModem.getState() == Modem.NOT_CONNECTED)
            {
                try
                {
                    CommPortIdentifier comId = aModem.getCommPortId();
                    if (comId.isCurrentlyOwned())
                    {
                        modemOnBusyPort = aModem;
                        continue;
                    }
                    if (trace.general)
                    {
                        trace.info("Found modem " + aModem.getDescription());
                    }
                    aModem.setState(Modem.CONNECTING);
                    return aModem;
                }
                catch (ConnectionException e)
                {
                    String msg = "CommPortIdentifier not found for modem :" + aModem;
                    ErrorManager.logError(4022, msg);
                    if (trace.general)
                    {
                        trace.error(msg, e);
                    }
                }
            }
        }

        if (modemOnBusyPort != null)
        {
            // no free port, fall back to a modem whose port is owned
            if (trace.general)
            {
                trace.info("Found modem " + modemOnBusyPort.getDescription() + "on a busy port");
            }
            modemOnBusyPort.setState(Modem.CONNECTING);
            return modemOnBusyPort;
        }

        String msg = "A Modem is not available for DialOut connection.";
        throw new ModemNotAvailableException(msg);
    }

    /**
     * Port names are compared ignoring case, and the first match in pool iteration order wins; no
     * match is logged and thrown.
     */
    static Modem getModemAtPort(SerialPort port)
    {
        if (!initialized())
        {
            throw new CJRuntimeException("ModemManager has not been initialized");
        }

        Iterator it = modemPool.values().iterator();
        while (it.hasNext())
        {
            Modem aModem = (Modem) it.next();
            if (aModem.getPortName().equalsIgnoreCase(port.getName()))
            {
                return aModem;
            }
        }
        String msg = "Modem not found at serial port :" + port.getName();
        ErrorManager.logError(4022, msg);
        throw new CJRuntimeException(msg);
    }

    /**
     * Opens the port under connName with a 2000 ms open timeout, then sets 115200 baud, 8 data
     * bits, 1 stop bit and no parity, and raises DTR and RTS. Any failure becomes a
     * CJRuntimeException carrying only the message.
     */
    static SerialPort initializeSerialPort(String portName, String connName)
    {
        if (trace.general)
        {
            trace.info("Initializing Serial Port");
        }

        int baudRate = 115200;
        int dataBits = SerialPort.DATABITS_8;
        int stopBits = SerialPort.STOPBITS_1;
        int parity = SerialPort.PARITY_NONE;

        try
        {
            CommPortIdentifier portId = Modem.getCommPortIdHelper(portName);

            SerialPort serialPort = (SerialPort) portId.open(connName, 2000);
            serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
            serialPort.setDTR(true);
            serialPort.setRTS(true);

            // if OS is Linux, also enable notification
            if (CJProduct.isOsLinux())
            {
                serialPort.notifyOnDataAvailable(true);
                // The receive timeout keeps reads such as Modem.readResponse from blocking longer
                // than two seconds when no data arrives.
                serialPort.enableReceiveTimeout(2000);
            }

            if (trace.general)
            {
                trace.info("Opened connection to port :" + portId.getName());
            }
            return serialPort;
        }
        catch (Throwable e)
        {
            String msg = "Could not initialize serial port " + portName + ". " + e.getMessage();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new CJRuntimeException(msg);
        }
    }

    /**
     * Filled by addToConnectionMap; a later registration for the same port replaces the earlier
     * one.
     */
    private static Map connectionMap = new HashMap();

    /**
     * Resolves the port name first; an unknown name is logged with number 4021 and thrown as
     * CJRuntimeException.
     */
    static void addToConnectionMap(Connection conn, String portName)
    {
        if (trace.general)
        {
            trace.info("Initializing Serial Port");
        }

        try
        {
            CommPortIdentifier portId = Modem.getCommPortIdHelper(portName);
            connectionMap.put(portId, conn);
        }
        catch (ConnectionException e)
        {
            String msg = "Could not get portId from Name " + e.toString();
            if (trace.general)
                trace.error(msg, e);
            ErrorManager.logError(4021, msg + e);
            throw new CJRuntimeException(msg);
        }
    }

    /**
     * Returns null when no connection was registered for the port, which Modem treats as a port it
     * cannot take over.
     */
    public static Connection getConnForPortId(CommPortIdentifier portId)
    {
        return (Connection) connectionMap.get(portId);
    }
}
