package com.callazo.green.comm.ccn;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests only: a plain stand-in for a CCN gateway on loopback and the CCN devices behind it, in the
 * datagram and message layouts of CcnDataLinkIP and CcnClientHelper. Each device holds its tables
 * as blocks; the table directory (type 0 block 1) and the device table (type 0 block 0) are made
 * from them. Writes replace blocks, forces and releases change the value block, broadcasts are
 * kept in {@link #broadcasts}.
 */
public class CcnGatewayStandIn implements AutoCloseable
{
    /**
     * The single byte sent back to refuse a request: an unknown command, a missing table or block,
     * or a point that may not be forced.
     */
    public static final int NAK = 0x15;

    /** A table of a device: its directory entry and its blocks by number. */
    public static class Table
    {
        final int type;
        final int instance;
        /**
         * Listed in the table directory; any nonzero value keeps the table out of force lookups.
         */
        final int flags;
        final String name;
        /**
         * Blocks by number in insertion order: a point table has block 1 (definitions) and block 2
         * (values), and a menu table has only block 1; a write replaces a block whole.
         */
        final Map<Integer, byte[]> blocks = new LinkedHashMap<>();

        Table(int type, int instance, int flags, String name)
        {
            this.type = type;
            this.instance = instance;
            this.flags = flags;
            this.name = name;
        }

    }

    /** A CCN device behind the gateway. */
    public static class Device
    {
        final String name;
        final String model;
        /**
         * Searched in order by table(), the name lookup and force(), and listed in the same order
         * in the directory, so the first table with a given name, or with a given type and
         * instance, wins.
         */
        final List<Table> tables = new ArrayList<>();
        /** Forces received, as "variable=value@level" or "variable auto@level". */
        public final List<String> forces = new ArrayList<>();

        Device(String name, String model)
        {
            this.name = name;
            this.model = model;
        }

        /**
         * Exact match on the stored name, or null; callers trim the 8-byte name from the message
         * first.
         */
        public Table table(String name)
        {
            for (Table t : tables)
                if (t.name.equals(name))
                    return t;
            return null;
        }
    }

    /** A point of a point table. */
    public record Point(String name, String description, int dataType, int units, int flags, int var,
                       float low, float high, float value, int precision) { }

    private final DatagramSocket socket;
    /**
     * Element number of the gateway itself: returned for the gateway query, and used as the source
     * station when replying to requests addressed to bus 0 station 0.
     */
    private final int element;
    /**
     * Keyed by bus * 256 + element, e.g. bus 3 element 7 is 775; keys below 256 are the bus 0
     * devices returned in the bindings reply.
     */
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    /** Messages received for the broadcast address. */
    public final List<byte[]> broadcasts = new ArrayList<>();
    private final Thread thread;

    /**
     * The socket is bound before the thread starts, so an address already in use fails here. The
     * thread is a daemon, so it does not keep the JVM alive if close() is never called. A device
     * request that arrives before its device is added gets no answer.
     */
    public CcnGatewayStandIn(String ip, int port, int element) throws Exception
    {
        this.element = element;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), port));
        thread = new Thread(this::serve, "CCN gateway stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A second device at the same bus and element replaces the first.
     */
    public synchronized Device addDevice(int bus, int element, String name, String model)
    {
        Device device = new Device(name, model);
        devices.put(bus * 256 + element, device);
        return device;
    }

    public synchronized Device device(int bus, int element)
    {
        return devices.get(bus * 256 + element);
    }

    /** Adds a point table: definitions in block 1, values in block 2. */
    public synchronized Table addPointTable(Device device, int type, int instance, String name, Point... points)
    {
        // Flags 0 keep the table visible to force().
        Table table = new Table(type, instance, 0, name);
        ByteArrayOutputStream defs = header(points.length, 1, type, name);
        ByteArrayOutputStream values = header(points.length, 2, type, name);
        // Each definition is 48 bytes: name 8, description 24, data type, a zero byte, units,
        // flags (bit 0 allows forcing), variable 2, low 4, high 4, 0xFF, precision. Each value
        // entry is 6 bytes: the float, a zero byte and the force level byte.
        for (Point p : points)
        {
            defs.writeBytes(text(p.name, 8));
            defs.writeBytes(text(p.description, 24));
            defs.write(p.dataType);
            defs.write(0);
            defs.write(p.units);
            defs.write(p.flags);
            // Ten bytes: the variable as a big-endian short (only its low 16 bits are kept), then
            // low and high as big-endian floats.
            defs.writeBytes(ByteBuffer.allocate(10).putShort((short) p.var).putFloat(p.low).putFloat(p.high).array());
            defs.write(0xFF);
            defs.write(p.precision);
            values.writeBytes(ByteBuffer.allocate(4).putFloat(p.value).array());
            values.write(0);
            values.write(0);
        }
        table.blocks.put(1, defs.toByteArray());
        table.blocks.put(2, values.toByteArray());
        device.tables.add(table);
        return table;
    }

    /** Adds a menu table: items as {position, parent, table type, instance, poc instance} with their texts. */
    public synchronized void addMenuTable(Device device, String name, int[][] items, String... texts)
    {
        // Menu tables are given instance 1 and are skipped by force(). Each item is 22 bytes:
        // position, parent, the table type big-endian in two bytes, instance, poc instance, then
        // its text padded to 16; texts needs at least as many entries as items.
        Table table = new Table(CcnTable.TYPE_MENU, 1, 0, name);
        ByteArrayOutputStream block = header(items.length, 1, CcnTable.TYPE_MENU, name);
        for (int i = 0; i < items.length; i++)
        {
            block.write(items[i][0]);
            block.write(items[i][1]);
            block.write(items[i][2] >> 8);
            block.write(items[i][2]);
            block.write(items[i][3]);
            block.write(items[i][4]);
            block.writeBytes(text(texts[i], 16));
        }
        table.blocks.put(1, block.toByteArray());
        device.tables.add(table);
    }

    /**
     * Builds the 12-byte header that other code reads at fixed offsets: count and block number as
     * single bytes (only the low 8 bits are kept), type big-endian in two bytes, then the name
     * padded to 8. So entries start at offset 12, and the name field is offsets 4 to 11.
     */
    static ByteArrayOutputStream header(int count, int block, int type, String name)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(count);
        out.write(block);
        out.write(type >> 8);
        out.write(type);
        out.writeBytes(text(name, 8));
        return out;
    }

    /**
     * Makes a fixed-width ISO-8859-1 field: shorter text is padded with spaces and longer text is
     * cut, e.g. text("OAT", 8) gives OAT plus five spaces, and text("TEMPERATURE", 8) gives
     * TEMPERAT.
     */
    static byte[] text(String text, int length)
    {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) ' ');
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, bytes, 0, Math.min(length, t.length));
        return bytes;
    }

    /** The value of the point at the position in the table's value block. */
    public synchronized float value(Table table, int position)
    {
        // Value entries are 6 bytes after the 12-byte header, so position 2 (counting from 0)
        // reads the float at bytes 24 to 27.
        return ByteBuffer.wrap(table.blocks.get(2), 12 + position * 6, 4).getFloat();
    }

    private void serve()
    {
        // Datagrams longer than 1500 bytes are cut to the buffer; because the buffer is reused,
        // each datagram is copied before use.
        byte[] buffer = new byte[1500];
        while (!socket.isClosed())
        {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(in);
            }
            catch (SocketException e)
            {
                // close() makes the blocked receive fail with a SocketException, which ends the
                // thread; other receive failures are skipped.
                return;
            }
            catch (Exception e)
            {
                continue;
            }
            // Four address bytes and at least a command byte are needed.
            if (in.getLength() < 5)
                continue;
            byte[] datagram = Arrays.copyOf(buffer, in.getLength());
            // Bytes 0 and 1 are the destination bus and station and bytes 2 and 3 the sender's,
            // and the message follows them.
            int bus = datagram[0] & 0xFF;
            int station = datagram[1] & 0xFF;
            byte[] message = Arrays.copyOfRange(datagram, 4, datagram.length);
            byte[] reply;
            // Devices and blocks are read and changed under the monitor; the reply is sent after
            // the lock is released.
            synchronized (this)
            {
                if (bus == CcnProtocol.BROADCAST && station == CcnProtocol.BROADCAST)
                {
                    // Broadcasts are stored and never answered, whatever their command.
                    broadcasts.add(message);
                    continue;
                }
                reply = answer(bus, station, message);
            }
            // A null reply, meaning no device at that address, is silence, which a client can only
            // notice by its timeout.
            if (reply == null)
                continue;
            // The reply swaps the address pairs: the sender becomes the destination, and the
            // addressed bus and station become the source. A request to bus 0 station 0 is
            // answered from the gateway's element, e.g. element 238 gives source 0/238.
            byte[] out = new byte[4 + reply.length];
            out[0] = datagram[2];
            out[1] = datagram[3];
            out[2] = (byte) bus;
            out[3] = (byte) (bus == 0 && station == 0 ? element : station);
            System.arraycopy(reply, 0, out, 4, reply.length);
            try
            {
                // Sent back to the exact socket address the request came from.
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            }
            catch (Exception e)
            {
                // the server is gone
            }
        }
    }

    /**
     * Puts the ACK byte before the data; every successful reply has this shape, with empty data
     * for writes, forces, releases and the empty bindings request.
     */
    private static byte[] ack(byte[] data)
    {
        byte[] reply = new byte[1 + data.length];
        reply[0] = (byte) CcnProtocol.ACK;
        System.arraycopy(data, 0, reply, 1, data.length);
        return reply;
    }

    /**
     * Gateway query and bindings are answered whatever bus and station they were sent to; every
     * other command needs a device at that address.
     */
    private byte[] answer(int bus, int station, byte[] m)
    {
        int command = m[0] & 0xFF;
        if (command == CcnClientHelper.CMD_GATEWAY_QUERY)
            return ack(new byte[] { (byte) element });
        if (command == CcnClientHelper.CMD_TRANSFER_BINDINGS)
        {
            // A zero second byte gets an empty ACK; any other value gets the list of bus 0
            // devices.
            if (m[1] == 0)
                return ack(new byte[0]);
            // every device on bus 0 is reached through this gateway
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            List<Integer> elements = new ArrayList<>();
            for (int key : devices.keySet())
                if (key < 256)
                    elements.add(key);
            table.write(elements.size());
            InetSocketAddress me = (InetSocketAddress) socket.getLocalSocketAddress();
            for (int e : elements)
            {
                table.write(e);
                table.writeBytes(me.getAddress().getAddress());
                table.write(me.getPort() >> 8);
                table.write(me.getPort());
            }
            return ack(table.toByteArray());
        }
        Device device = devices.get(bus * 256 + station);
        if (device == null)
            return null;   // nobody there: no answer
        switch (command)
        {
            case CcnClientHelper.CMD_READ_TABLE_BLOCK:
            {
                // Request layout: block in byte 3, type big-endian in bytes 4 and 5, instance in
                // byte 6; type 0 is built from the device itself, not from a stored table.
                int block = m[3] & 0xFF;
                int type = ((m[4] & 0xFF) << 8) | (m[5] & 0xFF);
                int instance = m[6] & 0xFF;
                byte[] data = type == 0 ? deviceBlock(device, block) : find(device, type, instance, block);
                // The reply is the ACK byte, a zero status byte and the block, so a 20-byte block
                // gives a 22-byte reply.
                return data == null ? new byte[] { (byte) NAK } : ack(withStatus(data));
            }
            case CcnClientHelper.CMD_READ_TABLE_BLOCK_BY_NAME:
            {
                // Block number in byte 1, table name in bytes 2 to 9 with its padding trimmed.
                Table t = device.table(new String(m, 2, 8, StandardCharsets.ISO_8859_1).trim());
                byte[] data = t == null ? null : t.blocks.get(m[1] & 0xFF);
                return data == null ? new byte[] { (byte) NAK } : ack(withStatus(data));
            }
            case CcnClientHelper.CMD_WRITE_TABLE_BLOCK:
            {
                int block = m[3] & 0xFF;
                int type = ((m[4] & 0xFF) << 8) | (m[5] & 0xFF);
                // Only a block the table already has may be replaced; the new contents are
                // everything from byte 7 on.
                Table t = table(device, type, m[6] & 0xFF);
                if (t == null || !t.blocks.containsKey(block))
                    return new byte[] { (byte) NAK };
                byte[] data = Arrays.copyOfRange(m, 7, m.length);
                // the table keeps its own name
                System.arraycopy(text(t.name, 8), 0, data, 4, 8);
                t.blocks.put(block, data);
                return ack(new byte[0]);
            }
            case CcnClientHelper.CMD_FORCE_VARIABLE:
            case CcnClientHelper.CMD_AUTO_VARIABLE:
            {
                // Variable number big-endian in bytes 1 and 2, level in byte 3, and for a force
                // the float in bytes 4 to 7; a release passes 0, which force() does not store.
                int var = ((m[1] & 0xFF) << 8) | (m[2] & 0xFF);
                return force(device, p -> p.var() == var, String.valueOf(var), command == CcnClientHelper.CMD_FORCE_VARIABLE,
                        m[3] & 0xFF, command == CcnClientHelper.CMD_FORCE_VARIABLE ? ByteBuffer.wrap(m, 4, 4).getFloat() : 0);
            }
            case CcnClientHelper.CMD_FORCE_VARIABLE_BY_NAME:
            {
                // Level in byte 1, float in bytes 2 to 5, name in bytes 6 to 13; the release by
                // name has its name in bytes 2 to 9 instead.
                String name = new String(m, 6, 8, StandardCharsets.ISO_8859_1).trim();
                return force(device, p -> p.name().equals(name), name, true, m[1] & 0xFF, ByteBuffer.wrap(m, 2, 4).getFloat());
            }
            case CcnClientHelper.CMD_AUTO_VARIABLE_BY_NAME:
            {
                String name = new String(m, 2, 8, StandardCharsets.ISO_8859_1).trim();
                return force(device, p -> p.name().equals(name), name, false, m[1] & 0xFF, 0);
            }
            default:
                return new byte[] { (byte) NAK };
        }
    }

    /**
     * Finds the first point whose name and variable, read from a definition block, pass the
     * predicate; the predicate sees a Point holding only those two. A force stores the value and
     * sets the level byte, while a release keeps the value and clears the level byte. Each
     * accepted request is logged, e.g. "300=21.5@8" or "OAT auto@8".
     */
    private byte[] force(Device device, java.util.function.Predicate<Point> which, String what, boolean force, int level, float value)
    {
        for (Table t : device.tables)
        {
            byte[] defs = t.blocks.get(1);
            byte[] values = t.blocks.get(2);
            // Tables with nonzero flags, menu tables and tables lacking either block hold no
            // forceable points.
            if (t.flags != 0 || defs == null || values == null || t.type == CcnTable.TYPE_MENU)
                continue;
            for (int i = 0; i < (defs[0] & 0xFF); i++)
            {
                // For point 2, the definition starts at 108, with flags at 143 and the variable at
                // 144 and 145; its value entry starts at 24, and its level byte is at 29.
                int at = 12 + i * 48;
                String name = new String(defs, at, 8, StandardCharsets.ISO_8859_1).trim();
                int var = ((defs[at + 36] & 0xFF) << 8) | (defs[at + 37] & 0xFF);
                if (!which.test(new Point(name, "", 0, 0, 0, var, 0, 0, 0, 0)))
                    continue;
                // The first match decides: a matching point with flag bit 0 clear is refused
                // without searching further.
                if ((defs[at + 35] & 1) == 0)
                    return new byte[] { (byte) NAK };
                if (force)
                    System.arraycopy(ByteBuffer.allocate(4).putFloat(value).array(), 0, values, 12 + i * 6, 4);
                values[12 + i * 6 + 5] = (byte) (force ? level : 0);
                device.forces.add(what + (force ? "=" + value : " auto") + "@" + level);
                return ack(new byte[0]);
            }
        }
        return new byte[] { (byte) NAK };
    }

    /**
     * Puts a zero status byte before the block data.
     */
    private static byte[] withStatus(byte[] block)
    {
        byte[] data = new byte[1 + block.length];
        System.arraycopy(block, 0, data, 1, block.length);
        return data;
    }

    /**
     * Returns the first table with this type and instance, or null.
     */
    private static Table table(Device device, int type, int instance)
    {
        for (Table t : device.tables)
            if (t.type == type && t.instance == instance)
                return t;
        return null;
    }

    private static byte[] find(Device device, int type, int instance, int block)
    {
        Table t = table(device, type, instance);
        return t == null ? null : t.blocks.get(block);
    }

    /** Block 0 of type 0, the device table, and block 1, the table directory. */
    private static byte[] deviceBlock(Device device, int block)
    {
        // Device table: a header with count 1, then the model (8), a description made from the
        // name (24), the model with "-100" added (16), two fixed bytes, a 4-byte big-endian
        // integer and a final zero.
        if (block == 0)
        {
            ByteArrayOutputStream out = header(1, 0, 0, device.name);
            out.writeBytes(text(device.model, 8));
            out.writeBytes(text(device.name + " controller", 24));
            out.writeBytes(text(device.model + "-100", 16));
            out.writeBytes(new byte[] { 0, 3 });
            out.writeBytes(ByteBuffer.allocate(4).putInt(38400).array());
            out.write(0);
            return out.toByteArray();
        }
        // Any other block of type 0 is refused with NAK.
        if (block != 1)
            return null;
        // Directory: one 12-byte entry per table, in the order the tables were added: type
        // big-endian, instance, flags, and the name padded to 8.
        ByteArrayOutputStream out = header(device.tables.size(), 1, 0, "TABLES");
        for (Table t : device.tables)
        {
            out.write(t.type >> 8);
            out.write(t.type);
            out.write(t.instance);
            out.write(t.flags);
            out.writeBytes(text(t.name, 8));
        }
        return out.toByteArray();
    }

    @Override
    public void close()
    {
        // Closing the socket unblocks receive() so serve() returns; the join waits at most 2
        // seconds and, if interrupted, keeps the interrupt status.
        socket.close();
        try
        {
            thread.join(2000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
