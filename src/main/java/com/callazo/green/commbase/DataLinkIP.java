package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * UDP data link. The link's address carries the local IPv4 address (4 bytes, or 6 with a port)
 * and its subnet mask; packets go to the 6 byte (address + port) MAC of their data link
 * destination, or to the subnet broadcast address when they have none or are marked broadcast.
 * Subclasses build protocol packets from datagrams and protocol addresses from senders.
 */
public abstract class DataLinkIP extends BaseDataLink
{
    private static final CJTrace trace = new CJTrace(DataLinkIP.class);

    /**
     * DatagramSocket truncates a longer datagram to this size.
     */
    private static final int MAX_DATAGRAM_SIZE = 5120;

    /**
     * Addresses (IP and port) of the links of this process that are open.
     */
    private static final Set<Address> knownAddresses = Collections.synchronizedSet(new HashSet<Address>());

    /**
     * The link's address with its port: the 4 byte IP address and the 2 port bytes.
     */
    private Address getAddressWithPort()
    {
        byte[] mac = myAddress == null ? null : myAddress.getMacAddress();
        if (mac == null || mac.length < 4) return null;
        byte[] withPort = new byte[6];
        System.arraycopy(mac, 0, withPort, 0, 4);
        // The port goes big endian into bytes 4 and 5, e.g. 47808 gives 0xBA 0xC0.
        withPort[4] = (byte) (port >> 8);
        withPort[5] = (byte) port;
        return new Address(withPort, myAddress.getSubnet());
    }

    private final int port;
    private final Address myAddress;

    private DatagramSocket socket;
    private final Object sendMonitor = new Object();

    /**
     * @param port the UDP port to bind and to send broadcasts to
     * @param ipAddress the local address (IPv4 bytes, subnet mask optional)
     */
    public DataLinkIP(int port, Address ipAddress)
    {
        this.port = port;
        this.myAddress = ipAddress;
        DLObservable = new DLStatGroup("DataLink IP", 1000000);
    }

    public Address getAddress()
    {
        return myAddress;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * @return true when an open link of this process has that address (IP and port)
     */
    public static boolean isKnownAddress(Address address)
    {
        return address != null && knownAddresses.contains(address);
    }

    /**
     * @return the socket's local and broadcast addresses, for diagnostics
     */
    public String detailsAboutSocket()
    {
        StringBuilder s = new StringBuilder(toString());
        DatagramSocket sock = socket;
        if (sock == null)
            s.append(" (closed)");
        else
        {
            s.append(" bound=").append(sock.getLocalSocketAddress());
            try
            {
                s.append(" broadcast=").append(getBroadcastAddress().getHostAddress());
            }
            catch (UnknownHostException e)
            {
                s.append(" broadcast=?");
            }
        }
        return s.toString();
    }

    public String toString()
    {
        return "DataLinkIP " + (myAddress == null ? "" : myAddress.toString()) + " port=" + port;
    }

    protected void initializeDataLink() throws CommException
    {
        // Rejected before any socket is opened.
        if (port <= 0 || port > 65535)
            throw new CommException("Invalid port " + port, CommException.ADDRESS_INVALID);
        try
        {
            InetAddress local = getLocalInetAddress();
            // Created unbound, because reuse address must be set before bind to take effect.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            // A null local address binds the wildcard address, that is, every interface.
            s.bind(new InetSocketAddress(local, port));
            // The 1 s timeout lets read return to check for an interrupt or a closed socket.
            s.setSoTimeout(1000);
            socket = s;
            Address known = getAddressWithPort();
            // Registered only once the socket is bound.
            if (known != null) knownAddresses.add(known);
        }
        catch (SocketException | UnknownHostException e)
        {
            if (trace.general) trace.error("Could not open UDP port " + port, e);
            throw new CommException("Could not open UDP port " + port + ": " + e.getMessage(), CommException.SOCKET_ERROR);
        }
    }

    protected void closeDataLink()
    {
        // Holding sendMonitor lets a send in progress finish first; later sends see the null
        // socket.
        synchronized (sendMonitor)
        {
            if (socket != null) socket.close();
            socket = null;
            Address known = getAddressWithPort();
            if (known != null) knownAddresses.remove(known);
        }
    }

    /**
     * The bind address: the link's own address, or every interface when it has none.
     */
    private InetAddress getLocalInetAddress() throws UnknownHostException
    {
        byte[] mac = myAddress == null ? null : myAddress.getMacAddress();
        // Fewer than 4 bytes means no own address, so the socket binds every interface.
        if (mac == null || mac.length < 4) return null;
        byte[] ip = new byte[4];
        System.arraycopy(mac, 0, ip, 0, 4);
        InetAddress addr = InetAddress.getByAddress(ip);
        return addr.isAnyLocalAddress() ? null : addr;
    }

    /**
     * Subnet broadcast address of the link, or 255.255.255.255 without a mask.
     */
    protected InetAddress getBroadcastAddress() throws UnknownHostException
    {
        byte[] mac = myAddress == null ? null : myAddress.getMacAddress();
        byte[] mask = myAddress == null ? null : myAddress.getSubnet();
        if (mac == null || mac.length < 4 || mask == null || mask.length < 4)
            return InetAddress.getByAddress(new byte[] { -1, -1, -1, -1 });
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++)
            b[i] = (byte) (mac[i] | ~mask[i]);
        return InetAddress.getByAddress(b);
    }

