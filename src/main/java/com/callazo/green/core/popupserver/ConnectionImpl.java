/*
 * Runs the server end of one alarm popup client socket, using Java object streams. The constructor
 * wraps the socket, and performHandshake then agrees on a protocol revision and either accepts the
 * client or sends it an update or a rejection. After a successful handshake, listenToClient reads
 * every incoming message on its own thread. It answers CHECK_ALIVE probes and, through the
 * waitForMessageAck monitor, wakes any thread blocked in sendMessageAndWaitForAck once the
 * matching MESSAGE_ACK arrives. sendMessageAndListenForAck reads acks straight off the stream
 * instead, and it is called only from performHandshake, before the listener starts.
 */
package com.callazo.green.core.popupserver;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.Operator;
import com.callazo.green.popup.protocol.AlarmConnect;
import com.callazo.green.popup.protocol.AlarmConnectResponse;
import com.callazo.green.popup.protocol.AlarmMessage;
import com.callazo.green.popup.protocol.MessageAck;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;

class ConnectionImpl implements Connection
{
    private static final CJTrace trace = new CJTrace(ConnectionImpl.class);

    private Socket               sock;
    private ObjectOutputStream   ostream;
    private ObjectInputStream    istream;
    /**
     * Set from the client's connect message and passed to every later read and write. It stays 0
     * until the handshake reads it.
     */
    private int                  protocolRev;

    private boolean              isBad52Release = false;
    private String               userId;
    private String               password;
    /**
     * Written by the handshake and by the listener thread on every received message, and read
     * through getLastMessageReceiptTime.
     */
    private long                 lastMessageReceiptTime;


    /**
     * Monitor that guards expectMessageAckForType. That field holds the type still awaiting an
     * ack, and it is null once the ack has arrived.
     */
    private final Object         waitForMessageAck      = new Object();
    private       String         expectMessageAckForType;


    ConnectionImpl(Socket socket)
        throws IOException
    {
        this.sock = socket;

        sock.setTcpNoDelay(true);
        sock.setSoLinger(true, 5); // make sure pending data gets sent on close, but give up eventually

        // Creating the output stream first sends its header. A peer that opens its streams in the
        // same order then finds a header waiting, so neither side blocks on the other's
        // ObjectInputStream constructor.
        ostream = new ObjectOutputStream  (sock.getOutputStream());
        istream = new ObjectInputStream   (sock.getInputStream ());
    }


    public boolean isBad52Release()
    {
    	return isBad52Release;
    }

