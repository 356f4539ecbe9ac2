package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.NumericConstant;

import gnu.io.SerialPort;

/**
 * The controller's network-EAPI text command protocol, used to read and set a module's IP
 * settings over a local serial port or wrapped in BACnet private transfers. It also names the
 * serial port settings (parity and stop bits, as the gnu.io values) offered for such ports.
 * <p>
 * What the callers show is implemented: the settings, the checksum (0xFF minus the low byte of
 * the sum of the character codes, two uppercase hex digits, as {@link IpConfigHelper} checks it
 * on replies), the invoke ID a reply is matched against, and the target address. The text of a
 * command and the header of a packet are not shown anywhere in this tree, so
 * {@link #buildCommand} and {@link #buildPacket} are stand-ins that refuse with a CJException
 * instead of sending a guessed format to a controller.
 */
public class NetworkEapiProtocol
{
    private static final String NOT_AVAILABLE = " is not available in this build (the network-EAPI command format is not part of this source tree)";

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

    public NetworkEapiProtocol(String targetDeviceIpAddress)
    {
        this.targetDeviceIpAddress = targetDeviceIpAddress;
    }

    public static int[] getBaudRateChoices()
    {
        return BAUD_RATES.clone();
    }

    public static int[] getDataBitChoices()
    {
        return DATA_BITS.clone();
    }

    public static NumericConstant[] getParityChoices()
    {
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
        currentInvokeId = (byte) (currentInvokeId == Byte.MAX_VALUE ? 0 : currentInvokeId + 1);
        return currentInvokeId;
    }

    /**
     * 0xFF minus the low byte of the sum of the character codes, as two uppercase hex digits.
     */
    public String calculateChecksum(String msg)
    {
        int checkSum = 0;
        for (int i = 0; i < msg.length(); i++)
            checkSum += msg.charAt(i);
        checkSum = (0xFF - (checkSum % 0x100)) & 0xFF;
        String hex = Integer.toHexString(checkSum).toUpperCase();
        return checkSum <= 0x0F ? "0" + hex : hex;
    }

    /**
     * Stand-in: refuses, see the class comment.
     * @param cmdType 0 set, 1 get, 2 delete, 3 modstat, 4 reset
     * @param variable 0 IP address, 1 subnet mask, 2 gateway, 3 BACnet port, 4 none
     * @param data the value to set, or null
     */
    public String buildCommand(int cmdType, int variable, String data) throws CJException
    {
        throw new CJException("Building a network-EAPI command (type " + cmdType + ", variable " + variable + ")" + NOT_AVAILABLE);
    }

    /**
     * Stand-in: refuses, see the class comment.
     */
    public String buildPacket(String command) throws CJException
    {
        throw new CJException("Building a network-EAPI packet for " + targetDeviceIpAddress + NOT_AVAILABLE);
    }
}
