package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.DLStatGroup;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.Packet;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The CCN-over-IP data link to a CCN gateway: a UDP socket on the given local address and port,
 * this server being station (element) number {@code element} on bus 0.
 * <p>
 * The datagram layout is chosen (the tree does not show the gateway's): each datagram carries one
 * CCN message behind a four-byte header, destination bus, destination element, source bus and
 * source element. A packet to send names its CCN station in its destination address (two bytes,
 * bus and element) and the IP address and port to send to in its data-link destination address;
 * a received packet names the sending station in its source address and the sender's IP address
 * and port in its data-link source address.
 */
public class CcnDataLinkIP extends BaseDataLink implements CcnDataLink
{
    private static final CJTrace trace = new CJTrace(CcnDataLinkIP.class);

    /** Bytes in front of the CCN message of a datagram. */
    public static final int HEADER_LENGTH = 4;

    private final Address myAddress;
    private final byte[] ipAddress;
    private final int port;
    private final byte element;
    /**
     * Volatile so send and read on other threads see the null left by closeDataLink.
     */
    private volatile DatagramSocket socket;

    public CcnDataLinkIP(byte[] ipAddress, int port, byte element)
    {
        this.ipAddress = ipAddress;
        this.port = port;
        this.element = element;
        // Built once from the IP address and port the socket binds to.
        myAddress = new Address(CJCommUtility.addPortToIPAddress(ipAddress, port), null);
    }

    @Override
    public Address getAddress()
    {
        return myAddress;
    }

    public int getPort()
    {
        return port;
    }

    public byte getElement()
    {
        return element;
    }

    @Override
    protected void initializeDataLink() throws CommException
    {
        DLObservable = new DLStatGroup("CCN/IP", 10000000);
        try
        {
            // Binds to the given local address and port; any failure, such as the port in use, is
            // reported as CANNOT_CONNECT.
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(ipAddress), port));
        }
        catch (IOException e)
        {
            throw new CommException("Cannot open CCN/IP port " + CJCommUtility.createIPAddressString(ipAddress) + ":" + port
                    + ": " + e.getMessage(), CommException.CANNOT_CONNECT);
        }
    }

    @Override
    protected void closeDataLink()
    {
        // Nulled before closing so send and read stop using it; closing also makes a blocked
        // receive throw a SocketException.
        DatagramSocket s = socket;
        socket = null;
        if (s != null)
            s.close();
    }

    /**
     * Sends the packet's message to the station of its destination address, over the data-link
     * destination address (IP address and port).
     */
    @Override
    public void send(Packet p)
    {
        // A local copy, so a concurrent close cannot null the socket between the check and its
        // use.
        DatagramSocket s = socket;
        if (s == null)
            return;
        // The destination address needs at least 2 bytes (bus, element), the data-link destination
        // at least 6 (4 IP bytes, 2 port bytes).
        byte[] station = p.getDestinationAddress().getMacAddress();
        byte[] to = p.getDLDestinationAddress().getMacAddress();
        byte[] message = p.getData();
        byte[] datagram = new byte[HEADER_LENGTH + message.length];
        datagram[0] = station[0];
        datagram[1] = station[1];
        // This server always sends as bus 0.
        datagram[2] = 0;
        datagram[3] = element;
        System.arraycopy(message, 0, datagram, HEADER_LENGTH, message.length);
        try
        {
            s.send(new DatagramPacket(datagram, datagram.length,
                    InetAddress.getByAddress(new byte[] { to[0], to[1], to[2], to[3] }), ((to[4] & 0xFF) << 8) | (to[5] & 0xFF)));
            DLObservable.updateRawOut(datagram.length);
        }
        catch (IOException e)
        {
            // The failure is only logged; the packet is dropped.
            if (trace.general) trace.error("CCN/IP send to " + CJCommUtility.createIPAddressString(to) + " failed", e);
        }
    }

    @Override
    protected Packet read() throws InterruptedException
    {
        DatagramSocket s = socket;
        if (s == null)
            throw new InterruptedException();
        // A longer datagram is cut to 1500 bytes, so at most 1496 message bytes come through.
        byte[] buffer = new byte[1500];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        try
        {
            s.receive(datagram);
        }
        catch (SocketException e)
        {
            // Treated as the socket being closed, which ends reading.
            throw new InterruptedException();
        }
        catch (IOException e)
        {
            if (trace.general) trace.error("CCN/IP receive failed", e);
            // Other receive failures lose only this datagram.
            return null;
        }
        // Datagrams too short for a header are dropped without being counted.
        if (datagram.getLength() < HEADER_LENGTH)
            return null;
        DLObservable.updateRawIn(datagram.getLength());
        byte[] message = new byte[datagram.getLength() - HEADER_LENGTH];
        System.arraycopy(buffer, HEADER_LENGTH, message, 0, message.length);
        Packet p = new Packet(new CcnBuffer(message));
        // Destination bus and element, then source bus and element, from the four header bytes.
        p.setDestinationAddress(new Address(new byte[] { buffer[0], buffer[1] }, null));
        p.setSourceAddress(new Address(new byte[] { buffer[2], buffer[3] }, null));
        // The sender's IP address and port, kept so a reply can be sent back to it.
        p.setDLSourceAddress(new Address(CJCommUtility.addPortToIPAddress(datagram.getAddress().getAddress(), datagram.getPort()), null));
        return p;
    }
}
