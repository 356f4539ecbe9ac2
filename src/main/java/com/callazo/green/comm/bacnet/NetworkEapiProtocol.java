package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.NumericConstant;

import gnu.io.SerialPort;

/**
 * The controller's network-EAPI text command protocol, used to read and set a module's IP
 * settings over a local serial port or wrapped in BACnet private transfers. It also names the
 * serial port settings (parity and stop bits, as the gnu.io values) offered for such ports.
 * <p>
 * The checksum is that of the tree (0xFF minus the low byte of the sum of the character codes,
 * two uppercase hex digits, as {@link IpConfigHelper} checks it on replies). The text of a command
 * and the header of a packet are not shown anywhere in this tree; they are chosen here to carry
 * exactly what the callers give and read:
 * <pre>
 *   command:  the command's letter (S set, G get, D delete, M modstat, R reset: the commands
 *             IpConfigHelper names), the variable's digit (0 IP address, 1 subnet mask,
 *             2 default gateway, 3 UDP port, 4 none), then the value of a set
 *   framed:   '{' command checksum '}', as it goes over a local port
 *   packet:   the target address in 16 characters, the invoke ID in 16 characters (decimal, both
 *             left aligned and padded with spaces), then the framed command
 * </pre>
 * The module answers a packet with a packet of the same header whose invoke ID is that of the
 * request; sent as a BACnet octet string (tag and length, 2 characters), its invoke ID is at
 * characters 18 to 33 where IpConfigHelper reads it. The answer after the header is
 * '&lt;' text ' ' checksum '&gt;', the checksum over the text and the space: the text is a return
 * code (E0 success ... E5, IpConfigHelper) or, for a get, the value.
 */
public class NetworkEapiProtocol
{
    /** The letters of the commands, indexed by command type. */
    private static final String COMMANDS = "SGDMR";

    /** Characters of each field of a packet header. */
    public static final int HEADER_FIELD_SIZE = 16;

    /**
     * The gnu.io constants are paired with display names for the choice lists below.
     */
    public static final NumericConstant PARITY_NONE = new NumericConstant("None", SerialPort.PARITY_NONE);
    public static final NumericConstant PARITY_ODD = new NumericConstant("Odd", SerialPort.PARITY_ODD);
    public static final NumericConstant PARITY_EVEN = new NumericConstant("Even", SerialPort.PARITY_EVEN);

    public static final NumericConstant STOPBITS_1 = new NumericConstant("1", SerialPort.STOPBITS_1);
    public static final NumericConstant STOPBITS_1_5 = new NumericConstant("1.5", SerialPort.STOPBITS_1_5);
    public static final NumericConstant STOPBITS_2 = new NumericConstant("2", SerialPort.STOPBITS_2);

    private static final int[] BAUD_RATES = {2400, 4800, 9600, 19200, 38400, 57600, 115200};
    private static final int[] DATA_BITS = {5, 6, 7, 8};

    /**
     * Address (IP address or device ID) of the module the commands go to.
     */
    private String targetDeviceIpAddress;

    /**
     * Invoke ID of the last packet built; replies carry it back.
     */
    private byte currentInvokeId = 0;

    /**
     * The target may be null (SetupManager uses only framed commands); a packet then carries a
     * blank address field.
     */
    public NetworkEapiProtocol(String targetDeviceIpAddress)
    {
        this.targetDeviceIpAddress = targetDeviceIpAddress;
    }

    public static int[] getBaudRateChoices()
    {
        // A copy, so callers cannot change the shared table.
        return BAUD_RATES.clone();
    }

    public static int[] getDataBitChoices()
    {
        return DATA_BITS.clone();
    }

    public static NumericConstant[] getParityChoices()
    {
        // A new array on each call, for the same reason.
        return new NumericConstant[] {PARITY_NONE, PARITY_ODD, PARITY_EVEN};
    }

