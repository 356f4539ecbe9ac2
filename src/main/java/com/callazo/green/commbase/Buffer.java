package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJIO;

import java.util.Arrays;

/**
 * Byte buffer with a read cursor (head) and a write cursor (tail). Bytes between the two are the
 * unread contents. Header bytes can be pushed in front of the head, and the array grows at either
 * end when it runs out of room. Protocol codecs (BACnet ASN.1, CMnet) extend this class.
 */
public class Buffer implements Cloneable
{
    /**
     * Byte order of multi-byte values.
     */
    public enum Endian
    {
        Big,
        Little
    }

    /**
     * Room added in front of the data when a header byte finds no space there.
     */
    private static final int HEADER_ROOM = 32;

    /**
     * Invariant: 0 <= head <= tail <= buffer.length.
     */
    protected byte[] buffer;
    protected int head;
    protected int tail;

    /**
     * Where an empty buffer starts; resetWritePointers goes back here.
     */
    private int origin;

    /**
     * Cursors saved by captureContext and restored by reset.
     */
    private int capturedHead;
    private int capturedTail;

    /**
     * Empty buffer with room for size bytes of data. Cursors start at 0, so positions are
     * offsets into the data (file images use them that way).
     * @param size initial capacity in bytes
     */
    public Buffer(int size)
    {
        // A negative size gives an empty array.
        buffer = new byte[Math.max(size, 0)];
        origin = 0;
        head = tail = origin;
        captureContext();
    }

    /**
     * Buffer whose contents are the whole of the given array (not copied).
     * @param existingBuffer the bytes to read
     */
    public Buffer(byte[] existingBuffer)
    {
        // A null array gives an empty buffer.
        this(existingBuffer, 0, existingBuffer == null ? 0 : existingBuffer.length);
    }

    /**
     * Buffer over the given array (not copied).
     * @param existingBuffer the array
     * @param head index to begin reading
     * @param tail index to begin writing
     */
    public Buffer(byte[] existingBuffer, int head, int tail)
    {
        buffer = existingBuffer == null ? new byte[0] : existingBuffer;
        if (head < 0 || tail < head || tail > buffer.length)
            throw new IllegalArgumentException("Invalid buffer cursors head=" + head + " tail=" + tail + " length=" + buffer.length);
        this.head = head;
        this.tail = tail;
        // origin is the given head, so resetWritePointers returns to it rather than to 0.
        origin = head;
        captureContext();
    }

    // ------------------------------------------------------------------ cursors

    public int getReadCursor() { return head; }

    public void setReadCursor(int position)
    {
        if (position < 0 || position > tail)
            throw new IndexOutOfBoundsException("Read cursor " + position + " outside 0.." + tail);
        head = position;
    }

    public int getWriteCursor() { return tail; }

    public void setWriteCursor(int position)
    {
        if (position < head)
            throw new IndexOutOfBoundsException("Write cursor " + position + " before read cursor " + head);
        // Moving the cursor back needs no room. Moving it forward exposes whatever bytes the array
        // holds there, zeros where it grew.
        ensureCapacity(position - tail);
        tail = position;
    }

    /**
     * Empties the buffer: both cursors go back to where a new buffer starts.
     */
    public void resetWritePointers()
    {
        head = tail = origin;
    }

    /**
     * Sets both cursors.
     * @param newHead index to begin reading
     * @param newTail index to begin writing
     */
    public void resetWritePointers(int newHead, int newTail)
    {
        if (newHead < 0 || newTail < newHead)
            throw new IndexOutOfBoundsException("Invalid cursors head=" + newHead + " tail=" + newTail);
        // The array grows to exactly newTail. origin and the captured cursors stay as they were.
        if (newTail > buffer.length)
            buffer = Arrays.copyOf(buffer, newTail);
        head = newHead;
        tail = newTail;
    }

    /**
     * Saves both cursors, so that reset can return to them after the contents were read.
     */
    public void captureContext()
    {
        capturedHead = head;
        capturedTail = tail;
    }