    public boolean performHandshake(Map<String, File> clientUpdates)
        throws IOException
    {
        // A 5-second read timeout during the handshake makes a silent client end performHandshake
        // with an IOException instead of blocking forever.
        sock.setSoTimeout(5000);

        // send the highest protocol revision that we know how to talk
        ostream.writeInt(3);
        ostream.flush();

        // Revision 0 is used because the client's revision is not known until this message is
        // read.
        AlarmConnect connectMsg = (AlarmConnect)AlarmMessage.readMessage(istream, 0);

        protocolRev = connectMsg.getClientRev();
        userId      = connectMsg.getUserName();

        byte[] saltArray = new byte[] {} ;
        
        // If the operator lookup throws, the empty salt array is sent in the response.
        try
        {
            Operator clientUserOperator = Operator.getOperator(userId);
            saltArray = clientUserOperator.getSalt();
        } 
        catch (CJException e)
        {}
        
        isBad52Release = connectMsg.isBad52Release();
        
        // Only revisions 1 to 3 are accepted.
        if ((protocolRev >= 1) && (protocolRev <= 3))
        {
            final File clientUpdate = findUpdateForClient(clientUpdates, connectMsg.getBuild());
            // When an update exists, a separate thread streams it, waits for the ack and closes
            // the socket. Returning false tells the caller the connection is not established.
            if (clientUpdate != null)
            {
                if (trace.verbose) trace.info("Incoming connection can be updated (build is " + connectMsg.getBuild() + ")");
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            AlarmMessage msg = new AlarmConnectResponse(clientUpdate);
                            sendMessageAndListenForAck(msg);
                        }
                        catch(IOException e)
                        {
                            if (trace.on) trace.error("Error while sending update to client", e);
                        }

                        close();
                    }
                }, "StreamUpdateToAlarmPopupClient").start();

                return false;
            }

            AlarmMessage msg = new AlarmConnectResponse(saltArray);
            sendMessageAndListenForAck(msg);

            lastMessageReceiptTime = System.currentTimeMillis();

            // no read timeout once the connection is established
            sock.setSoTimeout(0);
            if (trace.detail) trace.info("Handshake successful, using protocol revision " + protocolRev);

            return true;
        }
        else
        {
            if (trace.verbose) trace.info("Incoming connection send unsupported protocol revision (" + protocolRev + "), closing connection");

            AlarmMessage msg = new AlarmConnectResponse("Client is using an unsupported protocol and needs to be updated.");

            // Forced to 3 so that the rejection is written in a revision this server can encode,
            // whatever the client sent.
            protocolRev = 3;
            sendMessageAndListenForAck(msg);
            close();
            return false;
        }
    }


    /**
     * Tries the exact build first, then wildcard keys made by dropping one trailing segment at a
     * time. For "5.2.1" it looks up "5.2.1", then "5.2.*", then "5.*", and returns null once no
     * dot is left.
     */
    private File findUpdateForClient(Map<String, File> clientUpdates, String clientBuild)
    {
        File file = clientUpdates.get(clientBuild);
        if (file != null)
            return file;

        do
        {
            int lastDotIdx = clientBuild.lastIndexOf('.');
            if (lastDotIdx == -1)
                return null;

            clientBuild = clientBuild.substring(0, lastDotIdx);
            file = clientUpdates.get(clientBuild + ".*");
        } 
        while(file == null);

        return file;
    }



    /**
     * Each close ignores its IOException. The socket is closed separately so it is closed even
     * when closing a stream throws.
     */
    public void close()
    {
        try
        {
            if (ostream != null) ostream.close();
            if (istream != null) istream.close();
        }
        catch(IOException e) {/* ignore */}
        try { if (   sock != null)    sock.close(); } catch(IOException e) {/* ignore */}
    }


    /**
     * The monitor is held across the write and the wait. wait releases it, so the listener can
     * enter and clear expectMessageAckForType. listenToClient must be running on another thread,
     * or every message that requires an ack times out after 5 seconds.
     */
    public void sendMessageAndWaitForAck(AlarmMessage msg) throws IOException
    {
        synchronized(waitForMessageAck)
        {
            expectMessageAckForType = msg.getType();
            AlarmMessage.writeMessage(ostream, msg, protocolRev);

            // only wait for a message ack if our client requires it for this type of message
            if (msg.requiresAck(protocolRev))
            {
                try
                {
                    // hopefully the message is acknowledged by the client very quickly
                    waitForMessageAck.wait(5000);
                }
                catch (InterruptedException e)
                {
                    if (trace.on) trace.error("Interrupted while waiting for message ack", e);
                }

                // expectMessageAckForType is nulled out by the listener when the client replies,
                // otherwise the wait timed out
                if (expectMessageAckForType != null)
                    throw new IOException("Timeout waiting for message acknowledgement from " + toString());
            }
        }
    }


    /**
     * Reads replies itself within a 5-second timer. Socket timeouts are retried until the timer
     * expires, and any other message read in the meantime is dropped.
     */
    private void sendMessageAndListenForAck(AlarmMessage msg)
            throws IOException
    {
        AlarmMessage.writeMessage(ostream, msg, protocolRev);

        // only wait for a message ack if our client requires it for this type of message
        if (msg.requiresAck(protocolRev))
        {
	        CJTimer timer = new CJTimer(5000);
	
	        while (!timer.expired())
	        {
	            AlarmMessage m;
	
	            try
	            {
	                m = AlarmMessage.readMessage(istream, protocolRev);
	            }
	            catch(SocketTimeoutException e)
	            {
	                continue;
	            }
	
	            // Types are compared with ==, the same as in listenToClient, so this relies on
	            // getType returning the same String instance as the literal.
	            if (m.getType() == "MESSAGE_ACK" &&
	                ((MessageAck)m).getTypeOfAckedMessage().equals(msg.getType()))
	                return;
	        }

	        throw new IOException("Timeout waiting for message acknowledgement from " + toString());
        }
    }



    /**
     * Blocks the calling thread and loops until an IOException is thrown, for example after
     * close() shuts the socket.
     */
    public void listenToClient()
    {
        try
        {
            while (true)
            {
                AlarmMessage m;

                if (trace.verbose) trace.info("Waiting for message from " + toString() + "...");

                m = AlarmMessage.readMessage(istream, protocolRev);

                if (trace.detail) trace.info("Recieved " + m.getType() + " message from " + toString());
                lastMessageReceiptTime = System.currentTimeMillis();

                if (m.getType() == "CHECK_ALIVE")
                {
                	if (trace.verbose) trace.info("ACKing CHECK_ALIVE probe at " + new Date(System.currentTimeMillis()));
                    AlarmMessage ack = new MessageAck(m.getType());
                    AlarmMessage.writeMessage(ostream, ack, protocolRev);
                }
                else
                if (m.getType() == "MESSAGE_ACK")
                {
                    String typeOfAck = ((MessageAck)m).getTypeOfAckedMessage();
                    synchronized(waitForMessageAck)
                    {
                        if (trace.verbose) trace.info("Received ACK for message of type " + typeOfAck +
                                " (expecting ACK for " + expectMessageAckForType + ")");
                        // An ack for any other type is ignored, which leaves the waiting sender to
                        // time out.
                        if (typeOfAck.equals(expectMessageAckForType))
                        {
                            // wake the thread waiting in sendMessageAndWaitForAck
                            expectMessageAckForType = null;
                            waitForMessageAck.notify();
                        }
                    }
                }
            }
        }
        catch(IOException e)
        {
                if (trace.on) trace.error("Connection to " + toString() + " lost", e);
        }
    }


    public int getProtocolRevision()
    {
        return protocolRev;
    }


    public long getLastMessageReceiptTime()
    {
        return lastMessageReceiptTime;
    }


    public String getUserId()
    {
        return userId;
    }


    public String getPassword()
    {
        return password;
    }

    /**
     * Returns the host address of the client as a string.
     * @return the host address of the client as a string.
     */
    public String getHostAddress()
    {
        // Used by toString, so every log line names the client as user@address.
        return sock.getInetAddress().getHostAddress();
    }

    public String toString()
    {
        return getUserId() + "@" + getHostAddress();
    }
}