    public static NumericConstant[] getStopBitChoices()
    {
        return new NumericConstant[] {STOPBITS_1, STOPBITS_1_5, STOPBITS_2};
    }

    public String getTargetDeviceIpAddress()
    {
        return targetDeviceIpAddress;
    }

    public void setTargetDeviceIpAddress(String targetDeviceIpAddress)
    {
        this.targetDeviceIpAddress = targetDeviceIpAddress;
    }

    public synchronized byte getCurrentInvokeId()
    {
        return currentInvokeId;
    }

    /**
     * Moves to the invoke ID of the next packet (wrapping within a signed byte) and returns it.
     */
    protected synchronized byte nextInvokeId()
    {
        // Wraps from 127 back to 0, never to a negative value, so the ID's decimal text in a
        // header is always 0 to 127 without a sign.
        currentInvokeId = (byte) (currentInvokeId == Byte.MAX_VALUE ? 0 : currentInvokeId + 1);
        return currentInvokeId;
    }

    /**
     * 0xFF minus the low byte of the sum of the character codes, as two uppercase hex digits.
     */
    public String calculateChecksum(String msg)
    {
        // Example: "G0" gives 'G' 71 + '0' 48 = 119 = 0x77, and 0xFF - 0x77 = 0x88, so the
        // checksum is "88".
        int checkSum = 0;
        for (int i = 0; i < msg.length(); i++)
            checkSum += msg.charAt(i);
        // % 0x100 keeps the low byte of the sum, so long commands cannot push the result outside 0
        // to 255.
        checkSum = (0xFF - (checkSum % 0x100)) & 0xFF;
        String hex = Integer.toHexString(checkSum).toUpperCase();
        // Pads to two digits: 0x0A gives "0A", not "A".
        return checkSum <= 0x0F ? "0" + hex : hex;
    }

    /**
     * The text of a command (see the class comment).
     * @param cmdType 0 set, 1 get, 2 delete, 3 modstat, 4 reset
     * @param variable 0 IP address, 1 subnet mask, 2 gateway, 3 BACnet port, 4 none
     * @param data the value to set, or null
     */
    public String buildCommand(int cmdType, int variable, String data) throws CJException
    {
        // Types 0 to 4 index COMMANDS; variables 0 to 4 are the digits the module knows.
        if (cmdType < 0 || cmdType >= COMMANDS.length() || variable < 0 || variable > 4)
            throw new CJException("Unknown network-EAPI command (type " + cmdType + ", variable " + variable + ")");
        // Only a set requires a value; other commands may carry one, as the module status of a
        // networked module does ("protocol,module").
        if (cmdType == 0 && (data == null || data.isEmpty()))
            throw new CJException("A network-EAPI set (variable " + variable + ") needs a value");
        // The leading "" makes the char join as text rather than add to variable as a number:
        // buildCommand(1, 0, null) gives "G0".
        return "" + COMMANDS.charAt(cmdType) + variable + (data == null ? "" : data);
    }

    /**
     * The command framed '{' command checksum '}', as it goes over a local port.
     */
    public String frameCommand(String command)
    {
        // Example: "G0" is framed as "{G088}".
        return "{" + command + calculateChecksum(command) + "}";
    }

    /**
     * The packet of a command for the target, with the next invoke ID (see the class comment).
     */
    public String buildPacket(String command) throws CJException
    {
        // Every call uses up an invoke ID, even when the packet is never sent.
        return pad(targetDeviceIpAddress) + pad(Byte.toString(nextInvokeId())) + frameCommand(command);
    }

    private static String pad(String field)
    {
        // A null field gives a blank field.
        StringBuilder s = new StringBuilder(field == null ? "" : field);
        // Longer values are cut to 16 characters, so each header field keeps its position.
        if (s.length() > HEADER_FIELD_SIZE)
            s.setLength(HEADER_FIELD_SIZE);
        while (s.length() < HEADER_FIELD_SIZE)
            s.append(' ');
        return s.toString();
    }
}
