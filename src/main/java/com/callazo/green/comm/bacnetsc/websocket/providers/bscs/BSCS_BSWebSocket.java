package com.callazo.green.comm.bacnetsc.websocket.providers.bscs;

import com.callazo.green.comm.bacnetsc.websocket.BSWebSocket;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocketServer;
import com.callazo.green.comm.bacnetsc.websocket.common.Log;
import com.callazo.green.comm.bacnetsc.websocket.events.EventListener;
import com.callazo.green.comm.bacnetsc.websocket.events.EventLoop;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http.IWebSocketListener;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http.WebSocket;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSession;

/**
 * {@code BSCS_BSWebSocket} provides a client or server socket that talks WebSocket using the BACnet subprotocol.
 *
 */
public class BSCS_BSWebSocket extends BSWebSocket implements IWebSocketListener
{
    private static final Log log = new Log(BSCS_BSWebSocket.class);

    private WebSocket webSocket;
    private final boolean isClient;
    private EventListener serverListener;

    
    /**
     * Constructs a server (accepting) BACnet WebSocket using a WebSocket connection to talk to a client that
     * has connected.
     * The accepting socket is attached to a provided listener. The socket must have already been accepted,
     * including all handshaking complete.
     * @param name The name of the socket
     * @param serverListener The event listener for this BacnetWebsocket
     * @param webSocket The established websocket connection
     */
    public BSCS_BSWebSocket(String name, EventListener serverListener, WebSocket webSocket)
    {
        this.name = name;
        this.serverListener = serverListener;
        this.listener = serverListener;
        this.webSocket = webSocket;
        isClient = false;

        log.trace("Creating server socket wrapper "+name+" on webSocket "+webSocket+" for "+serverListener);
    }


    /**
     * Constructs a client BACnet WebSocket. The {@link WebSocket} is created when
     * {@link #connect} is called.
     * @param name The name of the socket
     * @param listener The event listener for this client socket   
     */
    public BSCS_BSWebSocket(String name, EventListener listener)
    {
        this.name = name;
        this.listener = listener;
        this.isClient = true;

        log.trace("Creating client socket wrapper " + name + " for " + listener);
    }

    /**
     * Closes the WebSocket with the status and reason provided.
     * @param code The close status code, as described in RFC 6455
     * @param reason The close reason
     */
    @Override
    public void close(int code, String reason)
    {
        if (webSocket != null)
            webSocket.close(code, reason);
    }
    
    /**
     * Closes the WebSocket with status code 1000 (normal)
     */
    @Override
    public void close()
    {
        close(1000, "");
    }

    /**
     * Writes a message to the link. The message is encoded as BINARY AND EXACTLY as it appears in the buffer:
     * between the position and limit.
     * @param buf The buffer containing a message to be encoded.
     */
    @Override
    public void write(ByteBuffer buf)
    {
    	if (webSocket != null) {
    		int size = buf.remaining();
    		byte[] data = new byte[size];
    		// Reads the backing array directly, so the buffer must be array-backed with offset
    		// zero; the buffer's position is not advanced.
    		System.arraycopy(buf.array(), buf.position(), data, 0, size);
    		webSocket.write(data);
    	}
    }
    
    /**
     * Writes a binary message to the link.
     * @param bytes The byte array containing a message to be encoded.
     */
    @Override
    public void write(byte[] bytes)
    {
        if (webSocket != null)
            webSocket.write(bytes);
    }

    /**
     * Writes a string message to the link.
     * @param s The string containing a message to be encoded.
     */
    @Override
    public void write(String s)
    {
		if (webSocket != null)
        	webSocket.write(s);
    }

    /**
     * Returns true if the link is established
     */
    @Override
    public boolean isConnected()
    {
        return (webSocket != null && webSocket.isConnected());
    }
    /**
     * Returns true if the underlying WebSocket is closed, or if it was dropped after a close
     */
    @Override
    public boolean isClosed()
    {
        return (webSocket != null ? webSocket.isClosed() : closed);
    }

    @Override
    public boolean isClosedRemotely() {
        return webSocket != null && webSocket.isClosedRemotely();
    }

    @Override
    public int getCloseCode() {
        // Zero means no close code is available because there is no underlying WebSocket.
        return webSocket != null ? webSocket.getCloseCode() : 0;
    }

    @Override
    public String getCloseReason() {
        return webSocket != null ? webSocket.getCloseReason() : "";
    }


