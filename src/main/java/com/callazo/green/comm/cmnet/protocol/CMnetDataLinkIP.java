/*
 * CMnetDataLinkIP is the IP data link for CMnet. On send it counts the outgoing bytes, stamps the
 * header with version 0, control 0 and this computer's name as the source, encodes the header and
 * hands the packet to DataLinkIP. Incoming bytes become CMnetPackets whose headers are decoded and
 * filtered before they are counted and passed up. The computer name is read in init(); until then
 * it is "unknown", so both the source stamp and the destination filter depend on init() running
 * first.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.comm.cmnet.service.CMnetUtility;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.DataLinkIP;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.net.InetAddress;

public class CMnetDataLinkIP extends DataLinkIP implements CMnetDataLink
{

    private static final CJTrace trace = new CJTrace(CMnetDataLinkIP.class);

    private final static int DEFAULT_PORT = 47806;

    private final int getDefaultPort()
    { return DEFAULT_PORT; }

    private final byte version = 0;
    private final byte control = 0;

    private String computerName = "unknown";

    /**
     * Standard constructor for CMnetDataLinkIP.
     * @param port    Port number to use on this device.
     * @param ipAddress    IP address of the device to connect to.
     */
    public CMnetDataLinkIP(int port, Address ipAddress)
    {
        // A port of 0 selects the default port 47806.
        super((port==0?DEFAULT_PORT:port), ipAddress);
    }

    public void init() throws CommException
    {
        super.init();
        // The same name is used as the source on outgoing packets and as the prefix that incoming
        // destinations must match.
        computerName = CMnetUtility.getComputerName();
    }

    public void start(String name)
    {
        super.start(name);
    }

    public void send(CMnetPacket p)
    {
        // Counts the buffer size as it stands before the header is encoded.
        DLObservable.addOut(p.getBuffer().getBufferSize());
        addDataLinkInfoToPacket(p);  // add version and control types to packet.
        super.send(p);
    }

    public Address convertInetAddressToAddress(InetAddress ia, byte[] subnetMask, int port)
    {
        // Builds a 6-byte key from the first four bytes of the raw address and the port, high byte
        // first; the port argument is replaced by the default, so 47806 (0xBABE) always gives
        // bytes 0xBA, 0xBE.
        byte[] mac = new byte[6];
        System.arraycopy(ia.getAddress(), 0, mac, 0, 4);
        port = getDefaultPort();
        mac[4] = (byte) ((port >> 8) & 0xFF);
        mac[5] = (byte) (port & 0xFF);
        return new CMnetAddress("", mac, subnetMask);
    }

    protected String debugDump(Packet p)
    {
        CMnetPacket cp = (CMnetPacket) p;
        StringBuffer sb = new StringBuffer();
        sb.append("(" + cp.getSourceName() + "->" + cp.getDestName() + ")");
        sb.append(new String(p.getData()));

        return sb.toString();
    }

    protected Packet createPacket(byte[] existingBuffer, int length)
    {
        return new CMnetPacket(existingBuffer, length);
    }

    protected void process(Packet p)
    {
        // The check decodes the header in place; rejected packets are neither counted nor passed
        // on.
        if (isMyTypePacket((CMnetPacket)p))
        {
            DLObservable.addIn(p.getBuffer().getBufferSize());
            super.process(p);
        }
    }


    private boolean isMyTypePacket(CMnetPacket p)
    {
        if (p==null)
        {
            return false;
        }

        try
        {
            p.decodeHeader();
        }
        catch (CommException e)
        {
            if (trace.general)
            {
                trace.error("Can't decode header: " + e);
            }
            // A header that cannot be decoded drops the packet.
            return false;
        }

        if (p.getVersion() != version)
        {
            if (trace.detail)
            {
                trace.info("Version is invalid: " + p.getVersion() + "!=" + version);
            }
            return false;
        }

        byte receivedControl = p.getControl();
        // Control values 0 and 3 are accepted, although outgoing packets are always sent with 0.
        if (receivedControl == 0 || receivedControl == 3)
        {

            if (trace.verbose)
            {
                trace.info("Could be my type Packet, passed version and control check: Source: " + p.getSourceName() + " Destination: " + p.getDestName());
            }

            // This is a prefix match, so a computer named "PC1" also accepts packets addressed to
            // "PC10".
            if (p.getDestName().startsWith(computerName)
            || p.getDestName().startsWith("ws"))
            {
                if (trace.detail)
                {
                    trace.info("My type Packet: Source: " + p.getSourceName() + " Destination: " + p.getDestName());
                }
                return true;
            }
            else
            {
                if (trace.verbose)
                {
                    trace.info("Packet source does not match " + computerName + " and does not start with ws.  Ignoring this Packet.");
                }
                return false;
            }
        }
        else
        {
            return false;
        }
    }


    /**
     * Set the version, control and source name (this computer) on the packet and encode its header.
     * @param p
     */
    private void addDataLinkInfoToPacket(CMnetPacket p)
    {
        p.setVersion(version);
        p.setControl(control);
        p.setSourceName(computerName);
        try
        {
            p.encodeHeader();
        }
        catch (CommException e)
        {
            // Note: an error should never occur here as this is a format issue and is not environmental.
        }
    }

}
