/*
 * Writes traffic as an Ethernet-type pcap capture, wrapping each packet in made-up Ethernet, IPv6
 * and UDP headers so a capture tool can decode it. start_watcher must run first: it creates or
 * opens the file set through setFilepath and setFilename and writes the global header, and
 * watch_packet drops packets until then and after end_watcher. For each packet,
 * assemblePacketHeader picks an 18-byte address-plus-port value for each side, from the Address
 * objects or from the fallbacks loaded by the two setters. wireshark_packet_datagram_header then
 * lays them into a 62-byte header, and the packet bytes follow unchanged.
 */
package com.callazo.green.comm.bacnet.watchers;

import com.callazo.green.comm.bacnet.ITrafficWatcher;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Wireshark_IPV6_Watcher implements ITrafficWatcher {

    private static final CJTrace trace = new CJTrace(Wireshark_IPV6_Watcher.class);

    /**
     * Length of an IPv6 address; address arrays here hold this plus two port bytes, 18 in all,
     * with the port in bytes 16 and 17.
     */
    private static final int MAX_MAC_ADDRESS_WITHOUT_PORT = 16;

    private static final int IPV6_FRAME_SIZE = 40;
    /**
     * Bytes written before the payload in each record: 40 + 8 + 14 = 62, the size of the buffer
     * built by wireshark_packet_datagram_header.
     */
    public static final int IPV6_HEADER_SIZE = IPV6_FRAME_SIZE   // IPV6 HEADER
                                                + WatcherCommon.UDP_FRAME_SIZE        // UPD FRAME
                                                + WatcherCommon.ETH2_FRAME_SIZE;      // ETHERNET HEADER

    /**
     * Null before start_watcher and after end_watcher; watch_packet checks it to drop packets.
     */
    OutputStream out;
    String filepath, filename;
    int dl_type = 1; //ethernet

    /**
     * Port bytes appended to a 16-byte source address; replaced by bytes 16 and 17 given to
     * setDefaultAddressAndPort.
     */
    private byte[] defaultPort = {(byte) 0xBA, (byte) 0xC2};
    /**
     * Port bytes appended to a 16-byte destination address; replaced by
     * setMulticastAddressAndPort.
     */
    private byte[] defaultMulticastPort = {(byte) 0xBA, (byte) 0xC2};
    private final byte[] defaultAddressAndPort = {

            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,

            (byte) 0xBA, (byte) 0xC2
    };

    private final byte[] defaultMulticastAddressAndPort = {

            (byte) 0xFF, 0x02,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,

            (byte) 0xBA, (byte)0xC0,
            (byte) 0xBA, (byte) 0xC2
    };


    /**
     * Fallback destination used when a packet's destination has no usable address; all zero until
     * setMulticastAddressAndPort runs.
     */
    private byte[] multicastAddressAndPort;
    /**
     * Fallback source, all zero until setDefaultAddressAndPort runs.
     */
    private byte[] unicastAddressAndPort;

    public Wireshark_IPV6_Watcher(){
        multicastAddressAndPort = new byte[MAX_MAC_ADDRESS_WITHOUT_PORT+2/*port*/];
        unicastAddressAndPort = new byte[MAX_MAC_ADDRESS_WITHOUT_PORT+2/*port*/];
    }

    /**
     * An 18-byte array is copied whole and its last two bytes also become defaultPort; null or any
     * other length loads the first 18 bytes of defaultAddressAndPort and leaves defaultPort as it
     * was.
     */
    public void setDefaultAddressAndPort(byte[] macAddress){
        if(macAddress == null || macAddress.length != 18){
            System.arraycopy(defaultAddressAndPort, 0, unicastAddressAndPort, 0, MAX_MAC_ADDRESS_WITHOUT_PORT+2);
        }else{
            System.arraycopy(macAddress, 0, unicastAddressAndPort, 0, MAX_MAC_ADDRESS_WITHOUT_PORT+2);
            defaultPort[0] = macAddress[16];
            defaultPort[1]= macAddress[17];
        }
    }

    /**
     * Same rule as the unicast setter, for the destination side; the array must not be null, since
     * its length is read without a check.
     */
    public void setMulticastAddressAndPort(byte[] macAddress){
        if(macAddress.length != 18){
            System.arraycopy(defaultMulticastAddressAndPort, 0, multicastAddressAndPort, 0, MAX_MAC_ADDRESS_WITHOUT_PORT+2);
        }else{
            System.arraycopy(macAddress, 0, multicastAddressAndPort, 0, MAX_MAC_ADDRESS_WITHOUT_PORT+2);
            defaultMulticastPort[0] = macAddress[16];
            defaultMulticastPort[1]= macAddress[17];
        }
    }


    @Override
    public void start_watcher() throws IOException {
        File filePathfile = new File(filepath);
        File file = WatcherCommon.openFile(filePathfile, filename);

        // FileOutputStream truncates an existing file, so each start begins a new capture; the
        // 24-byte global header must precede every record.
        out = new FileOutputStream(file);
        byte[] wireshark_h = WatcherCommon.wireshark_header(dl_type);
        out.write(wireshark_h);
    }

    @Override
    public synchronized void watch_packet(Address source, Address destination, Packet packet) {
        // Packets arriving before start_watcher or after end_watcher are dropped silently.
        if (out == null) {
            return;
        }

        //assemble the wireshark packet header
        byte[] pheader = WatcherCommon.wireshark_packet_time((packet.getPacketSize() + Wireshark_IPV6_Watcher.IPV6_HEADER_SIZE));
        byte[] header = assemblePacketHeader(source, destination, packet);
        byte[] data = packet.getData();

        try {
            out.write(pheader);
            out.write(header);
            out.write(data);
            // Flushing after each record keeps the file readable up to the last packet even if
            // end_watcher never runs.
            out.flush();
        } catch (IOException e) {
            // A failed write is logged only with detail tracing on; the record may be partly
            // written and the stream stays open.
            if (trace.detail) {
                trace.error("IPv6 Watcher failed to write to packet capture. " + e.getMessage());
            }
        }
    }

    /**
     * Closes the stream opened by start_watcher.
     */
    @Override
    public void end_watcher() {
        // Locking on this keeps close from running during a write in watch_packet; out is cleared
        // even when close fails, so later packets are dropped.
        synchronized (this) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (trace.detail) {
                        trace.error("IPv6 Watcher failed to close packet capture. " + e.getMessage());
                    }
                }
                out = null;
            }
        }
    }

    public void setFilepath(String filepath) { this.filepath = filepath; }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFullName() {
        return this.filepath + "/" + this.filename;
    }

    /**
     * Builds source and destination as 16 address bytes plus 2 port bytes and passes the payload
     * size on for the length fields.
     */
    public byte[] assemblePacketHeader(Address source, Address destination, Packet packet) {
        int size = packet.getPacketSize();

        byte[] dest = new byte[MAX_MAC_ADDRESS_WITHOUT_PORT+2/*port*/];
        byte[] src  = new byte[MAX_MAC_ADDRESS_WITHOUT_PORT+2/*port*/];

        //If we have an address use it. If not use the default unicast address
        if (source != null && source.getMacAddress() != null && (source.getMacAddress().length == 18 ||
                source.getMacAddress().length == MAX_MAC_ADDRESS_WITHOUT_PORT)) {
            System.arraycopy(source.getMacAddress(), 0, src, 0, source.getMacAddress().length);
            if ((source.getMacAddress().length == MAX_MAC_ADDRESS_WITHOUT_PORT)) {
                src[16] = defaultPort[0];
                src[17] = defaultPort[1];
            }
        } else {
            System.arraycopy(unicastAddressAndPort, 0, src, 0, MAX_MAC_ADDRESS_WITHOUT_PORT+2/*port*/);
        }

        if (destination != null && destination.getMacAddress() != null && (destination.getMacAddress().length == 18 ||
                destination.getMacAddress().length == MAX_MAC_ADDRESS_WITHOUT_PORT)) {
            System.arraycopy(destination.getMacAddress(), 0, dest, 0, destination.getMacAddress().length);
            // A 16-byte destination gets defaultMulticastPort, not defaultPort.
            if ((destination.getMacAddress().length == MAX_MAC_ADDRESS_WITHOUT_PORT)) {
                dest[16] = defaultMulticastPort[0];
                dest[17] = defaultMulticastPort[1];
            }
        } else {
            System.arraycopy(multicastAddressAndPort, 0, dest, 0, multicastAddressAndPort.length);
        }

        return wireshark_packet_datagram_header(dest, src, size);
    }

    /**
     * Fills 62 bytes: 14 Ethernet, 40 IPv6, 8 UDP. len arrives as the payload size and gains the
     * UDP header, so 100 becomes 108.
     */
    public byte[] wireshark_packet_datagram_header(byte[] dest, byte[] source, int len) {
        len += WatcherCommon.UDP_FRAME_SIZE;

        byte[] lpBuffer = new byte[WatcherCommon.ETH2_FRAME_SIZE + IPV6_FRAME_SIZE + WatcherCommon.UDP_FRAME_SIZE];    /* pdu to be written */
        int pktlen = 0;

        /*Ethernet Framing Begins*/
        for (int i = 0; i < 6; i++) {
            // Both MAC addresses stay zero; only the EtherType 0x86DD for IPv6 follows at offset
            // 12.
            lpBuffer[i] = (byte) 0x00;
        }

        for (int i = 6; i < 12; i++) {
            lpBuffer[i] = (byte) 0x00;
        }

        pktlen = 12;
        pktlen = WatcherCommon.addShortToArray((short) 0x86DD, lpBuffer, pktlen);

        /*IPV6 header begins*/
        lpBuffer[pktlen++] = (byte) 0x60;   //version 6
        // With the 0x60 before them, these four bytes hold version 6, traffic class 0 and a fixed
        // flow label, the same in every record.
        lpBuffer[pktlen++] = (byte) 0x00;
        lpBuffer[pktlen++] = (byte) 0xC0;
        lpBuffer[pktlen++] = (byte) 0x76;   //random flow label

        // IPv6 payload length leaves out the 40-byte IPv6 header but counts UDP: a 100-byte packet
        // writes 108.
        pktlen = WatcherCommon.addShortToArray((short) len, lpBuffer, pktlen);

        // Next header 17 marks UDP.
        lpBuffer[pktlen++] = (byte)0x11;            //this is for UDP (character 17)

        // Hop limit.
        lpBuffer[pktlen++] = (byte)0x40;          //64, default

        // Source address
        for(int i = 0; i < MAX_MAC_ADDRESS_WITHOUT_PORT; i++)
            lpBuffer[pktlen++] = source[i];

        // Dest address
        for(int i = 0; i < MAX_MAC_ADDRESS_WITHOUT_PORT; i++)
            lpBuffer[pktlen++] = dest[i];

        /*UDP header begins*/

        lpBuffer[pktlen++] = source[16];
        // Bytes 16 and 17 of each array become the UDP source and destination ports, high byte
        // first as stored.
        lpBuffer[pktlen++] = source[17];
        lpBuffer[pktlen++] = dest[16];
        lpBuffer[pktlen++] = dest[17];

        //Need length in network order

        pktlen = WatcherCommon.addShortToArray((short) len, lpBuffer, pktlen); //actual size of the things after the ipv6

        // UDP checksum
        WatcherCommon.addShortToArray((short) 0xFFFF, lpBuffer, pktlen);

        // The last call fills offsets 60 and 61, the end of the buffer, so its returned index is
        // not needed.
        return lpBuffer;
    }
}
