package com.callazo.green.commbase;

import gnu.io.SerialPort;

/**
 * Serial data link of the protocol stacks (CMnet, BACnet PTP, MS/TP dongle, Rnet). The queueing
 * serial link is DataLinkSerialEx; this name is the one the protocol links extend.
 */
public abstract class DataLinkSerial extends DataLinkSerialEx
{
    /**
     * @param serialPort the port, or null to attach one later with init(SerialPort)
     */
    public DataLinkSerial(SerialPort serialPort)
    {
        // This class adds nothing of its own; all port handling and queueing sit in
        // DataLinkSerialEx.
        super(serialPort);
    }
}
