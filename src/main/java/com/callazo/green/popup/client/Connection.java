/*
 * Keeps a client connected to a server over a socket carrying Java object streams, and reconnects
 * from a background thread. A call to connect stores the target and wakes that thread. The thread
 * opens the socket and runs a handshake, which may reject the client or deliver an update file. It
 * then reads messages in a loop and hands each one to the MainFrame listener. On protocol revision
 * 2 or later, a timed event sends CHECK_ALIVE probes when outgoing traffic has been idle, and
 * closes the socket if no ACK comes back; closing the socket is what ends the read loop. The
 * reading thread and the timed event share lastMessageSendTime, receivedCheckAliveAck and its
 * lock.
 */
package com.callazo.green.popup.client;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.popup.ConnectionConstants;
import com.callazo.green.popup.protocol.AlarmConnect;
import com.callazo.green.popup.protocol.AlarmConnectResponse;
import com.callazo.green.popup.protocol.AlarmMessage;
import com.callazo.green.popup.protocol.CheckAlive;
import com.callazo.green.popup.protocol.MessageAck;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Date;

public class Connection {
    private final static CJTrace trace = new CJTrace(Connection.class);

    /**
     * Wait in milliseconds before retrying after a failed connect attempt.
     */
    private static final int RETRY_TIME = 60000;
    /**
     * Wait in milliseconds before reconnecting after an established session ends; this also paces
     * the idle loop while no host is set.
     */
    private static final int LOST_TIME = 5000;

    private MainFrame listener;
    private Socket socket;
    private String host;
    private int port;
    private String user;
    private int protocolRev;
    /**
     * Replaced by the server's salt array after a handshake that is neither rejected nor an
     * update.
     */
    private byte []salt = new byte[0];     // start with an empty salt
    /**
     * Every send updates this, so probes are skipped while other traffic flows. Both the reading
     * thread and the timed event write it.
     */
    private long lastMessageSendTime;
    /**
     * Read and written only while holding waitForCheckAliveAck.
     */
    private boolean receivedCheckAliveAck;
    private final Object waitForCheckAliveAck = new Object();

    /**
     * Tells the listening thread how long to wait before the next attempt, or whether to stop.
     */
    private enum CONNECT_FAILURE_TYPE {
        CANT_CONNECT,
        LOST_CONNECTION,
        SHUTDOWN_CONNECTION
    }

    public Connection(MainFrame listener) {
        this.listener = listener;


        Thread listenThread = new Thread("Connection Listening Thread") {
            public void run() {
                // The thread holds this monitor for its whole life except inside wait. So the
                // synchronized block in connect only runs while the thread is waiting, and the
                // notify there cuts that wait short.
                synchronized (Connection.this) {
                    CONNECT_FAILURE_TYPE failureType = CONNECT_FAILURE_TYPE.LOST_CONNECTION;
                    while(true) {
                        // Until the first connect, host is null, so the loop just waits LOST_TIME
                        // again and again.
                        if (host != null) {
                            failureType = connectToServer();
                            // The thread ends here; after this, connect still stores a target and
                            // notifies, but no thread is left to act on it.
                            if(failureType == CONNECT_FAILURE_TYPE.SHUTDOWN_CONNECTION)
                                break;
                        }
                        try {
                            // For example, after a lost session the next attempt comes in 5 s, and
                            // after a refused socket it comes in 60 s, unless connect notifies
                            // sooner.
                            long delay = (failureType == CONNECT_FAILURE_TYPE.LOST_CONNECTION) ? LOST_TIME : RETRY_TIME;  // wait longer if there is a failure connecting
                            Connection.this.wait(delay);
                        } catch (InterruptedException e) {
                            // Interruption is only logged, and the loop goes on.
                            if (trace.on) trace.error("Interrupted while listening on the socket", e);
                        }
                     }
                }
            }
        };
        listenThread.start();
    }

