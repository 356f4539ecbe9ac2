/*
 * Runs a receive loop on a UDP socket, wrapping each datagram with a broadcast flag and putting it
 * on a blocking queue shared with the consumer. Timeouts are skipped. Other errors are logged and
 * followed by a one-second pause, and the thread ends after 100 consecutive failures, closing the
 * socket. The loop also stops once the alive flag reads false.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to handle UDP Listener threads
 */
public class UDPPacketReceivingThread extends Thread {

    private static final CJTrace trace = new CJTrace(UDPPacketReceivingThread.class);
    /**
     * 4096 bytes per receive; DatagramSocket truncates longer datagrams to the buffer.
     */
    protected static final int UDP_RECEIVED_DATA_PACKET_SIZE = 0x1000;
    /**
     * Read once when the class loads, using 150 if the property is absent.
     */
    protected static final int MAX_PACKETS_QUEUE_SIZE = CommEnvironment.getIntProperty("bacnet.ipv6.receive.queue.size", 150);

    private AtomicBoolean bAlive = new AtomicBoolean(true);
    DatagramSocket socketUDP;
    boolean broadcastFlag = false;
    private BlockingQueue<UDPDatagramPacket> recPackets;

    /**
     * The queue is expected to hold UDPDatagramPacket items, which the loop puts there.
     */
    public  UDPPacketReceivingThread(DatagramSocket socket, boolean broadcast, BlockingQueue packetQueue) {
        super("IPv6 Receive " + (broadcast ? "broadcast" : ""));
        socketUDP = socket;
        broadcastFlag = broadcast;
        recPackets = packetQueue;
        if (trace.on) {
            trace.info("Max queue size is: " + MAX_PACKETS_QUEUE_SIZE);
            trace.info("Max UDP receive size is: " + UDP_RECEIVED_DATA_PACKET_SIZE);
        }
    }

    public boolean isBroadcast() {
        return broadcastFlag;
    }

    @Override
    public void run() {
        try {
            // Reset after each successful receive, so 100 failures in a row end the thread.
            int tries = 100; // The number of times we will try before giving up and ending

            if (socketUDP == null) {
                System.out.println("PacketSource socket is null.  Cannot listen for incoming packets.");
            }

            while (bAlive.get()) {
                try {
                    // A new buffer for every receive, because a queued packet keeps its buffer and
                    // reusing one would overwrite data not yet consumed.
                    byte[] buffer = new byte[UDP_RECEIVED_DATA_PACKET_SIZE];
                    UDPDatagramPacket datagram = new UDPDatagramPacket(buffer, buffer.length);
                    if (socketUDP == null) {
                        System.out.println("PacketSource socket is null");
                    }
                    // Blocks until a datagram arrives or the socket's timeout fires.
                    socketUDP.receive(datagram.dPacket);
                    tries = 100;
                    if (isBroadcast()) {
                        datagram.setBroadcast(true);
                    }
                    // Only datagrams with a sender address are queued.
                    if (datagram.dPacket.getAddress() != null) {
                        // put blocks while the queue is full, so receiving pauses until the
                        // consumer takes a packet.
                        recPackets.put(datagram);
                    }

                } catch (SocketTimeoutException e) {
                    // timeout exception so ignore.
                } catch (Throwable e) {
                    if (trace.general)
                        trace.error("Throwable exception occurred: ", e);
                    // A "socket closed" error while the socket is still open is logged and skipped
                    // without the pause or the failure count.
                    if (e.toString().equals("java.net.SocketException: socket closed") && !socketUDP.isClosed()) {
                        CommEnvironment.logError(4017, "Encountered SocketException: " + e.getMessage() + ". Ignoring because the socket is not closed");
                        continue;
                    } // be sure to ignore these socket problems
                    // Once the alive flag is false, errors are dropped and the loop ends.
                    if (bAlive.get()) {
                        String stackTrace = CJIO.traceToString(e);
                        CommEnvironment.logError(4017, "SocketException: " + e.getMessage() + "Thread: " + Thread.currentThread().getName() + ", Stack Trace: " + stackTrace);
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (InterruptedException ee){
                            // Restores the interrupt status that sleep cleared.
                            Thread.currentThread().interrupt();
                        }
                        // After 100 errors in a row, each followed by a one second pause, the error
                        // is rethrown and the thread shuts down.
                        if (--tries == 0)
                            throw e;
                    }
                }
            }
        } catch (Throwable e) {
            if (trace.general)
                trace.error("Throwable exception occured thread ending " + e.toString());
            CommEnvironment.logError(4017, "Too many errors. DataLink layer ending. " + e.toString());
            // Marks the thread dead before closing the socket.
            bAlive.set(false);
            interrupt();
            socketUDP.close();

        }
    }


    /**
     * Pairs a received DatagramPacket with whether it came from the broadcast listener.
     */
    protected class UDPDatagramPacket {
        boolean broadcast = false;
        DatagramPacket dPacket;

        public UDPDatagramPacket(byte[] buf, int length) {
            dPacket = new DatagramPacket(buf, length);
        }

        public void setBroadcast(boolean value) {
            broadcast = value;
        }

        public boolean getBroadcast() {
            return broadcast;
        }
    }

    /**
     * Installs a new flag object holding the given value; the loop reads the bAlive field at the
     * top of each pass.
     */
    public void setbAlive(Boolean bAlive) {
        this.bAlive = new AtomicBoolean(bAlive);
    }

    /**
     * Returns the flag object currently in use, which callers can set in place.
     */
    protected AtomicBoolean getbAlive() {
        return this.bAlive;
    }

}
