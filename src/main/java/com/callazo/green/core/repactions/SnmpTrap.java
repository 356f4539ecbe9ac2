/*
 * Collects a trap's destination, community, enterprise number, trap number and text through
 * setters, then sendMessage builds the packet and sends it as one UDP datagram. sendMessage splits
 * off an optional port, calls encode with the local IPv4 address as agent address, and resolves
 * the host. encode builds BER TLVs from the inside out: variable binding, binding list, trap PDU,
 * then the message that wraps version and community. The setters must run before sendMessage, and
 * encode throws when no enterprise number is set.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJTrace;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * An SNMP version 1 trap (RFC 1157) sent by the SNMP alarm action: an enterprise-specific trap
 * (generic trap 6, specific trap = the trap number) of the vendor's enterprise number, carrying
 * the alarm text (at most 255 bytes) as one variable binding (enterprise.1), sent by UDP to port
 * 162 of the destination with its community name.
 */
public class SnmpTrap
{
    private static final CJTrace trace = new CJTrace(SnmpTrap.class);

    public static final int TRAP_PORT = 162;
    private static final int GENERIC_TRAP_ENTERPRISE_SPECIFIC = 6;
    private static final int MAX_MESSAGE_LENGTH = 255;

    private String enterpriseNumber;
    private int trapNumber;
    private String ipAddress;
    private String communityName;
    /**
     * Starts empty, and setEventMessage maps null to empty, so encode can call getBytes without a
     * null check.
     */
    private String eventMessage = "";

    public void setEnterpriseNumber(String enterpriseNumber)
    {
        this.enterpriseNumber = enterpriseNumber;
    }

    public void setTrapNumber(int trapNumber)
    {
        this.trapNumber = trapNumber;
    }

    /** The destination: a host name or address, optionally with ":port". */
    public void setIPAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public void setCommunityName(String communityName)
    {
        this.communityName = communityName;
    }

    public void setEventMessage(String eventMessage)
    {
        this.eventMessage = eventMessage == null ? "" : eventMessage;
    }

    /**
     * Encodes the trap and sends it.
     *
     * @throws Exception when the trap cannot be encoded (e.g. invalid enterprise number) or sent
     */
    public void sendMessage() throws Exception
    {
        if (ipAddress == null || ipAddress.trim().length() == 0)
            throw new Exception("Network address is empty.");
        String host = ipAddress.trim();
        int port = TRAP_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon)
        {
            port = Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon).trim();
        }
        // Encoding runs before name resolution, so a missing enterprise number fails before any
        // lookup or socket is opened.
        byte[] packet = encode(getAgentAddress());
        InetAddress destination = InetAddress.getByName(host);
        // The socket binds to an ephemeral local port, and try-with-resources closes it after the
        // single send.
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.send(new DatagramPacket(packet, packet.length, destination, port));
        }
        if (trace.general)
            trace.info("SNMP trap " + trapNumber + " sent to " + host + ":" + port + " (" + packet.length + " bytes)");
    }

    private static byte[] getAgentAddress()
    {
        try
        {
            InetAddress local = InetAddress.getLocalHost();
            if (local instanceof Inet4Address)
                return local.getAddress();
        }
        catch (Exception e)
        {
            // fall through to 0.0.0.0
        }
        return new byte[4];
    }

    /**
     * @return the encoded SNMP message
     */
    byte[] encode(byte[] agentAddress) throws Exception
    {
        if (enterpriseNumber == null)
            throw new Exception("Invalid enterprise number: null");
        // The cut counts bytes in the platform default charset, so a multi-byte character can be
        // split at byte 255.
        byte[] text = eventMessage.getBytes();
        if (text.length > MAX_MESSAGE_LENGTH)
        {
            byte[] cut = new byte[MAX_MESSAGE_LENGTH];
            System.arraycopy(text, 0, cut, 0, MAX_MESSAGE_LENGTH);
            text = cut;
        }

        // variable binding: enterprise.1 = text
        byte[] varBind = sequence((byte)0x30, concat(oid(enterpriseNumber + ".1"), tlv(SnmpASNBuffer.STRING_TYPE, text)));
        byte[] varBindList = sequence((byte)0x30, varBind);

        // JVM uptime in milliseconds divided by 10 gives hundredths of a second, e.g. 123456 ms
        // gives 12345. The mask keeps 31 bits so the value stays non-negative; the INTEGER tag is
        // then replaced by the TIMETICKS tag, leaving the content unchanged.
        long uptimeCentis = ManagementFactory.getRuntimeMXBean().getUptime() / 10;
        byte[] timeTicks = integer((int)(uptimeCentis & 0x7FFFFFFFL));
        timeTicks[0] = SnmpASNBuffer.TIMETICKS_TYPE;

        // 0xA4 tags the trap PDU, whose fields follow RFC 1157 order: enterprise, agent address
        // (0x40), generic trap, specific trap, time stamp, bindings.
        byte[] pdu = sequence((byte)0xA4, concat(
            oid(enterpriseNumber),
            tlv((byte)0x40, agentAddress),
            integer(GENERIC_TRAP_ENTERPRISE_SPECIFIC),
            integer(trapNumber),
            timeTicks,
            varBindList));

        return sequence((byte)0x30, concat(
            integer(0),                                           // version-1
            tlv(SnmpASNBuffer.STRING_TYPE, (communityName == null ? "" : communityName).getBytes()),
            pdu));
    }

    private static byte[] integer(int value)
    {
        SnmpASNBuffer b = new SnmpASNBuffer();
        b.encodeInteger(value);
        return b.prepareToSend();
    }

    private static byte[] oid(String oid) throws Exception
    {
        SnmpASNBuffer b = new SnmpASNBuffer();
        b.writeByte((byte)0x06);
        // The length is written before the content, so getObjectIDEncodedSize must match what
        // encodeObjectID writes.
        b.encodeLength(b.getObjectIDEncodedSize(oid));
        b.encodeObjectID(oid);
        return b.prepareToSend();
    }

    private static byte[] tlv(byte tag, byte[] content)
    {
        // The initial capacity covers the tag and up to three length bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 4);
        out.write(tag);
        writeLength(out, content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] sequence(byte tag, byte[] content)
    {
        return tlv(tag, content);
    }

    private static void writeLength(ByteArrayOutputStream out, int length)
    {
        // DER: short form up to 127, else 0x82 and two bytes (as SnmpASNBuffer.encodeLength)
        if (length <= 0x7F)
            out.write(length);
        else
        {
            // Long form with two length bytes, e.g. 300 (0x12C) is written as 82 01 2C; this
            // covers lengths up to 65535.
            out.write(0x82);
            out.write((length >> 8) & 0xFF);
            out.write(length & 0xFF);
        }
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
