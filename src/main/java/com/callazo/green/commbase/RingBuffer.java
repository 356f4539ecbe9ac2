package com.callazo.green.commbase;

/**
 * Fixed size circular byte buffer between a serial port reader and a frame parser. The parser
 * reads ahead with getByte and can back up (resetReadLocation) when a frame turns out to be
 * incomplete, or skip bytes (advanceReadLocation).
 */
public class RingBuffer
{
    /**
     * The unread bytes are the available ones starting at readLocation, wrapping at the array end.
     * Bytes before readLocation stay in the array until add writes over them, and
     * resetReadLocation relies on that.
     */
    private final byte[] data;
    private int readLocation = 0;
    private int available = 0;

    /**
     * @param size capacity in bytes
     */
    public RingBuffer(int size)
    {
        data = new byte[size];
    }

    /**
     * Appends the first numBytes of bytes.
     * @throws RingBufferException if they do not fit; nothing is added then
     */
    public synchronized void add(byte[] bytes, int numBytes) throws RingBufferException
    {
        // Checked against the free space before any write, so a failed add leaves the buffer
        // untouched.
        if (numBytes > data.length - available)
            throw new RingBufferException("Ring buffer full: " + numBytes + " bytes do not fit, " + (data.length - available) + " free");
        // Example: size 8, readLocation 6 and available 3 give writeLocation 1.
        int writeLocation = (readLocation + available) % data.length;
        for (int i = 0; i < numBytes; i++)
        {
            data[writeLocation] = bytes[i];
            writeLocation = (writeLocation + 1) % data.length;
        }
        available += numBytes;
    }

    /**
     * Reads the next byte.
     * @throws RingBufferException if no byte is available
     */
    public synchronized byte getByte() throws RingBufferException
    {
        if (available == 0)
            throw new RingBufferException("Ring buffer empty");
        byte b = data[readLocation];
        readLocation = (readLocation + 1) % data.length;
        available--;
        return b;
    }

    /**
     * Reads the next count bytes.
     * @throws RingBufferException if fewer are available; nothing is read then
     */
    public synchronized byte[] getData(int count) throws RingBufferException
    {
        if (count > available)
            throw new RingBufferException("Ring buffer holds " + available + " bytes, " + count + " requested");
        byte[] result = new byte[count];
        // getByte re-enters the same lock. The count check above means it cannot throw here.
        for (int i = 0; i < count; i++)
            result[i] = getByte();
        return result;
    }

    public synchronized int numberBytesAvailable()
    {
        return available;
    }

    /**
     * Moves the read location back by count bytes, making bytes already read available again.
     * @throws RingBufferException if that would reach bytes that were overwritten
     */
    public synchronized void resetReadLocation(int count) throws RingBufferException
    {
        if (count < 0 || available + count > data.length)
            throw new RingBufferException("Cannot back up " + count + " bytes");
        // Adding data.length keeps the index non-negative. Example: size 8, readLocation 1 and
        // count 3 give 6.
        readLocation = (readLocation - count + data.length) % data.length;
        available += count;
    }

    /**
     * Skips count bytes.
     * @throws RingBufferException if fewer are available
     */
    public synchronized void advanceReadLocation(int count) throws RingBufferException
    {
        if (count < 0 || count > available)
            throw new RingBufferException("Cannot skip " + count + " bytes, " + available + " available");
        readLocation = (readLocation + count) % data.length;
        available -= count;
    }

    /**
     * Drops all bytes.
     */
    public synchronized void clear()
    {
        // The old bytes stay in the array; only the positions are reset.
        readLocation = 0;
        available = 0;
    }
}