    /**
     * Returns the remote address to which the socket is connected
     * @return the socket address to which the WebSocket is connected, or null
     * if the remote side has not been established.
     */
    @Override
    public SocketAddress getRemoteAddress()
    {
    	return (webSocket != null ? webSocket.getRemoteAddress() : null);
    }
    
    /**
     * Returns the SSLSession associated with the socket, or null if the socket
     * is not secured with SSL.
     * @return An SSLSession associated with the socket, or null if not secured
     * with SSL.
     */
    @Override
    public SSLSession getSSLSession() {
    	return (webSocket == null ? null : webSocket.getSSLSession());
    }
    
	 /**
	  * Returns the subprotocol associated with the socket, or the empty string
	  * if the socket has no subprotocol
	  */
    @Override
    public String getSubProtocol() {
    	return (webSocket != null ? webSocket.getSubprotocol() : "");
    }

	/**
	 * Returns true if the socket has not been closed
	 */
	@Override
	public boolean isOpen()
	{
		// A socket that has never connected counts as open, since isClosed needs an existing
		// WebSocket or a recorded close.
		return !isClosed();
	}


	@Override
	public void connect(URI uri, String subprotocol, int timeout)
	{
		// Each connect replaces any previous WebSocket; callbacks from the old one then fail the
		// identity check and close this socket.
		webSocket = new WebSocket(name, this, subprotocol, sslContext, enabledProtocols, enabledCipherSuites);
		webSocket.setProxyHelper(proxyHelper);
		try
		{
			webSocket.connect(uri, timeout);
		}
		catch(IOException e)
		{
			log.error(name+" could not connect(): "+e.getMessage());
			// Connection failure is reported as a close event with code 4001 rather than thrown.
			EventLoop.emit(this, listener, EVENT_SOCKET_CLOSE, 4001, name+" could not connect: "+e.getMessage());
		}
	}
	
	@Override
	public void onWebSocketOpen(WebSocket ws, String subprotocol, String path)
	{
		// Events from a WebSocket other than the current one are rejected and the current socket
		// is closed.
		if (ws != webSocket)
		{
			log.implementation("misdirected client websocket");
			close();
			return;
		}

		if (isClient)
		{
			EventLoop.emit(this, listener, EVENT_SOCKET_OPEN);
		}
		else
		{
			// Server sockets report to the server listener and pass themselves and the request
			// path as arguments.
			EventLoop.emit(this, serverListener, BSWebSocketServer.EVENT_SERVER_SOCKET_OPEN, this, path);
		}

	}
	@Override
	public void onWebSocketTextMessage(WebSocket ws, String text)
	{
		if (ws != webSocket)
		{
			log.implementation("misdirected client websocket");
			close();
			return;
		}
		//We use BINARY. Don't accept text data for BACnet protocol
		webSocket.close(1007, "Text data not allowed");
		webSocket = null;
		closed = true;
		if (isClient)
		{
			EventLoop.emit(this, listener, EVENT_SOCKET_CLOSE, 1007, "Text not allowed.");
		}
		else
		{
			// The server close event carries no code or reason, only this socket.
			EventLoop.emit(this, serverListener, BSWebSocketServer.EVENT_SERVER_SOCKET_CLOSE, this);
		}
	}
	@Override
	public void onWebSocketBinaryMessage(WebSocket ws, byte[] data)
	{
		if (ws != webSocket)
		{
			log.implementation("misdirected client websocket");
			close();
			return;
		}
		if (isClient)
		{
			EventLoop.emit(this, listener, EVENT_SOCKET_MESSAGE, ByteBuffer.wrap(data));
		}
		else
		{
			EventLoop.emit(this, serverListener, BSWebSocketServer.EVENT_SERVER_SOCKET_MESSAGE, this, ByteBuffer.wrap(data));
		}
	}


	@Override
	public void onWebSocketClose(WebSocket ws, int closeCode, String closeReason)
	{
		if (ws != webSocket)
		{
			log.implementation("misdirected client websocket");
			close();
			return;
		}
		// Closing again after a remote close lets the underlying socket finish its own shutdown
		// before the reference is dropped.
		if (ws != null)
			ws.close();
		webSocket = null;
		closed = true;
		if (isClient)
		{
			EventLoop.emit(this, listener, EVENT_SOCKET_CLOSE, closeCode, closeReason);
		}
		else
		{
			EventLoop.emit(this, serverListener, BSWebSocketServer.EVENT_SERVER_SOCKET_CLOSE, this);
		}
	}
}
