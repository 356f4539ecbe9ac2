package com.callazo.green.comm.bacnet.watchers;

import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.IOException;

/**
 * Shared helpers that write the pcap global header and the per-record header, with all multi-byte
 * values in big-endian order.
 */
public class WatcherCommon {

    private static final CJTrace trace = new CJTrace(WatcherCommon.class);

    /**
     * Sizes of the synthetic UDP and Ethernet II headers placed in front of each captured payload.
     */
    public static final int UDP_FRAME_SIZE = 8;         //in bytes
    public static final int ETH2_FRAME_SIZE = 14;       //in bytes

    /*
    Returns the file in the given directory, creating it if it does not exist yet.
     */
    public static File openFile(File path, String filename) throws IOException {
        // The file is created when missing but never truncated here; FileOutputStream does the
        // truncating when the caller opens it.
        File file = null;
        try {
            file = new File(path, filename);
            if (!file.exists()) {
                boolean created = file.createNewFile();
                // createNewFile returns false if another process created the file after the exists
                // check, so this also fails on that race.
                if (!created) {
                    throw new IOException("Could not create file." + file.getAbsolutePath());
                }
            }
            return file;
        } catch (IOException io) {
            if (trace.on) {
                trace.error("Could not open " + filename + " : " + io.getMessage());
            }
            throw io;
        }
    }

    static byte[] shortToByteArray(short value) {
        byte[] xs = new byte[2];
        // i counts up from 0 while n counts down, so the high byte lands first (big-endian):
        // 0x1234 gives {0x12, 0x34}.
        for (int i = 0, n = xs.length - 1; n >= 0; n--, i++) {
            xs[i] = (byte) (value >> (8 * n));
        }
        return xs;
    }

    static byte[] intToByteArray(int value) {
        byte[] xs = new byte[4];
        // Same big-endian order as shortToByteArray: 0xA1B2C3D4 gives {A1, B2, C3, D4}.
        for (int i = 0, n = xs.length - 1; n >= 0; n--, i++) {
            byte b = (byte) (value >> (8 * n));
            xs[i] = b;
        }
        return xs;
    }

    /*
    Utility function for adding integers to packet headers. Adds value to the
    array at destStart. destStart will be incremented by the number of bytes
    used by value and the new index will be returned.
    */
    static int addIntToArray(int value, byte[] buffer, int destStart) {
        // The caller has to leave 4 free bytes at destStart, or arraycopy throws
        // IndexOutOfBoundsException.
        byte[] tmp = intToByteArray(value);
        System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
        return destStart + tmp.length;
    }

    static int addShortToArray(short value, byte[] buffer, int destStart) {
        byte[] tmp = shortToByteArray(value);
        System.arraycopy(tmp, 0, buffer, destStart, tmp.length);
        return destStart + tmp.length;
    }

    /**
     * Builds the 24-byte pcap global header: 4+2+2+4+4+4+4 bytes. Writing the magic number
     * big-endian makes readers treat every later field in the file as big-endian.
     */
    static byte[] wireshark_header(int dl_type) {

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
    static byte[] wireshark_packet_time(int frame_size) {
        // The second field is filled with microseconds derived from the millisecond clock, so
        // sub-second time in the capture has millisecond resolution.
        long time = System.currentTimeMillis();
        final int ts_sec = (int) (time / 1000L);               /* timestamp seconds */
        final int ts_usec = (int) ((time % 1000L) * 1000L);     /* timestamp microseconds */

        byte[] pheader = new byte[16];
        int pktlen = 0;

        pktlen = addIntToArray(ts_sec, pheader, pktlen);
        pktlen = addIntToArray(ts_usec, pheader, pktlen);
        // The captured length and the original length are equal, because every frame is written
        // out in full.
        pktlen = addIntToArray(frame_size, pheader, pktlen);
        pktlen = addIntToArray(frame_size, pheader, pktlen);

        return pheader;

    }
}