    public void send(Packet p)
    {
        try
        {
            Address dest = p.getDLDestinationAddress();
            byte[] mac = dest == null ? null : dest.getMacAddress();
            InetAddress toAddr;
            int toPort = port;
            // Broadcasts, and packets with no usable destination, go to this link's own port.
            if (p.isBroadcast() || mac == null || mac.length < 4)
                toAddr = getBroadcastAddress();
            else
            {
                byte[] ip = new byte[4];
                System.arraycopy(mac, 0, ip, 0, 4);
                toAddr = InetAddress.getByAddress(ip);
                // A 4 byte MAC has no port, so the link's own port is used.
                if (mac.length >= 6)
                    toPort = ((mac[4] & 0xFF) << 8) | (mac[5] & 0xFF);
            }
            byte[] data = p.getData();
            synchronized (sendMonitor)
            {
                // Sending on a closed link drops the packet with a trace and throws nothing.
                if (socket == null)
                {
                    if (trace.general) trace.error("Socket closed, cannot send " + debugDump(p));
                    return;
                }
                if (trace.verbose) trace.info("OUT(" + toAddr.getHostAddress() + ":" + toPort + "): " + debugDump(p));
                socket.send(new DatagramPacket(data, data.length, toAddr, toPort));
            }
            // Only datagrams handed to the socket are counted.
            DLObservable.updateRawOut(data.length);
        }
        catch (IOException e)
        {
            // Send failures are logged, not passed to the caller.
            String msg = "Could not send UDP packet. ";
            if (trace.general) trace.error(msg, e);
            CommEnvironment.logError(4016, msg + e);
        }
    }

    protected Packet read() throws InterruptedException
    {
        byte[] buf = new byte[MAX_DATAGRAM_SIZE];
        DatagramPacket datagram = new DatagramPacket(buf, buf.length);
        while (true)
        {
            // receive does not react to interrupts; the timeout brings control back here about
            // once a second.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();
            DatagramSocket s = socket;
            // A null socket means closeDataLink has run.
            if (s == null)
                throw new InterruptedException();
            try
            {
                s.receive(datagram);
            }
            catch (SocketTimeoutException e)
            {
                continue;
            }
            catch (IOException e)
            {
                // the socket was closed by close()
                throw new InterruptedException();
            }
            DLObservable.updateRawIn(datagram.getLength());
            // Only the received bytes are copied, so the packet does not hold the whole 5120 byte
            // buffer.
            byte[] data = new byte[datagram.getLength()];
            System.arraycopy(buf, datagram.getOffset(), data, 0, data.length);
            Packet p = createPacket(data, data.length);
            byte[] mask = myAddress == null ? null : myAddress.getSubnet();
            // The sender's protocol address is built from its IP address, this link's subnet mask
            // and its port.
            p.setSourceAddress(convertInetAddressToAddress(datagram.getAddress(), mask, datagram.getPort()));
            if (trace.verbose) trace.info("IN(" + datagram.getAddress().getHostAddress() + ":" + datagram.getPort() + "): " + debugDump(p));
            return p;
        }
    }

    /**
     * Builds the protocol packet for received bytes.
     */
    protected abstract Packet createPacket(byte[] buffer, int length);

    /**
     * Builds the protocol address of a sender.
     */
    public abstract Address convertInetAddressToAddress(InetAddress inetAddress, byte[] subnetMask, int port);
}
