package com.callazo.green.comm.bacnet.watchers;

import com.callazo.green.comm.bacnet.ITrafficWatcher;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes BACnet MS/TP frames as pcap records. Unlike WatcherCommon, its own helpers put the least
 * significant byte first.
 */
public class Wireshark_Serial_Watcher implements ITrafficWatcher {

    OutputStream out;
    String filepath, filename;
    int dl_type = 165; //MSTP

    public Wireshark_Serial_Watcher() {

    }

    public Wireshark_Serial_Watcher(int newdltype) {
        // The chosen link type is used. Link type 170 writes no MS/TP header and no CRC.
        this.dl_type = newdltype;
    }



    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFullName() {
        return this.filepath + "/" + this.filename;
    }


    //least significant byte first
    public static final byte[] shortToByteArray(short value) {
        byte[] xs = new byte[2];
        for (int n = xs.length - 1; n >= 0; n--) {
            // xs[n] takes byte n, so 0x1234 gives {0x34, 0x12}. Because the magic number is
            // written little-endian too, pcap readers read the whole file as little-endian.
            xs[n] = (byte) (value >> (8 * n));
        }
        return xs;
    }

    //least significant byte first
    public static final byte[] intToByteArray(int value) {
        byte[] xs = new byte[4];
        for (int n = xs.length - 1; n >= 0; n--) {
            xs[n] = (byte) (value >> (8 * n));
        }
        return xs;
    }

    /*
    Utility function for adding integers to packet headers. Adds value to the
    array at destStart. destStart will be incremented by the number of bytes
    used by value and the new index will be returned.
     */
    private int addIntToArray(int value, byte[] buffer, int destStart) {
        byte[] tmp = intToByteArray(value);
        System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
        return destStart + tmp.length;
    }

    private int addShortToArray(short value, byte[] buffer, int destStart) {
        byte[] tmp = shortToByteArray(value);
        System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
        return destStart + tmp.length;
    }

    private byte[] wireshark_header(int dl_type) {

        int magic_number = 0xA1B2C3D4;  /* magic number */
        short version_major = 2;        /* major version number */
        short version_minor = 4;        /* minor version number */
        int timezone = 0;               /* GMT to local correction */
        int sigfigs = 0;                /* accuracy of timestamps */
        int snaplen = 65535;            /* max length of captured packets, in octets */
        int network = dl_type;          /* data link type */
        int written = 0;
        byte[] lpBuffer = new byte[24];
        int pktlen = 0;

        pktlen = addIntToArray(magic_number, lpBuffer, pktlen);
        pktlen = addShortToArray(version_major, lpBuffer, pktlen);
        pktlen = addShortToArray(version_minor, lpBuffer, pktlen);
        pktlen = addIntToArray(timezone, lpBuffer, pktlen);
        pktlen = addIntToArray(sigfigs, lpBuffer, pktlen);
        pktlen = addIntToArray(snaplen, lpBuffer, pktlen);
        pktlen = addIntToArray(network, lpBuffer, pktlen);

        return lpBuffer;
    }

    /*
    These come before _each_ packet in the Wireshark file.
     */
    private byte[] wireshark_packet_time(int packet_size) {
        long time = System.currentTimeMillis();
        final int ts_sec = (int) (time / 1000L);               /* timestamp seconds */
        // The second field is filled with microseconds derived from the millisecond clock.
        final int ts_usec = (int) ((time % 1000L) * 1000L);     /* timestamp microseconds */

        // The 10 extra bytes are the 8-byte MS/TP header plus the 2-byte data CRC. For other link
        // types those bytes are not written, so the length is not raised.
        if (dl_type == 165)
            packet_size += 10;
        byte[] pheader = new byte[16];
        int pktlen = 0;

        pktlen = addIntToArray(ts_sec, pheader, pktlen);
        pktlen = addIntToArray(ts_usec, pheader, pktlen);
        pktlen = addIntToArray(packet_size, pheader, pktlen);
        pktlen = addIntToArray(packet_size, pheader, pktlen);

        return pheader;

    }

