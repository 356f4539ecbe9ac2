package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

/**
 * A message travelling through a protocol stack: a Buffer with its contents, the network and
 * data link addresses of both ends, and a few flags the layers set on the way. Protocol packets
 * (BACnet, CMnet, ...) extend this class.
 */
public class Packet implements Cloneable
{
    /**
     * Holds the contents with its own read cursor. clone gives the copy a buffer of its own, while
     * every other field is copied as is.
     */
    private Buffer buffer;

    private Address sourceAddress;
    private Address destinationAddress;
    private Address dlSourceAddress;
    private Address dlDestinationAddress;

    /**
     * Set to 1 by NetLayer.send for every outgoing packet; the protocols give it their own meaning.
     */
    private int packetType;
    private boolean dataExpectingReply;
    private boolean broadcast;

    /**
     * Network number of the data link the packet came in on.
     */
    private int sourceInterface;

    public Packet()
    {
        // A zero-size Buffer, so a packet built this way shares nothing with another.
        this(new Buffer(0));
    }

    public Packet(Buffer buffer)
    {
        this.buffer = buffer;
    }

    /**
     * Packet over the first length bytes of the given array (not copied).
     */
    public Packet(byte[] existingBuffer, int length)
    {
        this(new Buffer(existingBuffer, 0, length));
    }

    public Buffer getBuffer() { return buffer; }

    public void setBuffer(Buffer buffer) { this.buffer = buffer; }

    /**
     * Appends the unread bytes of the given buffer; its cursors do not move.
     */
    public void putBuffer(Buffer other) throws CommException
    {
        // Passes other's backing array with its read cursor as the offset and its unread count as
        // the length. This reads the bytes without consuming them from other.
        buffer.writeBytes(other.buffer, other.getReadCursor(), other.getBufferSize());
    }

    /**
     * @return a copy of the unread bytes
     */
    public byte[] getData() { return buffer.getData(); }

    /**
     * @return the number of unread bytes
     */
    public int getPacketSize() { return buffer.getBufferSize(); }

    public boolean hasMore() { return buffer.hasMore(); }

    public byte readByte() throws CommException { return buffer.readByte(); }

    public byte peekByte() throws CommException { return buffer.peekByte(); }

    public void writeByte(byte b) throws CommException { buffer.writeByte(b); }

    public void writeBytes(byte[] bytes, int offset, int length) throws CommException
    {
        buffer.writeBytes(bytes, offset, length);
    }

    /**
     * Pushes a byte in front of the contents; headers are written last byte first.
     */
    public void writeHeaderByte(byte b) { buffer.writeHeaderByte(b); }

    public int getReadCursor() { return buffer.getReadCursor(); }

    public void setReadCursor(int position) { buffer.setReadCursor(position); }

    /**
     * Empties the packet's buffer so a new body can be written.
     */
    public void resetWritePointers() { buffer.resetWritePointers(); }

    public Address getSourceAddress() { return sourceAddress; }

    public void setSourceAddress(Address address) { sourceAddress = address; }

    public Address getDestinationAddress() { return destinationAddress; }

    public void setDestinationAddress(Address address) { destinationAddress = address; }

    public Address getDLSourceAddress() { return dlSourceAddress; }

    public void setDLSourceAddress(Address address) { dlSourceAddress = address; }

    public Address getDLDestinationAddress() { return dlDestinationAddress; }

    public void setDLDestinationAddress(Address address) { dlDestinationAddress = address; }

    public int getPacketType() { return packetType; }

    public void setPacketType(int type) { packetType = type; }

    public boolean getDataExpectingReply() { return dataExpectingReply; }

    public void setDataExpectingReply(boolean value) { dataExpectingReply = value; }

    public boolean isBroadcast() { return broadcast; }

    public void setBroadcast(boolean value) { broadcast = value; }

    public int getSourceInterface() { return sourceInterface; }

    public void setSourceInterface(int network) { sourceInterface = network; }

    /**
     * Copy with its own buffer; addresses are shared (they are not changed in place by the
     * layers, which set new ones).
     */
    public Object clone()
    {
        try
        {
            // super.clone copies every field, the buffer reference included. Replacing it keeps
            // reads and writes on the copy from moving the original's cursors.
            Packet copy = (Packet) super.clone();
            copy.buffer = (Buffer) buffer.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, because this class implements Cloneable.
            throw new InternalError(e);
        }
    }

    /**
     * Text for a trace: addresses and, at verbose level, the unread bytes.
     */
    public String dump(CJTrace trace)
    {
        StringBuffer s = new StringBuffer();
        s.append(" src=").append(sourceAddress);
        s.append(" dst=").append(destinationAddress);
        s.append(" type=").append(packetType);
        // toString passes null, so it always shows the data. A trace shows the data only at
        // verbose level.
        if (trace == null || trace.verbose)
            s.append(" data=<").append(CJIO.byteArrayToString(getData())).append('>');
        return s.toString();
    }

    public String toString()
    {
        // The simple class name tells which protocol packet subclass this is.
        return getClass().getSimpleName() + dump(null);
    }
}
