package com.callazo.green.comm.bacnetsc.websocket.providers.bscs;

import com.callazo.green.comm.bacnetsc.websocket.BSWebSocketServer;
import com.callazo.green.comm.bacnetsc.websocket.common.Log;
import com.callazo.green.comm.bacnetsc.websocket.events.EventListener;
import com.callazo.green.comm.bacnetsc.websocket.events.EventLoop;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http.HttpServer;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http.IWebSocketListener;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http.WebSocket;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http.WebSocketUpgradeHandler;

import java.net.InetSocketAddress;

/**
 * This is the server object that listens on a socket and constructs a {@link BSCS_BSWebSocket} after
 * an incoming WebSocket connection has been completed.
 *
 */
public class BSCS_BSWebSocketServer extends BSWebSocketServer implements IWebSocketListener
{
    private static Log log = new Log(BSCS_BSWebSocketServer.class);

    private HttpServer server;

    // The EventListener that gets events for the sockets accepted by this server.
    private EventListener serverListener;
	private WebSocketUpgradeHandler upgradeHandler;

    /**
     * Shared by all servers and incremented without synchronization, so names are unique only
     * under single-threaded accepts.
     */
    private static int connectionNumber = 1;

   /**
    * Create a new {@code BSCS_BSWebSocketServer} with the give name.
    * It should be stopped with a call to {@link BSWebSocketServer#stop} when
    * it is no longer needed. When incoming sockets are created for an accepted connection,
    * they are given the supplied listener.
    * @param name The name of the server; it is also the name of the associated socket
    * @param serverListener The listener given to accepted sockets
    */
    public BSCS_BSWebSocketServer(String name, EventListener serverListener)
    {
    	log.info("Using BSCS Socket Server library.");
        this.name = name;
        this.serverListener = serverListener;
    }

    @Override
    public void start(InetSocketAddress bindAddress, String subprotocol)
    {
    	start(bindAddress, subprotocol, "/");
    }
    /**
     * Start listening on the server. If the server was already started, it is stopped first.
     * An existing HTTP server for the address is reused if there is one.
     *
     * @param bindAddress The address and port on which to listen
     * @param subprotocol The subprotocol to use
     * @param path The REST path to listen on
     *
     */
    @Override
    public void start(InetSocketAddress bindAddress, String subprotocol, String path)
    {
        // Restarting removes the previous upgrade handler before a new one is added.
        if (started)
        {
            stop();
        }
        stopped = false;

        //Try to find an existing HTTP server for this port. If none, start one.
        server = HttpServer.getInstanceServing(bindAddress);
        if (server == null)
        {
            // Only the exact string "true" enables auto-launch; a missing property defaults to
            // enabled.
            if (System.getProperty("websockets.autolaunchHttp", "true").equals("true"))
            {
                log.info("Launching an HTTP server for " + bindAddress);
                server = new HttpServer(name);
            } else
            {
                log.implementation("No HTTP server found for " + bindAddress + " and websockets.autolaunchHttp is false!");
                // Returns with started still false and no started event when no HTTP server may be
                // used.
                return;
            }
        }
        //Set the SSL options for the server (or another server over the same port)
        server.setSSLOptions(sslContext, clientValidation, enabledProtocols, enabledCipherSuites);
        //Add the required hook/handler to the server
        upgradeHandler = new WebSocketUpgradeHandler(subprotocol, path, this);
        server.addUpgradeHandler(upgradeHandler);

        // A shared HTTP server that is already running is not started again.
        if (!server.isStarted())
        	server.start(bindAddress);
        started = true;
       	EventLoop.emit(this, listener, EVENT_SERVER_STARTED);
    }

    /**
     * Stop the server by removing its upgrade handler from the HTTP server.
     */
    @Override
    public void stop()
    {
        log.info(name + " Stopping server");

        started = false;
        stopped = true;
        // Only the upgrade handler is removed; the HTTP server keeps running for other users of
        // the port.
        if (server != null)
        	server.removeUpgradeHandler(upgradeHandler);
    }

	/**
	 * Wraps the new WebSocket in a BSCS_BSWebSocket that receives its further events
	 */
	@Override
	public void onWebSocketOpen(WebSocket webSocket, String subprotocol, String path)
	{
		// The per-connection socket name is the server name plus "#" and a sequence number, e.g.
		// "hub#3".
		BSCS_BSWebSocket bsws = new BSCS_BSWebSocket(name+"#"+connectionNumber++, serverListener, webSocket);
		// Redirects later events for this connection to the wrapper, so the server's message and
		// close callbacks stay unused.
		webSocket.setListener(bsws);
		// Forwarded so the wrapper emits the server socket open event.
		bsws.onWebSocketOpen(webSocket, subprotocol, path);
	}
	
	/**
	 * This method should never be called since onWebSocketOpen creates a new BSCS_BSWebSocket
	 */
	@Override
	public void onWebSocketTextMessage(WebSocket webSocket, String text)
	{
		log.implementation(name+" onWebSocketTextMessage() should not be received by BSCS_BSWebSocketServer!");
	}

	/**
	 * This method should never be called since onWebSocketOpen creates a new BSCS_BSWebSocket
	 */
	@Override
	public void onWebSocketBinaryMessage(WebSocket webSocket, byte[] data)
	{
		log.implementation(name+" onWebSocketBinaryMessage() should not be received by BSCS_BSWebSocketServer!");
	}

	/**
	 * This method should never be called since onWebSocketOpen creates a new BSCS_BSWebSocket
	 */
	@Override
	public void onWebSocketClose(WebSocket webSocket, int closeCode, String closeReason)
	{
		log.implementation(name+" onWebSocketClose() should not be received by BSCS_BSWebSocketServer!");
	}
}