    public void connect(String host, int port, String user) {
        // Keeps the current session when it already uses the same host, port and user.
        if (isConnected() && this.host.equals(host) && this.port == port && this.user.equals(user)) {
            return;
        }
        // Runs before taking the monitor. Closing the socket makes the blocked read throw
        // IOException, so connectToServer returns and the thread reaches wait, which releases the
        // monitor that the next block needs.
        disconnect();
        synchronized(this) {
            this.host = host;
            this.port = port;
            this.user = user;
            notify();
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /**
     * Called from connect, from the timed event and from connectToServer's finally block; nulling
     * socket makes isConnected false.
     */
    private void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                if (trace.on) trace.error("Error when closing the socket", e);
            }
            socket = null;
        }
    }

    /**
     * Returns CANT_CONNECT for I/O errors and failed updates, SHUTDOWN_CONNECTION for a rejection
     * or a received update, and LOST_CONNECTION after an established session ends. The finally
     * block stops probes and closes the socket on every path.
     */
    private CONNECT_FAILURE_TYPE connectToServer() {
        // This is our survival timer...if needed
        CheckAliveTimedEvent checkAlive = new CheckAliveTimedEvent();

        try {
            ObjectOutputStream oos;
            ObjectInputStream ois;
            try {
                // Assigned before the handshake, so isConnected is already true and disconnect can
                // close the socket mid-handshake.
                socket = new Socket(host, port);
                socket.setTcpNoDelay(true);
                // The output stream is created first because the ObjectInputStream constructor
                // blocks until it reads the peer's stream header.
                oos = new ObjectOutputStream(socket.getOutputStream());
                ois = new ObjectInputStream(socket.getInputStream());

                // Set the socket timeout here (ONLY need to do it once per time connected
                // as we might be reconnecting).  The ACK to a handshake request/check_alive
                // request should come back quick or something is broke.
                // NOTE: use WAIT_FOR_ACK_TIMEOUT
                socket.setSoTimeout(ConnectionConstants.WAIT_FOR_ACK_TIMEOUT);

                if(trace.detail) trace.info("Handshaking with server");
                performHandshake(oos, ois);

                // We have performed the handshake so we have a ready to use connection
                // to be heart beat checked.  So remove the timeout and start it up.
                socket.setSoTimeout(0);
            } catch (IOException e) {
                if (trace.on) trace.error("Error connecting to host", e);
                listener.connnectionFailed(host, e);
                return CONNECT_FAILURE_TYPE.CANT_CONNECT;
            } catch (HandshakeFailedException e) {
                // A downloaded update makes the listener exit and stops the listening thread.
                if (e.getReason() == HandshakeFailedException.REASON_UPDATE_RECEIVED) {
                    listener.exit(true);
                    return CONNECT_FAILURE_TYPE.SHUTDOWN_CONNECTION;
                } else {
                    if (trace.on) trace.error(e.getMessage(), e);
                    listener.connnectionFailed(e.getMessage());
                    if (e.getReason() == HandshakeFailedException.REASON_CONNECT_REJECTED)
                        return CONNECT_FAILURE_TYPE.SHUTDOWN_CONNECTION;
                    else
                        return CONNECT_FAILURE_TYPE.CANT_CONNECT;
                }
            }
            if (trace.general) trace.info("Connection to " + host + " acquired");
            if (trace.detail) trace.info("Using protocol revision " + protocolRev);
            // Kept so that the connectionLost notification names the host of this session.
            String acquiredHost = host;
            listener.connectionAcquired(acquiredHost);

            // Have not yet sent a message
            lastMessageSendTime = System.currentTimeMillis();
            // This is the timer event that will "ping" the server at 1 minute intervals if no
            // traffic has been going out.
            if(protocolRev >= 2) {                    // If the revision supports it, turn on heart beats
                checkAlive.start(oos);                // This will cause the first probe at 60 seconds
            }
            try {
                // Leaves only through IOException, for example when disconnect closes the socket
                // after a missed ACK or a new connect.
                while (true) {
                    listenToServer(oos, ois);
                }
            } catch (IOException e) {
                if (trace.on) trace.error("Connection to host lost", e);
                listener.connectionLost(acquiredHost, e);
            }
        } finally {
            if(trace.detail) trace.info("Disconnecting socket and exiting connectToServer()");
            // Stops probes so they are not written to the stream of a dead session.
            checkAlive.unschedule();
            disconnect();
        }
        return CONNECT_FAILURE_TYPE.LOST_CONNECTION;
    }

    private void performHandshake(ObjectOutputStream oos, ObjectInputStream ois) throws IOException, HandshakeFailedException {
        // The server speaks first with its revision; any value outside 1 to 3 is treated as 3, so
        // a 0 or a 7 becomes 3.
        protocolRev = ois.readInt();
        if (protocolRev < 1 || protocolRev > 3)
            protocolRev = 3; // max we expect to handle
        AlarmMessage msg = new AlarmConnect(protocolRev, CJProduct.getBuildVersion(), user);
        // Written with 0 as the revision argument, while every later message uses the negotiated
        // protocolRev.
        AlarmMessage.writeMessage(oos, msg, 0);

        AlarmConnectResponse responseMsg = (AlarmConnectResponse) AlarmMessage.readMessage(ois, protocolRev);
        // The response is ACKed before its code is checked, so rejections and updates are
        // acknowledged too.
        AlarmMessage.writeMessage(oos, new MessageAck(responseMsg.getType()), protocolRev);

        // Response codes other than 2 and 3 fall through to reading the salt.
        if (responseMsg.getResponseCode() == 2) {            // connection rejected
            throw new HandshakeFailedException(responseMsg.getRejectMessage(), HandshakeFailedException.REASON_CONNECT_REJECTED);
        }

        if (responseMsg.getResponseCode() == 3) {            // update sent by the server
            if (responseMsg.getUpdateFile() == null) {
                String errorMsg = "Error downloading update: " + responseMsg.getRejectMessage();
                throw new HandshakeFailedException(errorMsg, HandshakeFailedException.REASON_UPDATE_FAILED);
            } else {
                // Put the received update in the local 'update_on_restart' folder as
                // 'auto_from_server.update'.
                File updateDir = new File(CJProductDirectories.getBaseDir(), "update_on_restart");
                File destFile = new File(updateDir, "auto_from_server.update");
                // An older update is removed so that the rename can take its place; mkdirs creates
                // update_on_restart if it is missing.
                if (destFile.exists()) {
                    destFile.delete();
                }
                destFile.getParentFile().mkdirs();
                if (!responseMsg.getUpdateFile().renameTo(destFile)) {
                    String errorMsg = "Error downloading update: could not store update file";
                    throw new HandshakeFailedException(errorMsg, HandshakeFailedException.REASON_UPDATE_FAILED);
                }
                // Success is reported as an exception so that connectToServer makes the listener
                // exit.
                throw new HandshakeFailedException("Update downloaded", HandshakeFailedException.REASON_UPDATE_RECEIVED);
            }
        }

        // No exception thrown above...get the authenticated salt
        salt = responseMsg.getSaltArray();
    }

    private void listenToServer(ObjectOutputStream oos, ObjectInputStream ois) throws IOException {
        if(trace.verbose)trace.info("Waiting for message from server...");
        AlarmMessage m = AlarmMessage.readMessage(ois, protocolRev);
        if (trace.general) trace.info("Received " + m.getType() + " message from server");

        // An ACK of CHECK_ALIVE sets the flag under the lock and wakes the timed event waiting in
        // run.
        if(m.getType() == "MESSAGE_ACK") {
            String typeOfAck = ((MessageAck)m).getTypeOfAckedMessage();
            if(typeOfAck.equals("CHECK_ALIVE")) {
                synchronized(waitForCheckAliveAck) {
                    receivedCheckAliveAck = true;
                    waitForCheckAliveAck.notify();
                }
            }   else {
                if(trace.general) trace.info("Received ACK for unexpected message type (" + typeOfAck + ") from server");
            }
        } else if (m.requiresAck(protocolRev)) {
            // ACK any message that requires it.
            if (trace.verbose) trace.info("ACKing received message");
            AlarmMessage ack = new MessageAck(m.getType());
            AlarmMessage.writeMessage(oos, ack, protocolRev);
            // Counts as outgoing traffic, which postpones the next probe.
            lastMessageSendTime = System.currentTimeMillis();
        }
        // Every message, ACKs included, is also passed to the listener.
        listener.processIncomingMessage(m);
    }


    public byte[] getSalt() {
        return salt;
    }

    private class CheckAliveTimedEvent extends TimedEvent {
        private ObjectOutputStream oos;

        public String getName() {
            return "Check for server to be alive";
        }

        public void run() {
            // Only probe if nothing else has been sent to the server recently
            if(System.currentTimeMillis() >= lastMessageSendTime + ConnectionConstants.CHECK_ALIVE_INTERVAL - 10000) {
                synchronized(waitForCheckAliveAck) {
                    try {
                        if(trace.detail) trace.info("Sending CHECK_ALIVE probe at " + new Date(System.currentTimeMillis()));

                        // We need to send a ping to the server.  This requires an ACK to come back.
                        AlarmMessage msg = new CheckAlive();
                        AlarmMessage.writeMessage(oos, msg, protocolRev);
                        lastMessageSendTime = System.currentTimeMillis();
                        // The flag is reset while the lock is held, so the reading thread cannot
                        // record the ACK until wait releases the lock; an early reply is not lost.
                        receivedCheckAliveAck = false;
                        waitForCheckAliveAck.wait(ConnectionConstants.WAIT_FOR_ACK_TIMEOUT);
                    } catch (Exception e) {
                        if(trace.on) trace.error("Exception checking if server is alive", e);
                    }
                    if(receivedCheckAliveAck) {
                        if(trace.verbose) trace.info("Received ACK to CHECK_ALIVE at " + new Date(System.currentTimeMillis()));
                    } else {
                        if(trace.detail) trace.info("Timed out waiting for ACK to CHECK_ALIVE (at " + new Date(System.currentTimeMillis()) + "), disconnecting socket");
                        // Closing the socket ends the read loop; returning without rescheduling
                        // stops further probes.
                        disconnect();
                        return;
                    }
                }
            }
            // Setup the next time event
            long nextTime = lastMessageSendTime + ConnectionConstants.CHECK_ALIVE_INTERVAL;
            // The delay is at least 1000 ms and is truncated to whole units by /1000; a next time
            // 59400 ms away gives 59.
            int delay = (int)Math.max(nextTime - System.currentTimeMillis(), 1000);
            this.reschedule(delay/1000);
        }

        /**
         * The stream is stored for run, and the first run comes one interval later.
         */
        public void start(ObjectOutputStream oos) {
            this.oos = oos;
            schedule(ConnectionConstants.CHECK_ALIVE_INTERVAL/1000);
        }
    }

    /**
     * The reason code tells connectToServer whether to retry, stop, or exit for an update.
     */
    private static class HandshakeFailedException extends CJException {
        private static final int REASON_CONNECT_REJECTED = 1;
        private static final int REASON_UPDATE_FAILED = 2;
        private static final int REASON_UPDATE_RECEIVED = 3;

        private int reason;

        public HandshakeFailedException(String msg, int reason) {
            super(msg);
            this.reason = reason;
        }

        public int getReason() {
            return reason;
        }
    }
}