    private byte[] wireshark_packet_serial_header(byte dest, byte source, byte frametype, int len) {
        //MSSTP framing
        if (dl_type == 165) {
            byte[] header = new byte[8]; /* pdu to be written */

            // 0x55 0xFF is the MS/TP preamble; the "version" comment does not apply to it.
            header[0] = (byte) 0x55;

            header[1] = (byte) 0xFF; //version

            header[2] = frametype; //frametype
            header[3] = dest;
            header[4] = source;
            // The data length is big-endian here, unlike the pcap fields this class writes.
            header[5] = (byte) (len >> 8);   //msb
            header[6] = (byte) (len & 0xFF);        //lsb

            // A zero placeholder is written instead of a real header CRC.
            header[7] = (byte) 0x00; //header crc

            return header;
        } else {
            // For any other link type no framing bytes are written at all.
            byte[] header = new byte[0]; /* pdu to be written */
            return header;
        }
    }

    /*
    These are not CRC errors, we aren't currently implement CRC for the serial packets.
     */
    public synchronized void watch_packet(byte src, byte dest, byte frameType, Packet packet) {
        if (out == null) {
            return;
        }

        int size = packet.getPacketSize();

        byte[] pheader = wireshark_packet_time(size);
        byte[] header = wireshark_packet_serial_header(dest, src, frameType, size);
        byte[] data = packet.getData();
        byte[] dCRC = {(byte) 0x00, (byte) 0x00};

        try {
            out.write(pheader);
            out.write(header);
            out.write(data);
            if (dl_type == 165)
                out.write(dCRC);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void watch_packet(byte src, byte dest, byte frameType, byte[] data) {
        if (out == null) {
            return;
        }

        int size = data.length;
        // Frame types 128 and above carry a 2-byte vendor ID in front of the data, so the length
        // counts it too.
        if ((frameType & 0xFF) >= 128) {
            size += 2;
        }

        byte[] pheader = wireshark_packet_time(size);
        byte[] header = wireshark_packet_serial_header(dest, src, frameType, size);
        byte[] vendor = {(byte) 0x00, (byte) 0x18};
        byte[] dCRC = {(byte) 0x00, (byte) 0x00};

        try {
            out.write(pheader);
            out.write(header);
            if ((frameType & 0xFF) >= 128)
                out.write(vendor);
            out.write(data);
            if (dl_type == 165)
                out.write(dCRC);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void watch_packet(Address source, Address destination, Packet packet) {
        if (out == null) {
            return;
        }

        int size = packet.getPacketSize();

        byte[] pheader = wireshark_packet_time(size);
        byte dest = 0, src = 0, frametype = 0;
        if (destination != null)
            dest = destination.getMacAddress() == null ? (byte) 0xFF : destination.getMacAddress()[0];

        if (source != null)
            src = source.getMacAddress() == null ? (byte) 0xFF : source.getMacAddress()[0];

        byte[] header = wireshark_packet_serial_header(dest, src, frametype, size);
        byte[] data = packet.getData();
        byte[] dCRC = {(byte) 0x00, (byte) 0x00};

        try {
            out.write(pheader);
            out.write(header);
            out.write(data);
            if (dl_type == 165)
                out.write(dCRC);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void start_watcher() throws IOException {
        File filePathfile = new File(filepath);
        File file = openFile(filePathfile, filename);
        out = new FileOutputStream(file);
        byte[] wireshark_h = wireshark_header(dl_type);
        out.write(wireshark_h);
    }

    @Override
    public void end_watcher() {
        if (out == null) {
            return;
        }

        try {
            out.close();
            //set output to null now
            out = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File openFile(File path, String filename) throws IOException {
        File file = null;

        try {
            file = new File(path, filename);
            if (!file.exists()) {
                boolean created = file.createNewFile();
                if (!created) {
                    throw new IOException("Could not create file." + file.getAbsolutePath());
                }
            }

            return file;
        } catch (IOException io) {
            io.printStackTrace();
            throw io;
        }

    }

    public static void main(String[] args) {
        final long time = System.currentTimeMillis();
        final int ts_sec = (int) (time / 1000L);               /* timestamp seconds */
        // The mask is not a remainder by 1000, so this value is not the milliseconds.
        final int ts_usec = (int) (time & 0x003E418);

        System.out.println("Time: " + time);
        System.out.println("Seconds: " + ts_sec);
        System.out.println("Millis: " + ts_usec);
    }

}
