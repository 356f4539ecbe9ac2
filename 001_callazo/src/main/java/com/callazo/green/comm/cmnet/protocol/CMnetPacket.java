package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.commbase.api.CommException;

/**
 * A CMnet message: an ASCII payload in a {@link CMnetBuffer} plus the data link header fields the
 * IP link checks (version, control, source and destination station names).
 * <p>
 * A command is framed as '{' (network command) or '[' (module command), the encoded fields, a
 * checksum of two hex digits (0xFF minus the low byte of the sum of the field bytes) and '}' or
 * ']', e.g. "[01FR06]"; replies come back as '&lt;' fields checksum '&gt;'.
 * <p>
 * Stand-in part: the byte layout of the CMnet IP header (encodeHeader/decodeHeader) is not shown
 * anywhere in this tree, so those two methods refuse with a CMnetException instead of guessing a
 * wire format.
 */
public class CMnetPacket extends Packet
{
    private static final String NOT_AVAILABLE = "The CMnet IP header is not available in this build (its layout is not part of this source tree)";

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
     * Empty packet for building an outgoing message.
     */
    public CMnetPacket()
    {
        super(new CMnetBuffer(64));
    }

    /**
     * Packet over the first length bytes of a received array (not copied).
     */
    public CMnetPacket(byte[] existingBuffer, int length)
    {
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

    public void setSourceName(String name) { sourceName = name != null ? name : ""; }

    public String getDestName() { return destName; }

    public void setDestName(String name) { destName = name != null ? name : ""; }

    /**
     * Takes the destination station name from the net ID of the destination address.
     */
    public void setDestName()
    {
        Address dest = getDestinationAddress();
        setDestName(dest instanceof CMnetAddress ? ((CMnetAddress) dest).getNetId() : "");
    }

    public boolean isModuleCommand() { return moduleCommand; }

    public void setModuleCommand(boolean value) { moduleCommand = value; }

    public int encodeASCII(String value) throws CommException
    {
        int sum = getCMnetBuffer().encodeASCII(value);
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
        getCMnetBuffer().writeByte((byte) (moduleCommand ? '[' : '{'));
        checkSum = 0;
    }

    /**
     * Ends a command frame: the checksum of the fields as two hex digits, then ']' or '}'.
     */
    public void encodeCloseCommand() throws CommException
    {
        getCMnetBuffer().encodeCheckSum((byte) (0xFF - (checkSum & 0xFF)));
        getCMnetBuffer().writeByte((byte) (moduleCommand ? ']' : '}'));
    }

    /**
     * Stand-in: refuses, see the class comment.
     */
    public void encodeHeader() throws CommException
    {
        throw new CMnetException(NOT_AVAILABLE, CMnetException.BUFFER_WRITE_FAILED);
    }

    /**
     * Stand-in: refuses, see the class comment. The IP link then drops the packet as not its type.
     */
    public void decodeHeader() throws CommException
    {
        throw new CMnetException(NOT_AVAILABLE, CMnetException.INVALID_RESPONSE);
    }

    public String toString()
    {
        return "CMnetPacket(" + sourceName + "->" + destName + ") " + getBuffer();
    }
}
