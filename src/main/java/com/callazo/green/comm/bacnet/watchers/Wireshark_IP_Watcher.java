/*
 * Writes traffic as an Ethernet-type pcap capture, wrapping each packet in made-up Ethernet, IPv4
 * and UDP headers. start_watcher creates or opens the file from setFilepath and setFilename and
 * writes the global header; watch_packet then appends one record per packet until end_watcher
 * closes the stream. assemblePacketHeader turns the Address objects into 6-byte address-plus-port
 * arrays, falling back to defaults set by setDefaultAddress, and wireshark_packet_datagram_header
 * lays them into a 42-byte header. Broadcast BACnet packets keep the default_subnet destination
 * address and take only a port from the destination.
 */
package com.callazo.green.comm.bacnet.watchers;

import com.callazo.green.comm.bacnet.ITrafficWatcher;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.Packet;
import com.callazo.green.common.CJTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Wireshark_IP_Watcher implements ITrafficWatcher {

    private static final CJTrace trace = new CJTrace(Wireshark_IP_Watcher.class);

    private static final int IPV4_FRAME_SIZE = 20;
    /**
     * 20 + 8 + 14 = 42 bytes precede the payload in each record.
     */
    public static final int IPV4_HEADER_SIZE = IPV4_FRAME_SIZE   // IPV4 HEADER
                                                + WatcherCommon.UDP_FRAME_SIZE        // UPD FRAME
                                                + WatcherCommon.ETH2_FRAME_SIZE;      // ETHERNET HEADER

    /**
     * Null before start_watcher and after a successful end_watcher; watch_packet then drops
     * packets.
     */
    OutputStream out;
    String filepath, filename;
    int dl_type = 1; //ethernet
    /**
     * Source address used when a packet's source lacks one; replaced by setDefaultAddress.
     */
    byte[] default_address = {0, 0, 0, 0};
    /**
     * Port, high byte first, given to arrays that carry no port bytes.
     */
    byte[] default_port = {(byte) 0xBA, (byte) 0xC0};
    /**
     * Four destination address bytes then two port bytes; setDefaultAddress rewrites only the
     * first four.
     */
    byte[] default_subnet = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xBA, (byte) 0xC0};

    /**
     * A mac of 4 or more bytes becomes default_address itself, not a copy; port 0 keeps the
     * current port; subnet must be non-null, and a mask of 4 or more bytes turns into a broadcast
     * address.
     */
    public void setDefaultAddress(byte[] mac, int port, byte[] subnet){
        if(mac.length >= 4)
            default_address = mac;

        if(port != 0)
            default_port = WatcherCommon.shortToByteArray((short)port);

        if(subnet.length >= 4) {
            byte[] mask = new byte[4];
            for(int i = 0; i < mask.length; i++)
            {
                mask[i] = (byte)((byte)(~subnet[i] & 0xFF) | default_address[i]);
            }
            System.arraycopy(mask, 0, default_subnet, 0, mask.length);
        }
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

    /**
     * len gains the 28 IPv4 and UDP header bytes: a 100-byte payload gives total length 128 and
     * UDP length 108.
     */
    private byte[] wireshark_packet_datagram_header(byte[] dest, byte[] source, int len) {
        len += IPV4_FRAME_SIZE + WatcherCommon.UDP_FRAME_SIZE;

        byte[] lpBuffer = new byte[WatcherCommon.ETH2_FRAME_SIZE + IPV4_FRAME_SIZE + WatcherCommon.UDP_FRAME_SIZE];    /* pdu to be written */
        int pktlen = 0;

        //Ethernet framing
        for (int i = 0; i < 6; i++) {
            // Both MAC addresses stay zero; EtherType 0x0800 marks IPv4.
            lpBuffer[i] = (byte) 0x00;
        }

        for (int i = 6; i < 12; i++) {
            lpBuffer[i] = (byte) 0x00;
        }

        pktlen = 12;
        pktlen = WatcherCommon.addShortToArray((short) 0x0800, lpBuffer, pktlen);

        //IPv4 Headers
        lpBuffer[pktlen++] = (byte) 0x45;   //version 4, header length 5
        lpBuffer[pktlen++] = (byte) 0x00;   //DSCP

        // Total length covers the IPv4 header, UDP header and payload.
        pktlen = WatcherCommon.addShortToArray((short) len, lpBuffer, pktlen);

        pktlen = WatcherCommon.addShortToArray((short) 0x3B5C, lpBuffer, pktlen);   //random identification field
        lpBuffer[pktlen++] = (byte) 0x00;   //flags
        lpBuffer[pktlen++] = (byte) 0x00;   //fragment offset
        lpBuffer[pktlen++] = (byte) 0x40;   //TTL: 64
        lpBuffer[pktlen++] = (byte)0x11;    //Protocol: UDP
        // Header checksum left zero.
        pktlen = WatcherCommon.addShortToArray((short)0x00, lpBuffer, pktlen);   //checksum

        //Source address
        for(int i = 0; i < 4; i++)
            lpBuffer[pktlen++] = source[i];

        //Dest address
        for(int i = 0; i < 4; i++)
            lpBuffer[pktlen++] = dest[i];

        //UDP headers
        if(source.length < 6) {
            // An array shorter than 6 bytes has no port, so default_port fills in.
            lpBuffer[pktlen++] = default_port[0];
            lpBuffer[pktlen++] = default_port[1];
        }else{
            lpBuffer[pktlen++] = source[4];
            lpBuffer[pktlen++] = source[5];
        }

        if(dest.length < 6) {
            lpBuffer[pktlen++] = default_port[0];
            lpBuffer[pktlen++] = default_port[1];
        }else{
            lpBuffer[pktlen++] = dest[4];
            lpBuffer[pktlen++] = dest[5];
        }

        //Need length in network order
        pktlen = WatcherCommon.addShortToArray((short) (len - IPV4_FRAME_SIZE), lpBuffer, pktlen); //actual datagram length
        // UDP checksum zero; pktlen ends at 42, the buffer length.
        pktlen = WatcherCommon.addShortToArray((short) 0x00, lpBuffer, pktlen); // checksum

        return lpBuffer;
    }

    public byte[] assemblePacketHeader(Address source, Address destination, Packet packet){
        int size = packet.getPacketSize();

        // Both sides start from the defaults, each with default_port.
        byte[] dest = new byte[]{default_subnet[0], default_subnet[1], default_subnet[2], default_subnet[3], default_port[0], default_port[1]};
        byte[] src = new byte[]{default_address[0], default_address[1], default_address[2], default_address[3],  default_port[0], default_port[1]};

        if(source != null){
            // The source MAC replaces the default; one shorter than 6 bytes is padded, e.g.
            // a,b,c,d becomes a,b,c,d plus default_port.
            src = source.getMacAddress();
            if(src.length < 6) {
                src = new byte[6];
                if(source.getMacAddress().length >= 4)
                    System.arraycopy(source.getMacAddress(), 0, src, 0, 4);
                else
                    System.arraycopy(default_address, 0, src, 0, 4);
                src[4] = default_port[0];
                src[5] = default_port[1];
            }

            // The destination port starts as the source's port; a destination address below may
            // overwrite it.
            dest[4] = src[4];
            dest[5] = src[5];
        }

        boolean broadcast = false;
        if(packet instanceof BACnetPacket){
            broadcast = ((BACnetPacket)packet).isBroadcast() || ((BACnetPacket)packet).isReceivedBroadcast();
        }

        if(destination != null){
            if(!broadcast) {
                // Non-broadcast: the whole destination MAC is copied over dest, so it must be at
                // most 6 bytes; a 4-byte one keeps the port taken from the source.
                if (destination.getMacAddress() != null)
                    System.arraycopy(destination.getMacAddress(), 0, dest, 0, destination.getMacAddress().length);
            }else{
                // Broadcast: the default_subnet address stays, and only a 6-byte MAC supplies the
                // port.
                if(destination.getMacAddress() != null && destination.getMacAddress().length == 6){
                    dest[4] = destination.getMacAddress()[4];
                    dest[5] = destination.getMacAddress()[5];
                }
            }
        }

        return wireshark_packet_datagram_header(dest, src, size);
    }

    @Override
    public synchronized void watch_packet(Address source, Address destination, Packet packet) {
        if (out == null) {
            return;
        }

        //assemble the wireshark packet header
        int size = packet.getPacketSize();
        // A 100-byte packet gives a record length of 142.
        byte[] pheader = WatcherCommon.wireshark_packet_time(size+ Wireshark_IP_Watcher.IPV4_HEADER_SIZE);
        byte[] header = assemblePacketHeader(source, destination, packet);
        byte[] data = packet.getData();

        try {
            out.write(pheader);
            out.write(header);
            out.write(data);
            // Flushing after each record keeps the file readable up to the last packet.
            out.flush();
        } catch (IOException e) {
            // A failed write is only logged with detail tracing on; the stream stays open.
            if (trace.detail) {
                trace.error("Watch packet failed to write to capture. " + e.getMessage());
            }
        }

    }

    @Override
    public void start_watcher() throws IOException {

        File filePathfile = new File(filepath);
        File file = WatcherCommon.openFile(filePathfile, filename);

        // FileOutputStream truncates an existing file, so each start begins a new capture.
        out = new FileOutputStream(file);
        byte[] wireshark_h = WatcherCommon.wireshark_header(dl_type);
        out.write(wireshark_h);
    }

    @Override
    public void end_watcher() {
        // out is cleared only after close succeeds.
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

    public static void main(String[] args){
        byte[] mask = {-1, -1, -1, 0};
        byte[] addr = {(byte)1, (byte)1, (byte)10, (byte)41};
        byte[] result = new byte[4];

        for(int i = 0; i < 4; i++)
        {
            result[i] = (byte)((byte)(~mask[i]& 0xFF) | addr[i]);

        }

        System.out.println("Result: "+result[0]+"."+result[1]+"."+result[2]+"."+(result[3] & (0xFF)));
    }
}
