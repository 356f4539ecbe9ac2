package com.callazo.green.comm.ccn;


/**
 * Builds CCN messages and sends them through a {@link CcnProtocol}.
 * <p>
 * Only the read of a table block by table type is known from the source tree (command 0x0B, two
 * bytes 0xFF, block number, 16-bit table type, table instance; the reply data is the block).
 * Messages whose layout the tree does not show (write, force, name lookups, registration) are
 * refused with a {@link CcnException}.
 */
public class CcnClientHelper
{
    /** Command byte of a read of a table block. */
    public static final int CMD_READ_TABLE_BLOCK = 0x0B;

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
     * @param tableName null; reading by table name is not supported
     * @return the block's data
     */
    public CcnBuffer readTableBlock(int bus, int element, int type, int block, int instance, String tableName) throws CcnException
    {
        if (tableName != null)
            throw unknownFormat("read of a table block by name");
        byte[] request = new byte[] {
                (byte) CMD_READ_TABLE_BLOCK, (byte) 0xFF, (byte) 0xFF, (byte) block,
                (byte) (type >> 8), (byte) type, (byte) instance };
        return new CcnBuffer(protocol.sendRequest(bus, element, request));
    }

    /**
     * Writes one block of a table of the station. Refused: the message layout is not known.
     */
    public void writeTableBlock(int bus, int element, int type, int blockNumber, int instance, CcnBlock block) throws CcnException
    {
        throw unknownFormat("write of a table block");
    }

    /**
     * Forces (forceLevel > 0) or releases a variable of the station. Refused: the message layout
     * is not known.
     */
    public void forceVariable(int bus, int element, int varNumber, float value, int forceLevel) throws CcnException
    {
        throw unknownFormat("force of a variable");
    }

    /**
     * Releases the force of the given level on a variable. Refused: the message layout is not
     * known.
     */
    public void autoVariable(int bus, int element, int varNumber, int forceLevel) throws CcnException
    {
        throw unknownFormat("release of a forced variable");
    }

    static CcnException unknownFormat(String what)
    {
        return new CcnException("CCN " + what + " is not available: its message format is not known");
    }
}
