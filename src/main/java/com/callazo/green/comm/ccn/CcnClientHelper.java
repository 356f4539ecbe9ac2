package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds CCN messages and sends them through a {@link CcnProtocol}.
 * <p>
 * The read of a table block by table type is known from the tree (command 0x0B, two bytes 0xFF,
 * block number, 16-bit table type, table instance; the reply data is a status byte, 0, and the
 * block). The other messages are chosen in the same style, multi-byte values big-endian, names
 * eight characters padded with spaces:
 * <ul>
 * <li>0x0C read a block by table name: block number, name; the reply as for 0x0B.</li>
 * <li>0x0D write a table block: two bytes 0xFF, block number, table type, instance, the block.</li>
 * <li>0x0E force a variable: variable number (2), force level, value (IEEE float);
 * 0x0F release it: variable number, force level.</li>
 * <li>0x10 force a variable by name: force level, value, name; 0x11 release it: force level,
 * name.</li>
 * <li>0x20 gateway query: the reply is the gateway's element number.</li>
 * <li>0x21 route binding transfer: mode (1 register, 0 remove); the reply to mode 1 is the
 * routing table, a count and for each station its element, IP address (4) and port (2).</li>
 * </ul>
 * A block starts with a {@link #BLOCK_HEADER_LENGTH}-byte header: the count of entries, the block
 * number, the table type (2) and the table name.
 */
public class CcnClientHelper
{
    /** Command byte of a read of a table block. */
    public static final int CMD_READ_TABLE_BLOCK = 0x0B;
    public static final int CMD_READ_TABLE_BLOCK_BY_NAME = 0x0C;
    public static final int CMD_WRITE_TABLE_BLOCK = 0x0D;
    public static final int CMD_FORCE_VARIABLE = 0x0E;
    public static final int CMD_AUTO_VARIABLE = 0x0F;
    public static final int CMD_FORCE_VARIABLE_BY_NAME = 0x10;
    public static final int CMD_AUTO_VARIABLE_BY_NAME = 0x11;
    public static final int CMD_GATEWAY_QUERY = 0x20;
    public static final int CMD_TRANSFER_BINDINGS = 0x21;

    /** Bytes of the reply status in front of a block that was read. */
    public static final int REPLY_STATUS_LENGTH = 1;
    /** Bytes of the header in front of the entries of a block. */
    public static final int BLOCK_HEADER_LENGTH = 12;
    /** Characters of a table or point name. */
    public static final int NAME_LENGTH = 8;

    private final CcnProtocol protocol;

    public CcnClientHelper(CcnProtocol protocol)
    {
        this.protocol = protocol;
    }

    public CcnProtocol getProtocol()
    {
        return protocol;
    }

    /**
     * Reads one block of a table of the station.
     * @param tableName the table's name to read it by name (type and instance are then not
     *                  sent), or null to read it by type and instance
     * @return the reply data: the status byte and the block
     */
    public CcnBuffer readTableBlock(int bus, int element, int type, int block, int instance, String tableName) throws CcnException
    {
        byte[] request;
        if (tableName != null)
        {
            // Command, block number and the eight name bytes make 10 bytes; the type and instance
            // are not sent.
            request = new byte[2 + NAME_LENGTH];
            request[0] = (byte) CMD_READ_TABLE_BLOCK_BY_NAME;
            request[1] = (byte) block;
            System.arraycopy(encodeName(tableName), 0, request, 2, NAME_LENGTH);
        }
        else
        {
            // The type goes high byte first (type 0x0102 sends 0x01, 0x02); block and instance
            // keep only their low byte.
            request = new byte[] {
                    (byte) CMD_READ_TABLE_BLOCK, (byte) 0xFF, (byte) 0xFF, (byte) block,
                    (byte) (type >> 8), (byte) type, (byte) instance };
        }
        return new CcnBuffer(protocol.sendRequest(bus, element, request));
    }

    /**
     * Writes one block of a table of the station.
     */
    public void writeTableBlock(int bus, int element, int type, int blockNumber, int instance, CcnBlock block) throws CcnException
    {
        byte[] data = block.getData();
        // Seven header bytes, in the same order as a read by type, then the block data unchanged.
        byte[] request = new byte[7 + data.length];
        request[0] = (byte) CMD_WRITE_TABLE_BLOCK;
        request[1] = (byte) 0xFF;
        request[2] = (byte) 0xFF;
        request[3] = (byte) blockNumber;
        request[4] = (byte) (type >> 8);
        request[5] = (byte) type;
        request[6] = (byte) instance;
        System.arraycopy(data, 0, request, 7, data.length);
        // Any reply data is ignored; only exceptions from sendRequest report a failure.
        protocol.sendRequest(bus, element, request);
    }

    /**
     * Forces (forceLevel > 0) a variable of the station to the value.
     */
    public void forceVariable(int bus, int element, int varNumber, float value, int forceLevel) throws CcnException
    {
        // The float goes as its IEEE 754 bits, high byte first: 1.0f is 0x3F800000, sent as 3F 80
        // 00 00.
        int bits = Float.floatToIntBits(value);
        protocol.sendRequest(bus, element, new byte[] {
                (byte) CMD_FORCE_VARIABLE, (byte) (varNumber >> 8), (byte) varNumber, (byte) forceLevel,
                (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits });
    }

    /**
     * Releases the force of the given level on a variable.
     */
    public void autoVariable(int bus, int element, int varNumber, int forceLevel) throws CcnException
    {
        protocol.sendRequest(bus, element, new byte[] {
                (byte) CMD_AUTO_VARIABLE, (byte) (varNumber >> 8), (byte) varNumber, (byte) forceLevel });
    }

    /**
     * Forces the station's variable of the given name to the value.
     */
    public void forceVariable(int bus, int element, String name, float value, int forceLevel) throws CcnException
    {
        int bits = Float.floatToIntBits(value);
        // Command, force level and four value bytes, then the name at offset 6: 14 bytes in all.
        byte[] request = new byte[6 + NAME_LENGTH];
        request[0] = (byte) CMD_FORCE_VARIABLE_BY_NAME;
        request[1] = (byte) forceLevel;
        request[2] = (byte) (bits >> 24);
        request[3] = (byte) (bits >> 16);
        request[4] = (byte) (bits >> 8);
        request[5] = (byte) bits;
        System.arraycopy(encodeName(name), 0, request, 6, NAME_LENGTH);
        protocol.sendRequest(bus, element, request);
    }

    /**
     * Releases the force of the given level on the station's variable of the given name.
     */
    public void autoVariable(int bus, int element, String name, int forceLevel) throws CcnException
    {
        byte[] request = new byte[2 + NAME_LENGTH];
        request[0] = (byte) CMD_AUTO_VARIABLE_BY_NAME;
        request[1] = (byte) forceLevel;
        System.arraycopy(encodeName(name), 0, request, 2, NAME_LENGTH);
        protocol.sendRequest(bus, element, request);
    }

    /**
     * Asks the gateway (station 0,0 through the gateway binding) for its element number.
     */
    public int queryGatewayElement() throws CcnException
    {
        // Sent to bus 0, element 0 because the gateway's own element number is not known yet.
        byte[] reply = protocol.sendRequest(0, 0, new byte[] { (byte) CMD_GATEWAY_QUERY });
        if (reply.length < 1)
            throw new CcnException("CCN gateway did not give its element number");
        // Masked so an element above 127 comes back positive.
        return reply[0] & 0xFF;
    }

    /**
     * Registers this server with the gateway (mode 1) or removes the registration (mode 0).
     * @param gatewayElement the gateway's element number
     * @return the routing table the gateway answers with: the bindings of the stations reachable
     *         through it (empty for mode 0)
     */
    public List<CcnAddressBinding> transferBindings(int gatewayElement, int mode) throws CcnException
    {
        // The mode is sent as its low byte only.
        byte[] reply = protocol.sendRequest(0, gatewayElement, new byte[] { (byte) CMD_TRANSFER_BINDINGS, (byte) mode });
        List<CcnAddressBinding> bindings = new ArrayList<CcnAddressBinding>();
        try
        {
            CcnBuffer buffer = new CcnBuffer(reply);
            // An empty reply counts as zero stations.
            int count = buffer.hasMore() ? buffer.decodeByte() : 0;
            // Each entry takes 7 bytes (element, 4 address bytes, 2 port bytes), so a count of 3
            // needs 22 bytes with the count byte.
            for (int i = 0; i < count; i++)
            {
                byte element = (byte) buffer.decodeByte();
                byte[] ip = buffer.readBytes(4);
                int port = buffer.decodeShort();
                bindings.add(new CcnAddressBinding(element, new Address(CJCommUtility.addPortToIPAddress(ip, port), null)));
            }
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed CCN routing table: " + e.getMessage(), e);
        }
        return bindings;
    }

    /**
     * Returns the name as its eight bytes, cut or padded with spaces.
     */
    static byte[] encodeName(String name)
    {
        byte[] bytes = new byte[NAME_LENGTH];
        Arrays.fill(bytes, (byte) ' ');
        // ISO-8859-1 gives one byte per character; characters outside it become '?'.
        byte[] text = name.getBytes(StandardCharsets.ISO_8859_1);
        // Longer names are cut to eight bytes; "AB" becomes "AB" followed by six spaces.
        System.arraycopy(text, 0, bytes, 0, Math.min(text.length, NAME_LENGTH));
        return bytes;
    }

    /**
     * Reads a text of the given length, without the padding spaces.
     */
    static String decodeText(CcnBuffer buffer, int length) throws CommException
    {
        // trim also drops leading spaces and control characters, not only the padding.
        return new String(buffer.readBytes(length), StandardCharsets.ISO_8859_1).trim();
    }
}
