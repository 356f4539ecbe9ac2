package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.common.CJTrace;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * The BACnet point-to-point (ASHRAE 135 clause 10) state machines of a {@link BACnetDataLinkPTP}:
 * the connection state machine (csm: trigger sequence, connect, password check, disconnect,
 * heartbeat and inactivity), and the data frame exchange (DATA0/DATA1 alternation with
 * acknowledgement, retries and the peer's XON/XOFF flow control). Frames go out through the
 * serial link with DLE, XON and XOFF escaped; received frames come in through
 * csm.doConnectionStateMachine. A worker thread runs the timers and the transmit queue.
 */
public class PTPHelper
{
    private static final CJTrace trace = new CJTrace(PTPHelper.class);

    /** Time to wait for the answer to a trigger sequence or Connect-Request (T_conn_rqst, T_conn_rsp). */
    static final long T_CONN = 15000;
    /** Time to wait for the answer to a Disconnect-Request. */
    static final long T_DISCONN = 5000;
    /** Time to wait for the acknowledgement of a data frame. */
    static final long T_FRAME_ACK = 5000;
    /** Idle time after which a heartbeat is sent (T_heartbeat). */
    static final long T_HEARTBEAT = 15000;
    /** Time without any frame received after which the connection is dropped (T_inactivity). */
    static final long T_INACTIVITY = 60000;
    /** Retransmissions before giving up (N_retries). */
    static final int N_RETRIES = 3;

    /**
     * These three octets are escaped after the preamble, because the peer reads bare XON and XOFF
     * as flow control.
     */
    private static final byte DLE = 0x10;
    private static final byte XON_CHAR = 0x11;
    private static final byte XOFF_CHAR = 0x13;

    private final BACnetDataLinkPTP dataLink;
    private final String password;
    /**
     * Guards all connection and data state. It is shared by the worker, transmit and received
     * frames.
     */
    private final Object lock = new Object();

    /** The connection state machine. */
    final ConnectionStateMachine csm = new ConnectionStateMachine();

    /** Data frames (network messages) waiting to be sent while connected. */
    private final LinkedList<PTPPacket> txQueue = new LinkedList<PTPPacket>();
    /** The data frame sent and not yet acknowledged, or null. */
    private PTPPacket pendingFrame = null;
    /**
     * Alternates 0 and 1 and selects DATA0 or DATA1; it flips when a frame is acknowledged or
     * dropped.
     */
    private int txSequence = 0;
    /**
     * The type of the next new frame expected from the peer. A frame of the other type is a
     * repeat.
     */
    private int rxSequence = 0;
    private int txRetries = 0;
    private long txTime = 0;
    /**
     * Updated from the XON/XOFF of every acknowledgement and heartbeat. While false, no new frame
     * is started, but a pending frame is still retried.
     */
    private boolean peerReceiving = true;
    /**
     * Any frame or trigger sent resets this, so heartbeats go out only when the link is idle.
     */
    private long lastSent = 0;
    /**
     * Any frame received resets this, in any state.
     */
    private long lastReceived = 0;

    private Thread worker = null;
    /**
     * Volatile because stop runs on another thread.
     */
    private volatile boolean running = false;

    /**
     * @param dataLink the serial link the frames go through
     * @param password the password a calling peer must send, and the one sent when this side
     *                 calls; null or empty for none
     */
    public PTPHelper(BACnetDataLinkPTP dataLink, String password)
    {
        this.dataLink = dataLink;
        this.password = password;
    }

    public void start()
    {
        running = true;
        worker = new Thread("PTP " + dataLink.getName())
        {
            public void run()
            {
                while (running)
                {
                    synchronized (lock)
                    {
                        try
                        {
                            tick(System.currentTimeMillis());
                            // wait releases the lock. Example: transmit and received frames call
                            // notifyAll, so queued data goes out without waiting the full 100 ms.
                            lock.wait(100);
                        }
                        catch (InterruptedException e)
                        {
                            // stop interrupts the worker, so this ends the thread.
                            return;
                        }
                        catch (RuntimeException e)
                        {
                            // The exception is logged and the loop goes on, so one failing tick
                            // does not stop the timers.
                            if (trace.general) trace.error("PTP state machine error", e);
                        }
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

    public void stop()
    {
        running = false;
        synchronized (lock)
        {
            // Messages not yet sent are discarded. The connection state is left as it was.
            txQueue.clear();
            pendingFrame = null;
            lock.notifyAll();
        }
        if (worker != null)
            worker.interrupt();
        worker = null;
    }

    /**
     * Queues a network message for sending as a data frame; it goes out once the link is
     * connected and the peer accepts data.
     */
    public void transmit(PTPPacket packet)
    {
        synchronized (lock)
        {
            // Accepted in any state. tick sends only while connected, and a disconnect clears the
            // queue.
            txQueue.add(packet);
            lock.notifyAll();
        }
    }

    // ------------------------------------------------------------------ timers and sending

    /** Runs the timers; called with the lock held. */
    private void tick(long now)
    {
        csm.checkTimers(now);
        // Data frames and heartbeats go out only while connected.
        if (!csm.isConnected())
            return;
        if (pendingFrame != null)
        {
            // Each frame is sent once plus up to N_RETRIES resends, each followed by T_FRAME_ACK
            // of waiting. Example: 4 × 5 s, so a frame is dropped about 20 s after it was first
            // sent.
            if (now - txTime >= T_FRAME_ACK)
            {
                if (txRetries < N_RETRIES)
                {
                    txRetries++;
                    sendFrame(pendingFrame, now);
                    txTime = now;
                }
                else
                {
                    if (trace.general) trace.error("PTP data frame not acknowledged after " + N_RETRIES + " retries; dropped.");
                    pendingFrame = null;
                    // The sequence advances even on a drop, so the next frame uses the other type.
                    txSequence ^= 1;
                }
            }
        }
        else if (peerReceiving && !txQueue.isEmpty())
        {
            // Stop-and-wait: a new frame starts only when nothing is pending.
            PTPPacket msg = txQueue.removeFirst();
            // A new frame, so the frame type is set on it and not on the queued message.
            PTPPacket frame = new PTPPacket(msg.getData(), msg.dataLength);
            frame.frameType = txSequence == 0 ? PTPPacket.DATA0 : PTPPacket.DATA1;
            pendingFrame = frame;
            txRetries = 0;
            txTime = now;
            sendFrame(frame, now);
        }
        // The heartbeat always carries XON; this side always announces that it can receive.
        if (now - lastSent >= T_HEARTBEAT)
            sendFrame(PTPPacket.getHeartbeat(PTPPacket.XON), now);
    }

    /** Data received from the peer; acknowledges it and hands new data to the link. */
    private void receiveData(PTPPacket packet, long now)
    {
        int type = packet.getType();
        // The acknowledgement goes out before the sequence check. A repeated frame, whose earlier
        // acknowledgement was lost, is acknowledged again, so the peer stops retrying.
        sendFrame(PTPPacket.getAck(type, PTPPacket.XON), now);
        if (type != rxSequence)
        {
            if (trace.detail) trace.info("PTP duplicate DATA" + type + " acknowledged again");
            return;
        }
        // Example: when DATA0 is expected, it is delivered and DATA1 becomes expected; a resent
        // DATA0 is then only acknowledged.
        rxSequence ^= 1;
        // Point-to-point has a single peer, so every received frame gets the same source: network
        // 0 with a one-octet MAC.
        packet.setSourceAddress(new BACnetAddress(0, new byte[1]));
        dataLink.process(packet);
    }

    /** Acknowledgement or negative acknowledgement of our data frame. */
    private void receiveAck(PTPPacket packet, long now)
    {
        // Flow state is taken before the match check, so even a stale acknowledgement updates it.
        peerReceiving = packet.isXON();
        // An acknowledgement of the other type, or one arriving when nothing is pending, changes
        // nothing else.
        if (pendingFrame == null || !packet.typeMatches(txSequence))
            return;
        if (packet.isAck())
        {
            pendingFrame = null;
            txSequence ^= 1;
        }
        else if (txRetries < N_RETRIES)
        {
            // A NAK resends at once and counts toward the same N_RETRIES as timeouts.
            txRetries++;
            txTime = now;
            sendFrame(pendingFrame, now);
        }
        else
        {
            if (trace.general) trace.error("PTP data frame refused " + N_RETRIES + " times; dropped.");
            pendingFrame = null;
            txSequence ^= 1;
        }
    }

    /**
     * Both sides start with DATA0 after each connect. The queue is kept, so messages queued before
     * connecting are sent afterwards.
     */
    private void resetDataState()
    {
        pendingFrame = null;
        txSequence = 0;
        rxSequence = 0;
        txRetries = 0;
        peerReceiving = true;
    }

    private void sendFrame(PTPPacket frame, long now)
    {
        if (trace.detail) trace.info("OUT(PTP): " + frame.getFrameTypeAsString());
        // lastSent is updated after every frame to drive the heartbeat.
        sendRaw(escape(frame.getBytes()));
        lastSent = now;
    }

    private void sendTrigger(long now)
    {
        // The trigger goes out unescaped.
        sendRaw(BACnetDataLinkPTP.TRIGGER.getBytes());
        lastSent = now;
    }

    private void sendRaw(byte[] bytes)
    {
        Packet raw = new Packet(new Buffer(bytes));
        dataLink.send(raw);
    }

    /**
     * The preamble is sent as is; in the rest of the frame DLE, XON and XOFF are sent as DLE
     * followed by the octet with its high bit set.
     */
    static byte[] escape(byte[] frame)
    {
        // The extra 8 octets only size the buffer at the start; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 8);
        for (int i = 0; i < frame.length; i++)
        {
            byte b = frame[i];
            // Octets 0 and 1 are the preamble. Example: 0x10 becomes 0x10 0x90, and 0x13 becomes
            // 0x10 0x93.
            if (i >= 2 && (b == DLE || b == XON_CHAR || b == XOFF_CHAR))
            {
                out.write(DLE);
                out.write(b | 0x80);
            }
            else
                out.write(b);
        }
        return out.toByteArray();
    }

    private boolean passwordAccepted(PTPPacket connectResponse)
    {
        // With no password configured, any Connect-Response is accepted, including one without a
        // password.
        if (password == null || password.isEmpty())
            return true;
        // A response with no data is compared as an empty string, so it fails when a password is
        // set.
        String received = connectResponse.dataLength > 0 ? connectResponse.getPassword() : "";
        return password.equals(received);
    }

    // ------------------------------------------------------------------ connection state machine

    /**
     * The connection state machine: DISCONNECTED, OUTBOUND (we sent the trigger), INBOUND (we
     * answered a trigger with a Connect-Request), CONNECTED and DISCONNECTING.
     */
    class ConnectionStateMachine
    {
        static final int DISCONNECTED = 0;
        static final int OUTBOUND = 1;
        static final int INBOUND = 2;
        static final int CONNECTED = 3;
        static final int DISCONNECTING = 4;

        private int state = DISCONNECTED;
        private int retries = 0;
        private long timer = 0;
        /**
         * Sent in our Connect-Response when this side made the call; set by requestConnect.
         */
        private String outboundPassword = null;

        int getState()
        {
            synchronized (lock)
            {
                return state;
            }
        }

        public boolean isConnected()
        {
            synchronized (lock)
            {
                return state == CONNECTED;
            }
        }

        /**
         * DL-CONNECT.request: sends the trigger sequence and waits for the peer's Connect-Request.
         */
        public void requestConnect(String connectPassword)
        {
            synchronized (lock)
            {
                // Ignored in any other state, with no notification.
                if (state != DISCONNECTED)
                    return;
                long now = System.currentTimeMillis();
                outboundPassword = connectPassword;
                retries = 0;
                timer = now;
                state = OUTBOUND;
                sendTrigger(now);
            }
        }

        /**
         * The trigger sequence arrived: answers with a Connect-Request and waits for the
         * Connect-Response.
         */
        public void incomingConnect()
        {
            synchronized (lock)
            {
                if (state != DISCONNECTED)
                    return;
                long now = System.currentTimeMillis();
                retries = 0;
                timer = now;
                lastReceived = now;
                state = INBOUND;
                sendFrame(PTPPacket.getConnectReq(), now);
            }
        }

        /**
         * DL-DISCONNECT.request.
         */
        public void requestDisconnect()
        {
            synchronized (lock)
            {
                if (state != CONNECTED)
                    return;
                long now = System.currentTimeMillis();
                retries = 0;
                timer = now;
                state = DISCONNECTING;
                sendFrame(PTPPacket.getDisconnectReq(), now);
            }
        }

        /**
         * Handles a frame received from the peer.
         */
        public void doConnectionStateMachine(PTPPacket packet)
        {
            // The flags are set under the lock and acted on after it is released.
            boolean indicateConnect = false, confirmConnect = false, indicateDisconnect = false, confirmDisconnect = false;
            synchronized (lock)
            {
                long now = System.currentTimeMillis();
                // Every frame counts against the inactivity timer, whatever its type or state.
                lastReceived = now;
                switch (state)
                {
                    case DISCONNECTED:
                        if (packet.isConnectReq())
                        {
                            // A peer that saw our trigger after we gave up: accept the call.
                            sendFrame(PTPPacket.getConnectResp(password), now);
                            enterConnected(now);
                            indicateConnect = true;
                        }
                        else if (packet.isDisconnectReq())
                            sendFrame(PTPPacket.getDisconnectResp(), now);
                        break;
                    case OUTBOUND:
                        // Our trigger was answered. We send our password; the peer does the
                        // checking.
                        if (packet.isConnectReq())
                        {
                            sendFrame(PTPPacket.getConnectResp(outboundPassword), now);
                            enterConnected(now);
                            confirmConnect = true;
                        }
                        break;
                    case INBOUND:
                        if (packet.isConnectResp())
                        {
                            // Here this side was called, so the peer's password is checked.
                            if (passwordAccepted(packet))
                            {
                                enterConnected(now);
                                indicateConnect = true;
                            }
                            else
                            {
                                if (trace.general) trace.error("PTP connection refused: wrong password.");
                                sendFrame(PTPPacket.getDisconnectReq(), now);
                                // Back to DISCONNECTED at once, without waiting for the
                                // Disconnect-Response.
                                state = DISCONNECTED;
                            }
                        }
                        else if (packet.isDisconnectReq())
                        {
                            sendFrame(PTPPacket.getDisconnectResp(), now);
                            state = DISCONNECTED;
                        }
                        break;
                    case CONNECTED:
                        // A repeated Connect-Request is answered again without resetting the data
                        // state. A test request is echoed with its data.
                        if (packet.isData())
                            receiveData(packet, now);
                        else if (packet.isAck() || packet.isNak())
                            receiveAck(packet, now);
                        else if (packet.frameType == PTPPacket.HEARTBEAT_XON || packet.frameType == PTPPacket.HEARTBEAT_XOFF)
                            peerReceiving = packet.isXON();
                        else if (packet.frameType == PTPPacket.TEST_REQ)
                            sendFrame(PTPPacket.getTestResp(packet.dataLength > 0 ? (ASNBuffer) packet.getBuffer() : null), now);
                        else if (packet.isConnectReq())
                            sendFrame(PTPPacket.getConnectResp(password), now);
                        else if (packet.isDisconnectReq())
                        {
                            // The queue is discarded and the link is told only after the lock is
                            // released.
                            sendFrame(PTPPacket.getDisconnectResp(), now);
                            enterDisconnected();
                            indicateDisconnect = true;
                        }
                        break;
                    case DISCONNECTING:
                        if (packet.isDisconnectResp())
                        {
                            enterDisconnected();
                            confirmDisconnect = true;
                        }
                        else if (packet.isDisconnectReq())
                        {
                            sendFrame(PTPPacket.getDisconnectResp(), now);
                            enterDisconnected();
                            confirmDisconnect = true;
                        }
                        break;
                }
                // Wakes the worker, so a frame freed by an acknowledgement is followed at once by
                // the next one.
                lock.notifyAll();
            }
            // The link's notifications run outside the lock: they send through the net layer.
            if (indicateConnect) dataLink.DL_CONNECT_indication();
            if (confirmConnect) dataLink.DL_CONNECT_confirm();
            if (indicateDisconnect) dataLink.DL_DISCONNECT_indication();
            if (confirmDisconnect) dataLink.DL_DISCONNECT_confirm();
        }

        private void enterConnected(long now)
        {
            state = CONNECTED;
            resetDataState();
            lastReceived = now;
        }

        private void enterDisconnected()
        {
            state = DISCONNECTED;
            resetDataState();
            txQueue.clear();
        }

        /** Timeouts of the connection states; called by the worker with the lock held. */
        void checkTimers(long now)
        {
            switch (state)
            {
                case OUTBOUND:
                case INBOUND:
                    // Example: one send plus 3 resends, 15 s apart, gives up about 60 s after the
                    // first attempt.
                    if (now - timer >= T_CONN)
                    {
                        if (retries < N_RETRIES)
                        {
                            retries++;
                            timer = now;
                            if (state == OUTBOUND)
                                sendTrigger(now);
                            else
                                sendFrame(PTPPacket.getConnectReq(), now);
                        }
                        else
                        {
                            if (trace.general) trace.error("PTP connection could not be established.");
                            state = DISCONNECTED;
                        }
                    }
                    break;
                case DISCONNECTING:
                    // Example: 4 × 5 s; after about 20 s the link counts as disconnected and the
                    // disconnect is confirmed anyway.
                    if (now - timer >= T_DISCONN)
                    {
                        if (retries < N_RETRIES)
                        {
                            retries++;
                            timer = now;
                            sendFrame(PTPPacket.getDisconnectReq(), now);
                        }
                        else
                        {
                            enterDisconnected();
                            notifyLater(false);
                        }
                    }
                    break;
                case CONNECTED:
                    // The peer's heartbeats keep lastReceived fresh, so only a silent peer is
                    // dropped.
                    if (now - lastReceived >= T_INACTIVITY)
                    {
                        if (trace.general) trace.error("PTP peer silent for " + T_INACTIVITY / 1000 + " s; connection dropped.");
                        enterDisconnected();
                        notifyLater(true);
                    }
                    break;
                default:
                    break;
            }
        }

        /** Reports a disconnection found by a timer, from a separate thread (the lock is held here). */
        private void notifyLater(final boolean indication)
        {
            // checkTimers runs with the lock held, and the notifications send through the net
            // layer. They run on their own thread, just as doConnectionStateMachine makes them
            // after releasing the lock.
            Thread t = new Thread("PTP disconnect")
            {
                public void run()
                {
                    if (indication)
                        dataLink.DL_DISCONNECT_indication();
                    else
                        dataLink.DL_DISCONNECT_confirm();
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }
}