    /**
     * Returns the cursors to the last captured context (construction counts as a capture).
     */
    public void reset()
    {
        head = capturedHead;
        // Keeps tail from ending up before head.
        tail = Math.max(capturedTail, capturedHead);
    }

    /**
     * @return the number of unread bytes
     */
    public int getBufferSize() { return tail - head; }

    /**
     * @return the number of unread bytes
     */
    public int getLength() { return tail - head; }

    public boolean hasMore() { return tail > head; }

    /**
     * @return a copy of the unread bytes
     */
    public byte[] getData()
    {
        return Arrays.copyOfRange(buffer, head, tail);
    }

    // ------------------------------------------------------------------ writing

    private void ensureCapacity(int extra)
    {
        // Growth at least doubles the array. For example, with length 10 and tail 10, one more
        // byte gives max(20, 43) = 43.
        if (tail + extra > buffer.length)
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, tail + extra + HEADER_ROOM));
    }

    public void writeByte(byte b) throws CommException
    {
        ensureCapacity(1);
        buffer[tail++] = b;
    }

    public void writeBytes(byte[] bytes) throws CommException
    {
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes, int offset, int length) throws CommException
    {
        if (offset < 0 || length < 0 || offset + length > bytes.length)
            throw new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
        writeBytes_fast(bytes, offset, length);
    }

    /**
     * writeBytes without range checks on the source.
     */
    public void writeBytes_fast(byte[] bytes, int offset, int length) throws CommException
    {
        ensureCapacity(length);
        System.arraycopy(bytes, offset, buffer, tail, length);
        tail += length;
    }

    /**
     * Pushes a byte in front of the unread contents, so headers are written last byte first.
     */
    public void writeHeaderByte(byte b)
    {
        // With no room before head, the contents move 32 bytes right. Every cursor, including
        // origin and the captured ones, moves with them so each still points at the same byte. For
        // example, head 0, tail 5 and length 5 become length 37, head 32, tail 37, then head 31
        // after the write.
        if (head == 0)
        {
            int room = HEADER_ROOM;
            byte[] grown = new byte[buffer.length + room];
            System.arraycopy(buffer, 0, grown, room, buffer.length);
            buffer = grown;
            head += room;
            tail += room;
            origin += room;
            capturedHead += room;
            capturedTail += room;
        }
        buffer[--head] = b;
    }

    /**
     * Writes the low count bytes of value.
     */
    public void writeBytesFromLong(long value, int count, Endian endian) throws CommException
    {
        checkEndian(endian);
        if (count < 0 || count > 8)
            throw new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
        for (int i = 0; i < count; i++)
        {
            // Bits above count bytes are dropped. For example, 0x1234 with count 2 writes 12 34
            // for Big and 34 12 for Little.
            int shift = endian == Endian.Big ? (count - 1 - i) * 8 : i * 8;
            writeByte((byte) (value >> shift));
        }
    }

    /**
     * Writes count bytes of an array held most significant byte first, reversing them for
     * little endian.
     */
    public void writeBytesFromArray(byte[] bytes, int count, Endian endian) throws CommException
    {
        checkEndian(endian);
        if (bytes.length < count)
            throw new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
        for (int i = 0; i < count; i++)
            writeByte(endian == Endian.Big ? bytes[i] : bytes[count - 1 - i]);
    }

    // ------------------------------------------------------------------ reading

    public byte readByte() throws CommException
    {
        if (head >= tail)
            throw new CommException(CommException.BUFFER_NO_MORE_DATA);
        return buffer[head++];
    }

    public byte[] readBytes(int count) throws CommException
    {
        if (count < 0 || head + count > tail)
            throw new CommException(CommException.BUFFER_NO_MORE_DATA);
        return readBytes_fast(count);
    }

    /**
     * Reads count bytes starting at the given position (in read cursor terms); the read cursor
     * ends up after them.
     */
    public byte[] readBytes(int count, int position) throws CommException
    {
        if (position < 0 || position > tail)
            throw new CommException(CommException.BUFFER_NO_MORE_DATA);
        // The read cursor moves to position before the count is checked, so it stays there if the
        // read then fails.
        head = position;
        return readBytes(count);
    }

    /**
     * readBytes without the check against the write cursor.
     */
    public byte[] readBytes_fast(int count)
    {
        // The caller must make sure count <= getLength(). A negative count makes copyOfRange
        // throw.
        byte[] result = Arrays.copyOfRange(buffer, head, head + count);
        head += count;
        return result;
    }

    /**
     * @return the next byte without moving the read cursor
     */
    public byte peekByte() throws CommException
    {
        return peekLocation(0);
    }

    /**
     * @param offset distance from the read cursor
     * @return the byte there, without moving the read cursor
     */
    public byte peekLocation(int offset) throws CommException
    {
        if (offset < 0 || head + offset >= tail)
            throw new CommException(CommException.BUFFER_NO_MORE_DATA);
        return buffer[head + offset];
    }

    /**
     * Reads count bytes as an unsigned number.
     */
    public long readUnsBytesIntoLong(int count, Endian endian) throws CommException
    {
        checkEndian(endian);
        if (count < 0 || count > 8)
            throw new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
        byte[] bytes = readBytes(count);
        long value = 0;
        for (int i = 0; i < count; i++)
        {
            // Little endian takes the last byte as most significant, e.g. 01 02 gives 0x0201 =
            // 513. With count 8 the top bit can make the result negative.
            int b = bytes[endian == Endian.Big ? i : count - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * Reads count bytes as a two's complement number.
     */
    public long readSignedBytesIntoLong(int count, Endian endian) throws CommException
    {
        return signExtendBytes(readUnsBytesIntoLong(count, endian), count);
    }

    /**
     * Reads count bytes and returns them most significant byte first.
     */
    public byte[] readUnsBytesIntoArray(int count, Endian endian) throws CommException
    {
        checkEndian(endian);
        byte[] bytes = readBytes(count);
        if (endian == Endian.Little)
        {
            // Reverses the fresh copy in place, so the buffer's own bytes stay as they are.
            for (int i = 0, j = count - 1; i < j; i++, j--)
            {
                byte t = bytes[i];
                bytes[i] = bytes[j];
                bytes[j] = t;
            }
        }
        return bytes;
    }

    /**
     * Sign extends the low count bytes of value, e.g. (0xFF, 1) gives -1 and (0x7F, 1) gives 127.
     */
    public static long signExtendBytes(long value, int count)
    {
        // Count 0 or 8 and more returns the value as it is, since 8 bytes already fill the long.
        if (count <= 0 || count >= 8) return value;
        // For example, count 2 gives shift 48, and 0xFFFE becomes -2.
        int shift = 64 - count * 8;
        return (value << shift) >> shift;
    }

    private static void checkEndian(Endian endian) throws CommException
    {
        if (endian == null)
            throw new CommException(CommException.INVALID_ENDIAN_TYPE);
    }

    // ------------------------------------------------------------------ misc

    /**
     * Copy with its own array, so reading or writing one does not move the other.
     */
    public Object clone()
    {
        try
        {
            Buffer copy = (Buffer) super.clone();
            // The cursors are copied by super.clone; only the array needs its own copy.
            copy.buffer = buffer.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e);
        }
    }

    /**
     * Buffers are equal when their unread bytes are.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Buffer)) return false;
        Buffer that = (Buffer) o;
        // Only the unread ranges are compared, so the same bytes at different offsets are equal.
        return Arrays.equals(buffer, head, tail, that.buffer, that.head, that.tail);
    }

    public int hashCode()
    {
        int result = 1;
        for (int i = head; i < tail; i++)
            result = 31 * result + buffer[i];
        return result;
    }

    public String debugDump(String msg)
    {
        String s = msg + toString();
        // Printed to standard output as well as returned.
        System.out.println(s);
        return s;
    }

    public String toString()
    {
        return CJIO.byteArrayToString(getData());
    }
}
