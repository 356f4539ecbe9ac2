package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;

import java.nio.charset.StandardCharsets;

/**
 * A CMnet message: an ASCII payload in a {@link CMnetBuffer} plus the data link header fields the
 * IP link checks (version, control, source and destination station names).
 * <p>
 * A command is framed as '{' (network command) or '[' (module command), the encoded fields, a
 * checksum of two hex digits (0xFF minus the low byte of the sum of the field bytes) and '}' or
 * ']', e.g. "[01FR06]"; replies come back as '&lt;' fields checksum '&gt;'.
 * <p>
 * The CMnet/IP header (encodeHeader/decodeHeader) is not shown anywhere in this tree; its layout
 * here is chosen to carry exactly the fields the IP link sets and checks, in front of the command
 * text of each datagram:
 * <pre>
 *   byte  0       version
 *   byte  1       control (0, or 3)
 *   bytes 2..15   source station name, ASCII, padded with 0x00
 *   bytes 16..29  destination station name, ASCII, padded with 0x00
 * </pre>
 * A name has at most 14 characters (a computer name is cut to 13 when it is longer, see
 * CMnetUtility.getComputerName); a longer name is cut to the field.
 */
public class CMnetPacket extends Packet
{
    /** Characters of a station name in the IP header. */
    public static final int NAME_SIZE = 14;

    /** Bytes of the IP header: version, control and the two names. */
    public static final int HEADER_SIZE = 2 + 2 * NAME_SIZE;

    /**
     * The header fields are kept apart from the buffer and are written only by encodeHeader, so
     * they may be set in any order before it runs.
     */
    private byte version = 0;
    private byte control = 0;
    private String sourceName = "";
    private String destName = "";
    private boolean moduleCommand = false;

    /**
     * Sum of the bytes encoded since encodeOpenCommand.
     */
    private int checkSum = 0;

    /**
     * Empty packet for building an outgoing message; room for the IP header is kept in front of
     * the message.
     */
    public CMnetPacket()
    {
        // HEADER_SIZE is 2 + 2 * 14 = 30. The message starts after those 30 bytes, which stay free
        // for encodeHeader, and 64 bytes follow for the message.
        super(new CMnetBuffer(new byte[HEADER_SIZE + 64], HEADER_SIZE, HEADER_SIZE));
    }

    /**
     * Packet over the first length bytes of a received array (not copied).
     */
    public CMnetPacket(byte[] existingBuffer, int length)
    {
        // A received datagram starts with its header, so decodeHeader must run before the message
        // is read.
        super(new CMnetBuffer(existingBuffer, 0, length));
    }

    public CMnetBuffer getCMnetBuffer()
    {
        return (CMnetBuffer) getBuffer();
    }

    public byte getVersion() { return version; }

    public void setVersion(byte version) { this.version = version; }

    public byte getControl() { return control; }

    public void setControl(byte control) { this.control = control; }

    public String getSourceName() { return sourceName; }

    /**
     * null is stored as "", so putName and toString never see null.
     */
    public void setSourceName(String name) { sourceName = name != null ? name : ""; }

    public String getDestName() { return destName; }

    public void setDestName(String name) { destName = name != null ? name : ""; }

    /**
     * Takes the destination station name from the net ID of the destination address.
     */
    public void setDestName()
    {
        Address dest = getDestinationAddress();
        // Any other kind of address gives an empty name, which encodeHeader writes as 14 zero
        // bytes.
        setDestName(dest instanceof CMnetAddress ? ((CMnetAddress) dest).getNetId() : "");
    }

    public boolean isModuleCommand() { return moduleCommand; }

    public void setModuleCommand(boolean value) { moduleCommand = value; }

    public int encodeASCII(String value) throws CommException
    {
        int sum = getCMnetBuffer().encodeASCII(value);
        // Each encode adds its byte sum to checkSum for encodeCloseCommand. Bytes written to the
        // buffer directly are not counted.
        checkSum += sum;
        return sum;
    }

    public int encodeHexDigits(int value, int numDigits) throws CommException
    {
        int sum = getCMnetBuffer().encodeHexDigits(value, numDigits);
        checkSum += sum;
        return sum;
    }

    public int encodeDigitsAsASCII(int value, int numDigits) throws CommException
    {
        int sum = getCMnetBuffer().encodeDigitsAsASCII(value, numDigits);
        checkSum += sum;
        return sum;
    }

    public int encodeGateway(int gateway) throws CommException
    {
        int sum = getCMnetBuffer().encodeGateway(gateway);
        checkSum += sum;
        return sum;
    }

    public int encodeBase60(int value) throws CommException
    {
        int sum = getCMnetBuffer().encodeBase60(value);
        checkSum += sum;
        return sum;
    }

    /**
     * Starts a command frame: '[' for a module command, '{' otherwise; starts the checksum.
     */
    public void encodeOpenCommand() throws CommException
    {
        // The open bracket is not counted, because checkSum is reset after it is written.
        getCMnetBuffer().writeByte((byte) (moduleCommand ? '[' : '{'));
        checkSum = 0;
    }

    /**
     * Ends a command frame: the checksum of the fields as two hex digits, then ']' or '}'.
     */
    public void encodeCloseCommand() throws CommException
    {
        // For the fields "01FR": 48 + 49 + 70 + 82 = 249 = 0xF9, and 0xFF - 0xF9 = 0x06, giving
        // "[01FR06]".
        getCMnetBuffer().encodeCheckSum((byte) (0xFF - (checkSum & 0xFF)));
        // The close bracket is written after the checksum and is not part of it.
        getCMnetBuffer().writeByte((byte) (moduleCommand ? ']' : '}'));
    }

    /**
     * Puts the IP header (see the class comment) in front of the message.
     */
    public void encodeHeader() throws CommException
    {
        byte[] header = new byte[HEADER_SIZE];
        header[0] = version;
        header[1] = control;
        putName(header, 2, sourceName);
        putName(header, 2 + NAME_SIZE, destName);
        getCMnetBuffer().writeHeaderBytes(header, HEADER_SIZE);
    }

    private static void putName(byte[] header, int at, String name)
    {
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        // A name longer than 14 bytes is cut. A shorter one leaves the rest of its field zero from
        // the new array. Characters outside ASCII become '?'.
        System.arraycopy(bytes, 0, header, at, Math.min(bytes.length, NAME_SIZE));
    }

    /**
     * Reads the IP header (see the class comment) of a received datagram; the message follows.
     * @throws CommException when the datagram is shorter than the header
     */
    public void decodeHeader() throws CommException
    {
        CMnetBuffer buffer = getCMnetBuffer();
        // A datagram shorter than 30 bytes fails as INVALID_RESPONSE before any field is read.
        if (buffer.getBufferSize() < HEADER_SIZE)
            throw new CMnetException("CMnet/IP datagram shorter than its header", CMnetException.INVALID_RESPONSE);
        // This reads in the same order encodeHeader writes: version, control, source name,
        // destination name.
        version = buffer.readByte();
        control = buffer.readByte();
        sourceName = buffer.decodeASCII(NAME_SIZE);
        destName = buffer.decodeASCII(NAME_SIZE);
    }

    public String toString()
    {
        return "CMnetPacket(" + sourceName + "->" + destName + ") " + getBuffer();
    }
}
