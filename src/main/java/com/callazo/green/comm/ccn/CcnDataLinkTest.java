package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.DataLinkTest;
import com.callazo.green.commbase.Packet;

/**
 * A CCN data link that talks to itself, for tests: each message sent is looked up among the
 * request byte strings given to {@link #initializeMappings} and the matching reply is received as
 * if the addressed station had sent it. The station address is one byte, the element number.
 */
public class CcnDataLinkTest extends DataLinkTest implements CcnDataLink
{
    /**
     * Element number of the station the replies come from; it is not checked and may be outside
     * one byte.
     */
    private final int node;

    public CcnDataLinkTest(int node)
    {
        this.node = node;
    }

    public int getNode()
    {
        return node;
    }

    @Override
    protected Packet createPacket(byte[] buffer, int length)
    {
        // Copy exactly length bytes, so the packet neither holds the rest of buffer nor sees later
        // changes to it.
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        return new Packet(new CcnBuffer(data));
    }

    @Override
    protected Address createAddress(int id)
    {
        // Only the low byte of id is kept, e.g. 261 gives the address 5.
        return new Address(new byte[] { (byte) id }, null);
    }

    /**
     * Sets the replies: keys and values are byte arrays of the same length, the reply values[i]
     * answers the request keys[i].
     */
    @Override
    public void initializeMappings(Object[] keys, Object[] values)
    {
        // Replies set by an earlier call do not remain.
        mapping.clear();
        // Pairs beyond the shorter of the two arrays are ignored.
        for (int i = 0; i < keys.length && i < values.length; i++)
        {
            // A key or value that is not a byte array throws ClassCastException, and the mappings
            // set so far stay.
            byte[] request = (byte[]) keys[i];
            byte[] response = (byte[]) values[i];
            // The reply is made as coming from the station at this link's node.
            mapping.put(createKey(request), new DataInformation(this, getAddress(), createAddress(node), request, response));
        }
    }
}
