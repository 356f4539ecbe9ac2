/*
 * Receives UDP datagrams on one socket in a loop and hands them to a shared queue. Each pass takes
 * a wrapper from the DatagramPacketManager's broadcast or normal pool, blocks in receive, marks
 * broadcast packets and puts packets with a source address on recPackets, while failed receives
 * return the wrapper to the manager. Repeated errors end the thread, which then clears bAlive,
 * interrupts itself and closes the socket.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.protocol.datagrams.DatagramPacketManager;
import com.callazo.green.comm.bacnet.protocol.datagrams.DatagramPacketWrapper;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class UDPPacketReceivingThread extends Thread {

    private static final CJTrace trace = new CJTrace(UDPPacketReceivingThread.class);

    private AtomicBoolean bAlive = new AtomicBoolean(true);

    DatagramSocket socketUDP;
    boolean broadcastFlag = false;
    private final BlockingQueue<DatagramPacketWrapper> recPackets;
    private final DatagramPacketManager datagramPacketManager;

    public UDPPacketReceivingThread(final String name, final DatagramSocket socketUDP, final boolean broadcastFlag,
                                    final BlockingQueue<DatagramPacketWrapper> recPacketQueue, final DatagramPacketManager datagramPacketManager) {
        // Broadcast receivers get "broadcast" appended to their thread name.
        super(name + (broadcastFlag ? "broadcast" : ""));
        this.datagramPacketManager = datagramPacketManager;
        this.socketUDP = socketUDP;
        this.broadcastFlag = broadcastFlag;
        this.recPackets = recPacketQueue;
    }

    public boolean isBroadcast() {
        return this.broadcastFlag;
    }

    @Override
    public void run() {
        try {
            // Reset after each successful receive, so 100 failures in a row end the
            // thread.
            int tries = 100;

            // A null socket is only reported here; the loop still starts.
            if (socketUDP == null) {
                System.out.println("PacketSource socket is null.  Cannot listen for incoming packets.");
            }
            while (bAlive.get()) {

                DatagramPacketWrapper datagram = isBroadcast() ? datagramPacketManager.getBroadcast() : datagramPacketManager.get();
                try {
                    if (socketUDP == null)
                        System.out.println("PacketSource socket is null");
                    socketUDP.receive(datagram.getdPacket());
                    tries = 100;
                    if (isBroadcast()) {
                        datagram.broadcast(true);
                    }

                    if (datagram.getdPacket().getAddress() != null) {
                        recPackets.put(datagram);
                    }

                } catch (SocketTimeoutException ex) {
                    // A timeout is normal idle time: the wrapper goes back to the pool and the
                    // failure count is untouched.
                    datagramPacketManager.release(datagram);
                } catch (Throwable e) {
                    datagramPacketManager.release(datagram);
                    if (trace.general) trace.error("Throwable exception occurred: ", e);

                    // Matches the exception's exact text; a "socket closed" error while isClosed()
                    // is false is logged and skipped without sleeping or counting.
                    if (e.toString().equals("java.net.SocketException: socket closed") && !socketUDP.isClosed()) {
                        CommEnvironment.logError(4017, "Encountered SocketException: " + e.getMessage() + ". Ignoring because the socket is not closed");
                        continue;
                    }
                    // Once bAlive is false the error is neither delayed nor counted, and the loop
                    // exits at its next check.
                    if (bAlive.get()) {
                        String stackTrace = CJIO.traceToString(e);
                        CommEnvironment.logError(4017, "SocketException: " + e.getMessage() + "Thread: "
                                + Thread.currentThread().getName() + ", Stack Trace: " + stackTrace);
                        // pause for a second before the next attempt
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ee) {
                            // Restores the interrupt status that the interrupted sleep cleared.
                            Thread.currentThread().interrupt();
                        }

                        tries--;
                        if (tries == 0) {
                            // The hundredth failure in a row is rethrown to the outer handler,
                            // which ends the thread; with the one-second pause that is about 100
                            // seconds of errors.
                            throw e;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (trace.general) trace.error("Throwable exception occured thread ending " + e.toString());
            CommEnvironment.logError(4017, "Too many errors. DataLink layer ending. " + e.toString());
            bAlive.set(false); // release resources
            this.interrupt();
            socketUDP.close();
        }

    }

    /**
     * Installs a new AtomicBoolean rather than setting the current one, so a reference taken
     * earlier from getbAlive does not see the change.
     */
    public void setbAlive(Boolean keepAlive) {
        this.bAlive = new AtomicBoolean(keepAlive);
    }

    protected AtomicBoolean getbAlive() {
        return bAlive;
    }
}
