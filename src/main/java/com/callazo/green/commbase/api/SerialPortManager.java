/*
 * Lists serial ports through the RXTX gnu.io CommPortIdentifier API and opens a named port with
 * given line settings. Each method starts a fresh enumeration of port identifiers. Opening looks
 * the port up by exact name and refuses one that is already owned. Otherwise it returns an open
 * SerialPort that the caller then holds and must close. Lookup, ownership and open failures are
 * reported as SerialPortException.
 */
package com.callazo.green.commbase.api;

import com.callazo.green.common.CJTrace;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SerialPortManager
{
    private static final CJTrace trace = new CJTrace(SerialPortManager.class);

    public static List<String> getAvaliableSerialPorts()
    {
        List<String> portNames = new ArrayList<String>();

        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while(portList.hasMoreElements())
        {
            CommPortIdentifier aPortId = (CommPortIdentifier) portList.nextElement();
            // Only serial ports that are not currently owned are kept, so the result can be
            // shorter than getAllSerialPorts.
            if(aPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                if(!aPortId.isCurrentlyOwned())
                {
                    if(trace.general) trace.info("Found serial port :" + aPortId.getName());
                    portNames.add(aPortId.getName());
                }
            }
        }
        return portNames;
    }

    /**
     * Same scan as getAvaliableSerialPorts, but it also includes ports that are already owned.
     */
    public static List<String> getAllSerialPorts()
    {
        List<String> portNames = new ArrayList<String>();

        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while(portList.hasMoreElements())
        {
            CommPortIdentifier aPortId = (CommPortIdentifier) portList.nextElement();
            if(aPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                if(trace.general) trace.info("Found serial port :" + aPortId.getName());
                portNames.add(aPortId.getName());
            }
        }
        return portNames;
    }

    public static SerialPort initializeSerialPort(String ownersName, String portName, int baudRate, int dataBits, int stopBits, int parity) throws SerialPortException {
        CommPortIdentifier portId = getCommPortId(portName);
        SerialPort serialPort = null;
        // If another owner takes the port between this check and open, that is still caught below
        // as PortInUseException.
        if (!portId.isCurrentlyOwned()) {
            try
            {
                // Waits up to 2000 ms for the port, then disables flow control, applies the line
                // settings and raises DTR and RTS before returning.
                serialPort = (SerialPort) portId.open(ownersName, 2000);
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
                serialPort.setDTR(true);
                serialPort.setRTS(true);
                return serialPort;
            }
            catch (PortInUseException pe)
            {
                // Closes the port if it was already opened, so a failed setup does not leave it
                // held, then wraps the error.
                if(serialPort != null)
                    serialPort.close();
                String msg = "Serial port " + portName + " could not be opened : " + pe.getMessage();
                throw new SerialPortException(msg);
            }
            catch (UnsupportedCommOperationException ue)
            {
                if(serialPort != null)
                    serialPort.close();
                String msg = "Exception occurred opening port " + portName + ": " + ue.getMessage();
                throw new SerialPortException(msg);
            }
        }
        else
        {
            // The message names the current owner as reported by the port identifier.
            String msg = "Port " + portName + " currently owned by another user :" + portId.getCurrentOwner();
            if(trace.general) trace.info(msg);
            throw new SerialPortException(msg);
        }
    }

    public static SerialPort initializeSerialPort(String portName, int baudRate, int dataBits, int stopBits, int parity) throws SerialPortException
    {
        // Uses the port name itself as the owner name; for example, "COM1" opens with owner
        // "COM1".
        return initializeSerialPort(portName, portName, baudRate, dataBits, stopBits, parity);
    }

    private static CommPortIdentifier getCommPortId(String portName) throws SerialPortException {
        CommPortIdentifier portId;
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while(portList.hasMoreElements())
        {
            portId = (CommPortIdentifier) portList.nextElement();
            // Names are compared exactly and case-sensitively, and the first match wins.
            if(portId.getName().equals(portName))
                return portId;
        }
        throw new SerialPortException("Port with name \"" + portName + "\" not found");
    }
}
