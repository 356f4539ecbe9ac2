package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.BaseDataLink;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.Packet;

/**
 * The CCN-over-IP data link to a CCN gateway: a UDP socket on the given local address and port,
 * this server being station (element) number {@code element}.
 * <p>
 * Stand-in: the framing of CCN messages in UDP datagrams (headers, checksums, the gateway's
 * routing-table exchange) is not in the source tree, so this link refuses to open; it only
 * reports its address.
 */
public class CcnDataLinkIP extends BaseDataLink implements CcnDataLink
{
    private final Address myAddress;
    private final byte[] ipAddress;
    private final int port;
    private final byte element;

    public CcnDataLinkIP(byte[] ipAddress, int port, byte element)
    {
        this.ipAddress = ipAddress;
        this.port = port;
        this.element = element;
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
        throw new CommException("CCN over IP is not available: the datagram format of the CCN gateway is not known ("
                + CJCommUtility.createIPAddressString(ipAddress) + ":" + port + ")", CommException.CANNOT_CONNECT);
    }

    @Override
    protected void closeDataLink()
    {
    }

    @Override
    public void send(Packet p)
    {
        throw new UnsupportedOperationException("CCN over IP is not available");
    }

    @Override
    protected Packet read() throws InterruptedException
    {
        Thread.sleep(Long.MAX_VALUE);
        return null;
    }
}
