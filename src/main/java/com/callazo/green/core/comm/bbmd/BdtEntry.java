/*
 * Holds one broadcast distribution table entry: a port, a host name, an address and a mask, with a
 * null host name stored as "". toString renders the entry for display, with every byte as unsigned
 * hex.
 */
package com.callazo.green.core.comm.bbmd;

public class BdtEntry
{
    private final int port;
    private final String hostName;
    private final byte[] address;
    private final byte[] mask;

    public BdtEntry(int port, String hostName, byte[] address, byte[] mask)
    {
        this.port = port;
        // Normalizing null to "" lets hasHostName and toString compare with "" and never test for
        // null.
        this.hostName = (hostName == null) ? "" : hostName;
        // The arrays are kept as the same references, so later changes made through the caller's
        // arrays show in this entry.
        this.address = address;
        this.mask = mask;
    }

    public int getPort()
    {
        return port;
    }

    public String getHostName()
    {
        return hostName;
    }

    public boolean hasHostName()
    {
        return !"".equals(hostName);
    }

    public byte[] getAddress()
    {
        return address;
    }

    public byte[] getMask()
    {
        return mask;
    }

    public boolean hasMask()
    {
        // A non-null empty mask still counts as having a mask, though the encoder skips empty
        // masks.
        return mask != null;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Example output: with host "gw", a null address, port 5 and a null mask, the result is
        // "'gw':5 " with a trailing space.
        if (!"".equals(hostName))
        {
            builder.append("'").append(hostName).append("'");
        }
        if (address != null)
        {
            appendByteArray(address, builder);
        }

        builder.append(':').append(port);
        builder.append(" ");
        if (mask != null)
        {
            appendByteArray(mask, builder);
        }

        return builder.toString();
    }

    private void appendByteArray(byte[] bytes, StringBuilder builder)
    {
        for (int index = 0; index < bytes.length; index++)
        {
            byte part = bytes[index];
            // Masking with 0xFF turns a signed byte such as -1 into 255, so it prints "0xff"
            // rather than "0xffffffff"; the bytes {-1, 10} print as "0xff, 0xa".
            builder.append("0x").append(Integer.toHexString(part & 0xFF));

            // Add comma and space unless last
            if (index + 1 < bytes.length)
                builder.append(", ");
        }
    }

}
