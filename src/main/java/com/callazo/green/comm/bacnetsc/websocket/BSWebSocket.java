package com.callazo.green.comm.bacnetsc.websocket;

import com.callazo.green.comm.bacnetsc.websocket.events.EventListener;
import com.callazo.green.comm.bacnetsc.websocket.events.EventType;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.BSCS_BSWebSocket;

import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * {@code BSWebSocket} is the base of a WebSocket that carries the BACnet/SC subprotocols, either
 * a client socket (made with {@link #newInstance} and {@link #connect}) or a socket accepted by a
 * {@link BSWebSocketServer}. A provider implements the transport; the socket reports what happens
 * to its {@link EventListener} with the EVENT_SOCKET_* event types:
 * <ul>
 * <li>{@link #EVENT_SOCKET_OPEN}: no arguments</li>
 * <li>{@link #EVENT_SOCKET_MESSAGE}: the message as a ByteBuffer</li>
 * <li>{@link #EVENT_SOCKET_CLOSE}: close code (Integer) and reason (String)</li>
 * <li>{@link #EVENT_SOCKET_ERROR}: the Exception</li>
 * </ul>
 */
public abstract class BSWebSocket
{
	public static final EventType EVENT_SOCKET_OPEN = new EventType("socket open");
	public static final EventType EVENT_SOCKET_CLOSE = new EventType("socket close");
	public static final EventType EVENT_SOCKET_MESSAGE = new EventType("socket message");
	public static final EventType EVENT_SOCKET_ERROR = new EventType("socket error");

	/** The name of the socket, used in logs and thread names. */
	public String name = "";
	/** The reason of the last close, where the provider records it. */
	public String closeReason = "";

	protected EventListener listener;
	/**
	 * Volatile so a close done on one thread is seen by the others without locking.
	 */
	protected volatile boolean closed = false;

	protected SSLContext sslContext;
	protected boolean clientValidation = true;
	protected String[] enabledProtocols;
	protected String[] enabledCipherSuites;
	/** Time allowed for a WebSocket ping to be answered, in seconds; 0 for no pings. */
	protected int pingPongTimeout;
	protected ProxyHelper proxyHelper;

	/**
	 * Volatile so an attachment set on one thread is visible to threads that later read it.
	 */
	private volatile Object attachment;

	/**
	 * Creates a client socket of the WebSocket provider in use.
	 * @param name the name of the socket
	 * @param listener the listener of the socket's events
	 */
	public static BSWebSocket newInstance(String name, EventListener listener)
	{
		// The listener is also assigned here, so getListener returns it whatever the provider's
		// constructor keeps.
		BSWebSocket socket = new BSCS_BSWebSocket(name, listener);
		socket.listener = listener;
		return socket;
	}

	/**
	 * Returns the name of the WebSocket provider.
	 */
	public String getLibraryName()
	{
		// Must name the provider that newInstance creates; change both together.
		return "BSCS";
	}

	/**
	 * Sets the TLS options used by the next {@link #connect}.
	 * @param sslContext the TLS context, or null for a plain connection
	 * @param clientValidation true if the peer's certificate must be validated
	 * @param enabledProtocols the TLS versions to allow
	 * @param enabledCipherSuites the cipher suites to allow
	 * @param pingPongTimeout time allowed for a ping to be answered, in seconds
	 */
	public void setSSLOptions(SSLContext sslContext, boolean clientValidation, String[] enabledProtocols, String[] enabledCipherSuites, int pingPongTimeout)
	{
		// The arrays are kept as given, not copied, so later changes to them by the caller are
		// seen here.
		this.sslContext = sslContext;
		this.clientValidation = clientValidation;
		this.enabledProtocols = enabledProtocols;
		this.enabledCipherSuites = enabledCipherSuites;
		this.pingPongTimeout = pingPongTimeout;
	}

	/**
	 * Sets the helper used to connect through a web proxy, or null to connect directly.
	 */
	public void setProxyHelper(ProxyHelper proxyHelper)
	{
		this.proxyHelper = proxyHelper;
	}

	/**
	 * Attaches an object of the user's (e.g. its connection record) to the socket.
	 */
	public void setAttachment(Object attachment)
	{
		this.attachment = attachment;
	}

	public Object getAttachment()
	{
		return attachment;
	}

	public String getName()
	{
		return name;
	}

	public EventListener getListener()
	{
		return listener;
	}

	/**
	 * Connects to a server; the outcome is reported as an open or close event.
	 * @param uri the server's URI, e.g. wss://host:port/
	 * @param subprotocol the subprotocol the server must accept
	 * @param timeout the connect timeout in milliseconds
	 */
	public abstract void connect(URI uri, String subprotocol, int timeout);

	public abstract void close(int code, String reason);

	public abstract void close();

	public abstract void write(ByteBuffer buf);

	public abstract void write(byte[] bytes);

	public abstract void write(String s);

	public abstract boolean isConnected();

	public abstract boolean isClosed();

	public abstract boolean isClosedRemotely();

	public abstract boolean isOpen();

	public abstract int getCloseCode();

	public abstract String getCloseReason();

	public abstract SocketAddress getRemoteAddress();

	public abstract SSLSession getSSLSession();

	public abstract String getSubProtocol();

	@Override
	public String toString()
	{
		// The address is left out while getRemoteAddress returns null, giving e.g.
		// "BSCS_BSWebSocket[name]".
		return getClass().getSimpleName() + "[" + name + (getRemoteAddress() != null ? " " + getRemoteAddress() : "") + "]";
	}
}
