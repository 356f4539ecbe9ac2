/*
 * Accepts socket connections from popup clients, handshakes each one against a table of client
 * update files, and serves every accepted client on its own thread while keeping it in a shared
 * connection list. startup must run before run, since it loads the update table and opens the
 * listening socket that run blocks on. shutdown closes that socket, which ends the accept loop,
 * and then closes every listed connection. Messages go out through sendToUser, which walks the
 * shared list, and a timed event closes clients that have stopped talking.
 */
package com.callazo.green.core.popupserver;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.popup.protocol.AlarmLoginSuccess;
import com.callazo.green.popup.protocol.AlarmMessage;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.manifest.Manifest;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmServer implements Runnable
{
    private static final CJTrace     trace            = new CJTrace(AlarmServer.class);
    private static final File        popupUpdatesDir  = new File(CJProductDirectories.getBaseDir(), "resources/core/popup_updates");

    private byte []                  ipAddress;
    private int                      port;

    private ServerSocket             mainSocket;
    private ListenerList<ConnectionImpl> connections   = new ListenerList<ConnectionImpl>();

    /**
     * Maps a supported build string to the update file that serves it; filled once in startup and
     * handed to every handshake.
     */
    private Map<String, File>        clientUpdates = new HashMap<String, File>();


    /**
     * A null address makes startup listen on all local addresses.
     */
    public AlarmServer(byte []address, int port)
    {
        this.ipAddress = address;
        this.port      = port;
    }


    public void startup()
	   throws IOException
    {
        // listFiles returns null when the directory is missing or unreadable, in which case no
        // updates are offered.
        File[] updateFiles = popupUpdatesDir.listFiles();
        if (updateFiles != null)
        {
            UpdateManager manager = UpdateManagerFactory.getSingletonInstance();

            for (File file : updateFiles)
            {
            	// Each file is read on its own so one unreadable update file is logged and skipped
            	// without stopping the scan.
            	try
            	{
	                Manifest manifest = manager.getTopManifestInUpdate(file);
	                for (String supportedBuild : manifest.getBuildsSupported())
	                {
	                    // When two files claim the same build, the one listed later wins and the
	                    // conflict is logged.
	                    File oldFile = clientUpdates.put(supportedBuild, file);
	                    if (oldFile != null)
	                        if (trace.on) trace.error("Multiple update files found that support build " + supportedBuild +
	                                ".  Using " + file.getPath() + " which conflicts with " + oldFile.getPath());
	                }
            	}
    			catch(Exception e)
    			{
    				if (trace.on) trace.error("Error reading update file", e);
    			}
            }
        }

        // With no address the socket binds to every local interface; otherwise it binds to the
        // given address with a backlog of 50.
        if (ipAddress == null)
            mainSocket = new ServerSocket(port);
        else
            mainSocket = new ServerSocket(port, 50, InetAddress.getByAddress(ipAddress));
    }


    public void shutdown()
    {
        if (isStarted())
        {
            if (trace.general) trace.info("Shutting down the main listener socket");

            // Closing the socket makes the blocked accept in run throw, which ends the accept
            // loop.
            try { mainSocket.close();  }
            catch(IOException e)
            {
                if (trace.on) trace.error("Error shutting down main listener socket, ignoring", e);
            }

            // Cleared so isStarted reports false and a second shutdown does nothing.
            mainSocket = null;
            for (ConnectionImpl c : connections)
                c.close();

            if (trace.general) trace.info("Finished shutting down the main listener socket");
        }
    }


    public boolean isStarted()
    {
        return mainSocket != null;
    }


    public boolean sendToAll(AlarmMessage msg)
    {
        // A null user id matches every connection.
        return sendToUser(msg, null);
    }


    public boolean sendToUser(AlarmMessage msg, String userId)
    {
        // Stays false unless at least one matching client acknowledged the message.
        boolean foundOne = false;
        if (trace.detail) trace.info("Trying to send to user " + userId + " (" +
                connections.size() + " current client connections) message: " + msg);

        // Sends go one connection at a time, each waiting for its acknowledgement, so one slow
        // client delays the rest.
        for (ConnectionImpl c : connections)
            if (userId == null || userId.equalsIgnoreCase(c.getUserId()))
            {
                try
                {
                    if (trace.detail) trace.info("Sending to " + c);
                    c.sendMessageAndWaitForAck(msg);
                    foundOne = true;
                }
                catch(IOException e)
                {
                    if (trace.on) trace.error("Error sending message to " + c + ", closing connection", e);
                    // The loop carries on to other clients; removal from the list is left to the
                    // thread serving this connection.
                    c.close();
                }
            }
            else
                if (trace.verbose) trace.info("Not sending to " + c);

        if (trace.detail) trace.info("Finished sending to user " + userId + ", found one? " + foundOne);

        return foundOne;
    }


    /**
     * Gets the Connection objects for the currently-connected clients.
     * @return the Connection objects for the currently-connected clients.
     */
    public List<? extends Connection> getCurrentConnections()
    {
        // Copies the current listeners into a new list, so later connects and disconnects do not
        // change what the caller holds.
        Object[]              listeners = connections.getListeners();
        List<Connection> returnList = new ArrayList<Connection>();

        for(int i = 0; i < listeners.length; i++)
        {
            Connection listener = (Connection)  listeners[i];
            returnList.add(listener);
        }

        return returnList;
    }


    /**
     * Listens on the main socket for incoming connections from popup clients.
     */
    public void run()
    {
        while(true)
        {
        	// A fresh event is made for each accepted client and captured by that client's service
        	// thread.
        	DetectDeadClientsEvent detectDeadClients = new DetectDeadClientsEvent();
            ConnectionImpl conn = null;
            try
            {
                Socket client;
                try
                {
                    // block until we get an incoming socket from a client
                    client = mainSocket.accept();
                }
                catch(IOException e)
                {
                    // Returning here is the only way out of the loop.
                    return; // if we get an exception here, we're assuming we were asked to shutdown
                }

                conn = new ConnectionImpl(client);
                if (trace.detail) trace.info("Handshaking with incoming client: " + conn);
                // Only a successful handshake gets a service thread.
                if (conn.performHandshake(clientUpdates))
                {
                    final ConnectionImpl finalConn = conn;
                    if (trace.verbose) trace.info("Launching thread to service this client");

                    new Thread("AlarmServer listening to <" + conn + ">")
                    {
                        public void run()
                        {
                            // The connection joins the list from its own thread, so it becomes
                            // visible to sendToUser only once the thread is running.
                            connections.add(finalConn);
                            // These clients get an explicit login-success message; a failure to
                            // deliver it is ignored and service continues.
                            if(finalConn.isBad52Release())
                            {
                            	AlarmLoginSuccess alarmLoginSuccess = new AlarmLoginSuccess("Successfully logged into the server.");
                            	try
								{
									finalConn.sendMessageAndWaitForAck(alarmLoginSuccess);
								}
								catch(IOException e)
								{}
                            }
                            // The first live connection starts the dead-client check.
                            if (connections.size() == 1)
                            	detectDeadClients.schedule();
                            try
                            {
                                // Blocks for the life of the client; the finally block makes sure
                                // every exit closes the connection and drops it from the list.
                                finalConn.listenToClient();
                            }
                            finally
                            {
                                finalConn.close();
                                connections.remove(finalConn);
                                // With no connections left the periodic check is stopped.
                                if (connections.size() == 0)
                                    detectDeadClients.unschedule();
                            }
                        }
                    }.start();
                }
            }
            catch(Exception e)
            {
                // A failed handshake or thread start only drops this connection; the loop goes on
                // accepting others.
                if (trace.on) trace.error("Error while performing initial handshaking with incoming connection", e);
                if (conn != null)
                    conn.close();
            }
        }
    }


    /**
     * Periodically closes clients that have sent nothing for too long, then reschedules itself.
     */
    private class DetectDeadClientsEvent extends TimedEvent
    {
        /**
         * Two minutes in milliseconds.
         */
        private static final int DEAD_INTERVAL = 120000;


        public String getName()
        {
            return "Detect dead popup clients";
        }


        public void run()
        {
            // the latest time that a message must have been received from a live client,
            // with a little extra padding so a slow client gets a bit longer rather than not enough
            long mustHaveCommunicatedSince = System.currentTimeMillis() - DEAD_INTERVAL - 10000;

            long latestCommTime = 0;
            for(ConnectionImpl c : connections)
            {
                // Clients below protocol revision 2 are never timed out here and do not affect the
                // next delay.
                if (c.getProtocolRevision() >= 2)
                {
	                if (c.getLastMessageReceiptTime() < mustHaveCommunicatedSince)
	                {
	                    if (trace.general) trace.info("Killing " + c + " because last message receipt time was " +
	                        new Date(c.getLastMessageReceiptTime()) + " (was expecting message since " + new Date(mustHaveCommunicatedSince) + ")");
	                    // Closing here unblocks that client's listenToClient, whose finally
	                    // removes it from the list.
	                    c.close(); // if it's dead, this will wake up the thread that is listening to
	                            // the client and let that thread die
	                }
	                else
	                    latestCommTime = Math.max(latestCommTime, c.getLastMessageReceiptTime());
                }
            }

            // now reschedule, looking forward an interval from latestCommTime
            int delay = (int)Math.min((System.currentTimeMillis() + DEAD_INTERVAL) - latestCommTime, DEAD_INTERVAL);
            if (trace.verbose) trace.info("latestCommTime is " + new Date(latestCommTime) + ", rescheduling for " + (delay/1000) + " seconds from now");
            // Since latestCommTime is at most now, the min usually yields DEAD_INTERVAL: a last
            // message 30 s ago gives 150000 ms, capped to 120000, passed as 120. With no live
            // revision 2 client, latestCommTime is 0 and the result is likewise 120.
            reschedule(delay/1000);
        }
    }
}
