package com.callazo.green.core.comm.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;

import java.util.Arrays;

/**
 * One property of a Gen5 property group: its id, the encoded bytes of its value (for writes), and
 * the node it belongs to. Equal when the ids and the data are equal.
 */
public class Gen5Property
{
    private Gen5PropertyId propertyId;
    /**
     * Empty rather than null, so equals, hashCode and toString work before setData.
     */
    private byte[] data = new byte[0];
    private Object node;

    /** A property whose id is still to be decoded. */
    public Gen5Property()
    {
        this(new Gen5PropertyId());
    }

    public Gen5Property(Gen5PropertyId propertyId)
    {
        this.propertyId = propertyId;
    }

    public Gen5PropertyId getPropertyId()
    {
        return propertyId;
    }

    public void encodeId(ASNBuffer buffer) throws CommException
    {
        propertyId.encodeId(buffer);
    }

    public void decodeId(ASNBuffer buffer) throws CommException
    {
        Gen5PropertyId id = new Gen5PropertyId();
        id.decodeId(buffer);
        // Assigned only after decoding succeeds, so a failed decode keeps the previous id.
        propertyId = id;
    }

    /** The encoded value: the unread bytes of the buffer. */
    public void setData(Buffer buffer)
    {
        data = buffer.getData();
    }

    public byte[] getData()
    {
        // Returns the stored array itself; changing it changes equality and the hash.
        return data;
    }

    public Object getNode()
    {
        return node;
    }

    public void setNode(Object node)
    {
        this.node = node;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Gen5Property)) return false;
        Gen5Property that = (Gen5Property) o;
        // The node is not compared, so equal id and data under different nodes are equal.
        return propertyId.equals(that.propertyId) && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode()
    {
        return 31 * propertyId.hashCode() + Arrays.hashCode(data);
    }

    @Override
    public String toString()
    {
        return "Gen5Property{" + propertyId + ", " + data.length + " bytes}";
    }
}
